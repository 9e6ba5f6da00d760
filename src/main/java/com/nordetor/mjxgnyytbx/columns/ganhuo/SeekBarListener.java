package com.nordetor.mjxgnyytbx.columns.ganhuo;

import android.widget.SeekBar;

import com.nordetor.mjxgnyytbx.columns.wordvideo.FilmPlayPortrait;

/** The portrait player's seek bar (0-100): a drag by the user moves the video to that share. */
public class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final int kind;
    public final FilmPlayPortrait player;

    public SeekBarListener(int kind, FilmPlayPortrait player) {
        this.kind = kind;
        this.player = player;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) player.videoView.seekTo((int) ((long) player.videoView.getDuration() * progress / 100));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}

package com.nordetor.mjxgnyytbx.columns.ganhuo;

import android.widget.SeekBar;

import com.nordetor.mjxgnyytbx.columns.textbook.TextbookMain;
import com.nordetor.mjxgnyytbx.columns.wordvideo.FilmPlayPortrait;

/**
 * A seek bar dragged by the user. Kind 4, the reader's: the player moves that far into the
 * sentence. Otherwise the portrait player's (0-100): the video moves to that share.
 */
public class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final int kind;
    public final Object owner;

    public SeekBarListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser) return;
        if (kind == 4) {
            TextbookMain main = (TextbookMain) owner;
            main.mediaPlayer.seekTo(main.startMs + progress);
            return;
        }
        FilmPlayPortrait player = (FilmPlayPortrait) owner;
        player.videoView.seekTo((int) ((long) player.videoView.getDuration() * progress / 100));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}

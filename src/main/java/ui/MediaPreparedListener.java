package ui;

import android.media.MediaPlayer;

import android.view.View;

import com.nordetor.mjxgnyytbx.columns.letter.LetterInduction;
import com.nordetor.mjxgnyytbx.columns.wordvideo.FilmPlayPortrait;

/**
 * A clip is ready. Kind 21, a letter video: the loading bar goes. Kind 3, a flash card's clip:
 * it plays. Otherwise the portrait player's video: sized to the video, started at the position
 * it was given, its length shown, the bars hidden 5 s later and the position ticking every second.
 */
public class MediaPreparedListener implements MediaPlayer.OnPreparedListener {
    public final int kind;
    public final Object owner;

    public MediaPreparedListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (kind == 21) {
            ((LetterInduction) owner).loadingBar.setVisibility(View.GONE);
            return;
        }
        if (kind == 3) {
            mediaPlayer.start();
            return;
        }
        FilmPlayPortrait player = (FilmPlayPortrait) owner;
        player.videoView.setVideoWidth(mediaPlayer.getVideoWidth());
        player.videoView.setVideoHeight(mediaPlayer.getVideoHeight());
        player.videoView.start();
        if (player.resumePosition > 0) player.videoView.seekTo(player.resumePosition);
        player.totalTimeView.setText(FilmPlayPortrait.formatTime(player.videoView.getDuration()));
        player.handler.removeCallbacks(player.hideControlsTask);
        player.handler.postDelayed(player.hideControlsTask, 5000L);
        player.handler.sendEmptyMessage(1);
    }
}

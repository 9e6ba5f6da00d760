package ui;

import android.media.MediaPlayer;

import com.nordetor.mjxgnyytbx.columns.wordvideo.FilmPlayPortrait;

/**
 * The portrait player's video is ready: sized to the video, started at the position it was
 * given, its length shown, the bars hidden 5 s later and the position ticking every second.
 */
public class MediaPreparedListener implements MediaPlayer.OnPreparedListener {
    public final int kind;
    public final FilmPlayPortrait player;

    public MediaPreparedListener(int kind, FilmPlayPortrait player) {
        this.kind = kind;
        this.player = player;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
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

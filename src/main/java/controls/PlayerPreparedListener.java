/*
 * Starts video playback once the media player is prepared. It passes the video size to the
 * activity's view, resumes from a saved position, and schedules the controls to hide. It then
 * shows the total duration and starts a one-second ticker that sends message 1 to the activity's
 * handler.
 */
package controls;

import android.media.MediaPlayer;

import com.nordetor.mjxgnyytbx.columns.video.FilmPlayOnActivity;

import java.util.Timer;
import java.util.TimerTask;

public class PlayerPreparedListener implements MediaPlayer.OnPreparedListener {
    public final FilmPlayOnActivity activity;
    /**
     * Holds the ticker from the previous prepare, so a repeated prepare cancels it instead of
     * leaving two tickers running.
     */
    private Timer timer;

    public PlayerPreparedListener(FilmPlayOnActivity filmPlayOnActivity) {
        this.activity = filmPlayOnActivity;
    }

    @Override // android.media.MediaPlayer.OnPreparedListener
    public void onPrepared(MediaPlayer mediaPlayer) {
        activity.videoView.setVideoWidth(mediaPlayer.getVideoWidth());
        activity.videoView.setVideoHeight(mediaPlayer.getVideoHeight());
        activity.videoView.start();
        FilmPlayOnActivity filmPlayOnActivity = activity;
        int i = filmPlayOnActivity.savedPosition;
        // A saved position of 0 means nothing to resume, so playback starts from the beginning.
        if (i != 0) {
            activity.videoView.seekTo(i);
        }
        // Removing the pending task first keeps only one hide scheduled, which then runs 5000 ms
        // after this start.
        activity.handler.removeCallbacks(activity.hideControlsTask);
        activity.handler.postDelayed(activity.hideControlsTask, 5000L);
        activity.totalTimeView.setText(activity.formatTime(activity.videoView.getDuration()));
        if (timer != null) {
            timer.cancel();
        }
        final Timer tickTimer = new Timer();
        timer = tickTimer;
        tickTimer.schedule(new TimerTask() {
            @Override // java.util.TimerTask, java.lang.Runnable
            public void run() {
                // Once the activity is finishing, the ticker cancels itself so that no more
                // messages reach the handler.
                if (activity.isFinishing()) {
                    tickTimer.cancel();
                    return;
                }
                activity.handler.sendEmptyMessage(1);
            }
        }, 0, 1000);
    }
}

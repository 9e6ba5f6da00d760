package androidx.appcompat.app;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.nordetor.mjxgnyytbx.columns.wordvideo.FilmPlayPortrait;

/**
 * The portrait player's handler: message 1 shows the position
 * on the time text and the seek bar (0-100), message 2 shows or hides the bars.
 */
public class PortraitPlayerHandler extends Handler {
    public final FilmPlayPortrait player;
    public final int kind;

    public PortraitPlayerHandler(FilmPlayPortrait player, Looper looper, int kind) {
        super(looper);
        this.player = player;
        this.kind = kind;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1) {
            int position = player.videoView.getCurrentPosition(), duration = player.videoView.getDuration();
            player.playTimeView.setText(FilmPlayPortrait.formatTime(position));
            player.progressBar.setProgress(duration > 0 ? (int) (position * 100L / duration) : 0);
            sendEmptyMessageDelayed(1, 1000);
        } else if (msg.what == 2) {
            FilmPlayPortrait.toggleControls(player);
        }
    }
}

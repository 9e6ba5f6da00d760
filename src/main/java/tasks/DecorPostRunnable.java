package tasks;

import android.view.View;
import android.view.ViewGroup;

import com.nordetor.mjxgnyytbx.columns.wordvideo.FilmPlayPortrait;

/** Once the portrait player is laid out, the video takes the screen's width at 16:9. */
public class DecorPostRunnable implements Runnable {
    public final FilmPlayPortrait player;
    public final View contentView;
    public final int kind;

    public DecorPostRunnable(FilmPlayPortrait player, View contentView, int kind) {
        this.player = player;
        this.contentView = contentView;
        this.kind = kind;
    }

    @Override
    public void run() {
        ViewGroup.LayoutParams params = player.videoView.getLayoutParams();
        params.width = contentView.getWidth();
        params.height = contentView.getWidth() * 9 / 16;
        player.videoView.setLayoutParams(params);
    }
}

/*
 * Touch handler that toggles a CustomVideoView between playing and paused each time onTouch is
 * called.
 */
package app.agreement.dialog.policy.ui;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import com.nordetor.mjxgnyytbx.utilitis.CustomVideoView;

public class VideoTouchListener implements View.OnTouchListener {
    public final CustomVideoView videoView;

    public VideoTouchListener(CustomVideoView videoView) {
        this.videoView = videoView;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (videoView.isPlaying()) {
            videoView.pause();
        } else {
            videoView.start();
        }
        // Returning false leaves the event unconsumed, so the touched view's own handling still
        // runs.
        return false;
    }
}

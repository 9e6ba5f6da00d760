/*
 * Image view that shows one drawable from a set and, on a timer, fades it out. setImages shows the
 * first image, at a random position when shuffle is on, and scheduleNext posts a SwitchTask 5500
 * ms later on the view's message queue, replacing any pending one. The task stops once the last
 * image is showing unless loop or shuffle is set; otherwise it starts an 830 ms fade-out and
 * passes the view and itself to a DisableModeClickListener as the animation listener.
 */
package com.nordetor.mjxgnyytbx.utilitis;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.Random;

import app.agreement.policy.ui.DisableModeClickListener;

public class AutoSwitchImageView extends AppCompatImageView {
    public AutoSwitchImageView(Context context) {
        super(context, null);
    }

    public AutoSwitchImageView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }


    public AutoSwitchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean loop, shuffle;

    public int[] imageIds;
    public int currentIndex;

    public SwitchTask switchTask;

    public AutoSwitchImageView setImages(int[] images) {
        imageIds = images;
        // shuffle must be set before this call to affect the starting image; an empty array leaves
        // the index at 0 and sets no image.
        currentIndex = shuffle && images.length > 0 ? new Random().nextInt(images.length) : 0;
        if (images.length > 0) {
            setImageResource(images[currentIndex]);
        }
        return this;
    }

    public class SwitchTask implements Runnable {

        @Override
        public void run() {
            if (shuffle || currentIndex != imageIds.length - 1 || loop) {
                final AutoSwitchImageView view = AutoSwitchImageView.this;

                final AlphaAnimation fadeout = new AlphaAnimation(1.0f, 0.0f);
                fadeout.setFillAfter(true);
                fadeout.setDuration(830);

                view.startAnimation(fadeout);

                fadeout.setAnimationListener(new DisableModeClickListener(view,this));
            } else {
                removeCallbacks(this);
            }
        }
    }

    public void scheduleNext() {
        if (imageIds == null || imageIds.length == 0) return;

        if (switchTask != null) {
            removeCallbacks(switchTask);
            switchTask = null;
        }
        postDelayed(switchTask = new SwitchTask(), 5500);
    }

    public void stopSwitching() {
        if (switchTask != null) {
            removeCallbacks(switchTask);
            switchTask = null;
        }
    }
}

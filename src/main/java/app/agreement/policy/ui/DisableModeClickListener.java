package app.agreement.policy.ui;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.nordetor.mjxgnyytbx.utilitis.AutoSwitchImageView;

import java.util.Random;

/**
 * The end of an AutoSwitchImageView's fade-out: the next image (a random other one with shuffle)
 * fades in, and the switch task comes again 5500 ms later.
 */
public class DisableModeClickListener implements Animation.AnimationListener {
    public final AutoSwitchImageView view;
    public final AutoSwitchImageView.SwitchTask task;

    public DisableModeClickListener(AutoSwitchImageView view, AutoSwitchImageView.SwitchTask task) {
        this.view = view;
        this.task = task;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        int count = view.imageIds.length;
        view.currentIndex = view.shuffle && count > 1 ? (view.currentIndex + 1 + new Random().nextInt(count - 1)) % count : (view.currentIndex + 1) % count;
        view.setImageResource(view.imageIds[view.currentIndex]);
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(830);
        view.startAnimation(fadeIn);
        view.postDelayed(task, 5500);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}

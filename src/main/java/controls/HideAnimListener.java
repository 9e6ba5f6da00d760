/*
 * Removes the activity's top control bar once its animation finishes. Only the end event is
 * handled here; the other animation callbacks come from the inherited base class, and GONE also
 * frees the bar's layout space.
 */
package controls;

import android.view.View;
import android.view.animation.Animation;

import com.nordetor.mjxgnyytbx.columns.video.FilmPlayOnActivity;

public class HideAnimListener extends FilmPlayOnActivity.NoOpAnimationListener {
    public final FilmPlayOnActivity activity;

    public HideAnimListener(FilmPlayOnActivity filmPlayOnActivity) {
        this.activity = filmPlayOnActivity;
    }

    @Override // com.nordetor.mjxgnyytbx.columns.video.FilmPlayOnActivity.NoOpAnimationListener, android.view.animation.Animation.AnimationListener
    public void onAnimationEnd(Animation animation) {
        this.activity.topLayout.setVisibility(View.GONE);
    }
}

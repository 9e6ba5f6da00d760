package com.nordetor.mjxgnyytbx.columns.wordvideo;

import android.view.View;
import android.view.animation.Animation;

/** At the end of a bar's leaving animation the bar (0 the top, 1 the bottom) is hidden. */
public class LayoutHideListener implements Animation.AnimationListener {
    public final FilmPlayPortrait player;
    public final int bar;

    public LayoutHideListener(FilmPlayPortrait player, int bar) {
        this.player = player;
        this.bar = bar;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        (bar == 0 ? player.topLayout : player.bottomLayout).setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}

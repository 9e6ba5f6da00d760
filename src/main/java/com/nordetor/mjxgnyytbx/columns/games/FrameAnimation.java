package com.nordetor.mjxgnyytbx.columns.games;

import android.graphics.drawable.AnimationDrawable;

/** A matched tile's explosion: its frames played once, totalDuration ms in all. */
public class FrameAnimation extends AnimationDrawable {
    public interface FrameCallback {
    }

    public final FrameCallback callback;
    public int totalDuration;

    public FrameAnimation(FrameCallback callback) {
        this.callback = callback;
        setOneShot(true);
    }
}

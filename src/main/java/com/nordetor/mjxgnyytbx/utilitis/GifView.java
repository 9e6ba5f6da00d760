package com.nordetor.mjxgnyytbx.utilitis;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** Shows an animation resource (exerFinish's pass and fail pictures). */
public class GifView extends ImageView {
    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMovieResource(int resId) {
        setImageResource(resId);
    }
}

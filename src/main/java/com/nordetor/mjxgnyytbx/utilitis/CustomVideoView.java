package com.nordetor.mjxgnyytbx.utilitis;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.VideoView;

/**
 * VideoView that keeps the size its layout gives it (viewWidth, viewHeight), remembers the path it
 * plays, and shows a loading bar from playWithLoading until the video is prepared; the page's own
 * prepared listener is called after that.
 */
public class CustomVideoView extends VideoView {
    public int viewWidth, viewHeight;
    public String videoPath = "";
    public ProgressBar loadingBar;
    public MediaPlayer.OnPreparedListener myPreparedListener;

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init() {
        setOnPreparedListener(mp -> {
            if (loadingBar != null) loadingBar.setVisibility(View.GONE);
            if (myPreparedListener != null) myPreparedListener.onPrepared(mp);
        });
    }

    public void setMyPreparedListener(MediaPlayer.OnPreparedListener listener) {
        myPreparedListener = listener;
    }

    @Override
    public void setVideoPath(String path) {
        videoPath = path;
        super.setVideoPath(path);
    }

    /** Shows the loading bar until the video is prepared, and starts at the given position. */
    public void playWithLoading(ProgressBar bar, int position) {
        loadingBar = bar;
        bar.setVisibility(View.VISIBLE);
        seekTo(position);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (viewWidth > 0 && viewHeight > 0) setMeasuredDimension(viewWidth, viewHeight);
        else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

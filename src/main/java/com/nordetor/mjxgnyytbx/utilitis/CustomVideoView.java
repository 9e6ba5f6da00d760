package com.nordetor.mjxgnyytbx.utilitis;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.VideoView;

/**
 * VideoView that keeps the size its page gives it (videoWidth, videoHeight), remembers the path it
 * plays, and exposes its player once prepared (mediaPlayer, duration). busy is true from a new path
 * until it is prepared, inTransition while it buffers, completed from the page's completion until
 * it starts again. The loading bar set by setLoadingView hides when the video is prepared; the
 * page's own prepared listener is called after that.
 */
public class CustomVideoView extends VideoView {
    public int videoWidth, videoHeight;
    public int duration;
    public MediaPlayer mediaPlayer;
    public boolean busy, inTransition, completed;
    public String videoPath = "";
    public ProgressBar loadingBar;
    public MediaPlayer.OnPreparedListener myPreparedListener;

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnPreparedListener(mp -> {
            mediaPlayer = mp;
            duration = mp.getDuration();
            busy = false;
            if (loadingBar != null) loadingBar.setVisibility(View.GONE);
            if (myPreparedListener != null) myPreparedListener.onPrepared(mp);
        });
        setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START || what == MediaPlayer.MEDIA_INFO_BUFFERING_END)
                inTransition = what == MediaPlayer.MEDIA_INFO_BUFFERING_START;
            return false;
        });
    }

    /** Back to no video prepared. */
    public void init() {
        mediaPlayer = null;
        duration = 0;
        busy = inTransition = completed = false;
    }

    public void setMyPreparedListener(MediaPlayer.OnPreparedListener listener) {
        myPreparedListener = listener;
    }

    @Override
    public void setVideoPath(String path) {
        videoPath = path;
        busy = true;
        completed = false;
        super.setVideoPath(path);
    }

    @Override
    public void start() {
        completed = false;
        super.start();
    }

    /** The loading bar that shows until the video is prepared, and its visibility now. */
    public void setLoadingView(ProgressBar bar, int visibility) {
        loadingBar = bar;
        bar.setVisibility(visibility);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (videoWidth > 0 && videoHeight > 0) setMeasuredDimension(videoWidth, videoHeight);
        else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

/*
 * Plays one video chosen by the launching intent's "url" extra, with a title and an optional start
 * position, and shows top and bottom control bars that slide in and out. Views, screen sizes,
 * brightness and playback position live in public fields. The listener objects below, the prepared
 * and completion listeners and the decor runnable each receive this activity and can read or
 * change that state. The isReady flag from BaseActivity gates onCreate, onPause and onDestroy, so
 * the lifecycle methods touch views only after the layout has been bound.
 */
package com.nordetor.mjxgnyytbx.columns.wordvideo;

import tasks.DecorPostRunnable;

import controls.VolumeToast;
import player.VideoTouchListener;

import ui.MediaPreparedListener;
import ui.CompletionListener;


import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.PortraitPlayerHandler;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.columns.video.FullScreenVideoView;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;
import com.nordetor.mjxgnyytbx.utilitis.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class FilmPlayPortrait extends BaseActivity implements View.OnClickListener {

    public FullScreenVideoView videoView;
    public VolumeToast controller;

    public TextView playTimeView;
    public TextView totalTimeView;
    public ImageView playButton;
    public SeekBar progressBar;

    public View topLayout;
    public View bottomLayout;

    public int lastSeekPos;
    /**
     * Set from the intent's "time" extra when it is positive, and overwritten with the player's
     * current position on every pause.
     */
    public int resumePosition;
    public AudioManager audioManager;
    /**
     * Screen width in pixels for each orientation, taken from the display's width and height, so
     * both values are known whatever the current rotation.
     */
    public float portraitWidth;
    public float landscapeWidth;
    /**
     * 18 dp converted to pixels once in onCreate.
     */
    public int marginPx;
    /**
     * System brightness read at creation, or -1 when the setting cannot be read; written back in
     * onPause.
     */
    public int originalBrightness;

    public float touchDownX;

    /**
     * Bound to the main looper, so hideControlsTask and any other posted work run on the UI
     * thread.
     */
    public final PortraitPlayerHandler handler = new PortraitPlayerHandler(this, Looper.getMainLooper(), 3);
    public boolean controlsShown = true;
    public final com.nordetor.mjxgnyytbx.columns.ganhuo.SeekBarListener seekListener = new com.nordetor.mjxgnyytbx.columns.ganhuo.SeekBarListener(7, this);
    public final WordImageClickListener hideControlsTask = new WordImageClickListener(0, this);
    public final VideoTouchListener videoTouchListener = new VideoTouchListener(13, this);

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        // In landscape the display's widthPixels is the long side, so it becomes landscapeWidth
        // and heightPixels becomes portraitWidth; portrait swaps them. Any other orientation
        // leaves both values unchanged.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.landscapeWidth = this.getResources().getDisplayMetrics().widthPixels;
            this.portraitWidth = this.getResources().getDisplayMetrics().heightPixels;

        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.portraitWidth = this.getResources().getDisplayMetrics().widthPixels;
            this.landscapeWidth = this.getResources().getDisplayMetrics().heightPixels;
        }
        super.onConfigurationChanged(newConfig);
    }

    public static final int ZERO = 0;
    public int   gestureType;
    public float touchDownY;

    /**
     * Formats milliseconds as minutes:seconds in UTC, so the local time-zone offset does not shift
     * the result; 125000 gives "02:05". Minutes wrap at the hour, so 3600000 gives "00:00".
     */
    public static String formatTime(long paramLong) {
        SimpleDateFormat format = new SimpleDateFormat("mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(paramLong));
    }

    // Hides the top and bottom bars if shown; otherwise shows them and schedules auto-hide after 5 s
    public static void toggleControls(FilmPlayPortrait portrait) {
        // Only topLayout's visibility picks the branch; bottomLayout is assumed to be in the same
        // state.
        if (portrait.topLayout.getVisibility() == View.VISIBLE) {
            portrait.topLayout.clearAnimation();
            Animation topAnimation = AnimationUtils.loadAnimation(portrait, R.anim.option_leave_from_top);
            topAnimation.setAnimationListener(new LayoutHideListener(portrait, 0));
            portrait.topLayout.startAnimation(topAnimation);
            portrait.bottomLayout.clearAnimation();
            Animation bottomAnimation = AnimationUtils.loadAnimation(portrait, R.anim.option_leave_from_bottom);
            bottomAnimation.setAnimationListener(new LayoutHideListener(portrait, 1));
            portrait.bottomLayout.startAnimation(bottomAnimation);
            return;
        }
        // The view is made visible before its entry animation starts, because an animation on an
        // invisible view would not be drawn.
        portrait.topLayout.setVisibility(View.VISIBLE);
        portrait.topLayout.clearAnimation();
        Animation topAnimation = AnimationUtils.loadAnimation(portrait, R.anim.option_entry_from_top);
        portrait.topLayout.startAnimation(topAnimation);
        portrait.bottomLayout.setVisibility(View.VISIBLE);
        portrait.bottomLayout.clearAnimation();
        Animation bottomAnimation = AnimationUtils.loadAnimation(portrait, R.anim.option_entry_from_bottom);
        portrait.bottomLayout.startAnimation(bottomAnimation);
        Handler handler = portrait.handler;
        WordImageClickListener hideControlsTask = portrait.hideControlsTask;
        // Removing any pending hide first makes each show restart the 5-second timer instead of
        // queuing several hides.
        handler.removeCallbacks(hideControlsTask);
        handler.postDelayed(hideControlsTask, 5000L);
    }

    @Override
    public void onClick(View v) {
        // Only the play button is handled. It flips between pause and start and swaps the icon to
        // match the new state.
        if (v.getId() == R.id.play_btn) {
            if (this.videoView.isPlaying()) {
                this.videoView.pause();
                this.playButton.setImageResource(R.drawable.video_btn_down);
            } else {
                this.videoView.start();
                this.playButton.setImageResource(R.drawable.video_btn_on);
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When BaseActivity is not ready, nothing is inflated or bound, and the later lifecycle
        // checks skip work on the unset views.
        if (!isReady) return;

        setContentView(R.layout.activity_vedio_portrait);

        this.controller = new VolumeToast(this);
        this.videoView = findViewById(R.id.videoview);
        this.playTimeView = findViewById(R.id.play_time);
        this.totalTimeView = findViewById(R.id.total_time);
        this.playButton = findViewById(R.id.play_btn);
        this.progressBar = findViewById(R.id.seekbar);
        this.topLayout = findViewById(R.id.top_layout);
        this.bottomLayout = findViewById(R.id.bottom_layout);

        TextView videoTitleText = findViewById(R.id.video_title);
        TextView backButton = findViewById(R.id.left_tv);

        this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        this.portraitWidth = this.getResources().getDisplayMetrics().widthPixels;
        this.landscapeWidth = this.getResources().getDisplayMetrics().heightPixels;
        this.marginPx = AppUtils.dpToPx(this, 18.0F);

        this.originalBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);

        this.playButton.setOnClickListener(this);
        this.progressBar.setOnSeekBarChangeListener(this.seekListener);

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String videoUrl = bundle.getString("url");
                String title = bundle.getString("title");
                // Defaults to 0, so resumePosition is overridden only by a positive value.
                int time = bundle.getInt("time", 0);

                if (time > 0) {
                    this.resumePosition = time;
                }

                // The source, listeners and touch handler are attached only for a non-null,
                // non-empty URL; otherwise the title stays blank and the player has no source.
                if (videoUrl != null && !videoUrl.equals("")) {
                    videoTitleText.setText(title);
                    this.videoView.setVideoPath(videoUrl);
                    this.videoView.requestFocus();
                    this.videoView.setOnPreparedListener(new MediaPreparedListener(18, this));
                    this.videoView.setOnCompletionListener(new CompletionListener(25, this));
                    this.videoView.setOnTouchListener(this.videoTouchListener);
                }
            }
        }

        backButton.setOnClickListener(new BackClickListener(this));

        View contentView = getWindow().getDecorView().findViewById(android.R.id.content);

        // Posting to the content view makes the runnable run after the view is attached, rather
        // than during onCreate.
        contentView.post(new DecorPostRunnable(this, contentView, 1));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (!isReady) return;
        this.handler.removeMessages(ZERO);
        // Clears every pending callback and message, including a queued hideControlsTask, so
        // nothing runs against the destroyed activity.
        this.handler.removeCallbacksAndMessages(null);
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (!isReady) return;
        // Gives the screen back its brightness from creation time and saves where playback
        // stopped.
        AppUtils.setScreenBrightness(this, this.originalBrightness);
        this.resumePosition = this.videoView.getCurrentPosition();
    }
}

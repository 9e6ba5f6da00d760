/*
 * Plays a video whose path, title and start offset arrive as intent extras, with overlay bars for
 * play/pause, seeking and a back label. A touch listener on the video view reads drags: a vertical
 * drag on the left half changes screen brightness, one on the right half changes music volume, and
 * a horizontal drag seeks, while a tap shows or hides the bars. The main-looper handler refreshes
 * the time label and seek bar for message 1, toggles the bars for message 2, and runs the
 * auto-hide task 5000 ms after the bars appear or the seek bar is released. The back label hands
 * the current position to the caller; onPause restores the brightness read at creation and keeps
 * the position in savedPosition.
 */
package com.nordetor.mjxgnyytbx.columns.video;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.utilitis.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import com.nordetor.mjxgnyytbx.utilitis.AppUtils;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;
import controls.DisableModeClickListener;
import controls.GameFinishListener;
import controls.HideAnimListener;
import controls.PlayerPreparedListener;
import controls.VolumeToast;

/**
 * This activity plays a video from a specified URI.
 */
public class FilmPlayOnActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * On screen video view
	 */
	public FullScreenVideoView videoView;
	/**
	 * Textual play time indication (elapsed time)
	 */
	public TextView playTimeView;
	/**
	 * Textual total time indication
	 */
	public TextView totalTimeView;
	/**
	 * Play/pause button
	 */
	public ImageView playButton;
	/**
	 * Seek bar
	 */
	public SeekBar seekBar;
	/**
	 * Saved playback position
	 */
	public int savedPosition;

	/**
	 * Top layout of the video UI (including the 'done/leave' button)
	 */
	public View topLayout;

	/**
	 * Bottom layout of the video UI (including play/pause button and seek bar)
	 */
	public View bottomLayout;

	/**
	 * Gesture indicator
	 */
	public VolumeToast gestureIndicator;

	/**
	 * Audio manager - used for volume control during a gesture
	 */
	public AudioManager audioManager;

	/**
	 * Updated on every handled move event, so each move measures only the distance since the
	 * previous event, not since the finger went down.
	 */
	public float lastTouchX, lastTouchY;

	/**
	 * Screen size in pixels, re-read on configuration changes; drag distances are divided by it to
	 * scale brightness, volume and seek steps.
	 */
	public float screenWidth;
	public float screenHeight;

	/**
	 * 18 dp in pixels: moves below this on an axis are not acted on, and an up event within it of
	 * the down point counts as a tap.
	 */
	public int touchSlop;
	// 记住调节之前的屏幕亮度
	public int originalBrightness;
	// onClick有关参数
	public int downX;
	/**
	 * Where the finger went down, compared at ACTION_UP to tell a tap from a drag.
	 */
	public int downY;

	/**
	 * Initialize the audio manager, screen dimensions, original brightness
	 * value and UI views, and set up playback from the intent extras.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vedio_play);
		gestureIndicator = new VolumeToast(this);
		videoView = (FullScreenVideoView) findViewById(R.id.videoview);
		playTimeView = (TextView) findViewById(R.id.play_time);
		totalTimeView = (TextView) findViewById(R.id.total_time);
		playButton = (ImageView) findViewById(R.id.play_btn);
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		topLayout = findViewById(R.id.top_layout);
		bottomLayout = findViewById(R.id.bottom_layout);
		TextView titleTv = (TextView) findViewById(R.id.video_title);
		TextView textview_back = (TextView) findViewById(R.id.left_tv);
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		
		screenWidth =  getResources().getDisplayMetrics().widthPixels;
		screenHeight = getResources().getDisplayMetrics().heightPixels;
		
		touchSlop = AppUtils.dpToPx(FilmPlayOnActivity.this, 18.0F);
		// Kept so onPause can put back the brightness set before any drag; -1 if the setting
		// cannot be read.
		originalBrightness = Settings.System.getInt(getContentResolver(),Settings.System.SCREEN_BRIGHTNESS, -1);
		
		playButton.setOnClickListener(this);
		seekBar.setOnSeekBarChangeListener(seekBarListener);

		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle  = intent.getExtras();
			if(bundle != null) {
				String url = bundle.getString("url");
				String title = bundle.getString("title");
				int curPosition = bundle.getInt("time", 0);
				// A "time" extra of 0 or less leaves savedPosition unchanged.
				if (curPosition > 0) savedPosition = curPosition;
				// Playback, completion handling and gestures are only wired up for a non-empty
				// url; otherwise the view stays empty and drags do nothing.
				if (url != null && !url.equals("")) {
					titleTv.setText(title);
					videoView.setVideoPath(url);
					videoView.requestFocus();
					videoView.setOnPreparedListener(new PlayerPreparedListener(this));
					videoView.setOnCompletionListener(new DisableModeClickListener(this));
					videoView.setOnTouchListener(touchListener);
				}
			}
			
		}
		
		textview_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The position in milliseconds goes back both as the "result" extra and as the
				// result code.
				Intent data = new Intent();
				int currentPos = videoView.getCurrentPosition();
				data.putExtra("result", currentPos);
				setResult(currentPos,data);
				finish();
			}
		});
	}

	@SuppressLint("SimpleDateFormat")
	public final String formatTime(long mCurrentTime) {
		// UTC keeps the local offset out, so a millisecond count prints as elapsed time: 75000
		// gives "01:15"; only minutes and seconds appear, so 3725000 gives "02:05".
		SimpleDateFormat formatter = new SimpleDateFormat("mm:ss");
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date date = new Date(mCurrentTime);
		return formatter.format(date);
	}

	@Override
	public void onClick(View arg0) {
		// The icon shows video_btn_down while paused and video_btn_on while playing.
		if(arg0.getId() == R.id.play_btn) {
			if (videoView.isPlaying()) {
				videoView.pause();
				playButton.setImageResource(R.drawable.video_btn_down);
			} else {
				videoView.start();
				playButton.setImageResource(R.drawable.video_btn_on);
			}
		}
	}

	/**
	 * Update the seek bar position and elapsed time text box with our current
	 * video position when the handler gets called; message 2 toggles the
	 * control bars.
	 */
	@SuppressLint("HandlerLeak")
	public final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// Progress is position*100/duration, e.g. 30000 of 120000 ms gives 25; the
				// secondary bar shows the buffer percentage.
				if (videoView.getCurrentPosition() > 0) {
					playTimeView.setText(formatTime(videoView
							.getCurrentPosition()));
					int progress = videoView.getCurrentPosition()
							* 100
							/ videoView.getDuration();
					seekBar.setProgress(progress);
					// Within the last 100 ms the label and bar are reset to the start.
					if(videoView.getCurrentPosition() > videoView.getDuration() - 100){
						playTimeView.setText("00:00");
						seekBar.setProgress(0);
					}
					seekBar.setSecondaryProgress(videoView
							.getBufferPercentage());
				} else {
					playTimeView.setText("00:00");
					seekBar.setProgress(0);
				}
				break;
			case 2:
				toggleControls(FilmPlayOnActivity.this);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Runs toggleControls after the 5000 ms delay used when the bars are shown or the seek bar is
	 * let go.
	 */
	public final Runnable hideControlsTask = new Runnable() {
		
		@Override
		public void run() {
			toggleControls(FilmPlayOnActivity.this);	
		}
	};
	

	// 单击的时候需要
	public boolean isTap = true;

	/**
	 * Every event is consumed by returning true.
	 */
	public final  View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			float curX = event.getX();
			float curY = event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastTouchX = curX;
				lastTouchY = curY;
				downX = (int) curX;
				downY = (int) curY;
				break;
			case MotionEvent.ACTION_MOVE:
				// 与上一次触摸位置比较
				float offsetX = curX - lastTouchX;
				float offsetY = curY - lastTouchY;
				// Offsets are from the previous handled event, not from the down point.
				float absDiffX = Math.abs(offsetX);
				float absDiffY = Math.abs(offsetY);
				// Check whether it's a vertical slide
				boolean isSlide = false;
				// 都大于touchslop时，比较两个方向的移动距离
				if (absDiffX > touchSlop
						&& absDiffY > touchSlop) {
					// When both axes pass the slop, the move counts as vertical only if Y moved
					// more than X.
					if (absDiffX < absDiffY) {
						// 垂直移动
						isSlide = true;
					}
				} else if (absDiffX < touchSlop && absDiffY > touchSlop) {
					isSlide = true;
				} else if (absDiffX > touchSlop && absDiffY < touchSlop) {
					isSlide = false;
				} else {
					// Neither axis past the slop: nothing happens and the last position is not
					// updated, so small moves add up until one axis passes it.
					return true;
				}
				// Vertical slide adjusts brightness or volume, horizontal slide seeks
				if (isSlide) {
					// Left half drags brightness; 100 px on a 1920 px screen gives
					// (int)(100/1920*255*3) = 39 steps, down when the finger moves down.
					if (curX < screenWidth / 2) { // 滑动在左半部分时，调节亮度

						if (offsetY > 0) {                          //y坐标在变大，亮度变小
							int currentBright = Settings.System
									.getInt(getContentResolver(),
											Settings.System.SCREEN_BRIGHTNESS, -1);
							currentBright -= (int) (absDiffY / screenHeight * 255 * 3);
							// Each event starts from the setting as it is now, so steps add up
							// across the drag.
							AppUtils.setScreenBrightness(FilmPlayOnActivity.this, currentBright);
						} else if (offsetY < 0) { //y坐标在变小，亮度变大
							int currentBright = Settings.System.getInt(
									getContentResolver(),
									Settings.System.SCREEN_BRIGHTNESS, -1);
							currentBright += (int) (absDiffY / screenHeight * 255 * 3);
							AppUtils.setScreenBrightness(FilmPlayOnActivity.this, currentBright);
						}

					} else { // 滑动在右边
						if (offsetY > 0) {
							int streamMaxVolume = audioManager
									.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
							int currentVolume = audioManager
									.getStreamVolume(AudioManager.STREAM_MUSIC);
							// With a maximum of 15, a 100 px move on 1920 px gives (int)(2.34) = 2
							// steps.
							currentVolume -= (int) (absDiffY / screenHeight
									* streamMaxVolume * 3);
							// Kept within 0 and the stream maximum.
							currentVolume = Math.max(currentVolume, 0);
							audioManager.setStreamVolume(
									AudioManager.STREAM_MUSIC, currentVolume, 0);
							// Shown as a percentage, e.g. 7 of 15 gives 46.
							int precent = currentVolume * 100 / streamMaxVolume;
							gestureIndicator.showVolume(precent);
						} else if (offsetY < 0) {
							int streamMaxVolume = audioManager
									.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
							int currentVolume = audioManager
									.getStreamVolume(AudioManager.STREAM_MUSIC);

							currentVolume += (int) (absDiffY / screenHeight
									* streamMaxVolume * 3);

							currentVolume = Math.min(currentVolume,
									streamMaxVolume);
							audioManager.setStreamVolume(
									AudioManager.STREAM_MUSIC, currentVolume, 0);
							int precent = currentVolume * 100 / streamMaxVolume;
							gestureIndicator.showVolume(precent);
						}
					}

				} else {
					if (offsetX > 0) {
						// A drag across the full width maps to the whole duration: 108 of 1080 px
						// on a 600000 ms video seeks 60000 ms.
						int delta = (int) (absDiffX / screenWidth * videoView
								.getDuration());
						int curP = videoView.getCurrentPosition();
						videoView.seekTo(curP + delta);
						seekBar.setProgress((curP + delta) * 100
								/ videoView.getDuration());
						playTimeView.setText(formatTime(curP + delta));
					} else if (offsetX < 0) {
						int delta = (int) (absDiffX / screenWidth * videoView
								.getDuration());
						int curP = videoView.getCurrentPosition();
						videoView.seekTo(curP - delta);
						seekBar.setProgress((curP - delta) * 100
								/ videoView.getDuration());
						playTimeView.setText(formatTime(curP - delta));
					}
				}
				lastTouchX = curX;
				lastTouchY = curY;
				break;
			case MotionEvent.ACTION_UP:
				// Moving past the slop on either axis from the down point makes this a drag, not a
				// tap.
				float absDiffX1 = Math.abs(curX - downX);
				float absDiffY2 = Math.abs(curY - downY);
				if (absDiffX1 > touchSlop || absDiffY2 > touchSlop) {
					isTap = false;
				}

				lastTouchX = 0;
				lastTouchY = 0;
				downX = 0;
				// isTap is reset afterwards so the next gesture starts as a tap.
				if (isTap)
					toggleControls(FilmPlayOnActivity.this);
				isTap = true;
				break;
			}
			return true;
		}
	};

	/**
	 * Show/hide the top and bottom control bars by executing the operation on
	 * their respective views using an animation.
	 */

	public static void toggleControls(FilmPlayOnActivity filmPlayOnActivity) {
		// Visible bars get leave animations; this branch does not change visibility itself, only
		// attaching listeners for when the animations end.
		if (filmPlayOnActivity.topLayout.getVisibility() == View.VISIBLE) {
			// Clear first!
			filmPlayOnActivity.topLayout.clearAnimation();
			Animation topLeaveAnimation = AnimationUtils.loadAnimation(filmPlayOnActivity,
					R.anim.option_leave_from_top);
			topLeaveAnimation.setAnimationListener(new HideAnimListener(filmPlayOnActivity));
			filmPlayOnActivity.topLayout.startAnimation(topLeaveAnimation);

			// Clear first!
			filmPlayOnActivity.bottomLayout.clearAnimation();
			Animation bottomLeaveAnimation = AnimationUtils.loadAnimation(filmPlayOnActivity,
					R.anim.option_leave_from_bottom);
			bottomLeaveAnimation.setAnimationListener(new GameFinishListener(filmPlayOnActivity));
			filmPlayOnActivity.bottomLayout.startAnimation(bottomLeaveAnimation);
		} else {
			// Bars are made visible before their entry animations start.
			filmPlayOnActivity.topLayout.setVisibility(View.VISIBLE);
			// Clear first!
			filmPlayOnActivity.topLayout.clearAnimation();
			Animation topEntryAnimation = AnimationUtils.loadAnimation(filmPlayOnActivity,
					R.anim.option_entry_from_top);
			filmPlayOnActivity.topLayout.startAnimation(topEntryAnimation);

			filmPlayOnActivity.bottomLayout.setVisibility(View.VISIBLE);
			// Clear first!
			filmPlayOnActivity.bottomLayout.clearAnimation();
			Animation bottomEntryAnimation = AnimationUtils.loadAnimation(filmPlayOnActivity,
					R.anim.option_entry_from_bottom);
			filmPlayOnActivity.bottomLayout.startAnimation(bottomEntryAnimation);

			// Auto-hide using the handler
			filmPlayOnActivity.handler.removeCallbacks(filmPlayOnActivity.hideControlsTask);
			filmPlayOnActivity.handler.postDelayed(filmPlayOnActivity.hideControlsTask,5000);
		}
	}

	/**
	 * Animation listener that ignores start and repeat events; subclasses
	 * handle the end of the animation.
	 */
	public abstract static class NoOpAnimationListener implements Animation.AnimationListener {
		/**
		 * Abstract, leaving onAnimationEnd to subclasses.
		 */
		public NoOpAnimationListener() {}
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Both branches re-read the screen size so gesture scaling follows the rotated width and
		// height.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			screenWidth = getResources().getDisplayMetrics().widthPixels;
			screenHeight = getResources().getDisplayMetrics().heightPixels;
		}else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			screenWidth = getResources().getDisplayMetrics().widthPixels;
			screenHeight = getResources().getDisplayMetrics().heightPixels;
		}
		 super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.removeMessages(0);
		// A null token drops every pending message and hideControlsTask, so nothing touches the
		// views after destroy.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Undoes any brightness drag when leaving the screen.
		AppUtils.setScreenBrightness(this, originalBrightness);
		savedPosition = videoView.getCurrentPosition();
	}

	public final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (fromUser) {
				// Maps 0..100 back to milliseconds, e.g. 40 of 250000 gives 100000; handler
				// updates arrive with fromUser false and do not seek.
				int time = videoView.getDuration() * progress / 100;
				videoView.seekTo(time);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Auto-hide is paused while the thumb is dragged and re-armed on release.
			handler.removeCallbacks(hideControlsTask);	
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			handler.postDelayed(hideControlsTask, 5000);
		}
	};
}

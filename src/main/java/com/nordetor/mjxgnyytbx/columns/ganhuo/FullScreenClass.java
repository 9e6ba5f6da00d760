/*
 * Plays one lesson's media full screen. Audio (lessonType 0) runs through a MediaPlayer with
 * time-synced slide images, and video runs through a CustomVideoView. onCreate reads the media
 * url, slide list, exercise list and start position from the intent, starts playback, and posts
 * ProgressUpdater. ProgressUpdater runs every 27 ms on the main looper to move slides, stop at
 * exercise offsets and redraw the seek bar and time labels. Prepared callbacks and seek-bar
 * releases share one lookup that resets slideIndex/nextSlideTime and
 * exerciseIndex/nextExerciseTime, and PlayCompleteListener resumes playback after each exercise
 * dialog.
 */
package com.nordetor.mjxgnyytbx.columns.ganhuo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;
import com.nordetor.mjxgnyytbx.utilitis.BaseActivity;
import com.nordetor.mjxgnyytbx.utilitis.CustomVideoView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import app.exercise.ui.test.dialog.DisableModeClickListener;
import app.agreement.dialog.policy.image.FullScreenImageCallback;
import auth.model.QueryState;
import auth.model.TokenData;
import app.agreement.dialog.policy.BitmapLoadTask;
import app.agreement.dialog.policy.ui.ServerRequest;
import util.ExerciseUtils;

public class FullScreenClass extends BaseActivity {
    // 课时信息
    public final BookInfo.UnitInfo unitInfo;
    /**
     * Set in onCreate from the LessonType entry of the class being studied; every control below
     * picks audioPlayer or videoView by this value.
     */
    public int lessonType; // 0-音频，其它-视频

    // UI组件
    public TextView progressView;
    public TextView endTimeView;
    /**
     * The tag holds the playback state: -1 before playback starts, 0 while playing (pause icon
     * shown) and 1 when paused (play icon shown).
     */
    public ImageView playButton;
    public TextView startTimeView;
    public SeekBar seekBar;
    public CustomVideoView videoView;
    public ImageView slideView;
    public ProgressBar loadingBar;

    // 音视频URL
    public String mediaUrl;
    /**
     * Folder that slide file names are appended to when looking for a slide image on disk.
     */
    public String lessonDir;

    // 媒体数据
    public ArrayList<TokenData> slideList;
    /**
     * Exercises with offsets in milliseconds; when the intent carries none this stays null and no
     * exercise dialog is ever opened.
     */
    public ArrayList<QueryState> exerciseList;

    // 播放控制
    public int duration;
    /**
     * Milliseconds to jump to once the media is prepared; 0 when the intent does not set it.
     */
    public int startPosition;
    /**
     * -1 means no saved position; onPause and the exercise pause store the video position here for
     * onResume and PlayCompleteListener to seek back to.
     */
    public int resumePosition;
    /**
     * Index of the next slide to show, with nextSlideTime as its start time; the updater shows it
     * once playback passes that time.
     */
    public int slideIndex;
    public int nextSlideTime;
    /**
     * Starts at -1 and is moved to 0 by the first updater tick; equals exerciseList.size() once no
     * exercise remains.
     */
    public int exerciseIndex;
    public int nextExerciseTime;
    /**
     * Set when the video completes so the updater stops polling; cleared by the play button and by
     * video seeks.
     */
    public boolean completed;
    /**
     * True while the user drags the seek bar, so the updater leaves the thumb alone.
     */
    public boolean seeking;
    public ProgressUpdater progressUpdater;
    /**
     * Full path of the slide on screen; comparing against it avoids reloading the same image on
     * every tick or seek.
     */
    public String currentSlidePath;

    // Handler和播放器
    public Handler handler;
    /**
     * Created only for audio lessons and otherwise null, so each use sits behind a lessonType == 0
     * check.
     */
    public MediaPlayer audioPlayer;
    /**
     * Non-null while an exercise dialog is open; the updater opens no second dialog until
     * PlayCompleteListener clears it.
     */
    public DisableModeClickListener followTask;

    /**
     * The unit is captured when the activity object is built, so MainApp.currentBook.currentUnit
     * must be set before launching it.
     */
    public FullScreenClass() {
        unitInfo = MainApp.currentBook.currentUnit;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display from sleeping while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_fullscreenclass);

        // 初始化UI组件
        playButton = findViewById(R.id.ivPalyAudio);
        progressView = findViewById(R.id.tvProgress);
        endTimeView = findViewById(R.id.tvEnd);
        seekBar = findViewById(R.id.sbVideo);
        startTimeView = findViewById(R.id.tvStart);
        videoView = findViewById(R.id.vvVideo);
        slideView = findViewById(R.id.ivSlide);
        loadingBar = findViewById(R.id.pbLoading);
        TextView fullScreenButton = findViewById(R.id.tvFullScreen);
        // The loading spinner starts hidden and is shown only when video loading begins further
        // down.
        videoView.setLoadingView(loadingBar, View.GONE);

        // 构建教材路径
        lessonDir = ExerciseUtils.appendIntAndString(new StringBuilder().append(MainApp.filesDirPath).append("/book"),
                MainApp.currentBook.curBook, "/lesson/");

        // 解析传入参数
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (bundle.containsKey("url")) {
                    mediaUrl = bundle.getString("url");
                }

                if (bundle.containsKey("slidlist")) {
                    // Both lists arrive as Serializable extras; a missing key leaves the field
                    // null and skips the slide or exercise logic.
                    slideList = (ArrayList<TokenData>) bundle.getSerializable("slidlist");
                }

                if (bundle.containsKey("exerlist")) {
                    exerciseList = (ArrayList<QueryState>) bundle.getSerializable("exerlist");
                }

                // 默认为0 如果传入其它值应为毫秒
                startPosition = bundle.getInt("currenttime", 0);
            }
        }

        // 初始化练习计数
        exerciseIndex = -1;
        // With both at -1, the first updater tick (position >= 0 > -1) enters the exercise branch
        // and steps exerciseIndex to 0, loading the first offset.
        nextExerciseTime = -1;

        // 获取课程类型
        lessonType = (Integer) unitInfo.m_classlist.get(unitInfo.StudyingIndex).get("LessonType");

        // Without a media url the activity closes before any player, handler or updater exists;
        // onDestroy's null checks cover this path.
        if (TextUtils.isEmpty(mediaUrl)) {
            Toast.makeText(this, "没有媒体文件。", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // 初始化播放状态
        slideIndex = 0;
        nextSlideTime = 0;
        resumePosition = -1;
        // -1 leaves the play button inert until playback starts and the tag becomes 0.
        playButton.setTag(-1);

        if (lessonType == 0) {
            slideView.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.GONE);
        } else {
            slideView.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
        }

        // 1. 设置媒体完成回调
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Ignores a completion delivered while the activity is closing.
                if (isFinishing())
                    return;

                // Stops updater polling and pins the display at the full length, e.g. 125750 of
                // 125750 ms shows 2:05.7.
                completed = true;
                int dur = FullScreenClass.this.duration;
                updateProgressDisplay(FullScreenClass.this, dur, dur);
            }
        });

        // 2. 设置错误监听器
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Removes the file behind the failed path only when it is a regular file; a
                // network url is not a file and is left alone.
                File file = new File(videoView.videoPath);
                if (file.isFile() && file.exists())
                    file.delete();
                mp.reset();
                return false;
            }
        });

        // 3. 设置准备完成监听器
        videoView.setMyPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Only video lessons prepare through this view; audio uses audioPlayer's own
                // prepared listener.
                if (lessonType > 0) {
                    duration = videoView.duration;
                    // The duration is known from here on, so the caller's start position can be
                    // applied and the exercise lookup run.
                    seekAndPlay(FullScreenClass.this, startPosition);
                    videoView.setLoadingView(loadingBar, View.GONE);
                }
            }
        });

        // 播放器初始化
        if (lessonType == 0) {
            audioPlayer = new MediaPlayer();

            // 1. 设置媒体完成回调
            audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    completed = false;
                }
            });

            // 2. 设置错误监听器
            audioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    mp.reset();
                    return false;
                }
            });

            // 3. 设置准备完成监听器
            audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // duration stays 0 until this runs, and the updater sizes the seek bar from
                    // it.
                    duration = mp.getDuration();
                    seekAndPlay(FullScreenClass.this, startPosition);
                }
            });
        }

        // 初始化Handler
        handler = new Handler(Looper.getMainLooper());

        // 开始播放
        completed = false;
        if (lessonType == 0) {
            videoView.setVisibility(View.GONE);
            slideView.setVisibility(View.VISIBLE);
            try {
                audioPlayer.setDataSource(mediaUrl);
                // prepare() blocks until the source is ready. An IOException is printed and the
                // activity finishes before start() below.
                audioPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "没有媒体文件。", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            audioPlayer.start();
        } else {
            // The spinner stays visible until the video's prepared listener hides it.
            videoView.setLoadingView(loadingBar, View.VISIBLE);
            videoView.setVideoPath(mediaUrl);
            videoView.requestFocus(); // 请求获取视频视图的焦点
            videoView.start();
        }

        // 更新播放按钮状态
        playButton.setImageResource(R.drawable.ic_pause_accent);
        // Tag 0 marks the player as running and enables the pause action of
        // PlayPauseClickListener.
        playButton.setTag(0);

        // 启动进度更新
        if (progressUpdater == null) {
            progressUpdater = new ProgressUpdater();
            // The first run is posted at once; each run reposts itself every 27 ms until onDestroy
            // removes it.
            handler.postDelayed(progressUpdater, 0);
        }

        playButton.setOnClickListener(new PlayPauseClickListener());
        seekBar.setOnSeekBarChangeListener(new SeekBarListener());

        fullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = 0;
                if (lessonType == 0) {
                    audioPlayer.pause();
                    position = audioPlayer.getCurrentPosition();
                } else {
                    videoView.pause();
                    position = videoView.getCurrentPosition();
                }
                ((BaseActivity)FullScreenClass.this).setResult(position, null);
                finish();
            }
        });
    }

    // 查找下一个练习
    public final void findNextExercise(int startIndex, int endIndex, int position) {
        // Picks the first exercise, in list order, whose offset lies after position; offsets 5000,
        // 12000 and 30000 with position 8000 give exerciseIndex 1 and nextExerciseTime 12000. If
        // none qualifies, including an empty list, exerciseIndex becomes size() and
        // nextExerciseTime keeps its old value, which the updater reads as no exercise left.
        if (exerciseList != null) {
            for (int i = startIndex; i <= endIndex; i++) {
                QueryState exercise = exerciseList.get(i);
                if (exercise.offset > position) {
                    exerciseIndex = i;
                    nextExerciseTime = exercise.offset;
                    return;
                }
            }
            exerciseIndex = exerciseList.size();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the updater first means no later tick calls audioPlayer after it is released
        // below.
        if (handler != null && progressUpdater != null) {
            handler.removeCallbacks(progressUpdater);
            progressUpdater = null;
        }

        if (audioPlayer != null) {
            if (audioPlayer.isPlaying()) {
                audioPlayer.stop();
            }
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    @Override
    public void onPause() { // 继承父类
        super.onPause();
        // Only video is paused here; an audio lesson keeps playing while the activity is in the
        // background.
        if (lessonType > 0) {
            resumePosition = videoView.getCurrentPosition();
            playButton.setImageResource(R.drawable.ic_play_accent);
            playButton.setTag(1);
            videoView.pause();
        }
    }

    @Override
    public void onResume() { // 继承父类
        super.onResume();
        // A value above 0 means onPause saved a position; at 0 or -1 nothing is restored.
        if (lessonType > 0 && resumePosition > 0) {
            playButton.setImageResource(R.drawable.ic_pause_accent);
            playButton.setTag(0);
            videoView.seekTo(resumePosition);
        }
    }

    /**
     * 播放/暂停按钮点击事件
     */
    public class PlayPauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Tag 0 pauses and tag 1 resumes; the initial -1 matches neither, so the click does
            // nothing.
            Integer state = (Integer) v.getTag();
            if (state == 0) {
                playButton.setImageResource(R.drawable.ic_play_accent);
                playButton.setTag(1);
                if (lessonType == 0) {
                    audioPlayer.pause();
                } else {
                    videoView.pause();
                }
            } else if (state == 1) {
                // Clearing completed lets the updater resume polling after a finished video is
                // restarted.
                completed = false;
                playButton.setImageResource(R.drawable.ic_pause_accent);
                playButton.setTag(0);
                if (lessonType == 0) {
                    audioPlayer.start();
                } else {
                    videoView.start();
                }
            }
        }
    }

    /**
     * 进度条拖动监听器
     */
    public class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Runs for user drags and for the updater's own setProgress calls alike; for video it
            // waits until the view has a player and is not busy.
            if (lessonType == 0 || (videoView.mediaPlayer != null && !videoView.busy)) {
                updateProgressDisplay(FullScreenClass.this, duration, progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (lessonType == 0 || (videoView.mediaPlayer != null && !videoView.busy)) {
                // While seeking is set, the updater skips its work so the thumb is not pulled back
                // under the finger.
                seeking = true;
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // A drag that began while the video was not ready was never marked as seeking and is
            // dropped here.
            if (!seeking)
                return;

            int position = seekBar.getProgress();

            if (lessonType == 0) {
                seeking = false;
                playButton.setImageResource(R.drawable.ic_pause_accent);
                playButton.setTag(0);
                audioPlayer.seekTo(position);
                audioPlayer.start();

                // 查找并跳转到对应的幻灯片
                TokenData tokenData = null;
                // Walks the slides in order. tokenData ends as the last slide whose time is at or
                // before position, which is the slide to show, and the first later slide is armed.
                // With times 0, 4000 and 9000 and position 5000, the 4000 slide is shown and 9000
                // is armed.
                if (slideList != null) {
                    for (int i = 0; i < slideList.size(); i++) {
                        TokenData data = slideList.get(i);
                        if (data.time > position) {
                            slideIndex = i;
                            nextSlideTime = data.time;
                            break;
                        }
                        tokenData = data;
                    }

                    if (tokenData != null) {
                        // Reloads only when the chosen slide differs from the one already on
                        // screen.
                        if (currentSlidePath == null || !currentSlidePath.equals(lessonDir + tokenData.fileName)) {
                            currentSlidePath = lessonDir + tokenData.fileName;
                            File file = new File(currentSlidePath);
                            // A slide saved under lessonDir is shown from disk; otherwise its url
                            // and target path go to BitmapLoadTask on the shared executor, and the
                            // callback sets the bitmap.
                            if (file.exists()) {
                                slideView.setImageURI(Uri.fromFile(file));
                            } else {
                                BitmapLoadTask task = new BitmapLoadTask(
                                        new BitmapLoadTask.BitmapLoadCallback() {
                                            @Override
                                            public void onBitmapLoaded(Bitmap bitmap) {
                                                slideView.setImageBitmap(bitmap);
                                            }
                                        }, true);
                                task.executeOnExecutor(ServerRequest.cachedExecutor, tokenData.url, currentSlidePath);
                            }
                        }
                    }
                }

                // 查找并跳转到对应的练习
                if (exerciseList != null)
                    findNextExercise(0, exerciseList.size() - 1, position);
            } else if (videoView.mediaPlayer != null && !videoView.busy) {
                seeking = false;
                completed = false;
                playButton.setImageResource(R.drawable.ic_pause_accent);
                playButton.setTag(0);
                // The exercise lookup below uses the position the view reports after the seek, not
                // the requested one.
                videoView.seekTo(position);

                // 查找并跳转到对应的练习
                if (exerciseList != null)
                    findNextExercise(0, exerciseList.size() - 1, videoView.getCurrentPosition());
            }
        }
    }

    /**
     * 练习完成回调
     */
    public class PlayCompleteListener implements DisableModeClickListener.PhoneticReadCallback {
        @Override
        public void onDismissed(int result) {
            // Clearing followTask lets the updater open the next exercise.
            followTask = null;

            // 继续播放
            if (lessonType == 0) {
                audioPlayer.start();
            } else {
                // The video was paused at resumePosition when the dialog opened; audio simply
                // restarts where it paused.
                videoView.seekTo(resumePosition);
            }

            // Arms the exercise after the one just finished; past the end exerciseIndex equals
            // size() and nothing more opens. The list is non-null here because this listener is
            // only created when exercises exist.
            exerciseIndex++;
            if (exerciseIndex < exerciseList.size()) {
                if (exerciseIndex >= 0) {
                    QueryState exercise = exerciseList.get(exerciseIndex);
                    nextExerciseTime = exercise.offset;
                }
            }
        }
    }

    /**
     * 播放进度更新任务
     */
    public class ProgressUpdater implements Runnable {
        @Override
        public void run() {
            int position = 0;
            if (lessonType == 0) {
                // While the media is finished or the bar is being dragged, the tick only
                // reschedules itself.
                if (completed || seeking) {
                    handler.postDelayed(this, 27);
                    return;
                }

                position = audioPlayer.getCurrentPosition();

                // 更新幻灯片
                if (position > nextSlideTime && slideList != null) {
                    // Shows the armed slide once playback passes its start time, then arms the
                    // next one; on the last slide the index stays put and the unchanged path stops
                    // further reloads.
                    TokenData data = slideList.get(slideIndex);
                    if ((currentSlidePath == null || !currentSlidePath.equals(lessonDir + data.fileName))) {
                        currentSlidePath = lessonDir + data.fileName;
                        File file = new File(currentSlidePath);
                        if (file.exists()) {
                            slideView.setImageURI(Uri.fromFile(file));
                        } else {
                            BitmapLoadTask task = new BitmapLoadTask(
                                    new BitmapLoadTask.BitmapLoadCallback() {
                                        @Override
                                        public void onBitmapLoaded(Bitmap bitmap) {
                                            slideView.setImageBitmap(bitmap);
                                        }
                                    }, true);
                            task.executeOnExecutor(ServerRequest.cachedExecutor, data.url, currentSlidePath);
                        }

                        if (slideIndex + 1 < slideList.size()) {
                            data = slideList.get(++slideIndex);
                            nextSlideTime = data.time;
                        }
                    }
                }
            } else {
                // Video ticks are skipped while the view reports a transition or is busy, finished
                // or being dragged.
                if (videoView.inTransition || completed || videoView.busy || seeking) {
                    handler.postDelayed(this, 27);
                    return;
                }

                position = videoView.getCurrentPosition();
            }

            // 更新练习
            if (position > nextExerciseTime && exerciseList != null) {
                // At -1 the else branch runs once and loads the first offset; from 0 to size()-1 a
                // passed offset pauses playback and opens the exercise dialog.
                if (exerciseIndex >= 0) {
                    // The followTask check stops repeated ticks from opening a second dialog; the
                    // play button tag stays 0 during this pause.
                    if (followTask == null && exerciseIndex < exerciseList.size()) {
                        // 暂停
                        if (lessonType == 0) {
                            audioPlayer.pause();
                        } else {
                            // Saves where the video stopped so PlayCompleteListener can seek back
                            // to it.
                            resumePosition = videoView.getCurrentPosition();
                            videoView.pause();
                        }

                        // 发起练习
                        QueryState exercise = exerciseList.get(exerciseIndex);
                        PlayCompleteListener completeCallback = new PlayCompleteListener();
                        followTask = new DisableModeClickListener(FullScreenClass.this, exercise, completeCallback, 1);
                        followTask.show();
                    }
                } else {
                    exerciseIndex++;
                    if (exerciseIndex < exerciseList.size() && exerciseIndex >= 0) {
                        QueryState exercise = exerciseList.get(exerciseIndex);
                        nextExerciseTime = exercise.offset;
                    }
                }
            }

            // 更新进度显示
            updateProgressDisplay(FullScreenClass.this, duration, position);

            // Each path through run reposts itself, so a single 27 ms polling chain keeps going
            // until onDestroy.
            handler.postDelayed(this, 27);
        }
    }

    // 静态辅助方法
    public static void updateProgressDisplay(FullScreenClass activity, int duration, int position) {
        // The start label never changes; only the end and current labels are recomputed.
        activity.startTimeView.setText("0:00.0");
        // The bar's maximum is reset to the duration in milliseconds on every call, so a position
        // maps directly to progress.
        activity.seekBar.setMax(duration);

        // 更新总时长
        int durationSec = duration / 1000;
        int endMinutes = durationSec / 60;
        int endSeconds = durationSec - endMinutes * 60;
        // Despite the name this is the tenths digit: 125750 ms gives 125 s, 2 min, 5 s and 1257 %
        // 10 = 7, shown as 2:05.7. Minutes are never folded into hours.
        int endMilliseconds = (duration / 100) % 10;
        String endTime = String.format(Locale.CHINESE, "%d:%02d.%01d",
                endMinutes, endSeconds, endMilliseconds);
        activity.endTimeView.setText(endTime);

        // 更新当前播放位置
        activity.seekBar.setProgress(position);
        int posSec = position / 1000;
        int posMinutes = posSec / 60;
        int posSeconds = posSec - posMinutes * 60;
        int posMillis = (position / 100) % 10;
        String progressTime = String.format(Locale.CHINESE, "%d:%02d.%01d",
                posMinutes, posSeconds, posMillis);
        activity.progressView.setText(progressTime);
    }

    /**
     * Jumps to position and restarts audio or seeks the video, then re-syncs the slides and the
     * next exercise; both prepared listeners call it with startPosition.
     */
    public static void seekAndPlay(FullScreenClass activity, int position) {
        if (activity.lessonType == 0) {
            activity.playButton.setImageResource(R.drawable.ic_pause_accent);
            activity.playButton.setTag(0);
            activity.audioPlayer.seekTo(position);
            activity.audioPlayer.start();

            // 滑动切换对应的幻灯片
            TokenData tokenData = null;
            // Same slide walk as the seek bar release: if every slide starts at or before
            // position, slideIndex and nextSlideTime are left as they were, and if the first slide
            // starts later no image is set and slide 0 is armed.
            if (activity.slideList != null) {
                for (int i = 0; i < activity.slideList.size(); i++) {
                    TokenData data = activity.slideList.get(i);
                    if (data.time > position) {
                            activity.slideIndex = i;
                            activity.nextSlideTime = data.time;
                            break;
                        }
                    tokenData = data;
                }

                if (tokenData != null) {
                    if (activity.currentSlidePath == null || !activity.currentSlidePath.equals(activity.lessonDir + tokenData.fileName)) {
                        activity.currentSlidePath = activity.lessonDir + tokenData.fileName;
                        File file = new File(activity.currentSlidePath);
                        if (file.exists()) {
                            activity.slideView.setImageURI(Uri.fromFile(file));
                        } else {
                            // Here the loaded bitmap goes to a FullScreenImageCallback built with
                            // this activity instead of an inline callback.
                            BitmapLoadTask task = new BitmapLoadTask(
                                    new FullScreenImageCallback(activity), true);
                            task.executeOnExecutor(ServerRequest.cachedExecutor, tokenData.url, activity.currentSlidePath);
                        }
                    }
                }
            }

            // 寻找是否有适合的练习
            if (activity.exerciseList != null)
                activity.findNextExercise(0, activity.exerciseList.size() - 1, position);
        } else if (activity.videoView.mediaPlayer != null && !activity.videoView.busy) {
            // Video is only sought once the view has a player and is not busy; otherwise this call
            // does nothing.
            activity.playButton.setImageResource(R.drawable.ic_pause_accent);
            activity.playButton.setTag(0);
            activity.videoView.seekTo(position);

            // 寻找是否有适合的练习
            if (activity.exerciseList != null)
                activity.findNextExercise(0, activity.exerciseList.size() - 1, activity.videoView.getCurrentPosition());
        }
    }

}

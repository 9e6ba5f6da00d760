/*
 * Shows one sentence pattern of the current unit and lets the learner hear it, record themselves
 * and play the recording back. onViewCreated picks the pattern by the unit's StudyingIndex, logs
 * it in preferences, caches its audio, picture and video under the book's folders, and wires the
 * listeners. The listeners share recordState, which is 0 when idle, 1 from a record tap onward and
 * 3 during playback; each handler does nothing unless it is 0. lastClickedId tells the completion
 * and error paths which play icon to restore. recordDone and scoreReady decide when the record
 * prompt is shown again.
 */
package com.nordetor.mjxgnyytbx.columns.pattern;

import android.animation.ObjectAnimator;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;
import com.nordetor.mjxgnyytbx.utilitis.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import auth.model.UserProfile;
import app.agreement.dialog.policy.ui.AudioFileHelper;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.BitmapLoadTask;
import app.agreement.dialog.policy.ui.DownloadTask;
import app.agreement.dialog.policy.ui.AudioScoreRequest;
import app.agreement.dialog.policy.ui.ServerRequest;
import app.speech.practice.follow.settings.DisableModeClickListener;
import util.ExerciseUtils;

//句型学习主页面
public class patternMain extends BaseFragment {
    /**
     * Read once, when the fragment is built, from MainApp.currentBook. NavClickListener changes
     * StudyingIndex on this same object and then navigates to a new copy of this screen, which
     * reads the new index.
     */
    public final BookInfo.UnitInfo currentUnit = MainApp.currentBook.currentUnit;
    public UserProfile currentPattern;
    public MediaPlayer mediaPlayer;
    public TextView scoreText;
    /**
     * 0 means idle, 1 is set when recording is requested and 3 while a file plays. Click handlers
     * return at once unless it is 0.
     */
    public int recordState;
    public RecordCountdown countdown;
    /**
     * Recording length in seconds, set in onViewCreated from the sentence length. It is used both
     * for the countdown and for the prompt text.
     */
    public int countdownSeconds;
    public TextView recordText;
    /**
     * Set to true when playback completes or fails to prepare. PlaybackListener resets the record
     * prompt and icons only once this is true.
     */
    public boolean recordDone;
    public TextView commentText;
    /**
     * Set to true by PlaybackListener when a score arrives. The completion listener restores the
     * record prompt only once this is true.
     */
    public boolean scoreReady;
    public AudioFileHelper audioHelper;
    public ImageView recordImage;
    public ImageView playRecordImage;
    /**
     * Ends with "/pattern/", so file names are added to it directly with no separator.
     */
    public String cacheDir;
    /**
     * Id of the view whose tap last prepared playback successfully. It decides which icon to
     * restore when playback stops, completes or fails.
     */
    public int lastClickedId;
    public ImageView wordImage;
    public ImageView audioButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "PatternMain";
        return inflater.inflate(R.layout.fragment_patternmain, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 1. 取出当前学习的句型
        currentPattern = currentUnit.m_patternlist.get(currentUnit.StudyingIndex);
        activity.setTitles(currentUnit.unitname, currentPattern.word);

        //更新学习项目
        SharedPreferences.Editor prefs = ExerciseUtils.preferencesEditor(activity, "", 0);
        // The key is "ItemStudied" followed by activity.stateCounter, for example "ItemStudied5".
        // A later write with the same counter value replaces the earlier entry.
        String key = ExerciseUtils.newBuilder("ItemStudied").append(activity.stateCounter).toString();
        String value = ExerciseUtils.newBuilder("您学习了句型 ").append(currentPattern.word).toString();
        prefs.putString(key, value);
        prefs.apply();

        // 2. 准备用于存储文件的目录
        cacheDir = ExerciseUtils.appendIntAndString(new StringBuilder().append(MainApp.filesDirPath).append("/book"),
                MainApp.currentBook.curBook, "/pattern/");

        File cacheFileDir = new File(cacheDir);
        // If the folder cannot be created, setup stops here: no views are bound and mediaPlayer
        // stays null, so the screen shows only its layout.
        if (!cacheFileDir.exists() && !cacheFileDir.mkdirs()) {
            return;
        }

        // 3. 绑定视图控件
        TextView wordView = rootView.findViewById(R.id.tvWorden);
        TextView noteView = rootView.findViewById(R.id.tvWordcn);
        audioButton = rootView.findViewById(R.id.ivAudio0);
        wordImage = rootView.findViewById(R.id.ivWord);
        TextView phoNotes = rootView.findViewById(R.id.tvnotes);
        scoreText = rootView.findViewById(R.id.tvScore);
        commentText = rootView.findViewById(R.id.tvComment);
        RelativeLayout recordLayout = rootView.findViewById(R.id.rlRecord);
        recordImage = rootView.findViewById(R.id.ivRecord);
        recordText = rootView.findViewById(R.id.tvRecordText);
        RelativeLayout playRecordLayout = rootView.findViewById(R.id.rlPlayRecord);
        playRecordImage = rootView.findViewById(R.id.ivPlayrecord);
        Button prevButton = rootView.findViewById(R.id.btPre);
        Button nextButton = rootView.findViewById(R.id.btNxt);
        // Integer division gives 2 seconds plus 1 for every full 12 characters. A 30-character
        // sentence gets 2 + 30/12 = 2 + 2 = 4 seconds; anything under 12 characters gets 2.
        countdownSeconds = 2 + (currentPattern.word.length() / 12);
        final String recordText2 = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", countdownSeconds);
        recordText.setText(recordText2);

        // Start idle so the first tap on record or play is accepted.
        recordState = 0;

        // 4. 初始化媒体播放器和监听器
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The player can finish after the view is torn down; destroyed stops it from
                // touching released views.
                if (destroyed) return;
                if (mediaPlayer != null) { // 播放结束，恢复UI
                    // Reset returns the player to its idle state, so the next click can set a new
                    // data source.
                    mediaPlayer.reset(); // 重置mediaPlayer状态
                    recordState = 0;
                    recordImage.setImageResource(R.drawable.ic_record);
                    if (lastClickedId == R.id.ivAudio0) {
                        audioButton.setImageResource(R.drawable.ic_playdd);
                    } else if (lastClickedId == R.id.ivPlayrecord || lastClickedId == R.id.rlPlayRecord || lastClickedId == R.id.tvPlayrecordText) {
                        updateImageLevel(playRecordImage);
                    }
                    recordDone = true;
                    if (scoreReady) {
                        recordText.setText(recordText2);
                    }
                }
            }
        });

        wordView.setText(currentPattern.word);
        noteView.setText(currentPattern.meaning);
        // 5. 加载和播放音频
        final PlaybackClickListener playClick = new PlaybackClickListener();
        // Without an audio name the button is greyed and disabled. Otherwise a cached, non-empty
        // file is tagged and played right away. If there is no such file, the button is tagged
        // with the remote URL, so a tap before the download ends prepares from the URL, and the
        // file is fetched in the background.
        if (!TextUtils.isEmpty(currentPattern.audioName)) {
            audioButton.setImageResource(R.drawable.ic_playdd);
            audioButton.setOnClickListener(playClick);
            audioButton.setEnabled(true);
            String audioPath = cacheDir + currentPattern.audioName;
            final File audioFile = new File(audioPath);
            if (audioFile.exists() &&  audioFile.length() > 0) {
                audioButton.setTag(audioPath);
                playClick.onClick(audioButton);
            } else {
                audioButton.setTag(currentPattern.audioUrl);
                new DownloadTask(new DownloadTask.ProgressListener() {
                    @Override
                    public void onProgressUpdate(Integer... values) {
                    }

                    @Override
                    public void onPostExecute(String localPath) {
                        // Only when the download reports the expected local path is the tag
                        // switched to the file and playback started; for any other path the tag
                        // keeps the URL.
                        if (localPath.equals(audioPath)) {
                            audioButton.setTag(audioPath);
                            playClick.onClick(audioButton);
                        }
                    }
                }).executeOnExecutor(ServerRequest.cachedExecutor, currentPattern.audioUrl, audioPath);
            }
        } else {
            audioButton.setImageResource(R.drawable.ic_playdd_u);
            audioButton.setEnabled(false);
        }

        // 6. 加载句型插图
        String imagePath = cacheDir + currentPattern.imageName;
        File imageFile = new File(imagePath);
        // A cached picture is decoded on the main thread; otherwise BitmapLoadTask loads it from
        // imageUrl and is given imagePath, and the callback sets whatever bitmap it delivers.
        if (imageFile.exists() && imageFile.length() > 0) {
            wordImage.setImageBitmap(BitmapFactory.decodeFile(imagePath));
        } else {
            BitmapLoadTask.BitmapLoadCallback callback = new BitmapLoadTask.BitmapLoadCallback() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap) {
                    wordImage.setImageBitmap(bitmap);
                }
            };
            new BitmapLoadTask(callback, true).executeOnExecutor(ServerRequest.cachedExecutor, currentPattern.imageUrl, imagePath);
        }

        //提前下载视频以便跟读
        if (!TextUtils.isEmpty(currentPattern.videoName)) {
            // Videos go to the shared video cache, named by book number, an underscore and the
            // video name, for example curBook 3 and "a.mp4" give "3_a.mp4". This prefetch only
            // runs when that file is missing or empty, and its result is ignored.
            String filename = MainApp.videoCacheDir + MainApp.currentBook.curBook + "_" + currentPattern.videoName;
            File file = new File(filename);
            if (!file.exists() || file.length() <= 0)//此处不需要设置tag和预览图片
                new DownloadTask(new DownloadTask.ProgressListener() {
                     @Override
                     public void onProgressUpdate(Integer... values) {}

                     @Override
                     public void onPostExecute(String localPath) {}
                 }).executeOnExecutor(ServerRequest.cachedExecutor, currentPattern.videoUrl, filename);
        }

        // 7. 处理句型注释
        if (TextUtils.isEmpty(currentPattern.notes)) {
            phoNotes.setVisibility(View.GONE);
        } else {
            phoNotes.setVisibility(View.VISIBLE);
            // Notes are rendered as HTML markup, not plain text.
            phoNotes.setText(Html.fromHtml(currentPattern.notes));
        }

        // 8. 设置录音和播放控件
        String recordFile = ExerciseUtils.appendIntAndString(new StringBuilder().append(cacheDir).append(MainApp.settings.userId).append("_"), currentPattern.name, ".wav");
        File file = new File(recordFile);
        if (file.exists() && file.isFile() && file.length() > 0) {
            playRecordImage.setImageLevel(1);
        } else {
            playRecordImage.setImageLevel(0);
        }
        // PlaybackClickListener plays the path held in the tag of the clicked view, so each view
        // that can start playback needs the path as its tag.
        playRecordLayout.setTag(recordFile);
        playRecordImage.setTag(recordFile);
        playRecordLayout.setOnClickListener(playClick);
        recordLayout.setOnClickListener(new RecordClickListener());
        // Tapping the picture plays the reference audio the same way the audio button does.
        wordImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playClick.onClick(audioButton);
            }
        });
        // INVISIBLE, not GONE, so the next button keeps its place on the first pattern.
        if (currentUnit.StudyingIndex == 0) {
            prevButton.setVisibility(View.INVISIBLE);
        } else {
            prevButton.setVisibility(View.VISIBLE);
        }
        String nextText;
        // Uses the same test as NavClickListener: patterns with a video lead to the follow-along
        // screen.
        if(!TextUtils.isEmpty(currentPattern.videoName) && !TextUtils.isEmpty(currentPattern.videoUrl)) {
            nextText = "";
        } else {
            nextText = currentUnit.StudyingIndex == currentUnit.m_patternlist.size() - 1 ? "" : "";
        }
        nextButton.setText(nextText);
        // 9. 处理导航
        final NavClickListener navClickListener = new NavClickListener();
        prevButton.setOnClickListener(navClickListener);
        nextButton.setOnClickListener(navClickListener);
    }

    // 请求录音权限并开始录音
    public class RecordClickListener implements View.OnClickListener {
        public final patternMain owner = patternMain.this;

        @Override
        public void onClick(View v) {
            if (recordState != 0) return;
            recordState = 1; // 录音状态
            activity.requestPermissions(9, new RecordPermissionCallback(), "android.permission.RECORD_AUDIO");
        }

        public class RecordPermissionCallback implements BaseActivity.PermissionCallback {
            @Override
            public void onResult(int requestCode, int[] grantResults) {
                if (requestCode == 9) {
                    // If the permission is refused, the state goes back to 0 so the user can tap
                    // again, and a toast explains why nothing happened.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // 录音权限已允许
                        patternMain frag = outerPattern();
                        // Clears the "recording exists" level and shows the recording icon before
                        // capture starts.
                        playRecordImage.setImageLevel(0);
                        recordImage.setImageResource(R.drawable.ic_record_u);
                        String audioFileName = MainApp.settings.userId + "_" + currentPattern.name;
                        String audioPath = ExerciseUtils.appendTwoAndString(new StringBuilder(), cacheDir, audioFileName);
                        // Uses the shared holder instance. RecordCountdown.onFinish clears this
                        // field, so each new recording fetches it again.
                        if (audioHelper == null) audioHelper = AudioFileHelper.Holder.INSTANCE;
                        audioHelper.startRecording(audioPath, new DisableModeClickListener(RecordClickListener.this, audioPath, audioFileName));
                        // The countdown is stored on the fragment so onDestroyView can cancel it.
                        // For 4 seconds it runs 4000 ms and ticks every 1000 ms.
                        frag.countdown = frag.new RecordCountdown(frag.countdownSeconds * 1000, 1000);
                        frag.countdown.start();
                        audioHelper.setListener(null);
                    } else {
                        recordState = 0;
                        Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        /**
         * Gives the nested callback the enclosing fragment, whose countdown fields it sets.
         */
        final patternMain outerPattern() {
            return patternMain.this;
        }
    }

    // 录音倒计时，结束时自动停止录音
    public class RecordCountdown extends CountDownTimer {
        public final int totalSeconds;

        public RecordCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // Whole seconds of the full run, for example 4000 ms gives 4. It is the upper bound
            // for the displayed remaining time.
            totalSeconds = (int) (millisInFuture / 1000);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Ticks are dropped once the activity is finishing, the view is gone, or onFinish has
            // already cleared audioHelper.
            if (activity.isFinishing() || destroyed || audioHelper == null) return;
            if (recordState == 1) { // 仅在录音状态下更新倒计时显示
                // Integer division rounds down, so 3999 ms shows as 3. The range check keeps the
                // shown value between 0 and totalSeconds.
                int secondsRemaining = (int) (millisUntilFinished / 1000);
                if (secondsRemaining >= 0 && secondsRemaining <= totalSeconds) {
                    String remainingTimeStr = String.format(Locale.CHINESE, "", secondsRemaining);
                    recordText.setText(remainingTimeStr);
                }
            }
        }

        @Override
        public void onFinish() {
            // When the time runs out, recording stops by itself. An IllegalStateException from
            // stopRecording is logged, not thrown. audioHelper is then cleared, so later ticks
            // return early and the next recording fetches it again.
            if (activity.isFinishing() || destroyed) return;
            if (audioHelper != null) {
                try {
                    audioHelper.stopRecording();
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                }
                audioHelper = null;
            }

        }
    }


    // 播放录音或原音
    public class PlaybackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Playback starts only from the idle state with a live player. During recording or
            // another playback the tap is ignored.
            if (mediaPlayer == null || recordState != 0) return;
            String filePath = (String) v.getTag();
            if (filePath == null) return;
            // State 3 is set before preparing, so further taps are ignored until completion or an
            // error sets it back to 0.
            recordState = 3;
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                if (lastClickedId == R.id.ivAudio0) {
                    audioButton.setImageResource(R.drawable.ic_playdd);
                } else if (lastClickedId == R.id.ivPlayrecord || lastClickedId == R.id.rlPlayRecord || lastClickedId == R.id.tvPlayrecordText) {
                    updateImageLevel(playRecordImage);
                }
            }
            try {
                // reset before setDataSource lets the player take a new source after an earlier
                // run. prepare is synchronous, so a URL tag blocks until the stream is ready.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(filePath);
                mediaPlayer.prepare();
            } catch (IOException e) {
                recordImage.setImageResource(R.drawable.ic_record);
                if (lastClickedId == R.id.ivAudio0) {
                    audioButton.setImageResource(R.drawable.ic_playdd);
                } else if (lastClickedId == R.id.ivPlayrecord || lastClickedId == R.id.rlPlayRecord || lastClickedId == R.id.tvPlayrecordText) {
                    updateImageLevel(playRecordImage);
                }
                recordDone = true;
                recordState = 0;
                final String recordText2 = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", countdownSeconds);
                recordText.setText(recordText2);
                return;
            }
            // Stored only after a successful prepare, so the completion listener restores the icon
            // of the view that started this playback.
            lastClickedId = v.getId();
            if (lastClickedId == R.id.ivAudio0) {
                // The reference audio spins the picture one full turn around its vertical axis
                // over 2 seconds and switches the button to its pause icon.
                wordImage.setCameraDistance(60000); // 设置透视距离以获得更好的3D效果
                // 创建一个 ObjectAnimator 实现旋转
                ObjectAnimator animator = ObjectAnimator.ofFloat(wordImage, "rotationY", 0f, 360f);
                animator.setDuration(2000); // 设置动画持续时间为 2 秒
                animator.start();
                audioButton.setImageResource(R.drawable.ic_pausedd);
                updateImageLevel(playRecordImage);
            } else if (lastClickedId == R.id.ivPlayrecord || lastClickedId == R.id.rlPlayRecord || lastClickedId == R.id.tvPlayrecordText) {
                // Playing the user's own recording sets its icon to level 0 and puts the reference
                // button back to its play icon.
                playRecordImage.setImageLevel(0);
                audioButton.setImageResource(R.drawable.ic_playdd);
            }
            mediaPlayer.start();
        }
    }

    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btPre) {
                // Going back decrements the index and rebuilds this screen for the earlier
                // pattern. On the first pattern nothing happens.
                if (currentUnit.StudyingIndex > 0) {
                    activity.playClickSound();
                    --currentUnit.StudyingIndex;
                    activity.navController.navigate(R.id.id_patternmain, null, null);
                }

            }
            if (v.getId() == R.id.btNxt) {
                activity.playClickSound();
                // A pattern with a video opens the follow-along screen without changing the index.
                // The last pattern returns to the list. Any other pattern moves the index on by
                // one and rebuilds this screen.
                if(!TextUtils.isEmpty(currentPattern.videoName) && !TextUtils.isEmpty(currentPattern.videoUrl)) {
                    activity.navController.navigate(R.id.id_patternfollow, null, null);
                } else if (currentUnit.StudyingIndex == currentUnit.m_patternlist.size() - 1) {
                    activity.navController.navigate(R.id.id_patternlist, null, null);
                } else {
                    ++currentUnit.StudyingIndex;
                    activity.navController.navigate(R.id.id_patternmain, null, null);
                }
            }
        }
    }

    /**
     * Receives a score result. Late results after finishing or teardown are dropped. Otherwise it
     * shows the comment and method text and marks the score ready.
     */
    public class PlaybackListener implements AudioScoreRequest.ScoreListener {
        @Override
        public void onScore(int score, String combinedComment, int errorCount, String method) {
            if (activity.isFinishing() || destroyed) return;
            String scoreStr = String.format(Locale.CHINESE, "", combinedComment);
            scoreText.setText(scoreStr);
            commentText.setText(method);
            scoreReady = true;
            // If playback has already set recordDone, the record prompt and icons are restored
            // here, since the completion listener skipped that while no score had arrived.
            if (recordDone) {
                String recordText2 = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", countdownSeconds);
                recordText.setText(recordText2);
                recordImage.setImageResource(R.drawable.ic_record);
                updateImageLevel(playRecordImage);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The player is released and set to null, so PlaybackClickListener returns early if it is
        // still called.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (audioHelper != null) {
            audioHelper.release();
            audioHelper = null;
        }
        // Cancelling the timer keeps onFinish from stopping a recorder that was just released
        // above.
        if (countdown != null) {
            countdown.cancel();
            countdown = null;
        }
    }
}

/*
 * Runs a single-line speaking exercise dialog: the user can hear a segment of the reference audio,
 * record their own reading, play it back and, for lines with stars, get a score. One int state
 * field ties the click listeners, timers and player callbacks together: 0 idle, 1 recording, 2
 * converting the recording, 3 playing the user's recording, 4 playing the reference segment.
 * Recording runs through AudioFileHelper, its PCM output is converted to WAV, sent to
 * AudioScoreRequest when the line is scored, and played back at once. ScoreListener then fills in
 * the score text and stars, while two CountDownTimers bound the recording length and the reference
 * segment.
 */
package app.ui.dialog.role.record;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.columns.diandu.DianduMain.DianduDialogLine;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import util.ExerciseUtils;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;
import app.agreement.dialog.policy.ui.AudioFileHelper;
import app.agreement.dialog.policy.ui.AudioScoreRequest;

public class ExerInfo {

    public final Activity activity;
    public final DianduDialogLine line;
    public final GameFinishListener finishListener;
    /**
     * Playback rate in tenths of normal speed: it is applied as speed / 10f and also divides the
     * segment's timer length, so 10 plays at 1.0x and 5 at 0.5x.
     */
    public final int speed;
    /**
     * Two separate players, so the stop button can halt the reference clip (state 4) and the
     * user's recording (state 3) independently.
     */
    public MediaPlayer referencePlayer = new MediaPlayer();
    public MediaPlayer recordPlayer = new MediaPlayer();
    /**
     * Ends with "/mp3/", so file names are appended directly; the same folder holds the reference
     * audio (line.audioKey) and the user's recordings.
     */
    public final String recordDir;
    public final View dialogView;
    public Dialog dialog;
    public final TextView textContent;
    public final ImageView playButton;
    public final ImageView playRecordButton;
    public final TextView scoreText;
    public final ImageView star1;
    public final ImageView star2;
    public final ImageView star3;
    public final TextView recordText;
    public final ImageView recordButton;
    public final ProgressBar progressBar;
    public final ImageView stopButton;

    public double startSeconds;
    public double endSeconds;
    public int countdownSeconds;
    /**
     * Read by every click listener before acting; the play and record listeners only act when it
     * is 0.
     */
    public int state;
    /**
     * Set to -1 when a new recording starts; after scoring it holds the service's 0–10 total
     * scaled to 0–100.
     */
    public double score;
    /**
     * Captured once at construction; its _id is sent with each score request.
     */
    public final BookInfo.UnitInfo currentUnit = MainApp.currentBook.currentUnit;

    public AudioFileHelper audioHelper;
    public RecordTimer recordTimer;
    public PlaybackTimer playbackTimer;

    public interface GameFinishListener {
    }

    public ExerInfo(Activity activity, DianduDialogLine line, int speed, GameFinishListener finishListener) {
        this.activity = activity;
        this.line = line;
        this.speed = speed;
        this.finishListener = finishListener;

        // The directory is created up front so the recorder and the PCM-to-WAV conversion have
        // somewhere to write.
        this.recordDir = ExerciseUtils.appendIntAndString(new StringBuilder().append(MainApp.filesDirPath).append("/book"), MainApp.currentBook.curBook, "/mp3/");
        File dir = new File(recordDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // 创建对话框
        dialogView = View.inflate(activity, R.layout.dialog_recordtext, null);
        dialog = new Dialog(activity, R.style.DialogTools);
        textContent = dialogView.findViewById(R.id.tvText);
        playButton = dialogView.findViewById(R.id.ivPlay);
        playRecordButton = dialogView.findViewById(R.id.ivPlayrecord);
        scoreText = dialogView.findViewById(R.id.tvScore);
        star1 = dialogView.findViewById(R.id.ivscorestar1);
        star2 = dialogView.findViewById(R.id.ivscorestar2);
        star3 = dialogView.findViewById(R.id.ivscorestar3);
        recordText = dialogView.findViewById(R.id.tvRecordText);
        recordButton = dialogView.findViewById(R.id.ivRecord);
        progressBar = dialogView.findViewById(R.id.pbGetscore);
        stopButton = dialogView.findViewById(R.id.ivStop);

        textContent.setMovementMethod(ScrollingMovementMethod.getInstance());
        LinearLayout recordLayout = dialogView.findViewById(R.id.llRecord);
        // The dialog starts idle, so record, play and replay clicks are accepted.
        state = 0;

        // 初始化UI
        progressBar.setVisibility(View.GONE);
        // The stop button shows the ic_stop icon only while something is active and ic_stop_u
        // otherwise; each handler below switches between the two.
        stopButton.setImageResource(R.drawable.ic_stop_u);
        stopButton.setOnClickListener(new StopClickListener());

        // 计算时间
        startSeconds = line.startTime;
        // An end time near zero is later replaced by the clip length once the reference file is
        // prepared.
        endSeconds = line.endTime;

        // 设置文本内容
        String content = ExerciseUtils.newBuilder("<b>").append(line.roleName).append("</b>")
                .append("<br>").append(line.text).toString();
        textContent.setText(Html.fromHtml(content));

        // 检查参考音频文件
        File refFile = new File(ExerciseUtils.newBuilder(recordDir).append(line.audioKey).toString());

        boolean canListen = false;
        // Only an existing, non-empty file enables listening; otherwise no play listeners are
        // attached and the stop icon stays ic_stop_u.
        if (refFile.exists() && refFile.isFile() && refFile.length() > 0) {
            try {
                referencePlayer.reset();
                referencePlayer.setDataSource(recordDir + line.audioKey);
                referencePlayer.prepare();

                // A zero end time means "play to the end of the file": a 12500 ms duration gives
                // endSeconds 12.5.
                if (endSeconds < 0.001) {
                    endSeconds = referencePlayer.getDuration() / 1000.0;
                }

                stopButton.setImageResource(R.drawable.ic_stop);
                canListen = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // UI根据可听状态调整
        if (canListen) {
            // 点击文本或播放按钮播放参考音频
            View.OnClickListener listenClick = new PlayReferenceClickListener();
            textContent.setOnClickListener(listenClick);
            playButton.setOnClickListener(listenClick);
        }

        recordLayout.setVisibility(View.VISIBLE);

        // 计算录音倒计时时间（最大59秒）
        countdownSeconds = (int) Math.round(endSeconds - startSeconds + 1.0);
        if (countdownSeconds > 59) countdownSeconds = 59;

        // 更新录音按钮文本
        String recordBtnText = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", countdownSeconds);
        recordText.setText(recordBtnText);

        // 设置是否打分用的UI
        if (!line.hasStars) {
            scoreText.setText("本句不打分。");
        }

        // 设置录音相关事件
        View.OnClickListener recordClick = new RecordClickListener();
        recordText.setOnClickListener(recordClick);
        recordButton.setOnClickListener(recordClick);

        // 检查是否存在录音文件
        String recordPath = getRecordPath(3);
        // Type 3 is the full .wav path, so the replay icon shows whether this user already has a
        // recording for this line.
        if (ExerciseUtils.fileExists(recordPath)) {
            playRecordButton.setImageResource(R.drawable.ic_playrecord); // 可播放
        } else {
            playRecordButton.setImageResource(R.drawable.ic_playrecord_u); // 不可播放
        }
        playRecordButton.setOnClickListener(new PlayRecordClickListener());

        // 播放录音完成监听
        recordPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Callbacks can arrive after the dialog or its window is gone, so the UI is left
                // untouched in that case.
                if (dialog == null || dialog.getWindow() == null) return;
                // Only a finished replay (state 3) returns the dialog to idle and restores every
                // button icon and the recording prompt.
                if (state == 3) {
                    recordPlayer.reset();
                    state = 0;
                    // 恢复UI
                    recordButton.setImageResource(R.drawable.ic_record);
                    playButton.setImageResource(R.drawable.ic_icon_audio1);
                    playRecordButton.setImageResource(R.drawable.ic_playrecord);
                    stopButton.setImageResource(R.drawable.ic_stop_u);
                    String recordBtnText = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", countdownSeconds);
                    recordText.setText(recordBtnText);
                }
            }
        });

        // 文本滚动支持
        textContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                textContent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int textHeight = textContent.getMeasuredHeight();
                int maxHeight = (int) (MainApp.screenHeight * 0.6);
                if (textHeight > maxHeight) {
                    textContent.setHeight(maxHeight);
                    textContent.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        });


    }

    /**
     * 获取录音文件名或路径
     * 0=文件名(无扩展名), 1=文件名.wav, 2=完整路径(无扩展名), 3=完整路径.wav
     */
    public String getRecordPath(int fileType) {
        StringBuilder sb = new StringBuilder();
        switch (fileType) {
            case 0:
                // The name combines user id and line id, so each re-recording of a line by the
                // same user uses the same path.
                sb.append(MainApp.settings.userId).append("_").append(line.id);
                break;
            case 1:
                sb.append(MainApp.settings.userId).append("_").append(line.id).append(".wav");
                break;
            case 2:
                sb.append(recordDir).append(MainApp.settings.userId).append("_").append(line.id);
                break;
            case 3:
                sb.append(recordDir).append(MainApp.settings.userId).append("_").append(line.id).append(".wav");
                break;
            default:
                return "";
        }
        return sb.toString();
    }

    // --- 录音相关事件与回调 ---
    public class RecordClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (state != 0) return; // 仅在空闲状态可用
            // -1 marks "no score yet" for this attempt.
            score = -1.0;
            state = 1;
            recordButton.setImageResource(R.drawable.ic_record_u);
            stopButton.setImageResource(R.drawable.ic_stop);
            playRecordButton.setImageResource(R.drawable.ic_playrecord_u);

            // basePath has no extension; onComplete expects the raw output at basePath +
            // "_out.pcm" and writes basePath + ".wav".
            final String recordName = getRecordPath(0);
            final String basePath = ExerciseUtils.appendTwoAndString(new StringBuilder(), recordDir, recordName);

            // 开始录音
            if (audioHelper == null) {
                // A shared instance from AudioFileHelper.Holder; the field is cleared after every
                // stop, so it is fetched again on the next recording.
                audioHelper = AudioFileHelper.Holder.INSTANCE;
            }
            audioHelper.startRecording(basePath, new AudioFileHelper.Listener() {
                @Override
                public void onComplete() {
                    if (dialog == null || dialog.getWindow() == null) return;
                    // While converting (state 2), no click handler acts: play and record need 0,
                    // and stop only handles 1, 3 and 4.
                    state = 2;
                    String pcmOutFile = ExerciseUtils.appendTwoAndString(new StringBuilder(), basePath, "_out.pcm");
                    String wavRecord = basePath + ".wav";
                    AppUtils.convertPcmToWav(pcmOutFile, wavRecord);

                    // Scoring and playback only happen if the conversion produced a WAV file;
                    // otherwise the state stays at 2.
                    if (ExerciseUtils.fileExists(wavRecord)) {
                        // 需要打分时请求评分
                        if (line.hasStars) {
                            // The result arrives later through ScoreListener, which fills in the
                            // score and stars.
                            new AudioScoreRequest(line.text, recordName, wavRecord, currentUnit._id, "pcm", new ScoreListener());
                        }
                        // 播放录音结果
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (dialog == null || dialog.getWindow() == null) return;
                                try {
                                    stopButton.setImageResource(R.drawable.ic_stop);
                                    if (line.hasStars) {
                                        progressBar.setVisibility(View.VISIBLE);
                                        scoreText.setText("正在评分，请稍候");
                                    }
                                    recordText.setText("正在播放您的录音。");
                                    // State 3 lets the completion listener or the stop button
                                    // return the dialog to idle.
                                    state = 3;
                                    recordPlayer.reset();
                                    recordPlayer.setDataSource(wavRecord);
                                    recordPlayer.prepare();
                                    recordPlayer.start();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            });
            // The countdown length is countdownSeconds * 1000 ms with 1 s ticks; its onFinish ends
            // the recording if the user has not stopped it.
            recordTimer = new RecordTimer(countdownSeconds * 1000, 1000);
            recordTimer.start();
            audioHelper.setListener(null);
        }
    }

    public class PlayRecordClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Replays the saved WAV only when idle; if no recording exists yet, the click does
            // nothing.
            if (state != 0) return;
            String wavFile = getRecordPath(3);
            if (ExerciseUtils.fileExists(wavFile)) {
                playRecordButton.setImageResource(R.drawable.ic_playrecord_u);
                stopButton.setImageResource(R.drawable.ic_stop);
                try {
                    state = 3;
                    recordPlayer.reset();
                    recordPlayer.setDataSource(wavFile);
                    recordPlayer.prepare();
                    recordPlayer.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // --- 播放参考音频 ---
    public class PlayReferenceClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (state != 0) return;
            playButton.setImageResource(R.drawable.ic_icon_audio1_u);
            stopButton.setImageResource(R.drawable.ic_stop);
            state = 4;
            // The player is paused and reset before it is prepared again, because stop() or a
            // previous playback leaves it unusable for a new setDataSource.
            referencePlayer.pause();
            try {
                referencePlayer.reset();
                referencePlayer.setDataSource(recordDir + line.audioKey);
                referencePlayer.prepare();
                // 设置播放速度
                if (Build.VERSION.SDK_INT >= 23) {
                    if (Math.abs(referencePlayer.getPlaybackParams().getSpeed() - (speed / 10f)) > 0.01) {
                        referencePlayer.setPlaybackParams(referencePlayer.getPlaybackParams().setSpeed(speed / 10f));
                    }
                }
                // Playback starts at the segment start in milliseconds: 3.2 s seeks to 3200.
                referencePlayer.seekTo((int) (startSeconds * 1000));
                referencePlayer.start();
                // 自动暂停播放
                playbackTimer = new PlaybackTimer((int) ((endSeconds - startSeconds) * 10000 / speed), 150);
                playbackTimer.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // --- 停止所有播放/录音 ---
    public class StopClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The timer is cancelled so its onFinish cannot pause a player that has already been
            // stopped; the next play resets and prepares it again.
            if (state == 4 && referencePlayer != null) {
                playbackTimer.cancel();
                referencePlayer.stop();
                state = 0;
                stopButton.setImageResource(R.drawable.ic_stop_u);
                playButton.setImageResource(R.drawable.ic_icon_audio1);
            } else if (state == 3 && recordPlayer != null) {
                state = 0;
                recordPlayer.stop();
                recordPlayer.reset();
                recordButton.setImageResource(R.drawable.ic_record);
                playButton.setImageResource(R.drawable.ic_icon_audio1);
                playRecordButton.setImageResource(R.drawable.ic_playrecord);
                stopButton.setImageResource(R.drawable.ic_stop_u);
                String recordBtnText = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", countdownSeconds);
                recordText.setText(recordBtnText);
            } else if (state == 1) {
                if (audioHelper != null) {
                    try {
                        audioHelper.stopRecording();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    audioHelper = null;
                    stopButton.setImageResource(R.drawable.ic_stop_u);
                }
            }
        }
    }

    // --- 录音倒计时计时器 ---
    public class RecordTimer extends CountDownTimer {
        /**
         * Whole seconds of the countdown, used to discard out-of-range tick values.
         */
        public final int totalSeconds;

        public RecordTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            totalSeconds = (int) (millisInFuture / 1000);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (dialog == null || dialog.getWindow() == null) return;
            // After a manual stop, audioHelper is null and the countdown text stops updating.
            if (audioHelper == null) return;
            if (state == 1) {
                // Integer division truncates: 4999 ms remaining shows as 4.
                int sec = (int) (millisUntilFinished / 1000);
                if (sec >= 0 && sec <= totalSeconds) {
                    String txt = String.format(Locale.CHINESE, "录音中，点击停止或%d秒后结束", sec);
                    recordText.setText(txt);
                }
            }
        }

        @Override
        public void onFinish() {
            if (dialog == null || dialog.getWindow() == null) return;
            if (audioHelper != null) {
                try {
                    audioHelper.stopRecording();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                audioHelper = null;
            }
        }
    }

    // --- 参考音频倒计时暂停 ---
    public class PlaybackTimer extends CountDownTimer {
        public PlaybackTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (dialog == null || dialog.getWindow() == null) return;
            if (state == 1) {
                long sec = millisUntilFinished / 1000;
                String txt = String.format(Locale.CHINESE, "录音中，点击停止或%d秒后结束", sec);
                recordText.setText(txt);
                playRecordButton.setImageResource(R.drawable.ic_playrecord_u);
            }
        }

        @Override
        public void onFinish() {
            if (dialog == null || dialog.getWindow() == null) return;
            if (referencePlayer == null) return;
            // The player is only paused if the reference segment is still playing; if the user
            // already pressed stop, the state is no longer 4.
            if (state == 4) {
                referencePlayer.pause();
                state = 0;
                stopButton.setImageResource(R.drawable.ic_stop_u);
                playButton.setImageResource(R.drawable.ic_icon_audio1);
            }
        }
    }

    // --- 评分回调 ---
    public class ScoreListener implements AudioScoreRequest.ScoreListener {
        @Override
        public void onScore(int i, String totalScore, int continuable, String scoreStr) {
            if (dialog == null || dialog.getWindow() == null) return;
            // The total comes as a 0–10 string; "7.5" becomes 75. A non-numeric string would make
            // parseDouble throw.
            score = Double.parseDouble(totalScore) * 10;//0~10.0->0~100
            progressBar.setVisibility(View.GONE);
            // State is not changed here; the dialog returns to idle when the recording playback
            // finishes or is stopped.
            recordButton.setImageResource(R.drawable.ic_record);
            // 分数字符串
            String label = "得分：<font color=\"blue\"><b>" + totalScore + "</b></font>——" + scoreStr;
            scoreText.setText(Html.fromHtml(label));
            // 星星
            if (score > 30) {
                star1.setImageResource(R.drawable.ic_star_on2);
            } else {
                star1.setImageResource(R.drawable.ic_star_off);
            }
            if (score > 60) {
                star2.setImageResource(R.drawable.ic_star_on2);
            } else {
                star2.setImageResource(R.drawable.ic_star_off);
            }
            if (score > 80) {
                star3.setImageResource(R.drawable.ic_star_on2);
            } else {
                star3.setImageResource(R.drawable.ic_star_off);
            }
        }
    }

}

/*
 * On recording completion, converts the captured PCM into a WAV file beside basePath and resets
 * the outer exercise's answer state. If the WAV exists, it builds an AudioScoreRequest and posts
 * playback of the recording to the UI thread. All state is on the outer exercise reached through
 * clickListener. recordState moves from 2 to 3 in that order. Both the background step and the UI
 * step stop once the activity is finishing or the exercise is destroyed.
 */
package app.ui.media.recording.policy;

import android.view.View;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.columns.exercise.exerType8;

import java.io.IOException;

import com.nordetor.mjxgnyytbx.utilitis.AppUtils;
import util.ExerciseUtils;
import app.agreement.dialog.policy.ui.AudioFileHelper;
import app.agreement.dialog.policy.ui.AudioScoreRequest;

public class ExercisePreparedListener implements AudioFileHelper.Listener {
    public final com.nordetor.mjxgnyytbx.columns.exercise.exerType8.RecordClickListener clickListener;
    public final String basePath;
    public final String name;
    public ExercisePreparedListener(com.nordetor.mjxgnyytbx.columns.exercise.exerType8.RecordClickListener clickListener,String basePath, String name) {
        this.clickListener = clickListener;
        this.basePath = basePath;
        this.name = name;
    }

    @Override
    public void onComplete() {
        // 只有当 Activity 有效才更新 UI
        if(!clickListener.outer.activity.isFinishing() && !clickListener.outer.destroyed) {
            String pcmPath = ExerciseUtils.appendTwoAndString(new StringBuilder(), this.basePath, "_out.pcm");
            // The WAV target is basePath plus ".wav", so basePath "/r/w1" writes "/r/w1.wav"; only
            // that file is checked below.
            String filePath = this.basePath + ".wav";
            AppUtils.convertPcmToWav(pcmPath, filePath);
            // recordState 2 is set here and moves to 3 only inside the UI task. answered and
            // playedAudio are cleared for the new recording.
            clickListener.outer.recordState = 2;
            clickListener.outer.answered = false;
            //reset播放状态
            clickListener.outer.playedAudio = false;
            // If conversion produced no WAV, nothing is scored or played and recordState stays at
            // 2.
            if (ExerciseUtils.fileExists(filePath)) {
                // The request takes the current word text, the name, the WAV path, the unit id and
                // the format tag "pcm", and reports to a new ScoreCallback of the outer exercise.
                new AudioScoreRequest(clickListener.outer.wordEnText.getText().toString(), this.name, filePath, clickListener.outer.unitInfo._id,"pcm", clickListener.outer.new ScoreCallback());
                clickListener.outer.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 捕获 Activity 在任务执行时是否已销毁
                        if (clickListener.outer.activity.isFinishing() || clickListener.outer.destroyed) {
                            return;
                        }
                        // 显示进度条文字
                        clickListener.outer.scoreLayout.setVisibility(View.VISIBLE);
                        clickListener.outer.progressBar.setVisibility(View.VISIBLE);
                        clickListener.outer.commentText.setVisibility(View.INVISIBLE);
                        clickListener.outer.scoreText.setText("正在评分，请稍候...");
                        // 录音播放
                        clickListener.outer.recordState = 3;
                        clickListener.outer.recordText.setText("正在播放您的录音。");
                        if (clickListener.outer.mediaPlayer.isPlaying()) {
                            clickListener.outer.mediaPlayer.stop();
                        }
                        // reset puts the player back in its idle state, which MediaPlayer requires
                        // before setDataSource, even if it was just stopped.
                        clickListener.outer.mediaPlayer.reset();
                        try {
                            clickListener.outer.mediaPlayer.setDataSource(filePath);
                            clickListener.outer.mediaPlayer.prepare(); // 准备播放
                        } catch (IOException e) {
                            // On a failed load the score progress stays visible and recordState
                            // stays 3 without playback.
                            e.printStackTrace();
                            return;
                        }
                        if(!clickListener.outer.mediaPlayer.isPlaying()) {
                            clickListener.outer.lastClickedViewId = R.id.tvPlayrecordText;
                            clickListener.outer.mediaPlayer.start();
                        }
                    }
                });
            }
        }
    }
}

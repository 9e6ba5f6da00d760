/*
 * Runs when a recording finishes. It marks the owner's record controls as done, converts the
 * recorded PCM file to WAV, submits the WAV for scoring when the item has scoring enabled, and
 * then plays it back. All state is kept on the owner reached through recordListener. UI changes go
 * through runOnUiThread, and each posted task checks the owner's destroyed flag again because the
 * flag can change between posting and running.
 */
package app.agreement.dialog.policy.rhyme;

import android.view.View;

import com.nordetor.mjxgnyytbx.columns.rhyme.rhymeMain;

import java.io.IOException;

import auth.model.GameState;
import app.agreement.dialog.policy.ui.AudioFileHelper;
import app.agreement.dialog.policy.ui.AudioScoreRequest;
import util.ExerciseUtils;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;

// 录音录制完成监听器
public class GameFinishListener implements AudioFileHelper.Listener {
    public final rhymeMain.RecordClickListener recordListener;
    public final String basePath;           // 录音文件基础路径（不含扩展名）
    public final rhymeMain.VideoItem item; // 当前条目
    public final String fileName;           // 传给评分任务的文件名

    public GameFinishListener(rhymeMain.RecordClickListener recordListener,
                              String basePath,
                              rhymeMain.VideoItem item,
                              String fileName) {
        this.recordListener = recordListener;
        this.basePath = basePath;
        this.item = item;
        this.fileName = fileName;
    }

    @Override
    public void onComplete() {
        // Once the owner is destroyed, nothing runs, including the file conversion.
        if (recordListener.owner.destroyed) return;

        // 更新UI：录制结束
        recordListener.owner.playState = 2;
        recordListener.owner.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (recordListener.owner.destroyed) return;
                // Passing the maximum as both values fills the progress display to its end.
                int maxProgress = recordListener.owner.maxProgressMs;
                recordListener.owner.updateProgress(maxProgress, maxProgress);
                recordListener.owner.recordStatusText.setText("点击录音");
                recordListener.owner.recordIcon.setImageLevel(1);
            }
        });

        // PCM转WAV
        String pcmPath = ExerciseUtils.appendTwoAndString(new StringBuilder(), basePath, "_out.pcm");
        String wavPath = basePath + ".wav";

        AppUtils.convertPcmToWav(pcmPath, wavPath);

        // 检查WAV文件是否非空
        if (ExerciseUtils.fileExists(wavPath)) {
            // 仅在评分模式启用时提交评分
            if (item.scoringMode > 0) {
                // Integer.parseInt throws NumberFormatException if GameState.gameId is not
                // numeric. The ScoreCallback receives pendingScoreKey as it stands when the
                // request is made.
                new AudioScoreRequest(item.sentenceEn, fileName, wavPath, Integer.parseInt(GameState.gameId), "pcm",
                        recordListener.owner.new ScoreCallback(recordListener.owner.pendingScoreKey));
            }

            // 回到主线程：显示评分进度（仅评分模式）并播放录音
            recordListener.owner.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (recordListener.owner.destroyed) return;
                    // Here state 3 is set on the UI thread, while states 2 and 0 are set on the
                    // calling thread.
                    recordListener.owner.playState = 3;

                    if (item.scoringMode > 0) {
                        recordListener.owner.scoreProgress.setVisibility(View.VISIBLE);
                        // The previous score text is cleared so that an old result doesn't show
                        // alongside the new progress view.
                        recordListener.owner.scoreText.setText("");
                    }

                    // The player is reset before the new source is set, so it can take this
                    // recording after an earlier one.
                    recordListener.owner.audioPlayer.reset();
                    try {
                        recordListener.owner.audioPlayer.setDataSource(wavPath);
                        recordListener.owner.audioPlayer.prepare();
                        recordListener.owner.audioPlayer.start();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    recordListener.owner.playRecordText.setText("点击停止");
                    recordListener.owner.playRecordIcon.setImageLevel(0);
                }
            });
        } else {
            // 录音无效
            recordListener.owner.playState = 0;
            recordListener.owner.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (recordListener.owner.destroyed) return;
                    recordListener.owner.playRecordText.setText("无录音");
                    recordListener.owner.playRecordIcon.setImageLevel(0);
                }
            });
        }
    }
}

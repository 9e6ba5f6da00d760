/*
 * Handles the end of a recording: unless the owner's activity is finishing or destroyed, it
 * converts the PCM file built from baseName and "_out.pcm" into baseName.wav and resets the
 * owner's record flags. If the WAV exists, it sends the file for scoring and plays it on the UI
 * thread. Every piece of state it touches lives on task.owner.
 */
package app.speech.practice.follow.settings;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.columns.pattern.patternMain;

import java.io.IOException;

import util.ExerciseUtils;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;
import app.agreement.dialog.policy.ui.AudioFileHelper;
import app.agreement.dialog.policy.ui.AudioScoreRequest;

public class DisableModeClickListener implements AudioFileHelper.Listener {
  public final patternMain.RecordClickListener task;
  public final String baseName;
  public final String outputPath;

  public DisableModeClickListener(final patternMain.RecordClickListener playbackTask, final String basePath, final String filePath) {
    task = playbackTask;
    baseName = basePath;
    outputPath = filePath;
  }

  @Override
  public void onComplete() {
    if (task.owner.activity.isFinishing() || task.owner.destroyed) {
      return;
    }

    String pcmPath = ExerciseUtils.appendTwoAndString(new StringBuilder(), baseName, "_out.pcm");
    final String savePath = baseName + ".wav";

    AppUtils.convertPcmToWav(pcmPath, savePath);
    // recordState goes to 2 here on the callback thread, and the UI task sets 3 only after passing
    // its own finishing/destroyed check.
    task.owner.recordState = 2;
    task.owner.recordDone = false;
    task.owner.scoreReady = false;

    if (ExerciseUtils.fileExists(savePath)) {
      new AudioScoreRequest(task.owner.currentPattern.word, outputPath, savePath, 0,
          "pcm", task.owner.new PlaybackListener());

      task.owner.activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (task.owner.activity.isFinishing() || task.owner.destroyed) {
            return;
          }

          task.owner.recordState = 3;
          task.owner.recordText.setText("正在播放您的录音。");
          // Stopping and resetting first lets the shared MediaPlayer take a new data source; if
          // prepare fails, nothing plays and recordState stays 3.
          if (task.owner.mediaPlayer.isPlaying()) {
            task.owner.mediaPlayer.stop();
          }

          task.owner.mediaPlayer.reset();
          try {
            task.owner.mediaPlayer.setDataSource(savePath);
            task.owner.mediaPlayer.prepare();
          } catch (IOException e) {
            e.printStackTrace();
            return;
          }

          if (!task.owner.mediaPlayer.isPlaying()) {
            task.owner.lastClickedId = R.id.rlPlayRecord;
            task.owner.mediaPlayer.start();
          }
        }
      });
    }
  }
}

/*
 * Finishes a follow recording on the callback thread: it sets recordState to 2, posts a UI reset
 * of the record button and selection, converts the PCM file built from baseName and "_out.pcm"
 * into baseName.wav, then branches on whether that WAV exists. With a WAV it may request scoring
 * and plays the file; without one it sets recordState to 0 and shows the no-recording text. All
 * shared state sits on follower.owner, and its destroyed flag is checked on entry and in both
 * later UI tasks.
 */
package app.speech.practice.follow.settings;

import android.view.View;

import com.nordetor.mjxgnyytbx.columns.pattern.patternFollow;

import java.io.IOException;

import util.ExerciseUtils;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;
import app.agreement.dialog.policy.ui.AudioFileHelper;
import app.agreement.dialog.policy.ui.AudioScoreRequest;

/**
 * Runs when a follow recording finishes converting. It builds the WAV file, passes it on to
 * AudioScoreRequest and plays it back.
 */
public class FollowRecordCallback implements AudioFileHelper.Listener {
  public final com.nordetor.mjxgnyytbx.columns.pattern.RecordTask follower;
  public final String baseName;
  public final patternFollow.RecordInfo recordInfo;
  public final String outputPath;

  public FollowRecordCallback(final com.nordetor.mjxgnyytbx.columns.pattern.RecordTask recordTask, final String basePath,
                              final patternFollow.RecordInfo info,
                              final String filePath) {
    follower = recordTask;
    baseName = basePath;
    recordInfo = info;
    outputPath = filePath;
  }

  @Override
  public void onComplete() {
    if (follower.owner.destroyed) {
      return;
    }

    follower.owner.recordState = 2;

    follower.owner.activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        int select = follower.owner.lastPosition;
        follower.owner.setRange(select, select);
        follower.owner.recordButton.setText("点击录音");
        follower.owner.recordIcon.setImageLevel(1);
      }
    });

    String readPath = ExerciseUtils.appendTwoAndString(new StringBuilder(), baseName, "_out.pcm");
    final String savePath = baseName + ".wav";

    AppUtils.convertPcmToWav(readPath, savePath);

    if (ExerciseUtils.fileExists(savePath)) {
      // Only a recording with durationMs above 0 goes to AudioScoreRequest, together with the record's
      // _id. A zero-length one is still played below.
      if (recordInfo.durationMs > 0) {
        new AudioScoreRequest(recordInfo.pcmPath, outputPath, savePath,
            follower.owner.recordEntity._id, "pcm",
            follower.owner.new ProgressListener(follower.owner.progressHandler));
      }

      follower.owner.activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (follower.owner.destroyed) {
            return;
          }

          follower.owner.recordState = 3;
          // The playback view and the cleared hint appear only for a positive duration, the same
          // test that gates scoring above, so a zero-length recording plays without them.
          if (recordInfo.durationMs > 0) {
            follower.owner.playbackView.setVisibility(View.VISIBLE);
            follower.owner.hintText.setText("");
          }

          // reset puts the reused MediaPlayer back in the idle state that setDataSource needs; an
          // IOException leaves recordState at 3 and the texts unchanged.
          follower.owner.mediaPlayer.reset();
          try {
            follower.owner.mediaPlayer.setDataSource(savePath);
            follower.owner.mediaPlayer.prepare();
          } catch (IOException e) {
            e.printStackTrace();
            return;
          }
          follower.owner.mediaPlayer.start();
          follower.owner.recordText.setText("点击停止");
          follower.owner.playIcon.setImageLevel(0);
        }
      });
    } else {
      // This state is set on the callback thread before the UI text changes, and the UI task is
      // still skipped if the owner is destroyed by then.
      follower.owner.recordState = 0;
      follower.owner.activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (follower.owner.destroyed) {
            return;
          }
          follower.owner.recordText.setText("无录音");
          follower.owner.playIcon.setImageLevel(0);
        }
      });
    }
  }
}

/*
 * Runs when an audio recording completes. It converts the PCM output next to sourcePath into a WAV
 * file and, if that file exists, optionally submits it for scoring and plays it back. Otherwise it
 * shows that there is no recording. The playState field is set on the calling thread, while every
 * widget change is posted through runOnUiThread.
 */
package controls;

import android.view.View;

import com.nordetor.mjxgnyytbx.columns.video.videoMain;

import java.io.IOException;

import app.agreement.dialog.policy.ui.AudioFileHelper;
import app.agreement.dialog.policy.ui.AudioScoreRequest;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;
import util.ExerciseUtils;

public class RecordTask implements AudioFileHelper.Listener {
    public final videoMain.RecordClickListener owner;
    /**
     * Base path of the recording; the WAV file is written to this path plus .wav, so /x/rec gives
     * /x/rec.wav.
     */
    public final String sourcePath;
    public final videoMain.Segment segment;
    public final String outputName;

    public RecordTask(videoMain.RecordClickListener textClickListener, String sourcePath, videoMain.Segment segment, String outputFilename) {
        owner = textClickListener;
        this.sourcePath = sourcePath;
        this.segment = segment;
        outputName = outputFilename;
    }

    @Override
    public void onComplete() {
        final videoMain videoview = owner.outer;
        // playState becomes 2 here, then 3 below if the WAV file exists, or 0 if it does not.
        videoview.playState = 2;
        videoview.activity.runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                videoview.updateTime(videoview.readDuration, videoview.readDuration);
                videoview.recordText.setText("点击录音");
                videoview.recordIcon.setImageLevel(1);
            }
        });
        // Convert the recorded PCM to WAV, then play the WAV back if it exists
        String pcmPath = ExerciseUtils.appendTwoAndString(new StringBuilder(), sourcePath, "_out.pcm");
        final String wavPath = sourcePath + ".wav";
        AppUtils.convertPcmToWav(pcmPath, wavPath);
        if (ExerciseUtils.fileExists(wavPath)) {
            // Only segments with a positive scoreType are sent for scoring, with a callback built
            // from the screen's recordFileKey.
            if (segment.scoreType > 0) {
                new AudioScoreRequest(segment.phonetic, outputName, wavPath, videoview.unitInfo._id,
                        "pcm", videoview.new ScoreCallback(videoview.recordFileKey));
            }
            videoview.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    videoMain videoview = owner.outer;
                    videoview.playState = 3;
                    if (segment.scoreType > 0) {
                        videoview.scoreProgress.setVisibility(View.VISIBLE);
                        videoview.scoreText.setText("");
                    }
                    // Resetting first is needed because setDataSource is only accepted on an idle
                    // player, and the player may still hold the previous source.
                    videoview.mediaPlayer.reset();
                    try {
                        videoview.mediaPlayer.setDataSource(wavPath);
                        videoview.mediaPlayer.prepare();
                        videoview.mediaPlayer.start();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // start is only called once prepare succeeded; the IOException is only logged.
                    videoview.playRecordText.setText("点击停止");
                    videoview.playRecordIcon.setImageLevel(0);
                }
            });
            return;
        }
        final videoMain videoview2 = owner.outer;
        // No WAV file was produced, so playback of the recording is disabled and labelled as
        // having no recording.
        videoview2.playState = 0;
        videoview2.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                videoview2.playRecordText.setText("无录音");
                videoview2.playRecordIcon.setImageLevel(0);
            }
        });
    }
}

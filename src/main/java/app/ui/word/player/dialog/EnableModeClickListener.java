/*
 * Handles the end of a recording. It moves the progress display to the end, then converts the PCM
 * recording named from basePath into a WAV. If that WAV is ready, text mode passes it to
 * ConvertTask and unit mode updates the file icon. Finally the shared MediaPlayer is reloaded with
 * the new file on the UI thread. All state lives in the TextbookMain reached through
 * errorListener, and each UI block rechecks isDestroyed before touching views.
 */
package app.ui.word.player.dialog;

import android.view.View;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.columns.textbook.TextbookMain;

import java.io.File;
import java.io.IOException;

import util.ExerciseUtils;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;
import app.agreement.dialog.policy.ui.AudioFileHelper;
import app.agreement.dialog.policy.ui.ConvertTask;
import auth.model.TextInfo;

// 录音结束后的回调：将PCM转换为WAV，更新界面并载入播放器
public class EnableModeClickListener implements AudioFileHelper.Listener {

    /**
     * Link to the screen whose flags, views and player this callback reads and writes.
     */
    public final TextbookMain.ErrorListener errorListener;
    /**
     * Path prefix without extension; "_out.pcm" and ".wav" are added to it to name the recording
     * and its converted file.
     */
    public final String basePath;
    /**
     * Passed to ConvertTask in text mode next to the newly written WAV path.
     */
    public final String wavPath;

    @Override
    public void onComplete() {
        // Once the screen is destroyed nothing is touched, neither state nor views nor player.
        if (this.errorListener.textbookMain.isDestroyed) {
            return;
        }
        // playState is 2 right after recording ends and becomes 3 below once the new file is
        // loaded.
        this.errorListener.textbookMain.playState = 2;
        this.errorListener.textbookMain.isPlaying = false;
        this.errorListener.textbookMain.isAutoPlay = false;
        // View changes are posted through runOnUiThread so they run on the UI thread whatever
        // thread calls onComplete.
        this.errorListener.textbookMain.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again because the screen can be destroyed between posting and running.
                if (errorListener.textbookMain.isDestroyed) {
                    return;
                }
                // 进度显示移至末尾
                errorListener.textbookMain.currentTimeText.setText(errorListener.textbookMain.totalTimeText.getText());
                // Filling the bar to progressMax matches the time text copied above, so both show
                // the end.
                errorListener.textbookMain.seekBar.setProgress(errorListener.textbookMain.progressMax);
            }
        });

        final String pcmPath = ExerciseUtils.buildFilePath(new StringBuilder(), basePath, "_out.pcm");
        // For example, basePath ".../rec1" gives ".../rec1.wav".
        final String wavFile = basePath + ".wav";

        // Conversion runs on the calling thread and finishes before the readiness check below.
        AppUtils.convertPcmToWav(pcmPath, wavFile, true);

        // If the WAV is not ready the method ends here, leaving the player on its old source.
        if (ExerciseUtils.isWavReady(wavFile)) {
            if (this.errorListener.textbookMain.isTextMode) { // 文本模式
                // The item at currentIndex supplies the text sent with both WAV paths and the book
                // id.
                TextInfo textInfo = this.errorListener.textbookMain.textInfos.get(this.errorListener.textbookMain.currentIndex);
                new ConvertTask(textInfo.text, this.wavPath, wavFile, this.errorListener.textbookMain.bookInfo._id, "pcm", this.errorListener.textbookMain.new ResultListener(null));
            } else {
                // 单元模式
                this.errorListener.textbookMain.isPlaying = true;
                if (this.errorListener.textbookMain.isAutoPlay) {
                    this.errorListener.textbookMain.playIcon.setImageLevel(1);
                    String unitPath = ExerciseUtils.buildUnitPath(new StringBuilder().append(this.errorListener.textbookMain.audioDir).append(MainApp.settings.userId).append("_"), this.errorListener.textbookMain.unitName, ".wav");
                    File unitFile = new File(unitPath);
                    // Level 1 only when the unit WAV is an existing, non-empty regular file,
                    // otherwise 0.
                    if (unitFile.exists() && unitFile.isFile() && unitFile.length() > 0L) {
                        this.errorListener.textbookMain.fileIcon.setImageLevel(1);
                    } else {
                        this.errorListener.textbookMain.fileIcon.setImageLevel(0);
                    }
                    this.errorListener.textbookMain.playState = 0;
                }
            }
            this.errorListener.textbookMain.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (errorListener.textbookMain.isDestroyed) {
                        return;
                    }
                    errorListener.textbookMain.isConverting = false;
                    errorListener.textbookMain.playState = 3;
                    if (errorListener.textbookMain.isTextMode) {
                        errorListener.textbookMain.loadingView.setVisibility(View.VISIBLE);
                        errorListener.textbookMain.statusText.setText("");
                    }
                    // Pausing first stops current playback and restores the play button image.
                    if (errorListener.textbookMain.mediaPlayer.isPlaying()) {
                        errorListener.textbookMain.mediaPlayer.pause();
                        errorListener.textbookMain.playButton.setImageResource(R.drawable.ic_bottom_play);
                    }
                    // reset returns the player to idle so setDataSource can accept the new path.
                    errorListener.textbookMain.mediaPlayer.reset();
                    try {
                        errorListener.textbookMain.currentPath = wavFile;
                        errorListener.textbookMain.mediaPlayer.setDataSource(errorListener.textbookMain.currentPath);
                        errorListener.textbookMain.mediaPlayer.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    long startPos = errorListener.textbookMain.getStartPosition(0.0, 0.0);
                    errorListener.textbookMain.seekTo(startPos);
                    // The file icon becomes the current icon and is shown at level 0.
                    errorListener.textbookMain.currentIcon = errorListener.textbookMain.fileIcon;
                    errorListener.textbookMain.currentIcon.setImageLevel(0);
                }
            });
        }
    }

    /**
     * Only stores the three values; work starts when onComplete is called.
     */
    public EnableModeClickListener(TextbookMain.ErrorListener errorListener, String path, String wav_path) {
        this.errorListener = errorListener;
        basePath = path;
        wavPath = wav_path;
    }
}

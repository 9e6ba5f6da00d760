/*
 * Song-page handler for recording completion that converts the captured PCM to basePath plus
 * ".wav". If that WAV exists, it plays the file back and, when the session's scoringMode is
 * positive, builds a score request. Otherwise it shows a no-recording label. playState on the
 * outer page becomes 2, then 3 if the WAV exists or 0 if it does not. UI work is posted to the UI
 * thread, and each posted task returns early once the outer page is destroyed.
 */
package app.ui.media.recording.util;

import android.view.View;

import com.nordetor.mjxgnyytbx.columns.song.songMain;

import java.io.IOException;

import com.nordetor.mjxgnyytbx.utilitis.AppUtils;
import util.ExerciseUtils;
import app.agreement.dialog.policy.ui.AudioFileHelper;
import app.agreement.dialog.policy.ui.AudioScoreRequest;

// 录音完成
public class ExercisePreparedListener implements AudioFileHelper.Listener {
    public final songMain.RecordClickListener holder;
    public final String basePath;
    public final songMain.SongItem session;
    public final String name;
    public ExercisePreparedListener(songMain.RecordClickListener holder,String basePath, songMain.SongItem session, String name) {
        this.holder = holder;
        this.basePath = basePath;
        this.session = session;
        this.name = name;
    }

    @Override
    public void onComplete() {
        // Checked once here; conversion and the score request below run without re-checking, and
        // only the posted UI tasks look at destroyed again.
        if(holder.outer.destroyed) return;
        holder.outer.playState = 2;
        holder.outer.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(holder.outer.destroyed) return;
                holder.outer.updateProgress(holder.outer.maxProgressMs,holder.outer.maxProgressMs);
                holder.outer.recordText.setText("点击录音");
                holder.outer.recordIcon.setImageLevel(1);
            }
        });
        String pcmPath = ExerciseUtils.appendTwoAndString(new StringBuilder(), this.basePath, "_out.pcm");
        String filePath = this.basePath + ".wav";
        AppUtils.convertPcmToWav(pcmPath, filePath);
        if (ExerciseUtils.fileExists(filePath)){
            // ScoreCallback gets pendingRecordId as it reads at this moment, not when the score
            // arrives.
            if(this.session.scoringMode > 0) {
                new AudioScoreRequest(session.subtitle, this.name, filePath, holder.outer.unitInfo._id,"pcm", holder.outer.new ScoreCallback(holder.outer.pendingRecordId));
            }
            holder.outer.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(holder.outer.destroyed) return;
                    holder.outer.playState = 3;
                    // Same scoringMode test as above, so the score progress shows only when a
                    // request was built.
                    if(session.scoringMode > 0){
                        holder.outer.scoreProgress.setVisibility(View.VISIBLE);
                        holder.outer.scoreText.setText("");
                    }
                    // reset returns the player to idle so a new data source can be set whatever it
                    // was doing before.
                    holder.outer.audioPlayer.reset();
                    try {
                        holder.outer.audioPlayer.setDataSource(filePath);
                        holder.outer.audioPlayer.prepare();
                        holder.outer.audioPlayer.start();
                    } catch (IOException e) {
                        // Even if loading fails, the label switches to the stop prompt and
                        // playState remains 3.
                        e.printStackTrace();
                    }
                    holder.outer.playRecordText.setText("点击停止");
                    holder.outer.playRecordIcon.setImageLevel(0);
                }
            });
        }
        else{
            // 0 marks that no recording is available to play.
            holder.outer.playState = 0;
            holder.outer.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(holder.outer.destroyed) return;
                    holder.outer.playRecordText.setText("无录音");
                    holder.outer.playRecordIcon.setImageLevel(0);
                }
            });
        }
    }
}

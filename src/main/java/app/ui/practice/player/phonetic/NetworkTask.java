/*
 * Runs after a recording finishes. It converts the raw PCM recording to WAV, sends the WAV for
 * scoring, and plays it back. The score arrives through a listener that writes it into the query
 * state and refreshes the follow adapter. Separately, the WAV path is stored on the query and
 * playback is posted to the UI thread. Each of these stages first checks whether the follow screen
 * is destroyed, because callbacks can arrive after teardown.
 */
package app.ui.practice.player.phonetic;

import android.text.TextUtils;
import android.widget.ImageView;

import com.nordetor.mjxgnyytbx.columns.phonetic.PhoneticFollow;

import util.ExerciseUtils;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;
import app.agreement.dialog.policy.ui.AudioFileHelper;
import app.agreement.dialog.policy.ui.AudioScoreRequest;
import auth.model.QueryState;

public class NetworkTask implements AudioFileHelper.Listener {
    public final PhoneticFollow.PhoneticFollowAdapter adapter;
    /**
     * Path prefix of the recording; the WAV output is this prefix plus ".wav", and the PCM input
     * is built from it with the "_out.pcm" suffix.
     */
    public final String basePath;
    public final QueryState query;
    public final String targetName;
    public final ImageView view;

    public NetworkTask(PhoneticFollow.PhoneticFollowAdapter adapter, String basePath, QueryState query, String targetName, ImageView view) {
        this.adapter = adapter;
        this.basePath = basePath;
        this.query = query;
        this.targetName = targetName;
        this.view = view;
    }

    @Override
    public void onComplete() {
        if (adapter.follow.destroyed) {
            return;
        }

        String pcmPath = ExerciseUtils.appendTwoAndString(new StringBuilder(), basePath, "_out.pcm");
        String wavPath = basePath + ".wav";
        AppUtils.convertPcmToWav(pcmPath, wavPath);

        // When conversion produced no WAV file, nothing is scored, stored or played.
        if (ExerciseUtils.fileExists(wavPath)) {
            new AudioScoreRequest(
                    query.token,
                    targetName,
                    wavPath,
                    0,
                    "pcm",
                    new AudioScoreRequest.ScoreListener() {
                        @Override
                        public void onScore(int value1, String value2, int value3, String value4) {
                            if (adapter.follow.destroyed) {
                                return;
                            }
                            // A null or empty score string counts as zero instead of making
                            // parseFloat throw.
                            String scoreValue = TextUtils.isEmpty(value2) ? "0.0" : value2;
                            // The score (0~10.0->0~100) is floored, so "8.76" is stored as 87.
                            query.lastPosition = (int) Math.floor(Float.parseFloat(scoreValue) * 10);
                            // The refresh follows the score write so the adapter sees the new
                            // lastPosition.
                            adapter.notifyDataSetChanged();
                        }
                    }
            );

            // The path is stored right after the scoring request is created, not when the score
            // arrives.
            query.sortKey = wavPath;

            // 更新 UI
            adapter.follow.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The destroyed check is repeated here because the screen may close between
                    // posting this runnable and running it.
                    PhoneticFollow follow = adapter.follow;
                    if (follow.destroyed) {
                        return;
                    }
                    // The dirty flag is cleared just before the new WAV starts playing on the
                    // given view.
                    query.dirty = false;
                    PhoneticFollow.playAudio(follow, wavPath, view);
                }
            });
        }
    }
}

/*
 * Runs when a word-reading recording finishes, on behalf of a WordRead page reached through its
 * record click listener. It writes a WAV file beside the raw PCM output, clears the page's answer
 * flags, starts a score request for the English word shown and replays the recording through the
 * page's MediaPlayer. recordState moves to 2 here and to 3 once UI-thread playback begins. Nothing
 * happens if the page is finishing or destroyed.
 */
package app.agreement.dialog.dictation.playback;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.columns.word.WordRead;

import java.io.IOException;

import app.agreement.dialog.policy.ui.AudioFileHelper;
import app.agreement.dialog.policy.ui.AudioScoreRequest;
import util.ExerciseUtils;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;

/**
 * Converts a finished recording from PCM to WAV, submits it for evaluation and plays it back.
 */
public class DisableModeClickListener implements AudioFileHelper.Listener {

    public final String basePath;
    public final WordRead.RecordClickListener playbackHost;

    /**
     * Passed unchanged as the second argument of the score request.
     */
    public final String convertParam;

    public DisableModeClickListener(WordRead.RecordClickListener playbackHost, String basePath, String convertParam) {
        this.playbackHost = playbackHost;
        this.basePath = basePath;
        this.convertParam = convertParam;
    }

    @Override
    public void onComplete() {
        if (!this.playbackHost.wordRead.activity.isFinishing() && !this.playbackHost.wordRead.destroyed) {
            // The PCM input path joins basePath with the _out.pcm suffix, while the output is
            // basePath plus .wav, so /x/rec gives /x/rec.wav.
            String pcmPath = ExerciseUtils.appendTwoAndString(new StringBuilder(), this.basePath, "_out.pcm");
            StringBuilder stringBuilder2 = new StringBuilder();
            stringBuilder2.append(this.basePath);
            stringBuilder2.append(".wav");
            String wavPath = stringBuilder2.toString();
            AppUtils.convertPcmToWav(pcmPath, wavPath);
            this.playbackHost.wordRead.recordState = 2;
            this.playbackHost.wordRead.hasAnswered = false;
            this.playbackHost.wordRead.recordPending = false;
            // If conversion produced no WAV file, the state stays at 2 and neither scoring nor
            // playback runs.
            if (ExerciseUtils.fileExists(wavPath)) {
                WordRead.RecordClickListener playbackHost = this.playbackHost;
                // The WAV path goes out with the unit id and the pcm label, and results come back
                // through a new ScoreCallback bound to the page.
                new AudioScoreRequest(playbackHost.wordRead.wordEnText.getText().toString(), this.convertParam, wavPath, this.playbackHost.wordRead.unitInfo._id, "pcm", this.playbackHost.wordRead.new ScoreCallback());
                // MediaPlayer and view work is posted to the UI thread, so the page checks are
                // repeated there because the page may have closed in the meantime.
                this.playbackHost.wordRead.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!DisableModeClickListener.this.playbackHost.wordRead.activity.isFinishing() && !DisableModeClickListener.this.playbackHost.wordRead.destroyed) {
                            DisableModeClickListener.this.playbackHost.wordRead.recordState = 3;
                            DisableModeClickListener.this.playbackHost.wordRead.recordText.setText("正在播放您的录音。");
                            if (DisableModeClickListener.this.playbackHost.wordRead.mediaPlayer.isPlaying()) {
                                DisableModeClickListener.this.playbackHost.wordRead.mediaPlayer.stop();
                            }
                            // reset returns the player to the Idle state, which setDataSource
                            // requires after any earlier track.
                            DisableModeClickListener.this.playbackHost.wordRead.mediaPlayer.reset();
                            try {
                                DisableModeClickListener.this.playbackHost.wordRead.mediaPlayer.setDataSource(wavPath);
                                DisableModeClickListener.this.playbackHost.wordRead.mediaPlayer.prepare();
                            } catch (IOException e) {
                                e.printStackTrace();
                                return;
                            }
                            if (!DisableModeClickListener.this.playbackHost.wordRead.mediaPlayer.isPlaying()) {
                                DisableModeClickListener.this.playbackHost.wordRead.lastClickedId = R.id.tvPlayrecordText;
                                DisableModeClickListener.this.playbackHost.wordRead.mediaPlayer.start();
                            }
                        }
                    }
                });
            }
        }
    }
}

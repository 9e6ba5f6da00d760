package shared;

import android.os.CountDownTimer;

import com.nordetor.mjxgnyytbx.columns.textbook.TextbookMain;

import java.util.Locale;

import textdata.Sentence;
import timers.WordTimer;

/**
 * Runs while a sentence plays: the seek bar and time follow the player from the sentence's
 * start. At its end the sentence stops; then it plays again (loop mode 1), or, when reading on
 * (continue, or loop mode 2) and the reading panel is closed, the next one comes after the
 * reading time.
 */
public class ProgressTimer extends CountDownTimer {
    public final TextbookMain main;

    public ProgressTimer(TextbookMain main, long millis, int interval) {
        super(millis, interval);
        this.main = main;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (main.destroyed) return;
        int position = Math.max(0, main.mediaPlayer.getCurrentPosition() - main.startMs);
        main.audioSeekBar.setProgress(position);
        main.progressText.setText(String.format(Locale.CHINESE, "%d:%02d.%03d", position / 60000, position / 1000 % 60, position % 1000));
    }

    @Override
    public void onFinish() {
        if (main.destroyed) return;
        int index = main.currentIndex;
        main.stopPlayback();
        main.isPlaying = false;
        if (main.loopMode == 1) {
            TextbookMain.playSentenceAt(main, index);
        } else if ((main.continueReading || main.loopMode == 2) && !(Boolean) main.pronunButton.getTag() && index >= 0) {
            ((Sentence) main.sectionSentences.get(index)).playing = false;
            main.pendingTimer = new WordTimer(main, main.readTime * 1000L + 1);
            main.pendingTimer.start();
        }
    }
}

package timers;

import android.os.CountDownTimer;

import com.nordetor.mjxgnyytbx.columns.abdc.AbdcMain;
import com.nordetor.mjxgnyytbx.columns.textbook.TextbookMain;

/**
 * The next item once the time is up: the next flash card after one is marked with a level (the
 * last stays), or the reader's next sentence after the reading time.
 */
public class WordTimer extends CountDownTimer {
    public final Object owner;

    public WordTimer(Object owner, long millis) {
        super(millis, millis);
        this.owner = owner;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        if (owner instanceof TextbookMain) {
            TextbookMain reader = (TextbookMain) owner;
            if (!reader.destroyed) TextbookMain.playSentenceAt(reader, reader.currentIndex + 1);
            return;
        }
        AbdcMain main = (AbdcMain) owner;
        if (!main.destroyed && main.currentIndex + 1 < main.wordList.size()) main.showItem(main.currentIndex + 1);
    }
}

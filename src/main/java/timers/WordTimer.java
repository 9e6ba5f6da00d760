package timers;

import android.os.CountDownTimer;

import com.nordetor.mjxgnyytbx.columns.abdc.AbdcMain;

/** After a card is marked with a level, the next card comes once the time is up (the last stays). */
public class WordTimer extends CountDownTimer {
    public final AbdcMain main;

    public WordTimer(AbdcMain main, long millis) {
        super(millis, millis);
        this.main = main;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        if (!main.destroyed && main.currentIndex + 1 < main.wordList.size()) main.showItem(main.currentIndex + 1);
    }
}

package shared;

import android.view.MotionEvent;
import android.view.View;

import com.nordetor.mjxgnyytbx.columns.textbook.TextbookMain;

/** Kind 8, the reader's seek bar: it takes no touch while no sentence is chosen or one is being recorded. */
public class VideoTouchListener implements View.OnTouchListener {
    public final int kind;
    public final TextbookMain main;

    public VideoTouchListener(int kind, TextbookMain main) {
        this.kind = kind;
        this.main = main;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return main.currentIndex < 0 || main.backgroundTask != null;
    }
}

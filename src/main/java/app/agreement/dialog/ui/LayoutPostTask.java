package app.agreement.dialog.ui;

import com.nordetor.mjxgnyytbx.columns.selectBook;

/**
 * Runs once the rows of book names are laid out: lays the page out again around them.
 */
public class LayoutPostTask implements Runnable {
    public final selectBook fragment;

    public LayoutPostTask(selectBook fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.contentLayout.requestLayout();
    }
}

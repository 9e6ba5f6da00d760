/*
 * Runnable posted after a record item is scored; it focuses the main list view and selects the row
 * at the record listener's stored index.
 */
package app.ui.dialog.role.listener;

import com.nordetor.mjxgnyytbx.columns.diandu.DianduMain;

public class GameFinishListener implements Runnable {
    public final DianduMain.DetailClickListener.RecordItemAction action;

    public GameFinishListener(DianduMain.DetailClickListener.RecordItemAction action) {
        this.action = action;
    }

    @Override
    public void run() {
        action.recordListener.main.listView.requestFocusFromTouch();
        action.recordListener.main.listView.setSelection(action.recordListener.index);
    }
}

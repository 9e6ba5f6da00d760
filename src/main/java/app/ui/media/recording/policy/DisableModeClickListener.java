/*
 * Runnable that dismisses the popup window held by the given exercise unit and then nulls the
 * unit's reference, so running it again does nothing.
 */
package app.ui.media.recording.policy;

import android.widget.PopupWindow;

import com.nordetor.mjxgnyytbx.columns.exercise.exerUnit;

// 关闭并清除弹出窗口
public class DisableModeClickListener implements Runnable {
    public final exerUnit unit;
    public DisableModeClickListener(exerUnit unit) {
        this.unit = unit;
    }
    @Override
    public void run() {
        PopupWindow popupWindow = unit.popupWindow;
        if (popupWindow != null) {
            popupWindow.dismiss();
            unit.popupWindow = null;
        }
    }
}

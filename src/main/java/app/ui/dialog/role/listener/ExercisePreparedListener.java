/*
 * Runnable that returns the role listener's list view to its first row, taking focus even in touch
 * mode before selecting index 0.
 */
package app.ui.dialog.role.listener;

import app.ui.dialog.role.DianduRoleListener;

public class ExercisePreparedListener implements Runnable {
    public final DianduRoleListener roleListener;

    public ExercisePreparedListener(DianduRoleListener roleListener) {
        this.roleListener = roleListener;
    }

    @Override
    public void run() {
        roleListener.dianduMain.listView.requestFocusFromTouch();
        roleListener.dianduMain.listView.setSelection(0);
    }
}

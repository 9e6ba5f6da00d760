package app.ui.dialog.role.listener;

/**
 * Focuses the role list and jumps back to its first row.
 */
public class ExercisePreparedListener implements Runnable {
    public final DianduRoleListener roleListener;

    public ExercisePreparedListener(DianduRoleListener roleListener) {
        this.roleListener = roleListener;
    }

    @Override
    public void run() {
        roleListener.holder.listView.requestFocusFromTouch();
        roleListener.holder.listView.setSelection(0);
    }
}

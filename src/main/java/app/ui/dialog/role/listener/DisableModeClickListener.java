/*
 * Runnable that moves the owner's list view to a fixed row: it takes focus even in touch mode,
 * then selects the row index given at construction.
 */
package app.ui.dialog.role.listener;

import app.ui.dialog.role.DianduRoleListener;

public class DisableModeClickListener implements Runnable {
    public final int position;
    public final DianduRoleListener owner;

    public DisableModeClickListener(DianduRoleListener owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public void run() {
        owner.dianduMain.listView.requestFocusFromTouch();
        owner.dianduMain.listView.setSelection(position);
    }
}

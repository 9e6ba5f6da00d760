package com.nordetor.mjxgnyytbx.columns.diandu;

import app.ui.dialog.role.listener.FollowCompletionListener;

/** What the dialogue settings dialog hands back: 1 and the speed (tenths), text mode and original sound when kept, 0 when cancelled. */
public interface DianduSettingsCallback extends FollowCompletionListener.ResultListener {
    void applySettings(int confirm, int speed, int showCn, boolean originalSound);
}

/*
 * Takes the settings dialog's outcome and copies it into the songMain reached through the
 * SettingsButtonListener. The icon is restored first, so it resets even when result is 0, and in
 * that case the new values are dropped.
 */
package com.nordetor.mjxgnyytbx.columns.song;

import com.nordetor.mjxgnyytbx.R;

import controls.VideoSettingsDialog;

public class SettingsChangeCallback implements VideoSettingsDialog.OnSettingsListener {
    public final SettingsButtonListener listener;

    @Override
    public void onSettingsChanged(int result, int showTextMode, boolean originalSound, boolean readTextContinue, int onCompleteMode) {
        listener.button.setCompoundDrawablesWithIntrinsicBounds(null, listener.owner.getContext().getDrawable(R.drawable.ic_settings_gray), null, null);
        if (result == 0) return;
        listener.owner.originalSound = originalSound;
        listener.owner.onCompleteMode = onCompleteMode;
        listener.owner.readTextContinue = readTextContinue;
        // A changed showTextMode is copied to displayMode on the first songCount entries of
        // songItems, followed by a single notifyDataSetChanged; an unchanged mode skips that
        // redraw.
        if (showTextMode != listener.owner.showTextMode) {
            listener.owner.showTextMode = showTextMode;
            for (int i = 0; i < listener.owner.songCount; i++) {
                listener.owner.songItems.get(i).displayMode = listener.owner.showTextMode;
            }
            listener.owner.songAdapter.notifyDataSetChanged();
        }
    }

    public SettingsChangeCallback(SettingsButtonListener _listener) {
        listener = _listener;
    }
}

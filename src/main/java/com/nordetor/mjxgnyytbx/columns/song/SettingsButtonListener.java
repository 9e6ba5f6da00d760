/*
 * Opens a VideoSettingsDialog seeded with the owner's four current playback settings. It passes a
 * SettingsChangeCallback built on this listener, which later reaches owner and button through it.
 */
package com.nordetor.mjxgnyytbx.columns.song;

import android.view.View;
import android.widget.Button;

import com.nordetor.mjxgnyytbx.R;

import controls.VideoSettingsDialog;

public class SettingsButtonListener implements View.OnClickListener {
    public final songMain owner;
    public final Button button;
    @Override
    public void onClick(View v) {
        // Icon switches to ic_settings_dis while the dialog is up; SettingsChangeCallback sets it
        // to ic_settings_gray when the dialog reports back.
        button.setCompoundDrawablesWithIntrinsicBounds(null, owner.getContext().getDrawable(R.drawable.ic_settings_dis), null, null);
        VideoSettingsDialog dlg = new VideoSettingsDialog(owner.activity,
                new SettingsChangeCallback(SettingsButtonListener.this),
                owner.showTextMode,
                owner.originalSound,
                owner.readTextContinue,
                owner.onCompleteMode);
        dlg.show();
    }

    public SettingsButtonListener(songMain _owner, Button _button) {
        super();
        owner = _owner;
        button = _button;
    }
}

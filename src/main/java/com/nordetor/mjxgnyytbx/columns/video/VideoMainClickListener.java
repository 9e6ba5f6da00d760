/*
 * Greys the video screen's settings button and opens a VideoSettingsDialog seeded with the owner's
 * current options. Its VideoMainCallback later restores the icon and saves any changes.
 */
package com.nordetor.mjxgnyytbx.columns.video;

import android.view.View;
import android.widget.Button;

import com.nordetor.mjxgnyytbx.R;

import controls.VideoSettingsDialog;

public class VideoMainClickListener implements View.OnClickListener {
    public final videoMain owner;
    public final Button button;

    public VideoMainClickListener(videoMain _videoMain, Button btn) {
        owner = _videoMain;
        button = btn;
    }

    @Override
    public void onClick(View v) {
        button.setCompoundDrawablesWithIntrinsicBounds(null, owner.getResources().getDrawable(R.drawable.ic_settings_dis), null, null);
        new VideoSettingsDialog(owner.activity, new VideoMainCallback(this), owner.showTextMode, owner.originalSound, owner.readTextContinue, owner.onCompleteMode).show();
    }
}

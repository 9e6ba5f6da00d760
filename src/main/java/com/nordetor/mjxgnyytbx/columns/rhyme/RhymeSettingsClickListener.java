/*
 * Opens the video settings dialog when the settings button is clicked, showing the disabled icon
 * while it is up and seeding it with the current rhymeMain values; RhymeResultHandler later
 * restores the icon and applies the result.
 */
package com.nordetor.mjxgnyytbx.columns.rhyme;

import android.view.View;
import android.widget.Button;

import com.nordetor.mjxgnyytbx.R;

import controls.VideoSettingsDialog;

public class RhymeSettingsClickListener implements View.OnClickListener {
    public final rhymeMain outer;
    public final Button button;

    @Override
    public void onClick(View view) {
        button.setCompoundDrawablesWithIntrinsicBounds(null, outer.getResources().getDrawable(R.drawable.ic_settings_dis), null, null);
        new VideoSettingsDialog(outer.activity, new RhymeResultHandler(this), outer.showTextMode, outer.originalSound,
                outer.continueReadText, outer.onCompleteMode).show();
    }

    public RhymeSettingsClickListener(rhymeMain outer, Button button) {
        this.outer = outer;
        this.button = button;
    }
}

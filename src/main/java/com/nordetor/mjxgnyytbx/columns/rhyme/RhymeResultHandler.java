/*
 * Takes the result of the video settings dialog opened by RhymeSettingsClickListener, puts the
 * button icon back to gray, and copies the chosen values into the owning rhymeMain view.
 */
package com.nordetor.mjxgnyytbx.columns.rhyme;

import com.nordetor.mjxgnyytbx.R;

import controls.VideoSettingsDialog;

public class RhymeResultHandler implements VideoSettingsDialog.OnSettingsListener {
    public final RhymeSettingsClickListener owner;

    @Override
    public void onSettingsChanged(int btnIncluded, int curTextMode, boolean originalSound, boolean CONTINUE_READ, int COMPLETE_HANDLE) {
        owner.button.setCompoundDrawablesWithIntrinsicBounds(null, owner.outer.getResources().getDrawable(R.drawable.ic_settings_gray), null, null);
        // A zero btnIncluded leaves every stored setting unchanged; only the icon reset above
        // still happens.
        if (btnIncluded == 0)
            return;
        owner.outer.originalSound = originalSound;
        owner.outer.onCompleteMode = COMPLETE_HANDLE;
        owner.outer.continueReadText = CONTINUE_READ;
        // The list is rewritten and redrawn only when the text mode really differs; each of the
        // first itemCount video items takes the new mode as its type before the adapter refresh.
        if (curTextMode != owner.outer.showTextMode){
            owner.outer.showTextMode = curTextMode;
            // 通知所有内容列表项改变显示模式
            for (int i = 0; i < owner.outer.itemCount; i++) {
                owner.outer.videoItems.get(i).type = owner.outer.showTextMode;
            }
            owner.outer.trackAdapter.notifyDataSetChanged();
        }
    }

    public RhymeResultHandler(RhymeSettingsClickListener owner) {
        this.owner = owner;
    }
}

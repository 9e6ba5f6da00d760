/*
 * Handles the result of the video settings dialog. It restores the settings button icon and copies
 * the chosen options onto the owning videoMain screen.
 */
package com.nordetor.mjxgnyytbx.columns.video;

import com.nordetor.mjxgnyytbx.R;

import controls.VideoSettingsDialog;

public class VideoMainCallback implements VideoSettingsDialog.OnSettingsListener {
    public final VideoMainClickListener clickListener;

    public VideoMainCallback(VideoMainClickListener listener) {
        clickListener = listener;
    }

    @Override
    public void onSettingsChanged(int action, int showTextMode, boolean originAudio, boolean readText, int playMode) {
        // This runs before the action check, so the icon set while the dialog was open is reset
        // whether or not anything is saved.
        clickListener.button.setCompoundDrawablesWithIntrinsicBounds(null, clickListener.owner.getResources().getDrawable(R.drawable.ic_settings_gray), null, null);
        if (action == 0) return;
        // 保存
        clickListener.owner.originalSound = originAudio;
        clickListener.owner.onCompleteMode = playMode;
        clickListener.owner.readTextContinue = readText;
        // Only a changed text mode is written into the first segmentCount segments, followed by a
        // single adapter refresh.
        if (showTextMode != clickListener.owner.showTextMode) {
            clickListener.owner.showTextMode = showTextMode;
            for (int j = 0; j < clickListener.owner.segmentCount; j++) {
                clickListener.owner.segments.get(j).textMode = clickListener.owner.showTextMode;
            }
            clickListener.owner.trackAdapter.notifyDataSetChanged();
        }
    }
}

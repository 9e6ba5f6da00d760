/*
 * Switches rhymeMain to its intro tab. The intro tab is highlighted and its text shown, while the
 * lyric tab is dimmed and the track list hidden.
 */
package app.agreement.dialog.policy.rhyme;

import android.view.View;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.columns.rhyme.rhymeMain;

public class EnableModeClickListener implements View.OnClickListener {
    public final rhymeMain activity;

    // 构造函数，传入rhymeMain引用
    public EnableModeClickListener(rhymeMain activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // 选中简介页签，显示简介，隐藏列表
        activity.introTab.setTextColor(activity.getResources().getColor(R.color.colorWhite));
        activity.introTab.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimaryDark));
        activity.introText.setVisibility(View.VISIBLE);

        // This mirrors DisableModeClickListener with the roles swapped, so after either click
        // exactly one tab is highlighted and one panel is visible.
        activity.lyricTab.setTextColor(activity.getResources().getColor(R.color.colorLightBlack));
        activity.lyricTab.setBackgroundColor(activity.getResources().getColor(R.color.colorWhite));
        // GONE frees the list's layout space for the intro text.
        activity.trackList.setVisibility(View.GONE);
    }
}

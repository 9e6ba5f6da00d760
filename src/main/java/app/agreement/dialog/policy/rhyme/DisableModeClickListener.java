/*
 * Switches rhymeMain to its list tab. The lyric tab is highlighted and the track list shown, while
 * the intro tab is dimmed and the intro text hidden.
 */
package app.agreement.dialog.policy.rhyme;

import android.view.View;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.columns.rhyme.rhymeMain;

// 选中列表页签，显示列表，隐藏简介
public class DisableModeClickListener implements View.OnClickListener {
    public final rhymeMain activity;

    public DisableModeClickListener(rhymeMain activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {


        // This mirrors EnableModeClickListener with the roles swapped, so after either click
        // exactly one tab is highlighted and one panel is visible.
        activity.lyricTab.setTextColor(activity.getResources().getColor(R.color.colorWhite));
        activity.lyricTab.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimaryDark));
        activity.trackList.setVisibility(View.VISIBLE);

        activity.introTab.setTextColor(activity.getResources().getColor(R.color.colorLightBlack));
        activity.introTab.setBackgroundColor(activity.getResources().getColor(R.color.colorWhite));
        // GONE, unlike INVISIBLE, means the hidden text takes no layout space.
        activity.introText.setVisibility(View.GONE);

    }
}

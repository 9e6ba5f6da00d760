package app.agreement.dialog.policy.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.nordetor.mjxgnyytbx.columns.rhyme.rhymeMain;
import com.nordetor.mjxgnyytbx.columns.video.FilmPlayOnActivity;

public class DisableModeClickListener implements View.OnClickListener {
    public final rhymeMain activity;
    public final String title;

    public DisableModeClickListener(rhymeMain activity, String title) {
        this.activity = activity;
        this.title = title;
    }

    @Override
    public void onClick(View paramView) {
        // The navigating flag stops a second tap from launching another player while one launch is
        // pending. A missing URL also does nothing.
        if (this.activity.navigating)
            return;
        if (TextUtils.isEmpty(this.activity.videoView.videoPath))
            return;
        this.activity.navigating = true;
        Intent localIntent = new Intent(this.activity.activity, FilmPlayOnActivity.class);
        localIntent.putExtra("title", this.title);
        localIntent.putExtra("url", this.activity.videoView.videoPath);
        // A start time is passed only when playback is past zero, so a fresh video carries no
        // "time" extra.
        if (this.activity.videoView.getCurrentPosition() > 0)
            localIntent.putExtra("time", this.activity.videoView.getCurrentPosition());
        this.activity.startActivityForResult(localIntent, 11);
    }
}

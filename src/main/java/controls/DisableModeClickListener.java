/*
 * When the player reports that playback has ended, puts the owning video activity's controls back
 * to their start state (play icon, 00:00 time, empty seek bar) and then closes the activity.
 */
package controls;

import android.media.MediaPlayer;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.columns.video.FilmPlayOnActivity;

public class DisableModeClickListener implements MediaPlayer.OnCompletionListener {
    public final FilmPlayOnActivity activity;

    public DisableModeClickListener(FilmPlayOnActivity filmPlayOnActivity) {
        this.activity = filmPlayOnActivity;
    }

    @Override // android.media.MediaPlayer.OnCompletionListener
    public void onCompletion(MediaPlayer mediaPlayer) {
        this.activity.playButton.setImageResource(R.drawable.video_btn_down);
        this.activity.playTimeView.setText("00:00");
        this.activity.seekBar.setProgress(0);
        // The activity is closed only after the controls are reset, so the end of playback always
        // leaves this screen.
        this.activity.finish();
    }
}

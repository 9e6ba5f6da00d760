/*
 * Error handler for an exercise's audio. It resets the exercise's MediaPlayer and puts the play
 * icon back on the given image view.
 */
package app.ui.practice.player.phonetic;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.columns.phonetic.PhoneticExercise;

public class EnableModeClickListener implements MediaPlayer.OnErrorListener {
    public final PhoneticExercise exercise;
    public final ImageView view;

    public EnableModeClickListener(PhoneticExercise exercise, ImageView view) {
        this.exercise=exercise;
        this.view = view;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        exercise.mediaPlayer.reset();
        // Restores the play icon so the control stops showing a pause state after the failure.
        view.setImageResource(R.drawable.ic_play_accent);
        // Returning false lets MediaPlayer go on to call its completion listener, if one is set.
        return false;
    }
}

/*
 * Starts an exercise clip once its MediaPlayer has finished preparing, and switches the image view
 * to a pause icon.
 */
package app.ui.practice.player.phonetic;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.columns.phonetic.PhoneticExercise;

public class ExercisePreparedListener implements MediaPlayer.OnPreparedListener {
    public final ImageView view;

    public ExercisePreparedListener(PhoneticExercise exercise, ImageView view) {
        this.view = view;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Starting is only legal in the prepared state, so it waits for this callback.
        mp.start();
        view.setImageResource(R.drawable.ic_pause_accent);
    }
}

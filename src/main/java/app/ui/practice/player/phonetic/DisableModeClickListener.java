/*
 * When playback ends on a PhoneticExercise screen, switches the given icon back to the accent play
 * image.
 */
package app.ui.practice.player.phonetic;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.columns.phonetic.PhoneticExercise;

public class DisableModeClickListener implements MediaPlayer.OnCompletionListener{

    public final PhoneticExercise exercise;
    public final ImageView view;

    public DisableModeClickListener(PhoneticExercise exercise, ImageView view) {
        this.exercise = exercise;
        this.view = view;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // A completion that arrives after the screen is destroyed is ignored, so views of a closed
        // screen are left untouched.
        if (exercise.destroyed) {
            return;
        }
        view.setImageResource(R.drawable.ic_play_accent);
    }
}

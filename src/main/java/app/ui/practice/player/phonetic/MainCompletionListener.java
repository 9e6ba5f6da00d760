/*
 * When playback ends on the PhoneticMain screen, restores the play image of the icon that was
 * playing. It does nothing once the screen is destroyed.
 */
package app.ui.practice.player.phonetic;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.columns.phonetic.PhoneticMain;

public class MainCompletionListener implements MediaPlayer.OnCompletionListener{
    public final PhoneticMain main;
    public final ImageView view;

    public MainCompletionListener(PhoneticMain main, ImageView view){
        this.main = main;
        this.view = view;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Checked before touching the view, since completion can arrive after the screen is gone.
        if (main.destroyed) {
            return;
        }
        // The three English play icons use the accent style, all others the default one
        view.setImageResource(view != main.enPlayIcon1 && view != main.enPlayIcon2 && view != main.enPlayIcon3 ? R.drawable.ic_playdd : R.drawable.ic_play_accent);
    }
}

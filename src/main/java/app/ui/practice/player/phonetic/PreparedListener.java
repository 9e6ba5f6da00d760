/*
 * Starts playback as soon as the player has prepared its source, and at the same moment switches
 * the given icon to the default pause image.
 */
package app.ui.practice.player.phonetic;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.columns.phonetic.PhoneticRead;

public class PreparedListener implements MediaPlayer.OnPreparedListener{

    public final ImageView view;
    public PreparedListener(PhoneticRead read, ImageView view) {
        this.view = view;
    }
    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        this.view.setImageResource(R.drawable.ic_pausedd);
    }
}

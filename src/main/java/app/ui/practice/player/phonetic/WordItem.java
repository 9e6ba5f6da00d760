/*
 * Starts a say-fast clip when it is prepared and records its image view as the screen's playing
 * icon.
 */
package app.ui.practice.player.phonetic;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.columns.phonetic.PhoneticSayfast;

public class WordItem implements MediaPlayer.OnPreparedListener {
    public final PhoneticSayfast sayfast;
    public final ImageView view;

    public WordItem(PhoneticSayfast sayfast, ImageView view) {
        this.sayfast = sayfast;
        this.view = view;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The view is stored in playingIcon before it shows ic_pausedd, so the error handler can
        // later find it and reset it.
        mp.start();
        (sayfast.playingIcon = view).setImageResource(R.drawable.ic_pausedd);
    }
}

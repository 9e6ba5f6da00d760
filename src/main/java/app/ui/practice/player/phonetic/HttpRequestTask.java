/*
 * Starts playback once the player is prepared and shows a pause icon on the image view that
 * triggered it.
 */
package app.ui.practice.player.phonetic;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.columns.phonetic.PhoneticMain;

public class HttpRequestTask implements MediaPlayer.OnPreparedListener {
    public final ImageView view;
    public final PhoneticMain main;

    public HttpRequestTask(PhoneticMain main, ImageView view) {
        this.main = main;
        this.view = view;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        // The match is by object identity, not by id: the main screen's three enPlayIcon views get
        // ic_pause_accent, and any other view gets ic_pausedd.
        view.setImageResource(view == main.enPlayIcon1 || view == main.enPlayIcon2 || view == main.enPlayIcon3
                ? R.drawable.ic_pause_accent : R.drawable.ic_pausedd);
    }
}

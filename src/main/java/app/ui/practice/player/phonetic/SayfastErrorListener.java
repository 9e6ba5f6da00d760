/*
 * On a playback error in the say-fast screen, resets the player and returns the icon that was
 * marked as playing to its play state.
 */
package app.ui.practice.player.phonetic;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.columns.phonetic.PhoneticSayfast;

public class SayfastErrorListener implements MediaPlayer.OnErrorListener {
    public final PhoneticSayfast sayfast;

    public SayfastErrorListener(PhoneticSayfast sayfast) {
        this.sayfast = sayfast;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (sayfast.destroyed) {
            return false;
        }
        mp.reset();
        ImageView playingIcon = sayfast.playingIcon;
        if (playingIcon != null) {
            // Same icon rule as for follow-along clips: the view with id hf_iv gets ic_playdd, and
            // any other view gets ic_play_accent.
            sayfast.playingIcon.setImageResource(
                    playingIcon.getId() == R.id.hf_iv
                            ? R.drawable.ic_playdd : R.drawable.ic_play_accent);
            // Clearing playingIcon records that no view is playing any more.
            sayfast.playingIcon = null;
        }
        return false;
    }
}

/*
 * Handles a MediaPlayer error by resetting the player to its idle state and returning false, which
 * leaves the error marked unhandled.
 */
package app.ui.practice.player.phonetic;

import android.media.MediaPlayer;

import com.nordetor.mjxgnyytbx.columns.phonetic.PhoneticMain;

public class BitmapLoadTask implements MediaPlayer.OnErrorListener {
    public BitmapLoadTask(PhoneticMain main) {

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mp.reset();
        return false;
    }
}

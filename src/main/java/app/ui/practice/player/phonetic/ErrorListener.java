/*
 * Recovers the read screen after a playback error. It resets the player, clears the current item
 * and the playing flag, and then redraws the list so rows reflect the stopped state.
 */
package app.ui.practice.player.phonetic;

import android.media.MediaPlayer;

import com.nordetor.mjxgnyytbx.columns.phonetic.PhoneticRead;

import auth.model.PlaybackState;

public class ErrorListener implements MediaPlayer.OnErrorListener {
    public final PhoneticRead read;
    public final PlaybackState playbackState;

    public ErrorListener(PhoneticRead read, PlaybackState playbackState) {
        this.read = read;
        this.playbackState = playbackState;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Skips all work once the screen is destroyed, so no player, state or adapter is touched
        // after teardown.
        if (read.destroyed) {
            return false;
        }
        mp.reset();
        PhoneticRead read = this.read;
        read.currentItem = null;
        playbackState.playing = false;
        // The redraw comes after the state is cleared, so the list picks up both the null item and
        // the false flag.
        read.adapter.notifyDataSetChanged();
        return false;
    }
}

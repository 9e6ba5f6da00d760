/*
 * Handles player errors on the PhoneticFollow screen by resetting the player and returning the
 * icon that was playing to its idle image. The image is picked by the view's id.
 */
package app.ui.practice.player.phonetic;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.columns.phonetic.PhoneticFollow;

public class ExerInfo implements MediaPlayer.OnErrorListener{
    public final PhoneticFollow follow;

    public ExerInfo(PhoneticFollow follow){
        this.follow = follow;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
        if (follow.destroyed) {
            // Returning false means the error is not handled here, so MediaPlayer goes on to call
            // its completion listener.
            return false;
        }
        mediaPlayer.reset();
        // Put the icon that was playing back into its idle state
        if (follow.playingIcon != null) {
            if (follow.playingIcon.getId() == R.id.hf_iv) {
                follow.playingIcon.setImageResource(R.drawable.ic_playdd);
            } else {
                follow.playingIcon.setImageResource(R.drawable.ic_play_accent);
            }
            // Cleared so a later error does not reset an icon that is no longer playing.
            follow.playingIcon = null;
        }
        return false;
    }
}

/*
 * Starts playback as soon as the player is prepared. It also records the given icon as the one
 * playing on the PhoneticFollow screen and shows the pause image that matches the icon's style.
 */
package app.ui.practice.player.phonetic;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.columns.phonetic.PhoneticFollow;

public class GameFinishListener implements MediaPlayer.OnPreparedListener{

    public final PhoneticFollow follow;
    public final ImageView view;

    public GameFinishListener(PhoneticFollow follow, ImageView imageView){
        this.follow = follow;
        this.view = imageView;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        // With a null view the clip still plays, but no icon is tracked.
        if (view != null) {
            // Stored so the error handler can later restore this icon's play image.
            follow.playingIcon = view;
            if (view.getId() == R.id.hf_iv) {
                view.setImageResource(R.drawable.ic_pausedd);
            } else {
                view.setImageResource(R.drawable.ic_pause_accent);
            }
        }
    }
}

/*
 * When a follow-along clip finishes, turns the image view that played it back into a play icon,
 * unless the follow screen is already destroyed.
 */
package app.ui.practice.player.phonetic;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.columns.phonetic.PhoneticFollow;

public class FollowCompletionListener implements MediaPlayer.OnCompletionListener {
    public final PhoneticFollow follow;
    public final ImageView view;

    public FollowCompletionListener(PhoneticFollow follow, ImageView view) {
        this.follow = follow;
        this.view = view;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (follow.destroyed) {
            return;
        }
        // The view may be null, and then nothing is changed.
        if (view != null) {
            // The icon style depends on which view played: the view with id hf_iv gets ic_playdd,
            // and every other view gets ic_play_accent.
            view.setImageResource(
                    view.getId() == R.id.hf_iv
                            ? R.drawable.ic_playdd : R.drawable.ic_play_accent);
        }
    }
}

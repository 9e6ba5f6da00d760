/*
 * When a phonetic reading clip finishes, sets the given icon back to the default play image, marks
 * the shared PlaybackState as not playing, and asks the PhoneticRead adapter to redraw its list.
 * It does nothing if that screen has already been destroyed.
 */
package app.ui.practice.player.phonetic;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.columns.phonetic.PhoneticRead;

import auth.model.PlaybackState;

public class CompletionListener implements MediaPlayer.OnCompletionListener {
    public final PhoneticRead read;
    public final ImageView view;
    public final PlaybackState state;

    public CompletionListener(PhoneticRead read, ImageView view, PlaybackState state) {
        this.read = read;
        this.view = view;
        this.state = state;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The screen is gone, so there is nothing left to update
        if (read.destroyed) {
            return;
        }
        view.setImageResource(R.drawable.ic_playdd);
        state.playing = false;
        read.adapter.notifyDataSetChanged();
    }
}

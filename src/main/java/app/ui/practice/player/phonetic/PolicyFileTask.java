/*
 * When a say-fast clip finishes, switches its image view back to the ic_playdd play icon, unless
 * the say-fast screen is already destroyed.
 */
package app.ui.practice.player.phonetic;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.columns.phonetic.PhoneticSayfast;

public class PolicyFileTask implements MediaPlayer.OnCompletionListener {
    public final PhoneticSayfast sayfast;
    public final ImageView view;

    public PolicyFileTask(PhoneticSayfast sayfast, ImageView view) {
        this.sayfast = sayfast;
        this.view = view;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Guards against a completion arriving after teardown, when the view must not be updated.
        if (sayfast.destroyed) return;
        view.setImageResource(R.drawable.ic_playdd);
    }
}

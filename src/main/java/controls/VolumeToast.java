/*
 * Shows a short toast near the bottom of the screen containing a volume bar set to the given
 * level. The toast and its view are built on the first call and reused afterwards, so repeated
 * calls update the same bar.
 */
package controls;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.columns.video.VolumnView;

public class VolumeToast  {

    public Toast toast;
    public VolumnView volumeView;

    public Context context;

    public VolumeToast(Context context) {
        this.context = context;
    }

    public void showVolume(float volume) {

        // Lazy build: toast and volumeView stay null until the first showVolume call, and every
        // later call skips this block.
        if(toast == null) {
            toast    = new Toast(context);
            View view = LayoutInflater.from(context).inflate(R.layout.vv_ling, null);
            volumeView = view.findViewById(R.id.volumnView);
            toast.setView(view);
            // Placed at the bottom of the screen and raised 100 pixels from the edge.
            toast.setGravity(Gravity.BOTTOM, 0, 100);
            toast.setDuration(Toast.LENGTH_SHORT);
        }

        // The level is set before show, so a toast that is already visible displays the new value.
        volumeView.setProgress(volume);
        toast.show();

    }

}

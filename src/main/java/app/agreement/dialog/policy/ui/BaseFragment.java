/*
 * Base page fragment that keeps the hosting MainActivity told which page is current and tracks
 * lifecycle flags that later callbacks can check. It registers itself as the activity's
 * fragmentState when created. It registers again once its view exists, and then also resets the
 * back-press count and refreshes the back menu title. resumed follows onResume and onPause, and
 * destroyed is set when the view goes away. Subclasses override onFail and onResult to handle
 * request outcomes.
 */
package app.agreement.dialog.policy.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.nordetor.mjxgnyytbx.MainActivity;

import java.io.File;

import org.json.JSONArray;

public class BaseFragment extends Fragment {
    public String text;
    public PopupWindow popupWindow;
    public MainActivity activity;
    public boolean resumed;
    // set once the view is gone, for replies that arrive later
    public boolean destroyed;
    public View rootView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the fragment is not attached; the later uses of activity check for this.
        activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.fragmentState = this;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyed = true;
    }

    /** A request of the page failed. */
    public void onFail() {
    }

    @Override
    public void onViewCreated(@NonNull View rawView, @Nullable Bundle savedInstanceState) {
        rootView = rawView;
        if (activity != null) {
            activity.fragmentState = this;
            activity.backPressCount = 0;
            activity.updateBackMenuTitle();
        }
    }

    /**
     * The tag must be null or a String, since another type makes the cast throw. The image level
     * becomes 1 only when the view is enabled and its tag holds a path of at least 3 characters
     * that names an existing non-empty file; otherwise the view is left unchanged.
     */
    public void updateImageLevel(ImageView imageView) {
        if (imageView == null) return;
        if (!imageView.isEnabled()) return;
        String path = (String) imageView.getTag();
        if (path == null || path.length() < 3) return;

        File file = new File(path);
        if (!file.exists() || !file.isFile() || file.length() <= 0) return;
        imageView.setImageLevel(1);
    }

    public void onResult(int code, String error, JSONArray array, String requestId, byte[] data) {
    }
}

/*
 * Shows each bitmap that BitmapLoadTask delivers in the slide view of the FullScreenClass instance
 * given at construction.
 */
package app.agreement.dialog.policy.image;

import android.graphics.Bitmap;

import com.nordetor.mjxgnyytbx.columns.ganhuo.FullScreenClass;

import app.agreement.dialog.policy.BitmapLoadTask;

public class FullScreenImageCallback implements BitmapLoadTask.BitmapLoadCallback {

    public final FullScreenClass screen;

    public FullScreenImageCallback(FullScreenClass screen) {
        this.screen = screen;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        // The loaded bitmap replaces whatever image the view showed before.
        screen.slideView.setImageBitmap(bitmap);
    }
}

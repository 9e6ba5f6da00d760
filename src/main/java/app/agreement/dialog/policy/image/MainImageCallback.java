/*
 * Shows each bitmap that BitmapLoadTask delivers in the slide image of the classMain instance
 * given at construction.
 */
package app.agreement.dialog.policy.image;

import android.graphics.Bitmap;

import com.nordetor.mjxgnyytbx.columns.ganhuo.classMain;

import app.agreement.dialog.policy.BitmapLoadTask;

public class MainImageCallback implements BitmapLoadTask.BitmapLoadCallback {

    public final classMain main;

    public MainImageCallback(classMain main) {
        this.main = main;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        // The loaded bitmap replaces the current image.
        main.slideImage.setImageBitmap(bitmap);
    }
}

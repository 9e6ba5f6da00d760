package app.agreement.dialog.policy;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.nordetor.mjxgnyytbx.application.MainApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Loads an image: params are (url, local path). The file at the path is used when it is there,
 * else the url is fetched and saved to the path (every caller passes saveFile true). The callback
 * gets the bitmap, or null, on the main thread.
 */
public class BitmapLoadTask extends AsyncTask<String, Integer, Bitmap> {
    public interface BitmapLoadCallback {
        void onBitmapLoaded(Bitmap bitmap);
    }

    public final BitmapLoadCallback callback;

    public BitmapLoadTask(BitmapLoadCallback callback, boolean saveFile) {
        this.callback = callback;
    }

    @Override
    protected Bitmap doInBackground(String... args) {
        File file = new File(args[1]);
        try {
            if (!file.isFile() || file.length() == 0) {
                file.getParentFile().mkdirs();
                try (InputStream in = new URL(MainApp.toServer(args[0])).openStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                }
            }
            return BitmapFactory.decodeFile(file.getPath());
        } catch (Exception e) {
            e.printStackTrace();
            file.delete();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        callback.onBitmapLoaded(bitmap);
    }
}

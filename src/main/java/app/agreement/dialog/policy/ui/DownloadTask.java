package app.agreement.dialog.policy.ui;

import android.os.AsyncTask;

import com.nordetor.mjxgnyytbx.application.MainApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file: params are (url, local path). The listener, which may be null, gets the
 * percentage as it goes and, on the main thread, the local path on success or the error text.
 */
public class DownloadTask extends AsyncTask<String, Integer, String> {
    public interface ProgressListener {
        void onProgressUpdate(Integer... values);

        void onPostExecute(String result);
    }

    public final ProgressListener listener;

    public DownloadTask(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... args) {
        File file = new File(args[1]);
        try {
            file.getParentFile().mkdirs();
            HttpURLConnection connection = (HttpURLConnection) new URL(MainApp.toServer(args[0])).openConnection();
            if (connection.getResponseCode() != 200) throw new Exception("code=" + connection.getResponseCode());
            int total = connection.getContentLength();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int done = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (total > 0) publishProgress(done * 100 / total);
                }
            }
            return args[1];
        } catch (Exception e) {
            file.delete();
            return String.valueOf(e.getMessage());
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (listener != null) listener.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(String result) {
        if (listener != null) listener.onPostExecute(result);
    }
}

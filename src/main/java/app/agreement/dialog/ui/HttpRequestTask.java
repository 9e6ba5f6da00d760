package app.agreement.dialog.ui;

import android.os.AsyncTask;

import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Runs one HTTP request off the main thread. The response text is stored in the result field
 * rather than returned, then handed to the listener in onFinished.
 */
public class HttpRequestTask extends AsyncTask<String, Integer, String> {

    public final TaskListener listener;
    public Result result;
    public final Map<String, String> headers;
    public URL url;
    public final int mode;
    public final String body;

    public interface TaskListener {
        void onStart(URL url);

        void onAuthFailed(String description);

        void onProgress(URL url, int count, int total);

        void onFinished(HttpRequestTask task, Result result);
    }

    public static class Result {
        public String body = "";

        @Override
        public void finalize() throws Throwable {
            super.finalize();
        }
    }

    public HttpRequestTask(String url, int mode, Map<String, String> headers, String body, TaskListener listener) {
        this.mode = mode;
        this.headers = headers;
        this.body = body;
        // A malformed URL leaves url null. The request then fails inside the caught block, and
        // onFinished gets an empty body.
        try {
            this.url = new URL(MainApp.toServer(url));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        this.listener = listener;
    }

    @Override
    public void onPreExecute() {
        listener.onStart(url);
    }

    @Override
    public String doInBackground(String[] params) {
        HttpURLConnection conn;
        OutputStreamWriter writer;
        Result result_data;
        int code;
        // 1: GET, 2: POST, 3: GET with body, 4: POST with body
        switch (mode) {
            case 1:
                result_data = new Result();
                try {
                    conn = (HttpURLConnection) url.openConnection();
                    prepareConnection(conn, "GET");
                    conn.connect();
                    code = conn.getResponseCode();
                    // A non-200 status reads the error stream, so body may hold the server's error
                    // text. Any exception keeps body as the empty string.
                    result_data.body = AppUtils.readStreamAsString(code == 200 ? conn.getInputStream() : conn.getErrorStream(), conn.getHeaderField("Content-Encoding"));
                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    e.getMessage();
                }
                result = result_data;
                return null;
            case 2:
                result_data = new Result();
                try {
                    conn = (HttpURLConnection) url.openConnection();
                    prepareConnection(conn, "POST");
                    conn.connect();
                    code = conn.getResponseCode();
                    result_data.body = AppUtils.readStreamAsString(code == 200 ? conn.getInputStream() : conn.getErrorStream(), conn.getHeaderField("Content-Encoding"));
                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    e.getMessage();
                }
                result = result_data;
                return null;
            case 3:
                result_data = new Result();
                try {
                    conn = (HttpURLConnection) url.openConnection();
                    prepareConnection(conn, "GET");
                    conn.connect();
                    // The body must be written and the writer closed before getResponseCode, which
                    // completes the request and waits for the reply.
                    OutputStream out = conn.getOutputStream();
                    writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
                    writer.write(body);
                    writer.flush();
                    writer.close();
                    code = conn.getResponseCode();
                    result_data.body = AppUtils.readStreamAsString(code == 200 ? conn.getInputStream() : conn.getErrorStream(), conn.getHeaderField("Content-Encoding"));
                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    e.getMessage();
                }
                result = result_data;
                return null;
            case 4:
                result_data = new Result();
                try {
                    conn = (HttpURLConnection) url.openConnection();
                    prepareConnection(conn, "POST");
                    conn.connect();
                    OutputStream out = conn.getOutputStream();
                    writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
                    writer.write(body);
                    writer.flush();
                    writer.close();
                    code = conn.getResponseCode();
                    result_data.body = AppUtils.readStreamAsString(code == 200 ? conn.getInputStream() : conn.getErrorStream(), conn.getHeaderField("Content-Encoding"));
                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    e.getMessage();
                }
                result = result_data;
                return null;
        }
        return null;
    }

    @Override
    public void onProgressUpdate(Integer[] values) {
        // Only values[0] is forwarded; the total is always reported as 0.
        listener.onProgress(url, values[0], 0);
    }

    @Override
    public void onPostExecute(String result) {
        // The String argument is always null here; the outcome travels through the result field.
        listener.onFinished(this, this.result);
    }

    @Override
    public void onCancelled(String gets) {
        // Cancellation is reported through onAuthFailed, carrying the value doInBackground
        // returned, which every shown path makes null.
        listener.onAuthFailed(gets);
    }

    public final void prepareConnection(HttpURLConnection conn, String method) throws ProtocolException {
        //创建http连接请求
        conn.setRequestMethod(method);
        // Connect and read each time out after 20000 ms. Output is enabled for every method, GET
        // included.
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(20000);
        conn.setRequestProperty("Accept", "*/*");
        conn.setDoOutput(true);
        conn.setDoInput(true);
        if (headers != null) {
            for (Map.Entry<String, String> headKV : headers.entrySet()) {
                String key = headKV.getKey();
                String val = headKV.getValue();
                conn.setRequestProperty(key, val);
            }
        }
    }
}

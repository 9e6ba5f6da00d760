package app.agreement.dialog.policy.ui;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's one microphone recorder: records 16 kHz mono 16-bit PCM into basePath + "_out.pcm"
 * until stopped, then tells the callback of that recording and the listener, if one is set.
 */
public class AudioFileHelper {
    public interface Listener {
        void onComplete();
    }

    public static class Holder {
        public static final AudioFileHelper INSTANCE = new AudioFileHelper();
    }

    public Listener listener;
    public volatile boolean recording;

    public void startRecording(final String basePath, final Listener callback) {
        recording = true;
        new Thread(() -> {
            int size = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            byte[] buffer = new byte[size];
            try (FileOutputStream out = new FileOutputStream(basePath + "_out.pcm")) {
                record.startRecording();
                while (recording) {
                    int read = record.read(buffer, 0, buffer.length);
                    if (read > 0) out.write(buffer, 0, read);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            record.stop();
            record.release();
            if (callback != null) callback.onComplete();
            if (listener != null) listener.onComplete();
        }).start();
    }

    public void stopRecording() {
        recording = false;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void release() {
        recording = false;
    }
}

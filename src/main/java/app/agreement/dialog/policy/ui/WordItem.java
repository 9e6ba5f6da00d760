/*
 * Background task that uses the Azure Speech SDK to synthesize English speech for a text into an
 * audio file, then hands a result string to a DownloadTask.ProgressListener on the main thread.
 * doInBackground expects four arguments in order: subscription key, region, output file path and
 * text. onPostExecute and onProgressUpdate forward to the listener when it is not null.
 */
package app.agreement.dialog.policy.ui;

import android.os.AsyncTask;

import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechSynthesisOutputFormat;
import com.microsoft.cognitiveservices.speech.SpeechSynthesizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;

import java.io.File;

import util.ExerciseUtils;

public class WordItem extends AsyncTask<String, Integer, String> {
    public interface ExercisePreparedListener {
    }

    public final DownloadTask.ProgressListener listener;

    @Override
    public String doInBackground(String... args) {
        final String subscription_key = args[0];
        final String region = args[1];
        final String mp3 = args[2];
        final String text = args[3];
        SpeechConfig speechConfig = SpeechConfig.fromSubscription(subscription_key, region);
        speechConfig.setSpeechSynthesisOutputFormat(
                SpeechSynthesisOutputFormat.Audio16Khz32KBitRateMonoMp3);
        AudioConfig audioConfig = AudioConfig.fromWavFileOutput(mp3);
        // The SSML uses the en-US-GuyNeural voice in newscast style, with speech 20% slower and
        // pitch 8% lower than default; the text is placed between the prosody tags as given.
        String s = ExerciseUtils.concat3("<speak version=\"1.0\" xmlns=\"http://www.w3.org/2001/10/synthesis\" xmlns:mstts=\"https://www.w3.org/2001/mstts\" xml:lang=\"en-US\"><voice name=\"en-US-GuyNeural\"><mstts:express-as style=\"newscast\"><prosody rate=\"-20%\" pitch=\"-8%\">",
                text, "</prosody></mstts:express-as></voice></speak>");
        SpeechSynthesizer synthesizer = new SpeechSynthesizer(speechConfig, audioConfig);
        // The synthesis outcome is not read here; success is judged afterward only from the output
        // file.
        synthesizer.SpeakSsml(s);
        // Remove an empty output file left by a failed synthesis
        File file = new File(mp3);
        // A zero-length output file is deleted. The task returns "FAIL DELFILE" only if that
        // deletion fails and null otherwise, so a null result is returned both on success and when
        // an empty file was removed.
        if (file.isFile() && file.length() <= 0 && file.exists()) {
            if (!file.delete()) {
                return "FAIL DELFILE";
            }
        }
        return null;
    }

    public WordItem(DownloadTask.ProgressListener listener) {
        this.listener = listener;
    }

    /** The listener gets the result, null or "FAIL DELFILE" when nothing was spoken. */
    @Override
    public void onPostExecute(String s) {
        if (listener != null) listener.onPostExecute(s);
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if (listener != null) listener.onProgressUpdate(values);
    }
}

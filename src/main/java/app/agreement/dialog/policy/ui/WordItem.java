package app.agreement.dialog.policy.ui;

import android.os.AsyncTask;

import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechSynthesisOutputFormat;
import com.microsoft.cognitiveservices.speech.SpeechSynthesizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.columns.Dictionary;

import java.io.File;

import app.agreement.dialog.page.DictionaryPage;
import util.ExerciseUtils;

public class WordItem extends AsyncTask<String, Integer, String> {
    public interface ExercisePreparedListener {
    }

    public final ExercisePreparedListener listener;

    @Override
    public String doInBackground(String... args) {
        // Expects at least four args in this order: key, region, output path, text; fewer throws
        // ArrayIndexOutOfBoundsException.
        final String subscription_key = args[0];
        final String region = args[1];
        final String mp3 = args[2];
        final String text = args[3];
        SpeechConfig speechConfig = SpeechConfig.fromSubscription(subscription_key, region);
        speechConfig.setSpeechSynthesisOutputFormat(
                SpeechSynthesisOutputFormat.Audio16Khz32KBitRateMonoMp3);
        AudioConfig audioConfig = AudioConfig.fromWavFileOutput(mp3);
        // text is placed into the prosody element as-is, so it must already be valid SSML content.
        String s = ExerciseUtils.concat("<speak version=\"1.0\" xmlns=\"http://www.w3.org/2001/10/synthesis\" xmlns:mstts=\"https://www.w3.org/2001/mstts\" xml:lang=\"en-US\"><voice name=\"en-US-GuyNeural\"><mstts:express-as style=\"newscast\"><prosody rate=\"-20%\" pitch=\"-8%\">",
                text, "</prosody></mstts:express-as></voice></speak>");
        SpeechSynthesizer synthesizer = new SpeechSynthesizer(speechConfig, audioConfig);
        synthesizer.SpeakSsml(s);
        // Remove an empty output file left by a failed synthesis
        File file = new File(mp3);
        if (file.isFile() && file.length() <= 0 && file.exists()) {
            if (!file.delete()) {
                // This is the only non-null result; a failed synthesis whose empty file was
                // deleted still returns null.
                return "FAIL DELFILE";
            }
        }
        return null;
    }

    public WordItem(ExercisePreparedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPostExecute(String s) {
        final ExercisePreparedListener listener = this.listener;
        if (listener == null) return;
        // The listener must be a DictionaryPage, or this cast throws ClassCastException.
        final DictionaryPage fragment = ((DictionaryPage) listener);
        // Playback of the current entry runs only while fragment.dictionary is not resumed.
        if (fragment.dictionary.resumed) return;
        final Dictionary.WordEntry entry = MainApp.currentBook.currentEntry;
        int mode = Dictionary.mode;
        fragment.dictionary.playEntry(entry);
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        final ExercisePreparedListener listener = this.listener;
        if (listener == null) return;
        final DictionaryPage fragment = ((DictionaryPage) listener);
    }
}

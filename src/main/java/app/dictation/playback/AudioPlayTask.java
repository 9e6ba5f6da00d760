/*
 * Plays one audio file on the player held by the given WordMain when run, first stopping anything
 * still playing and resetting the player so it can take the new source.
 */
package app.dictation.playback;

import com.nordetor.mjxgnyytbx.columns.word.WordMain;

import java.io.File;
import java.io.FileInputStream;

public class AudioPlayTask implements Runnable{
    public final WordMain main;
    public final File file;
    public final WordMain.OnAudioDoneListener listener;

    public AudioPlayTask(WordMain main, File file, WordMain.OnAudioDoneListener listener){
        this.main = main;
        this.file = file;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            FileInputStream fis = new FileInputStream(file);
            if (main.mediaPlayer.isPlaying()) {
                main.mediaPlayer.stop();
            }
            // Reset puts the player back in its idle state, which setDataSource needs after any
            // earlier use.
            main.mediaPlayer.reset();
            main.mediaPlayer.setDataSource(fis.getFD());
            main.mediaPlayer.prepare();
            main.mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            // The listener is called only when opening or starting playback throws, so whoever
            // waits on it hears about a bad file instead of waiting forever.
            listener.onDone();
        }
    }
}

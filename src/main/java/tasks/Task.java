package tasks;

import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.columns.abdc.AbdcMain;
import com.nordetor.mjxgnyytbx.columns.abdc.AudioClickListener;

import app.agreement.dialog.ui.GifResources;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Spells the flash card's word from the letter bank (voice 0 British, 1 American; the last
 * letter from its own set) into one clip and plays it. Without the bank or letters, the word's
 * own clip plays at once.
 */
public class Task implements Runnable {
    public final AbdcMain main;
    public final int voice;

    public Task(AbdcMain main, int voice) {
        this.main = main;
        this.voice = voice;
    }

    @Override
    public void run() {
        char[] letters = main.currentItem.word.toUpperCase(Locale.ROOT).replaceAll("[^A-Z]", "").toCharArray();
        String path = MainApp.filesDirPath + "/TempLetter";
        if (main.letterData != null && letters.length > 1) {
            try (FileOutputStream out = new FileOutputStream(path)) {
                for (int i = 0; i < letters.length; i++) {
                    int offset = (voice * 2 + (i == letters.length - 1 ? 1 : 0)) * 26 + letters[i] - 'A';
                    out.write(main.letterData, GifResources.FRAME_DELAYS[offset], GifResources.FRAME_DELAYS[offset + 1] - GifResources.FRAME_DELAYS[offset]);
                }
                AudioClickListener.play(main, path);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        AudioClickListener.playPending(main);
    }
}

package com.nordetor.mjxgnyytbx.columns.textbook;

import android.view.View;

import java.io.File;
import java.io.IOException;

/** Plays the user's own recording of the chosen sentence, when there is one. */
public class PlayRecordClickListener implements View.OnClickListener {
    public final TextbookMain main;

    public PlayRecordClickListener(TextbookMain main) {
        this.main = main;
    }

    @Override
    public void onClick(View v) {
        String path = RecordClickListener.recordBase(main) + ".wav";
        if (main.backgroundTask != null || new File(path).length() <= 0) return;
        main.stopPlayback();
        main.mediaPlayer.reset();
        try {
            main.currentAudioPath = path;
            main.mediaPlayer.setDataSource(path);
            main.mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        main.mediaPlayer.setOnCompletionListener(main.sentenceCallback);
        main.startPlayback(main.setupProgressDisplay(0, 0));
    }
}

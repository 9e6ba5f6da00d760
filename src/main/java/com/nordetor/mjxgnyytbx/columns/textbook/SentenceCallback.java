package com.nordetor.mjxgnyytbx.columns.textbook;

import android.media.MediaPlayer;

/** The player reached the end of its file: playback stops as at the end of a span. */
public class SentenceCallback implements MediaPlayer.OnCompletionListener {
    public final TextbookMain main;

    public SentenceCallback(TextbookMain main) {
        this.main = main;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (!main.destroyed) main.stopPlayback();
    }
}

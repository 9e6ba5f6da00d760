package com.nordetor.mjxgnyytbx.columns.textbook;

import android.view.View;

/** Play or pause: pauses what plays, else plays the chosen sentence (the first if none). */
public class PlayClickListener implements View.OnClickListener {
    public final TextbookMain main;

    public PlayClickListener(TextbookMain main) {
        this.main = main;
    }

    @Override
    public void onClick(View v) {
        if (main.mediaPlayer.isPlaying()) main.stopPlayback();
        else TextbookMain.playSentenceAt(main, Math.max(main.currentIndex, 0));
    }
}

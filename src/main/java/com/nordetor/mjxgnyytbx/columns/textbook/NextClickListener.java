package com.nordetor.mjxgnyytbx.columns.textbook;

import android.view.View;

/** The next sentence (past the last, nothing plays). */
public class NextClickListener implements View.OnClickListener {
    public final TextbookMain main;

    public NextClickListener(TextbookMain main) {
        this.main = main;
    }

    @Override
    public void onClick(View v) {
        main.stopPlayback();
        TextbookMain.playSentenceAt(main, main.currentIndex + (1));
    }
}

package com.nordetor.mjxgnyytbx.columns.textbook;

import android.view.View;

/** The previous sentence (none before the first). */
public class PreviousClickListener implements View.OnClickListener {
    public final TextbookMain main;

    public PreviousClickListener(TextbookMain main) {
        this.main = main;
    }

    @Override
    public void onClick(View v) {
        main.stopPlayback();
        TextbookMain.playSentenceAt(main, main.currentIndex + (-1));
    }
}

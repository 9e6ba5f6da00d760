package com.nordetor.mjxgnyytbx.columns.abdc;

import android.view.View;

/** A tap on the card's picture turns it round (when word animation is on). */
public class WordImageClickListener implements View.OnClickListener {
    public final AbdcMain main;

    public WordImageClickListener(AbdcMain main) {
        this.main = main;
    }

    @Override
    public void onClick(View v) {
        AbdcMain.animateWordImage(main);
    }
}

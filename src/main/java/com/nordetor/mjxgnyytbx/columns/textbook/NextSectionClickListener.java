package com.nordetor.mjxgnyytbx.columns.textbook;

import android.view.View;

/** The next section of the unit. */
public class NextSectionClickListener implements View.OnClickListener {
    public final TextbookMain main;

    public NextSectionClickListener(TextbookMain main) {
        this.main = main;
    }

    @Override
    public void onClick(View v) {
        TextbookMain.loadNextSection(main);
    }
}

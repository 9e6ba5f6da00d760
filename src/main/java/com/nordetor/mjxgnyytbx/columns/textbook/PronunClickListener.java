package com.nordetor.mjxgnyytbx.columns.textbook;

import android.view.View;

import textdata.Sentence;

/** Opens or closes the reading panel (the button's tag), showing the chosen sentence in it. */
public class PronunClickListener implements View.OnClickListener {
    public final TextbookMain main;

    public PronunClickListener(TextbookMain main) {
        this.main = main;
    }

    @Override
    public void onClick(View v) {
        boolean open = !(Boolean) main.pronunButton.getTag();
        main.pronunButton.setTag(open);
        main.pronunLayout.setVisibility(open ? View.VISIBLE : View.GONE);
        if (open && main.currentIndex >= 0) TextbookMain.showSentenceDetail(main, (Sentence) main.sectionSentences.get(main.currentIndex));
    }
}

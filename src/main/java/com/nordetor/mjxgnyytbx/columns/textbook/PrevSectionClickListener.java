package com.nordetor.mjxgnyytbx.columns.textbook;

import android.view.View;

import textdata.Sentence;

/**
 * The section before: the run of sentences with one section id that ends just before the shown
 * section, found backwards in the unit's list, with the current settings copied in.
 */
public class PrevSectionClickListener implements View.OnClickListener {
    public final TextbookMain main;

    public PrevSectionClickListener(TextbookMain main) {
        this.main = main;
    }

    @Override
    public void onClick(View v) {
        if (main.sectionSentences == null || main.sectionSentences.size() == 0) return;
        int end = ((Sentence) main.sectionSentences.get(0)).index;
        if (end <= 0) return;
        main.stopPlayback();
        int sectionId = main.unitInfo.m_textlist.get(end - 1).sectionId, start = end - 1;
        while (start > 0 && main.unitInfo.m_textlist.get(start - 1).sectionId == sectionId) start--;
        main.sectionSentences.clear();
        for (int i = start; i < end; i++) {
            Sentence sentence = main.unitInfo.m_textlist.get(i);
            sentence.showDetail = main.showDetail;
            sentence.showTextMode = main.showTextMode;
            main.sectionSentences.add(sentence);
        }
        main.sectionTitle.setText(main.unitInfo.m_textlist.get(start).sectionTitle);
        main.prevSectionButton.setVisibility(start > 0 ? View.VISIBLE : View.INVISIBLE);
        main.nextSectionButton.setVisibility(View.VISIBLE);
        main.currentIndex = -1;
        main.audioId = -1;
        main.currentPlayView = null;
        main.sentenceAdapter.selectedIndex = -1;
        main.sentenceAdapter.notifyDataSetChanged();
    }
}

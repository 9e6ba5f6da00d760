package com.nordetor.mjxgnyytbx.columns.textbook;

import android.view.View;

import app.agreement.dialog.policy.ui.AudioScoreRequest;
import textdata.Sentence;

/** The score of the sentence just read: its shields, score and comment, or the error's message. */
public class SpeechCallback implements AudioScoreRequest.ScoreListener {
    public final TextbookMain main;

    public SpeechCallback(TextbookMain main) {
        this.main = main;
    }

    @Override
    public void onScore(int code, String info, int score, String extra) {
        if (main.destroyed) return;
        main.scoreProgress.setVisibility(View.INVISIBLE);
        if (code != 0 || main.currentIndex < 0 || main.currentIndex >= main.sectionSentences.size()) {
            main.scoreText.setText(extra);
            return;
        }
        Sentence sentence = (Sentence) main.sectionSentences.get(main.currentIndex);
        sentence.shieldCount = score;
        sentence.scoreText = info;
        sentence.scoreRemark = extra;
        TextbookMain.showSentenceDetail(main, sentence);
        main.sentenceAdapter.notifyDataSetChanged();
    }
}

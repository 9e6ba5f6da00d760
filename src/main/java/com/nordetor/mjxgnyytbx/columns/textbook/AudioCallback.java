package com.nordetor.mjxgnyytbx.columns.textbook;

import android.view.View;

import com.nordetor.mjxgnyytbx.utilitis.AppUtils;

import java.io.File;

import app.agreement.dialog.policy.ui.AudioFileHelper;
import app.agreement.dialog.policy.ui.AudioScoreRequest;
import textdata.Sentence;

/**
 * A sentence's recording has ended: it becomes "<userId>_<id>.wav" beside the book's audio, is
 * sent for scoring when the sentence is scored, and can be played back.
 */
public class AudioCallback implements AudioFileHelper.Listener {
    public final TextbookMain main;

    public AudioCallback(TextbookMain main) {
        this.main = main;
    }

    @Override
    public void onComplete() {
        if (main.destroyed) return;
        String base = RecordClickListener.recordBase(main);
        AppUtils.convertPcmToWav(base + "_out.pcm", base + ".wav");
        Sentence sentence = (Sentence) main.sectionSentences.get(main.currentIndex);
        main.activity.runOnUiThread(() -> {
            if (main.destroyed) return;
            main.recordIcon.setImageLevel(1);
            main.playRecordIcon.setImageLevel(1);
            if (main.hasScore) {
                main.scoreProgress.setVisibility(View.VISIBLE);
                new AudioScoreRequest(sentence.sentenceRef, new File(base).getName(), base + ".wav", main.unitInfo._id, "pcm", main.speechCallback);
            }
        });
    }
}

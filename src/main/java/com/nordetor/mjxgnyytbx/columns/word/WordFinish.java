package com.nordetor.mjxgnyytbx.columns.word;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;

import java.util.Locale;

import app.agreement.dialog.policy.ui.BaseFragment;

/**
 * The end of a word round (page "WordFinish", reached by 结束 on the last word): the unit's results
 * as the study pages left them. Back leads to the word list.
 */
public class WordFinish extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "WordFinish";
        return inflater.inflate(R.layout.fragment_wordfinish, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        BookInfo.UnitInfo unit = MainApp.currentBook.currentUnit;
        activity.setTitles(unit.unitname, "学习完成");
        // The reading is scored out of 10, spelling and use out of 100: all three are shown out of 100.
        ((TextView) rootView.findViewById(R.id.tvResult)).setText(String.format(Locale.CHINESE,
                "本单元共%d个单词，已掌握%d个。\n读音%d分，拼写%d分，运用%d分。\n正确率：%s",
                unit.wordcount, unit.donecount, unit.readscore * 10, unit.writescore, unit.usescore, unit.wordrightrate));
    }
}

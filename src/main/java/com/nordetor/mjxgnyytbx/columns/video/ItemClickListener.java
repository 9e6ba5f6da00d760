package com.nordetor.mjxgnyytbx.columns.video;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.columns.wordvideo.FilmPlayPortrait;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;

import app.agreement.dialog.policy.PurchaseDialog;
import app.agreement.dialog.policy.ui.BaseFragment;
import model.WordVideoItem;

/**
 * Taps in the word-video pages: kind 6 a unit (a locked one asks to buy, an open one shows its
 * words), kind 5 a word (its video plays in the portrait player), kind 8 a letter (it plays).
 */
public class ItemClickListener implements AdapterView.OnItemClickListener {
    public final int kind;
    public final BaseFragment fragment;

    public ItemClickListener(int kind, BaseFragment fragment) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (kind == 8) {
            ((com.nordetor.mjxgnyytbx.columns.letter.LetterInduction) fragment).playLetter(position);
        } else if (kind == 6) {
            BookInfo.UnitInfo unit = (BookInfo.UnitInfo) parent.getItemAtPosition(position);
            if (unit.userType <= 0) {
                new PurchaseDialog(fragment.activity).show();
                return;
            }
            MainApp.currentBook.currentUnit = unit;
            MainApp.currentBook.unitIndex = position;
            fragment.activity.navController.navigate(R.id.id_wordvideolist, null, null);
        } else {
            WordVideoItem word = (WordVideoItem) parent.getItemAtPosition(position);
            fragment.startActivity(new Intent(fragment.activity, FilmPlayPortrait.class).putExtra("url", word.audio).putExtra("title", word.wordText));
        }
    }
}

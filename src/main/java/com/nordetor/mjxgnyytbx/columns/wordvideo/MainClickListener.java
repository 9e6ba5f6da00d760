package com.nordetor.mjxgnyytbx.columns.wordvideo;

import android.view.View;

import com.nordetor.mjxgnyytbx.R;

/** Back from the word-video list to its units. */
public class MainClickListener implements View.OnClickListener {
    public final WordvideoList fragment;

    public MainClickListener(WordvideoList fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.activity.playClickSound();
        fragment.activity.navController.navigate(R.id.id_wordvideounit, null, null);
    }
}

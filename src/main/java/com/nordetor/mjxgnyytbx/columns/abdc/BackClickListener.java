package com.nordetor.mjxgnyytbx.columns.abdc;

import android.view.View;

import com.nordetor.mjxgnyytbx.R;

/** The cards' back arrow: back to choosing units and levels. */
public class BackClickListener implements View.OnClickListener {
    public final AbdcMain main;

    public BackClickListener(AbdcMain main) {
        this.main = main;
    }

    @Override
    public void onClick(View v) {
        main.activity.navController.navigate(R.id.id_abdcunit, null, null);
    }
}

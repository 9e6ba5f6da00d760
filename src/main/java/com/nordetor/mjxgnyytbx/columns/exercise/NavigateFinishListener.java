/*
 * Handles a click by sending the host exerType2's activity NavController to the R.id.id_exerfinish
 * destination; the host is kept only to reach that controller.
 */
package com.nordetor.mjxgnyytbx.columns.exercise;

import android.view.View;

import com.nordetor.mjxgnyytbx.R;

public final class NavigateFinishListener implements View.OnClickListener {
    public final exerType2 host;

    public NavigateFinishListener(final exerType2 host) {
        this.host = host;
    }

    @Override
    public void onClick(final View view) {
        host.activity.navController.navigate(R.id.id_exerfinish);
    }
}

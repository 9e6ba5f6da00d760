package com.nordetor.mjxgnyytbx.columns.abdc;

import android.view.View;
import android.widget.Toast;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;

import params.ApiParams;

/**
 * Start: the chosen units' ids and levels (0 new, then the levels 1, 3 and 5 that the cards
 * mark) go to the flash cards; with no word chosen, a notice.
 */
public class StartClickListener implements View.OnClickListener {
    public final AbdcUnit unit;

    public StartClickListener(AbdcUnit unit) {
        this.unit = unit;
    }

    @Override
    public void onClick(View v) {
        if (unit.unitAdapter == null || AbdcUnit.countSelectedWords(unit) <= 0) {
            Toast.makeText(unit.activity, "请选择单元和等级。", Toast.LENGTH_SHORT).show();
            return;
        }
        StringBuilder units = new StringBuilder();
        for (BookInfo.UnitInfo info : unit.unitAdapter.dataList) {
            if (info.ischecked) units.append(units.length() > 0 ? "," : "").append(info._id);
        }
        StringBuilder levels = new StringBuilder();
        if (unit.level1Check.isChecked()) levels.append(",0");
        if (unit.level2Check.isChecked()) levels.append(",1");
        if (unit.level3Check.isChecked()) levels.append(",3");
        if (unit.level4Check.isChecked()) levels.append(",5");
        ApiParams.units = units.toString();
        ApiParams.levels = levels.substring(1);
        unit.activity.navController.navigate(R.id.id_abdcmain, null, null);
    }
}

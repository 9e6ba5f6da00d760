package com.nordetor.mjxgnyytbx.columns.abdc;

import android.widget.CompoundButton;

import com.nordetor.mjxgnyytbx.userdata.BookInfo;

/** Kind 0, the all-units box: every open unit is chosen or not. Kind 1, a level box. Either way the count of words is shown again. */
public class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final AbdcUnit unit;
    public final int kind;

    public CheckChangeListener(AbdcUnit unit, int kind) {
        this.unit = unit;
        this.kind = kind;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        if (unit.unitAdapter == null) return;
        if (kind == 0) {
            for (BookInfo.UnitInfo info : unit.unitAdapter.dataList) {
                if (info.userType > 0) info.ischecked = checked;
            }
            unit.unitAdapter.notifyDataSetChanged();
        }
        AbdcUnit.countSelectedWords(unit);
    }
}

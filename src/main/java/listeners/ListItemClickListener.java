package listeners;

import android.view.View;
import android.widget.AdapterView;

import com.nordetor.mjxgnyytbx.columns.abdc.AbdcUnit;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;

import app.agreement.dialog.policy.PurchaseDialog;

/** A flash-card unit tapped (kind 4): a locked one asks to buy, an open one is chosen or no longer, and the words are counted again. */
public class ListItemClickListener implements AdapterView.OnItemClickListener {
    public final AbdcUnit unit;
    public final int kind;

    public ListItemClickListener(AbdcUnit unit, int kind) {
        this.unit = unit;
        this.kind = kind;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BookInfo.UnitInfo info = unit.unitAdapter.dataList.get(position);
        if (info.userType <= 0) {
            new PurchaseDialog(unit.activity).show();
            return;
        }
        info.ischecked = !info.ischecked;
        unit.unitAdapter.notifyDataSetChanged();
        AbdcUnit.countSelectedWords(unit);
    }
}

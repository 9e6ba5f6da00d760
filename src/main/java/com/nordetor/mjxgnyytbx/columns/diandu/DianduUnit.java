package com.nordetor.mjxgnyytbx.columns.diandu;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;

import java.util.ArrayList;

import org.json.JSONArray;

import app.agreement.dialog.policy.PurchaseDialog;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.ui.ServerRequest;

/**
 * 课文点读: the book's units that have dialogues (is_diandu2 > 0), as the other unit lists: a
 * locked one asks to buy, an open one lists its sections.
 */
public class DianduUnit extends BaseFragment {
    public ListView unitListView;
    public ArrayList<BookInfo.UnitInfo> units = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "DianduUnit";
        return inflater.inflate(R.layout.fragment_dianduunit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(MainApp.currentBook.hintSelectBook, "课文点读");
        unitListView = rootView.findViewById(R.id.lvUnitlist);
        unitListView.setOnItemClickListener((parent, row, position, id) -> {
            BookInfo.UnitInfo unit = units.get(position);
            if (unit.userType <= 0) {
                new PurchaseDialog(activity).show();
                return;
            }
            MainApp.currentBook.currentUnit = unit;
            MainApp.currentBook.unitIndex = position;
            activity.navController.navigate(R.id.id_diandusection, null, null);
        });
        if (MainApp.currentBook.units != null && MainApp.currentBook.units.size() > 0) {
            showUnits();
        } else {
            popupWindow = new PopupWindow(View.inflate(activity, R.layout.popwindow_waiting, null), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            new ServerRequest(activity).requestAllUnits(String.valueOf(100));
        }
    }

    @Override
    public void onResult(int funcId, String message, JSONArray data, String text, byte[] bytes) {
        if (funcId != 100) return;
        if (data != null) {
            MainApp.currentBook.units = new Gson().fromJson(data.toString(), new TypeToken<ArrayList<BookInfo.UnitInfo>>() {
            }.getType());
            showUnits();
        }
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    /** Open units: 102 in full access, 101 in a bought book, else 2 - is_diandu2 (1 free, 2 locked). */
    public void showUnits() {
        units.clear();
        for (BookInfo.UnitInfo unit : MainApp.currentBook.units) {
            if (unit.is_diandu2 <= 0) continue;
            unit.fullName = unit.unittitle.equals(unit.unitname) ? unit.unitname : unit.unitname + " " + unit.unittitle;
            unit.userType = MainApp.autoNextPaused ? 102 : MainApp.currentBook.isLoaded ? 101 : 2 - unit.is_diandu2;
            units.add(unit);
        }
        if (units.size() == 0) Toast.makeText(activity, "没有单元信息。", Toast.LENGTH_LONG).show();
        unitListView.setAdapter(new ArrayAdapter<BookInfo.UnitInfo>(activity, R.layout.item_simpleunit, R.id.tvUnitName, units) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(R.id.tvUnitName)).setText(units.get(position).fullName);
                row.findViewById(R.id.llLock).setVisibility(units.get(position).userType <= 0 ? View.VISIBLE : View.GONE);
                return row;
            }
        });
    }
}

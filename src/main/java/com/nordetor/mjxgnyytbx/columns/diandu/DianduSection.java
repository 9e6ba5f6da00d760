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
import com.nordetor.mjxgnyytbx.userdata.SectionData;

import java.util.ArrayList;

import org.json.JSONArray;

import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.ui.ServerRequest;
import util.ExerciseUtils;

/**
 * The sections of the chosen unit (112 getsection, kept on the unit): each opens its dialogue.
 */
public class DianduSection extends BaseFragment {
    public final BookInfo.UnitInfo unit = MainApp.currentBook.currentUnit;
    public ListView sectionListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "DianduSection";
        return inflater.inflate(R.layout.fragment_videolist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles("课文点读", unit.unitname);
        sectionListView = rootView.findViewById(R.id.lvSectionlist);
        sectionListView.setOnItemClickListener((parent, row, position, id) -> {
            unit.m_cursection = unit.m_sectionlist.get(position);
            activity.navController.navigate(R.id.id_diandumain, null, null);
        });
        if (unit.m_sectionlist != null && unit.m_sectionlist.size() > 0) {
            showSections();
            return;
        }
        popupWindow = new PopupWindow(View.inflate(activity, R.layout.popwindow_waiting, null), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        ServerRequest request = new ServerRequest(activity);
        ExerciseUtils.putTwoAndSend("funcid", String.valueOf(112), "unitid", String.valueOf(unit._id), request);
        request.mode = 1;
        request.url = "https://app.service.example/v3/diandu2/getsection";
        request.executeOnExecutor(ServerRequest.cachedExecutor);
    }

    @Override
    public void onResult(int funcId, String message, JSONArray data, String text, byte[] bytes) {
        if (funcId != 112) return;
        if (data != null) {
            unit.m_sectionlist = new Gson().fromJson(data.toString(), new TypeToken<ArrayList<SectionData>>() {
            }.getType());
            showSections();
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

    public void showSections() {
        if (unit.m_sectionlist.size() == 0) Toast.makeText(activity, "内容整理中...", Toast.LENGTH_SHORT).show();
        sectionListView.setAdapter(new ArrayAdapter<SectionData>(activity, R.layout.item_simpleunit, R.id.tvUnitName, unit.m_sectionlist) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                SectionData section = unit.m_sectionlist.get(position);
                ((TextView) row.findViewById(R.id.tvUnitName)).setText(section.sectionname + "  " + section.sectioncn);
                row.findViewById(R.id.llLock).setVisibility(View.GONE);
                return row;
            }
        });
    }
}

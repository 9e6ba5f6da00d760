/*
 * Shows the current book's units as a checkable list with four word-level check boxes and a start
 * button, and computes how many words the chosen units and levels hold. On view creation it either
 * builds the list at once from MainApp.currentBook.units or shows a waiting popup and sends
 * request 100. onResult stores the parsed units in that same cache, builds the list and dismisses
 * the popup. populateUnitList must run before countSelectedWords, because the count walks the
 * adapter that populateUnitList creates.
 */
package com.nordetor.mjxgnyytbx.columns.abdc;

import listeners.ListItemClickListener;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.ui.ServerRequest;

import ui.UnitAdapter;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Screen for picking units and word levels. The unit list is cached on
 * MainApp.currentBook.units and is fetched with request 100 only when that cache is null or
 * empty.
 */
public class AbdcUnit extends BaseFragment {
    public ListView unitListView;
    public UnitAdapter unitAdapter;
    public CheckBox allUnitCheck;
    public TextView selectedCountText;
    public CheckBox level1Check;
    public CheckBox level2Check;
    public CheckBox level3Check;
    public CheckBox level4Check;

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        text = "AbdcUnit";
        return layoutInflater.inflate(R.layout.fragment_abdcunit, viewGroup, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        activity.setTitles(MainApp.currentBook.hintSelectBook, "爱背单词");

        unitListView = rootView.findViewById(R.id.lvUnitlist);
        allUnitCheck = rootView.findViewById(R.id.cbAllunit);
        selectedCountText = rootView.findViewById(R.id.tvSelectword);
        level1Check = rootView.findViewById(R.id.cbLevel1);
        level2Check = rootView.findViewById(R.id.cbLevel2);
        level3Check = rootView.findViewById(R.id.cbLevel3);
        level4Check = rootView.findViewById(R.id.cbLevel4);
        final Button buttonStart = rootView.findViewById(R.id.btStart);


        if (null != MainApp.currentBook.units && MainApp.currentBook.units.size() > 0) {
            populateUnitList();
        } else {
            // The popup is kept in the inherited field so that onResult and onDestroyView can both
            // reach it and dismiss it.
            popupWindow = new PopupWindow();//创建窗口
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            View contentView = View.inflate(getActivity(), R.layout.popwindow_waiting, null);
            popupWindow.setContentView(contentView);
            //接着通过showAtLocation方法展示popwindow
            popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

            new ServerRequest(activity).requestAllUnits(String.valueOf(100));
        }

        // The four level boxes share one listener instance built with 1, while the all-units box
        // gets its own instance built with 0, so the two kinds of change reach the listener with
        // different arguments.
        CheckChangeListener tempListener = new CheckChangeListener(this, 1);
        level1Check.setOnCheckedChangeListener(tempListener);
        level2Check.setOnCheckedChangeListener(tempListener);
        level3Check.setOnCheckedChangeListener(tempListener);
        level4Check.setOnCheckedChangeListener(tempListener);

        allUnitCheck.setOnCheckedChangeListener(new CheckChangeListener(this, 0));

        buttonStart.setOnClickListener(new StartClickListener(this));
    }

    @Override
    public final void onResult(int responseCode, String api_called, JSONArray jSONArray, String result, byte[] data) {
        if (responseCode == 100) {//获取全部单元信息
            // A null array leaves the cache and the list unchanged, but the popup below is still
            // dismissed so the waiting indicator does not stay up.
            if (null != jSONArray) {
                Gson gson = new Gson();
                // The JSON array is parsed into a list of BookInfo.UnitInfo, which replaces
                // whatever the cache held before.
                MainApp.currentBook.units = gson.fromJson(jSONArray.toString(), new TypeToken<ArrayList<BookInfo.UnitInfo>>() {
                }.getType());
                populateUnitList();
            }
            // popupWindow exists only when the cache was empty at view creation.
            if (null != popupWindow) {
                popupWindow.dismiss();
                // Clearing the field stops onDestroyView from dismissing the same popup a second
                // time.
                popupWindow = null;
            }
        }

    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();

        // A popup still waiting for the unit response is dismissed when the view goes away, so it
        // does not outlive the screen.
        if (null != popupWindow) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    /**
     * Builds the adapter from the cached units and keeps only those with is_word above zero. The
     * cache must be non-null; the calls in this class check it or assign it first. Each rebuild
     * sets every kept unit's ischecked to false, so earlier selections are lost.
     */
    public final void populateUnitList() {
        if (MainApp.currentBook.units.size() > 0) {
            ArrayList<BookInfo.UnitInfo> arrUnits = new ArrayList<>();
            for (int i = 0; i < MainApp.currentBook.units.size(); i++) {
                BookInfo.UnitInfo tempInfo = MainApp.currentBook.units.get(i);
                // _index is the position in the full cached list, not in the filtered list; if
                // unit 1 has is_word 0, the adapter holds units with _index 0 and 2.
                tempInfo._index = i;
                if (tempInfo.is_word > 0) {
                    // Example: unitname "Unit 3" with unittitle "Colours" gives "Unit 3 Colours";
                    // equal strings give just the name, so it is not shown twice.
                    if (!tempInfo.unittitle.equals(tempInfo.unitname)) {
                        tempInfo.fullName = tempInfo.unitname + " " + tempInfo.unittitle;
                    } else {
                        tempInfo.fullName = tempInfo.unitname;
                    }

                    // autoNextPaused wins over isLoaded; only when both are false does userType
                    // follow is_word, e.g. is_word 1 gives 1 and is_word 2 gives 0.
                    if (MainApp.autoNextPaused) {
                        tempInfo.userType = 102;
                    } else if (MainApp.currentBook.isLoaded) {
                        tempInfo.userType = 101;
                    } else {
                        tempInfo.userType = 2 - tempInfo.is_word;
                    }

                    tempInfo.ischecked = false;
                    arrUnits.add(tempInfo);
                }
            }

            unitAdapter = new UnitAdapter(this, getActivity(), arrUnits);
            unitListView.setAdapter(unitAdapter);

            unitListView.setOnItemClickListener(new ListItemClickListener(this, 4));
        } else {
            Toast.makeText(getActivity(), "没有单元信息。", Toast.LENGTH_LONG).show();
        }

    }

    //计算选中单元中所选等级的单词数量，并显示出来
    public static int countSelectedWords(final AbdcUnit ut) {
        int count = 0;

        // Requires populateUnitList to have created unitAdapter; null entries are skipped and
        // unchecked units add nothing.
        for (int i = 0; i < ut.unitAdapter.dataList.size(); i++) {
            BookInfo.UnitInfo tempInfo = ut.unitAdapter.dataList.get(i);
            if (null == tempInfo) {
                continue;
            }
            if (tempInfo.ischecked) {
                // The four boxes map to separate word groups: level1Check counts the words in none
                // of the three level fields, and the other boxes add level1word, level2word and
                // level3word. Example: wordcount 50 with level words 10, 5 and 3 gives 32 for
                // level1Check alone and 50 with all four boxes.
                if (ut.level1Check.isChecked()) {
                    count += (tempInfo.wordcount - tempInfo.level1word - tempInfo.level2word - tempInfo.level3word);
                }
                if (ut.level2Check.isChecked()) {
                    count += tempInfo.level1word;
                }
                if (ut.level3Check.isChecked()) {
                    count += tempInfo.level2word;
                }
                if (ut.level4Check.isChecked()) {
                    count += tempInfo.level3word;
                }
            }
        }

        // The total is formatted with the default locale, shown on screen and also returned to the
        // caller.
        ut.selectedCountText.setText(String.format(Locale.getDefault(), "您已经选择了%d个单词。", count));

        return count;
    }
}

/*
 * Shows the exercise units of the current book as a list and opens the exercise start screen for a
 * chosen unit. onViewCreated shows a waiting popup and then either requests only the unit scores,
 * when MainApp.currentBook.units is already filled, or requests all units first. onResult parses
 * the unit list for code 100 and then chains the score request with code 126. On code 126 it
 * merges the scores into the shared units by _id, keeps units whose is_exercise is above zero,
 * sets each one's userType, and binds them to the list through UnitAdapter. UnitClickListener
 * reads userType to choose between the purchase dialog and navigation, and writes the chosen unit
 * into MainApp.currentBook.
 */
package com.nordetor.mjxgnyytbx.columns.exercise;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;

import java.util.ArrayList;

import org.json.JSONArray;

import util.ExerciseUtils;
import app.agreement.dialog.policy.PurchaseDialog;
import app.agreement.dialog.policy.ui.ServerRequest;
import app.ui.media.recording.policy.DisableModeClickListener;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * Uses activity, rootView, popupWindow and text from its base class, and handles in onResult the
 * request codes that it passes to ServerRequest.
 */
public class exerUnit extends app.agreement.dialog.policy.ui.BaseFragment {

    /**
     * Found in onViewCreated, but it only gets an adapter and click listener once the score
     * response with code 126 has been handled.
     */
    public ListView listView;

    /**
     * 课时列表适配器
     */
    public class UnitAdapter extends BaseAdapter {

        /**
         * Holds the filtered UnitList, whose elements are the same objects as in
         * MainApp.currentBook.units, so field changes made here show up in the shared model.
         */
        public ArrayList<BookInfo.UnitInfo> items;
        public LayoutInflater inflater;

        public UnitAdapter(Context context, ArrayList<BookInfo.UnitInfo> items) {
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public class ViewHolder {
            public FrameLayout flUnit;
            public TextView nameText;
            public TextView indexText;
            public TextView titleText;
            public TextView cnText;
            public TextView freeText;
            public ImageView doneIcon;
            public TextView scoreText;
            public TextView typeText;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A fresh row is inflated only when there is no recycled view; otherwise the holder
            // stored in the tag is reused, so every field must be set on each call.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_exerunit, parent, false);
                holder = new ViewHolder();
                holder.flUnit = convertView.findViewById(R.id.flUnit);
                holder.nameText = convertView.findViewById(R.id.tvUnitName);
                holder.indexText = convertView.findViewById(R.id.tvUnitIndex);
                holder.titleText = convertView.findViewById(R.id.tvUnitTitle);
                holder.cnText = convertView.findViewById(R.id.tvUnitCn);
                holder.freeText = convertView.findViewById(R.id.tvFree);
                LinearLayout llDone = convertView.findViewById(R.id.llDone);
                holder.doneIcon = convertView.findViewById(R.id.ivDone);
                holder.scoreText = convertView.findViewById(R.id.tvDone);
                holder.typeText = convertView.findViewById(R.id.tvUnittype);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // 获取当前课时对象
            BookInfo.UnitInfo unit = items.get(position);
            // When curBook equals 125, this clears unitname on the shared unit object itself,
            // which also makes the title fallback below use an empty name.
            if (MainApp.currentBook.curBook == 125) unit.unitname = "";
            ArrayList<String> nameParts = AppUtils.splitName(unit.unitname);
            String unitName, unitNum = "", unitTitle;

            // One part gives the name only; two or three parts give a name and a number, and any
            // third part is ignored; any other count falls back to the whole unitname.
            if (nameParts.size() == 1) {
                unitName = nameParts.get(0);  // 名称
            } else if (nameParts.size() == 2 || nameParts.size() == 3) {
                unitName = nameParts.get(0);
                unitNum = nameParts.get(1);
            } else {
                unitName = unit.unitname;
            }
            unitNum = unitNum.replace("-", "");  // 去除破折号

            // An empty unittitle falls back to unitname, so the title row is never blank unless
            // the name is too.
            if (TextUtils.isEmpty(unit.unittitle)) {  // 标题
                unitTitle = unit.unitname;
            } else {
                unitTitle = unit.unittitle;
            }

            // 设置课序
            if ("".equals(unitNum)) {
                holder.indexText.setVisibility(View.GONE);
            } else {
                holder.indexText.setVisibility(View.VISIBLE);
                holder.indexText.setText(unitNum);
            }
            // 设置名称
            holder.nameText.setText(unitName);
            // 设置标题
            holder.titleText.setText(unitTitle);
            // 设置中文名称
            holder.cnText.setText(unit.namecn);
            // A positive unittype shows the label; otherwise the label is cleared and hidden so a
            // recycled row does not keep it.
            if (unit.unittype > 0) {
                holder.typeText.setText("小学基础词");
                holder.typeText.setVisibility(View.VISIBLE);
            } else {
                holder.typeText.setText("");
                holder.typeText.setVisibility(View.GONE);
            }

            // 设置是否需要购买标记
            if (unit.userType <= 0) {
                // A userType of zero or below draws the lock overlay. Because userType is 2 -
                // is_exercise in the default case, is_exercise 2 gives 0 and the row is locked.
                holder.flUnit.setForeground(getResources().getDrawable(R.drawable.ic_locked3));
            } else {
                holder.flUnit.setForeground(null);
            }
            // 设置免费标记
            if (unit.userType > 0 && unit.userType < 100) {
                // The free label shows only for userType 1 to 99, so is_exercise 1 (userType 1)
                // shows it, while 101 and 102 unlock the row without the label.
                holder.freeText.setVisibility(View.VISIBLE);
            } else {
                holder.freeText.setVisibility(View.INVISIBLE);
            }

            // The score is stored in tenths, and the last digit becomes the decimal: 875 shows
            // 87.5, 10 shows 1.0, any value from 0 to 9 shows 0, and a negative value shows the
            // untested text.
            if (unit.exerlastscore < 0) holder.scoreText.setText("未测");
            else {
                String str;
                if (unit.exerlastscore <= 9)
                    str = "得分：0";
                else {
                    String strScore = String.valueOf(unit.exerlastscore);
                    str = ExerciseUtils.newBuilder("得分：").append(strScore.substring(0, strScore.length() - 1)).append(".")
                            .append(strScore.substring(strScore.length() - 1)).toString();
                }
                holder.scoreText.setText(str);
            }
            // Level 1 marks a unit that has a score of zero or more, and level 0 marks an untested
            // unit.
            holder.doneIcon.setImageLevel(unit.exerlastscore >= 0 ? 1 : 0);

            return convertView;
        }
    }

    /**
     * 单元列表点击事件监听
     */
    public class UnitClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // 获取当前选中的单元信息
            BookInfo.UnitInfo unitInfo = (BookInfo.UnitInfo) parent.getItemAtPosition(position);
            if (unitInfo == null) return;
            // Locked units open the purchase dialog and stop here, so the shared current unit is
            // left unchanged.
            if (unitInfo.userType <= 0) {  // 如果是未购买的，显示购买引导界面
                (new PurchaseDialog(activity)).show();
                return;
            }

            // 设置当前需要操作的单元信息等
            activity.closeOpenWindows();
            MainApp.currentBook.currentUnit = unitInfo;
            // position is the index in the filtered list, which can differ from _index, the unit's
            // index in the full units list.
            MainApp.currentBook.unitIndex = position;
            // 进入下一个界面
            activity.navController.navigate(R.id.id_exerstart, null, null);
        }
    }

    @Override
    public void onResult(int request, String errInfo, JSONArray resJArr, String msg, byte[] binary) {
        // Replaces the shared units with the parsed list and then asks for scores; a null array
        // leaves everything unchanged and sends no score request.
        if (request == 100) {  // 先获取书籍内所有课时信息
            if (resJArr != null) {
                Gson T = new Gson();
                MainApp.currentBook.units = T.fromJson(resJArr.toString(), new TypeToken<ArrayList<BookInfo.UnitInfo>>() {
                }.getType());
                new ServerRequest(activity).requestUnitScore(String.valueOf(126));
            }
        } else if (request == 126) {  // 获取各单元的练习成绩
            JSONArray tJArr;
            BookInfo.UnitInfo unitInfo;
            if (resJArr != null) {
                for (int i = 0; i < resJArr.length(); i++) {
                    tJArr = resJArr.optJSONArray(i);
                    // Each row is read as unit id, last score and right rate; missing entries
                    // default to 0, -1 (untested) and 0.0%.
                    int unitID = tJArr.optInt(0, 0);
                    int lastscore = tJArr.optInt(1, -1);
                    String rightrate = tJArr.optString(2, "0.0%");
                    unitInfo = null;
                    if (MainApp.currentBook.units != null) {
                        for (BookInfo.UnitInfo mInfo : MainApp.currentBook.units) {
                            // Matches by a linear search on _id; rows whose id matches no unit are
                            // dropped, and units without a row keep their earlier score.
                            if (mInfo._id == unitID) {
                                unitInfo = mInfo;
                                break;
                            }
                        }
                    }
                    if (unitInfo != null) {
                        unitInfo.exerlastscore = lastscore;
                        unitInfo.exerrightrate = rightrate;
                    }
                }
            }
            // Runs even when the score array was null, so the list is still built from whatever
            // scores the units already hold.
            if (MainApp.currentBook.units.size() > 0) {
                // 将单元数据填充到列表中
                ArrayList<BookInfo.UnitInfo> UnitList = new ArrayList<>();
                for (int i = 0; i < MainApp.currentBook.units.size(); i++) {
                    unitInfo = MainApp.currentBook.units.get(i);
                    // _index is set for every unit, including the ones skipped next, so it stays
                    // the position in the full list.
                    unitInfo._index = i;

                    if (unitInfo.is_exercise <= 0) continue;  // 无练习则忽略

                    // fullName is just the name when the title equals it; otherwise it is the name
                    // and title joined by a space.
                    if (unitInfo.unittitle.equals(unitInfo.unitname))
                        unitInfo.fullName = unitInfo.unitname;
                    else unitInfo.fullName = unitInfo.unitname + " " + unitInfo.unittitle;

                    // 设置购买状态：
                    if (MainApp.autoNextPaused)
                        unitInfo.userType = 102;
                    else if (MainApp.currentBook.isLoaded) unitInfo.userType = 101;
                    else unitInfo.userType = 2 - unitInfo.is_exercise;

                    // userType was set just above: 102 when MainApp.autoNextPaused is true, else
                    // 101 when the book is loaded, else 2 - is_exercise.
                    UnitList.add(unitInfo);
                }
                // Publishes the filtered list to the shared book state before the adapter is
                // attached.
                MainApp.currentBook.recentUnits = UnitList;
                UnitAdapter adpater = new UnitAdapter(getContext(), UnitList);
                listView.setAdapter(adpater);
                listView.setOnItemClickListener(new UnitClickListener());
                // Posted with a 100 ms delay so that it runs after the list has been given its
                // adapter.
                listView.postDelayed(new DisableModeClickListener(exerUnit.this), 100L);
            } else {
                Toast.makeText(getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "ExerUnit";
        // 加载布局文件
        return inflater.inflate(R.layout.fragment_dictationunit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 初始化界面元素
        activity.setTitles(MainApp.currentBook.hintSelectBook, "同步练习");
        listView = rootView.findViewById(R.id.lvUnitlist);

        // The waiting popup opens before any request is sent and is dismissed in onDestroyView.
        popupWindow = new PopupWindow(); // 创建加载中弹窗
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        @SuppressLint("InflateParams") View contentView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
        popupWindow.setContentView(contentView);
        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        // When cached units exist, only scores are fetched and onResult rebuilds the list from
        // them; otherwise code 100 loads the units, which then triggers the score request.
        if (MainApp.currentBook.units != null && MainApp.currentBook.units.size() > 0)
            // 已有单元信息时只获取练习成绩，不重新加载单元列表
            new ServerRequest(activity).requestUnitScore(String.valueOf(126));
        else new ServerRequest(activity).requestAllUnits(String.valueOf(100));
    }

    // 标记销毁状态并关闭加载弹窗
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The null check and reset mean that a second call, or a view destroyed before a popup was
        // made, does nothing.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }
}

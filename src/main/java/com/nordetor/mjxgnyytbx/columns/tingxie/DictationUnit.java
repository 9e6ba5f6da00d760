/*
 * Lists the units of the current book for dictation practice and opens a dictation-type dialog or
 * a purchase dialog when a unit is tapped. When the view is created, units already held in
 * MainApp.currentBook are listed at once; otherwise a waiting popup is shown and a server request
 * is sent, and onResult parses the returned JSON array into currentBook.units, builds the list and
 * dismisses the popup. populateUnitList keeps only word units, works out each unit's access level
 * in userType, and hands the filtered list to UnitAdapter, which draws lock and free marks from
 * that level. The popupWindow field is shared by onViewCreated, onResult and onDestroyView, and
 * whichever of the last two runs first dismisses it and sets it to null.
 */
package com.nordetor.mjxgnyytbx.columns.tingxie;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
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

import com.nordetor.mjxgnyytbx.utilitis.AppUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.ui.ServerRequest;
import app.agreement.dialog.policy.PurchaseDialog;
import app.agreement.dialog.dictation.dialog.DictationTypeDialog;

public class DictationUnit extends BaseFragment {

    public ListView unitListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "DictationUnit";

        return inflater.inflate(R.layout.fragment_dictationunit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        this.activity.setTitles(MainApp.currentBook.hintSelectBook, "听写助手");

        this.unitListView = this.rootView.findViewById(R.id.lvUnitlist);

        //如果明细为空或者为0，则真正访问服务器获取...

        if (MainApp.currentBook.units == null || MainApp.currentBook.units.size() <= 0) {
            // Units are fetched only when the list is null or empty. The popup is centered over
            // the activity's decor view and kept in the shared field so onResult or onDestroyView
            // can dismiss it later.
            PopupWindow popupWindow = new PopupWindow();

            //指定弹窗的高度
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

            //指定弹窗的宽度
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);

            //指定弹窗可否获得焦点
            popupWindow.setFocusable(true);

            //加载要弹出的内容
            View waitingPanel = View.inflate(this.getContext(), R.layout.popwindow_waiting, null);
            popupWindow.setContentView(waitingPanel);

            this.popupWindow = popupWindow;
            this.popupWindow.showAtLocation(this.getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

            ServerRequest apiReq = new ServerRequest(this.activity);
            // The request is sent with "100", and onResult acts only on code 100.
            apiReq.requestAllUnits(String.valueOf(100));
        } else {
            populateUnitList();
        }

    }

    /**
     * size() is called on currentBook.units, so the list must be non-null; onViewCreated calls
     * this only after checking that, and onResult only after assigning the parsed list.
     */
    public final void populateUnitList() {
        //加载明细信息

        if (MainApp.currentBook.units.size() > 0) {

            ArrayList<BookInfo.UnitInfo> recentUnits = new ArrayList<>();

            for (int i = 0; i < MainApp.currentBook.units.size(); i++) {
                BookInfo.UnitInfo subUnit = MainApp.currentBook.units.get(i);
                // _index records the unit's position in the full units list and is set before
                // filtering, so even skipped units get one.
                subUnit._index = i;

                // Only units with is_word above zero are listed and given fullName and userType.
                if(subUnit.is_word>0){
                    // The title is appended only when it is not empty and differs from the name,
                    // so a unit never shows "A A".
                    subUnit.fullName = (TextUtils.isEmpty(subUnit.unittitle) || subUnit.unittitle.equals(subUnit.unitname))?
                            subUnit.unitname :
                            subUnit.unitname + " " + subUnit.unittitle;
                    // Worked example: with autoNextPaused false and isLoaded false, is_word 1
                    // gives userType 1 (free), is_word 2 gives 0 and is_word 3 gives -1 (both
                    // locked). autoNextPaused gives 102 and isLoaded gives 101, which are neither
                    // locked nor free.
                    subUnit.userType = MainApp.autoNextPaused?
                            102:
                            (MainApp.currentBook.isLoaded?
                                    101 :
                                    2 - subUnit.is_word
                            );
                    recentUnits.add(subUnit);
                }
            }

            // The same filtered list is stored on the book and passed to the adapter, so both
            // refer to one list.
            MainApp.currentBook.recentUnits = recentUnits;

            UnitAdapter unitAdapter = new UnitAdapter(this.getContext(), recentUnits);

            this.unitListView.setAdapter(unitAdapter);

            this.unitListView.setOnItemClickListener(new UnitClickHandler());
        } else {
            // Reached when units is non-null but empty, for example after the server returned an
            // empty array.
            Toast.makeText(this.getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 列表点击事件处理
     */
    public class UnitClickHandler implements AdapterView.OnItemClickListener {
        public final DictationUnit dictationUnit = DictationUnit.this;

        /** The unit the dictation dialog opens, for the dialog's choice. */
        public class UnitTypeListener implements DictationTypeDialog.DictationTypeListener {
            public final BookInfo.UnitInfo unitInfo;
            public final int unitIndex;
            public final UnitClickHandler handler = UnitClickHandler.this;

            public UnitTypeListener(BookInfo.UnitInfo unitInfo, int unitIndex) {
                this.unitInfo = unitInfo;
                this.unitIndex = unitIndex;
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            //获得选中项
            BookInfo.UnitInfo unitInfo = (BookInfo.UnitInfo) parent.getItemAtPosition(position);
            // getItemAtPosition reads from UnitAdapter.getItem, so a null here means no unit at
            // that position.
            if (unitInfo == null) return;

            // A userType of zero or less marks a locked unit, the same test UnitAdapter uses for
            // the lock icon, so tapping a locked unit opens the purchase dialog and no dictation
            // dialog.
            if (unitInfo.userType <= 0) {
                PurchaseDialog purchaseDialog = new PurchaseDialog(DictationUnit.this.activity);
                purchaseDialog.show();
                return;
            }

            // Other open windows are closed before the dictation dialog is built.
            DictationUnit.this.activity.closeOpenWindows();

            // position is the index in recentUnits, which differs from unitInfo._index when
            // earlier units were filtered out.
            UnitTypeListener disableModeClickListener = new UnitTypeListener(unitInfo, position);

            DictationTypeDialog exerciseInfoDialog = new DictationTypeDialog(
                    DictationUnit.this.activity,
                    disableModeClickListener
            );

            //设置参数
            Dialog dialog = exerciseInfoDialog.dialog;
            // If the dialog or its window is missing, nothing is shown and the tap has no visible
            // effect.
            if (dialog != null && dialog.getWindow() != null) {
                exerciseInfoDialog.dialog.getWindow().setContentView(exerciseInfoDialog.view);
                // The width is 0.88 times MainApp.screenWidth, truncated to int. The height wraps
                // the content.
                exerciseInfoDialog.dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), WindowManager.LayoutParams.WRAP_CONTENT);
                exerciseInfoDialog.dialog.show();
            }
        }
    }

    /**
     * 单元列表数据适配器定义
     */
    public class UnitAdapter extends BaseAdapter {

        public LayoutInflater inflater;
        public ArrayList<BookInfo.UnitInfo> units;

        public UnitAdapter(Context context, ArrayList<BookInfo.UnitInfo> units) {
            super();
            this.units = units;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return this.units.size();
        }

        @Override
        public Object getItem(int i) {
            return this.units.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is the row position, matching getItem.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            // A recycled row already carries its ViewHolder as its tag, so its views are looked up
            // only once, when the row is first inflated.
            if (convertView == null) {
                //将某个item布局确定下来
                convertView = this.inflater.inflate(R.layout.item_exerunit, viewGroup, false);
                holder = new ViewHolder();
                holder.unitFrame = convertView.findViewById(R.id.flUnit);
                holder.nameView = convertView.findViewById(R.id.tvUnitName);
                holder.indexView = convertView.findViewById(R.id.tvUnitIndex);
                holder.titleView = convertView.findViewById(R.id.tvUnitTitle);
                holder.cnView = convertView.findViewById(R.id.tvUnitCn);
                holder.freeBadge = convertView.findViewById(R.id.tvFree);
                holder.doneLayout = convertView.findViewById(R.id.llDone);
                holder.typeLabel = convertView.findViewById(R.id.tvUnittype);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The done panel is hidden on every bind, so a reused row never keeps it visible.
            holder.doneLayout.setVisibility(View.GONE);

            BookInfo.UnitInfo unit = this.units.get(i);

            ArrayList<String> unitNameAndNo = AppUtils.splitName(unit.unitname);

            String nameStr = "";
            String noStr = "";
            // Only the size of the split result is used: one part gives a name with no number, two
            // or three parts take the first two as name and number, and any other size, zero
            // included, falls back to the whole unitname with no number.
            if(unitNameAndNo.size()==1){
                //没有数字部分
                nameStr = unitNameAndNo.get(0);
                noStr = "";
            }else if(unitNameAndNo.size()==2 || unitNameAndNo.size()==3){
                nameStr = unitNameAndNo.get(0);
                noStr = unitNameAndNo.get(1);
            }else{
                nameStr = unit.unitname;
                noStr = "";
            }

            // Hyphens are removed from the number part; for example a number part of "-" becomes
            // "" and the index view is hidden.
            String numberStr = noStr.replace("-", "");

            // When the title is empty, the unit name is shown as the title too.
            String unitTitleStr = TextUtils.isEmpty(unit.unittitle) ? unit.unitname : unit.unittitle;

            if ("".equals(numberStr)) {
                holder.indexView.setVisibility(View.GONE);
            } else {
                holder.indexView.setVisibility(View.VISIBLE);
                holder.indexView.setText(numberStr);
            }

            // The label is shown only for a positive unittype and is cleared and hidden otherwise,
            // so recycled rows don't keep it.
            if (unit.unittype > 0) {
                holder.typeLabel.setText("小学基础词");
                holder.typeLabel.setVisibility(View.VISIBLE);
            }else{
                holder.typeLabel.setText("");
                holder.typeLabel.setVisibility(View.GONE);
            }


            holder.nameView.setText(nameStr);
            holder.titleView.setText(unitTitleStr);
            holder.cnView.setText(unit.namecn);


            //显示锁定和免费标记

            Drawable lockIcon = unit.userType<=0?
                    getResources().getDrawable(R.drawable.ic_locked3) :
                    null;
            // A null foreground clears any lock icon left over from a recycled row.
            holder.unitFrame.setForeground(lockIcon);

            // Only levels 1 to 99 show the free badge; INVISIBLE keeps its space in the layout, so
            // rows stay aligned whether or not the badge is shown.
            if(unit.userType > 0 && unit.userType < 100){
                holder.freeBadge.setVisibility(View.VISIBLE);
            }else{
                holder.freeBadge.setVisibility(View.INVISIBLE);
            }

            return convertView;

        }

        public class ViewHolder {
            public FrameLayout unitFrame;
            public TextView nameView;
            public TextView titleView;
            public TextView cnView;
            public TextView indexView;
            public TextView freeBadge;
            public TextView typeLabel;
            public LinearLayout doneLayout;
        }

    }

    @Override
    public void onResult(int code, String msg, JSONArray dataArr, String data, byte[] rawBytes) {
        switch (code) {
            case 100:
                if (dataArr != null) {
                    Gson gSon = new Gson();
                    // Gson needs the TypeToken to build a list of UnitInfo elements from the JSON
                    // array text.
                    ArrayList<BookInfo.UnitInfo> units = (ArrayList<BookInfo.UnitInfo>) gSon.fromJson(dataArr.toString(), new TypeToken<ArrayList<BookInfo.UnitInfo>>() {
                    }.getType());
                    MainApp.currentBook.units = units;
                    this.populateUnitList();
                }
                // The popup is dismissed for code 100 even when dataArr is null, in which case no
                // list is built and the stored units stay as they were.
                if (this.popupWindow != null) {
                    this.popupWindow.dismiss();
                    this.popupWindow = null;
                }
                break;
            // Other result codes are ignored, and the popup, if any, stays until the view is
            // destroyed.
            default:
                break;

        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissing here keeps the waiting popup from staying on screen after the fragment's view
        // is gone when no result has arrived.
        if (this.popupWindow != null) {
            this.popupWindow.dismiss();
            this.popupWindow = null;
        }
    }

}

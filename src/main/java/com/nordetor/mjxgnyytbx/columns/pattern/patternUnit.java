/*
 * Shows the current book's units that have is_pattern above zero as a list, each with a thumbnail,
 * English and Chinese names, and a lock or free marker. When the view is created, the unit image
 * directory is checked or created. The list is then filled either from MainApp.currentBook.units
 * or, if that is empty, after a waiting popup and a units request with code 100 whose reply
 * arrives in onResult. Tapping a locked unit opens a purchase dialog; tapping any other unit
 * stores it in MainApp.currentBook and navigates to the pattern list.
 */
package com.nordetor.mjxgnyytbx.columns.pattern;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

import app.agreement.dialog.policy.PurchaseDialog;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.BitmapLoadTask;
import app.agreement.dialog.policy.ui.ServerRequest;
import util.ExerciseUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;

public class patternUnit extends BaseFragment {

    public ListView listView;
    public String unitDir;

    /**
     * Locked units (userType at or below zero) get the lock icon blended over their picture at a
     * 60dp square size, and other units show the bitmap as it is. The tvFree label is visible only
     * for userType 1 to 99, so the 101 and 102 values set in populateUnits unlock a unit without
     * marking it free.
     */
    public static void bindThumbnail(patternUnit self, final Bitmap bmp, int userType, ImageView ivUnitface,LinearLayout llBase) {
        final Bitmap thumbnail;
        int iw = self.getResources().getDimensionPixelSize(R.dimen.App_size_dp60);
        int ih = iw;
        if (userType<=0){
            Bitmap bmpLock = AppUtils.drawableToBitmap(self.activity,R.drawable.ic_locked, iw, ih, false);
            AppUtils.drawableToBitmap(self.activity,R.drawable.ic_square, iw, ih, false);
            thumbnail = AppUtils.drawFadedWatermark(bmp,bmpLock);

        } else{
            thumbnail = bmp;
        }
        ivUnitface.setImageBitmap(thumbnail);

        TextView tvFree = llBase.findViewById(R.id.tvFree);
        if (tvFree != null) {
            if (userType>0&&userType < 100) {
                tvFree.setVisibility(View.VISIBLE);
            } else {
                tvFree.setVisibility(View.INVISIBLE);
            }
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

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        text = "PatternUnit";
        return inflater.inflate(R.layout.fragment_dictationunit, container, false);
    }

    /**
     * An empty unit list only shows a toast, and the list view keeps whatever adapter it had
     * before.
     */
    public final void populateUnits(){
        if (MainApp.currentBook.units.size() > 0){
            ArrayList<BookInfo.UnitInfo> units = new ArrayList<>();
            for (int i=0; i<MainApp.currentBook.units.size(); i++) {
                BookInfo.UnitInfo unit = MainApp.currentBook.units.get(i);
                // _index keeps the unit's position in the full book list, which can differ from
                // its row position once non-pattern units are filtered out.
                unit._index = i;
                if (unit.is_pattern>0) {
                    // For example, unitname "Unit 1" with unittitle "Hello" gives "Unit 1 Hello",
                    // while equal name and title give just "Unit 1".
                    unit.fullName = unit.unittitle.equals(unit.unitname) ? unit.unitname : (unit.unitname + " " + unit.unittitle);
                    // autoNextPaused takes priority and gives 102, then isLoaded gives 101, and
                    // otherwise is_pattern 1 gives 1 (free), while is_pattern 2 gives 0 (locked).
                    unit.userType = MainApp.autoNextPaused ? 102 : MainApp.currentBook.isLoaded ? 101 : 2 - unit.is_pattern;
                    units.add(unit);
                }
            }
            // recentUnits is replaced by the filtered list, so it holds only pattern units.
            MainApp.currentBook.recentUnits = units;

            patternUnit.UnitAdapter listAdapter = new patternUnit.UnitAdapter(getContext(), units);
            listView.setAdapter(listAdapter);
            listView.setOnItemClickListener(new patternUnit.PatternItemClickListener());
        } else
            Toast.makeText(getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitles(MainApp.currentBook.hintSelectBook, "重点句型");

        listView = rootView.findViewById(R.id.lvUnitlist);

        // The directory path is built from filesDirPath, "/book", the current book value and
        // "/unit/", so photo names can be appended to it directly.
        unitDir = ExerciseUtils.appendIntAndString(new StringBuilder().append(MainApp.filesDirPath).append("/book"), MainApp.currentBook.curBook, "/unit/");
        File unitDir = new File(this.unitDir);
        // If the directory neither exists nor can be created, the list stays empty and no request
        // is made.
        if (unitDir.exists() || unitDir.mkdirs()) {
             if (MainApp.currentBook.units != null && MainApp.currentBook.units.size()>0) {
                 populateUnits();
             } else {
                // 在弹出窗口中显示耐心等待的提示
                popupWindow = new PopupWindow();
                popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                // 设置获取焦点
                popupWindow.setFocusable(true);
                View layout = View.inflate(getContext(), R.layout.popwindow_waiting, null);

                popupWindow.setContentView(layout);
                popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                // The request code passed here must match the 100 checked in onResult, or the
                // reply is ignored and the popup stays open.
                new ServerRequest(activity).requestAllUnits(String.valueOf(100));
             }
         }
    }
    public class PatternItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id){
            BookInfo.UnitInfo unitInfo = (BookInfo.UnitInfo) parent.getItemAtPosition(position);
            if (unitInfo == null) return;
            if (unitInfo.userType<=0){
                PurchaseDialog purchaseDialog = new PurchaseDialog(activity);
                purchaseDialog.show();
            } else {
                activity.closeOpenWindows();
                MainApp.currentBook.currentUnit = unitInfo;
                // This stores the row position in the filtered list, not unit._index.
                MainApp.currentBook.unitIndex = position;
                activity.navController.navigate(R.id.id_patternlist, null, null);

            }
        }
    }

    public class UnitAdapter extends BaseAdapter {
        public ArrayList<BookInfo.UnitInfo> hintSelectBook;
        public LayoutInflater inflater;

        public UnitAdapter(Context context, ArrayList<BookInfo.UnitInfo> hintSelectBook) {
            this.hintSelectBook = hintSelectBook;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return hintSelectBook.size();
        }

        @Override
        public Object getItem(int position) {
            return hintSelectBook.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView==null){
                convertView = inflater.inflate(R.layout.item_smallpicture_unit, parent, false);
                holder = new ViewHolder();
                holder.llBase = convertView.findViewById(R.id.llBase);
                holder.ivUnitface = convertView.findViewById(R.id.ivUnitface);
                holder.tven = convertView.findViewById(R.id.tven);
                holder.tvcn = convertView.findViewById(R.id.tvcn);
                TextView tv = convertView.findViewById(R.id.tvFree);
                convertView.setTag(holder);
            }
            else{
                holder = (ViewHolder)convertView.getTag();
            }
            final BookInfo.UnitInfo unitInfo = hintSelectBook.get(position);
            // Tagging the image view with its unit lets a late download detect that the recycled
            // row now shows a different unit.
            holder.ivUnitface.setTag(unitInfo);
            final String filename = unitDir + unitInfo.photo;
            Bitmap thumbnail;
            boolean fileExists = false;
            final File file = new File(filename);
            // A missing, non-regular or zero-length file causes a fresh download, so an empty file
            // left by a failed write is fetched again.
            if (file.exists() && file.isFile() && file.length()>0)
                fileExists = true;
            if (!fileExists) {
                final ViewHolder holder1 = holder;
                // The download runs on the shared cachedExecutor with the photo URL and the local
                // target filename.
                new BitmapLoadTask(new BitmapLoadTask.BitmapLoadCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap bmp) {
                        // The reference comparison drops the bitmap if the row was reused for
                        // another unit before the load finished.
                        if (holder1.ivUnitface.getTag() == unitInfo)
                            bindThumbnail(patternUnit.this,bmp, unitInfo.userType, holder1.ivUnitface,holder1.llBase);
                    }
                }, true).executeOnExecutor(ServerRequest.cachedExecutor, unitInfo.photourl, filename);
            }
            else{
                thumbnail = BitmapFactory.decodeFile(filename);
                bindThumbnail(patternUnit.this, thumbnail, unitInfo.userType, holder.ivUnitface, holder.llBase);
            }
            holder.tven.setText(unitInfo.fullName);
            holder.tvcn.setText(unitInfo.namecn);
            return convertView;
        }


        public class ViewHolder {
            public LinearLayout llBase;
            public ImageView ivUnitface;
            public TextView tven;
            public TextView tvcn;
        }
    }

    @Override
    public void onResult(int requestCode, String url,JSONArray array, String errMsg, byte[] response) {
        if (requestCode == 100){
            if (array != null){
                // The reply replaces the whole unit list, which populateUnits then filters. An
                // empty array leads to the "no unit info" toast.
                MainApp.currentBook.units = new Gson().fromJson(array.toString(), new TypeToken<ArrayList<BookInfo.UnitInfo>>() {}.getType());
                populateUnits();
            }
            // The popup is dismissed whether or not the array arrived, so a failed request does
            // not leave the waiting popup on screen.
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }
}

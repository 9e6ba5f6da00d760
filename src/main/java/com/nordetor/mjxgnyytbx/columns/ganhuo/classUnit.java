/*
 * Shows the current book's lesson units as a grid of cover tiles and opens a unit when its tile is
 * tapped. When the book has no units yet, onViewCreated shows a waiting popup and requests them
 * from the server; onResult parses the reply into MainApp.currentBook.units and calls showUnits,
 * and onFail just closes the popup. showUnits keeps only lesson entries, gives each an access
 * level in userType, and binds them through UnitAdapter. The adapter loads each cover from a
 * per-book cache directory or downloads it there, and applyCoverState draws it locked, free or
 * plain from userType.
 */
package com.nordetor.mjxgnyytbx.columns.ganhuo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;
import com.nordetor.mjxgnyytbx.utilitis.AutoRowHeightGridView;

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

public class classUnit extends BaseFragment {
    public AutoRowHeightGridView gridView;
    public String unitDirPath;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(null, "干货课堂");
        gridView = (AutoRowHeightGridView)rootView.findViewById(R.id.gvUnitlist);
        // Builds the per-book cover cache directory from the app files directory and the current
        // book; getView later appends each unit's photo name to it.
        unitDirPath = ExerciseUtils.appendIntAndString(new StringBuilder().append(MainApp.filesDirPath).append("/book"), MainApp.currentBook.curBook,"/unit/");
        File dir = new File(unitDirPath);
        if (!dir.exists()) {
            // If the directory cannot be created the fragment stops here, so no popup, request or
            // grid is set up.
            if(!dir.mkdirs())
                return;
        }
        // A null or empty unit list means the data must first be fetched; the popup stays up until
        // onResult or onFail dismisses it.
        if(MainApp.currentBook.units == null || MainApp.currentBook.units.size() <=0){
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            View vv = View.inflate(getContext(),R.layout.popwindow_waiting,null);
            popupWindow.setContentView(vv);
            popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER,0,0);
            // onResult acts only on engType 100, the same value passed in this request.
            new ServerRequest(activity).requestAllUnits(String.valueOf(100));
        }
        else
            showUnits();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        text = "ClassUnit";
        return inflater.inflate(R.layout.fragment_wordunit,container,false);
    }

    public final void showUnits(){
        if (MainApp.currentBook.units.size() > 0) {
            ArrayList<BookInfo.UnitInfo> arrUnit = new ArrayList<>();

            // _index keeps each unit's position in the full list, while the adapter position
            // counts only the lesson entries kept below.
            for (int ii = 0; ii < MainApp.currentBook.units.size(); ii++) {
                BookInfo.UnitInfo unitInfo = MainApp.currentBook.units.get(ii);
                unitInfo._index = ii;
                if(unitInfo.is_lesson > 0){
                    // If title and name match, only the name is used; otherwise both are joined,
                    // e.g. "Unit 1" and "Hello" give "Unit 1 Hello".
                    unitInfo.fullName = unitInfo.unittitle.equals(unitInfo.unitname) ? unitInfo.unitname : unitInfo.unitname + " " + unitInfo.unittitle;
                    // Paused auto-next gives 102 and a loaded book gives 101, both unlocked with
                    // no free label. Otherwise is_lesson 1 gives 1 (free), and 2 or more gives 0
                    // or less (locked).
                    unitInfo.userType = MainApp.autoNextPaused ? 102 : MainApp.currentBook.isLoaded ? 101 : 2 - unitInfo.is_lesson;
                    arrUnit.add(unitInfo);
                }
            }
            // recentUnits is replaced by the filtered list, not the full unit list.
            MainApp.currentBook.recentUnits = arrUnit;
            UnitAdapter adapter = new UnitAdapter(getContext(),arrUnit);
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(new ItemClickListener());
        } else {
            Toast.makeText(getContext(),"没有单元信息。",Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResult(int engType, String arrayName, JSONArray ja, String commandKey, byte[] body) {
        if (engType == 100) {
            if (ja != null) {
                // The parsed list replaces any previous units, and showUnits then filters it
                // again.
                MainApp.currentBook.units = new Gson().fromJson(ja.toString(),new TypeToken<ArrayList<BookInfo.UnitInfo>>(){}.getType());
                showUnits();
            }
            // Dismissed whether or not data arrived, so a null array still clears the waiting
            // popup.
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    @Override
    public void onFail() {
        super.onFail();
        // Clears the popup after the base class handles the failure, so the grid area is not left
        // blocked.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    public class UnitAdapter extends BaseAdapter {
        public LayoutInflater inflater;
        public ArrayList<BookInfo.UnitInfo> units;
        public class ViewHolder{
            public FrameLayout baseLayout;
            public ImageView faceImage;
            public ImageView lockIcon;
            public TextView freeText;
            public TextView titleText;
            public TextView enText;
            public TextView cnText;
        }

        public UnitAdapter(Context context, ArrayList<BookInfo.UnitInfo> list){
            this.units = list;
            this.inflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount(){
            return units.size();
        }
        @Override
        public Object getItem(int i) {
            return units.get(i);
        }
        @Override
        public long getItemId(int i) {
            return i;
        }
        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Recycled rows reuse the ViewHolder stored in the tag, avoiding repeated findViewById
            // calls.
            if(view==null) {
                view = inflater.inflate(R.layout.item_textbookunit, viewGroup, false);
                holder = new ViewHolder();
                holder.baseLayout = (FrameLayout)view.findViewById(R.id.flBase);
                holder.faceImage = (ImageView)view.findViewById(R.id.ivUnitface);
                holder.lockIcon = (ImageView)view.findViewById(R.id.ivLock);
                holder.titleText = (TextView)view.findViewById(R.id.tvTitle);
                holder.enText = (TextView)view.findViewById(R.id.tven);
                holder.cnText = (TextView)view.findViewById(R.id.tvcn);
                holder.freeText = (TextView)view.findViewById(R.id.tvFree);
                view.setTag(holder);
            }
            else
                holder = (ViewHolder)view.getTag();
            final BookInfo.UnitInfo unit = units.get(i);
            // A final copy is needed so the download callback can reach this row's views.
            final ViewHolder holderCopy = holder;
            String fullPath = unitDirPath + unit.photo;
            File file = new File(fullPath);
            // Tagging the image with its unit lets a late download detect that the row has since
            // been reused for another unit.
            holder.faceImage.setTag(unit);
            // A zero-length file is treated as missing and fetched again.
            if(file.exists() && file.isFile() && file.length() > 0L)     {
                Bitmap bm = BitmapFactory.decodeFile(fullPath);
                applyCoverState(classUnit.this,holder.baseLayout,bm,unit.userType,holder.faceImage,holder.lockIcon,holder.freeText);
            }
            else {
                // Cover not cached yet: download it, then apply it
                BitmapLoadTask.BitmapLoadCallback callback = new BitmapLoadTask.BitmapLoadCallback(){
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap){
                        // Compares by reference; if the recycled row now shows a different unit,
                        // the bitmap is dropped.
                        if (holderCopy.faceImage.getTag() != unit) return;
                        applyCoverState(classUnit.this,holderCopy.baseLayout,bitmap, unit.userType,holderCopy.faceImage,holderCopy.lockIcon,holderCopy.freeText);
                    }
                };
                BitmapLoadTask syncTask = new BitmapLoadTask(callback, true);
                syncTask.executeOnExecutor(ServerRequest.cachedExecutor, unit.photourl, fullPath);
            }
            holder.titleText.setText(unit.unitname);
            // Empty English or Chinese names fall back to unitname so no label is left blank.
            holder.enText.setText(unit.unittitle.length() > 0 ? unit.unittitle : unit.unitname);
            holder.cnText.setText(unit.namecn.length() > 0 ? unit.namecn : unit.unitname);
            return view;
        }
    }
    /**
     * Takes the fragment only to reach its resources. userType 0 or below gets the lock icon and a
     * gray overlay. Values 1 to 99 show the free label, and 100 or above unlock the tile with the
     * label hidden but still taking space.
     */
    public static void applyCoverState(classUnit wordUnit, FrameLayout baseLayout, Bitmap bitmap, int userType, ImageView faceImage, ImageView lock, TextView tvFree) {
        if(userType <= 0){
            lock.setVisibility(View.VISIBLE);
            Drawable foreground = wordUnit.getResources().getDrawable(R.drawable.shape_transgray);
            baseLayout.setForeground(foreground);
        }
        else {
            lock.setVisibility(View.GONE);
            baseLayout.setForeground(null);
        }
        if (faceImage != null) {
            faceImage.setImageBitmap(bitmap);
        }
        if(tvFree != null){
            if(userType > 0 && userType < 100)
                tvFree.setVisibility(View.VISIBLE);
            else
                tvFree.setVisibility(View.INVISIBLE);
        }
    }

    public class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter's getItem returns the UnitInfo, so the cast matches what UnitAdapter
            // stores.
            BookInfo.UnitInfo unit = (BookInfo.UnitInfo) parent.getItemAtPosition(position);
            if (unit == null)
                return;
            // Locked units open the purchase dialog instead of navigating.
            if (unit.userType <= 0)
                new PurchaseDialog(activity).show();
            else {
                activity.closeOpenWindows();
                BookInfo book = MainApp.currentBook;
                book.currentUnit = unit;
                // position indexes the filtered lesson list, which can differ from unit._index
                // when non-lesson units were skipped.
                book.unitIndex = position;
                activity.navController.navigate(R.id.id_classlist,null,null);
            }
        }
    }
}

/*
 * Shows the current book's song and video units as a list. On view creation it makes the unit
 * image directory. If MainApp.currentBook already holds units, it fills the list from them;
 * otherwise it shows a waiting popup and requests all units with code 100. onResult parses the
 * returned JSON into currentBook.units, calls loadUnits and dismisses the popup, while onFail only
 * dismisses it. loadUnits filters and annotates the units, the adapter draws each row from a
 * stored or downloaded image, and a click either opens a purchase dialog or stores the unit and
 * navigates to the song list.
 */
package com.nordetor.mjxgnyytbx.columns.song;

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

import app.agreement.dialog.policy.PurchaseDialog;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.BitmapLoadTask;
import app.agreement.dialog.policy.ui.ServerRequest;
import util.ExerciseUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;
import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;

public class songUnit extends BaseFragment
{
    /**
     * Image directory for the current book's units, built in onViewCreated; getView appends each
     * unit's photo name to it, so it is set before any adapter is created.
     */
    public String unitDir;

    public ListView unitList;

    @Override
    public void onResult(int requestCode, String result, JSONArray jasonData, String code, byte[] data) {
        // Only request code 100, the one sent from onViewCreated, is handled; results for other
        // codes are ignored.
        switch (requestCode) {
            case 100:
                if (jasonData != null) {
                    Type listType = new TypeToken<ArrayList<BookInfo.UnitInfo>>() {
                    }.getType();
                    // The parsed array replaces the book's unit list as a whole; a null array
                    // leaves the list unchanged and skips loadUnits, but the popup below is still
                    // dismissed.
                    MainApp.currentBook.units = new Gson().fromJson(jasonData.toString(), listType);
                    loadUnits();
                }
                if (popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
                break;
        }
    }

    @Override
    public void onFail() {
        super.onFail();
        // Removes the waiting popup so a failed request does not leave it covering the screen;
        // nulling the field stops a later result from dismissing it again.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "SongUnit";
        return inflater.inflate(R.layout.fragment_dictationunit, container, false);
    }

    public final void loadUnits() {
        // An empty unit list produces a toast and leaves the list view without an adapter.
        if (MainApp.currentBook.units.size() > 0) {
            ArrayList<BookInfo.UnitInfo> filter = new ArrayList<>();
            for (int i = 0; i < MainApp.currentBook.units.size(); i++) {
                BookInfo.UnitInfo unit = MainApp.currentBook.units.get(i);
                // _index keeps each unit's position in the full list, because the filtered list
                // below renumbers positions.
                unit._index = i;
                // Only units marked as song or video are shown; all others are left out of the
                // filtered list.
                if (unit.is_song > 0 || unit.is_video > 0) {
                    // Example: unitname "Unit 1" with unittitle "Hello" gives "Unit 1 Hello"; when
                    // the two strings are equal only the name is used.
                    unit.fullName = !unit.unittitle.equals(unit.unitname) ? unit.unitname + " " + unit.unittitle : unit.unitname;
                    // 102 when auto-next is paused, 101 when the book is loaded, otherwise 2 -
                    // is_song, so a song unit (is_song 1) gets 1 and a video-only unit (is_song 0)
                    // gets 2; any result of 0 or less is treated as locked by setUnitFace and the
                    // click listener.
                    unit.userType = MainApp.autoNextPaused ? 102 : (MainApp.currentBook.isLoaded ? 101 : 2 - unit.is_song);
                    filter.add(unit);
                }
            }
            // The same filtered unit objects are kept on the book as recentUnits and handed to the
            // adapter.
            MainApp.currentBook.recentUnits = filter;
            SongAdapter SongUnitAdapter = new SongAdapter(getContext(), filter);
            unitList.setAdapter(SongUnitAdapter);
            // Clicks read items through the adapter, so positions seen by the listener index the
            // filtered list, not the full one.
            unitList.setOnItemClickListener(new SongItemClickListener());
        } else {
            Toast.makeText(getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Setup any handles to view objects here
        activity.setTitles(MainApp.currentBook.hintSelectBook,"视频学习");

        unitList = rootView.findViewById(R.id.lvUnitlist);

        // Path is formed from the files path, "/book", the current book number and "/unit/".
        unitDir = ExerciseUtils.appendIntAndString(new StringBuilder().append(MainApp.filesDirPath).append("/book"), MainApp.currentBook.curBook, "/unit/");
        File saveDirectory = new File(unitDir);
        if (!saveDirectory.exists()) {
            // If the directory can't be created the method stops here and the list is never
            // filled.
            if (!saveDirectory.mkdirs()) {
                return;
            }
        }
        ArrayList<BookInfo.UnitInfo> units = MainApp.currentBook.units;
        // With no units held, a centred, focusable waiting popup stays up until onResult or onFail
        // dismisses it.
        if (units == null || units.size() <= 0) {
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            View contentView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
            popupWindow.setContentView(contentView);
            popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            // The code is sent as the string "100", which must match the case handled in onResult.
            new ServerRequest(activity).requestAllUnits(String.valueOf(100));
        } else {
            loadUnits();
        }
    }

    // 适配器
    public class SongAdapter extends BaseAdapter {
        public LayoutInflater inflater;
        public ArrayList<BookInfo.UnitInfo> units;

        public SongAdapter(Context context, ArrayList<BookInfo.UnitInfo> data) {
            this.units = data;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return units.size();
        }

        @Override
        public Object getItem(int position) {
            return units.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row looks up its views once and keeps them in a ViewHolder tag; a recycled row
            // reuses that holder.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_smallpicture_unit, parent, false);
                holder = new ViewHolder();
                holder.baseLayout = convertView.findViewById(R.id.llBase);
                holder.faceImage = convertView.findViewById(R.id.ivUnitface);
                holder.englishText = convertView.findViewById(R.id.tven);
                holder.chineseText = convertView.findViewById(R.id.tvcn);
                TextView freeView = convertView.findViewById(R.id.tvFree);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            BookInfo.UnitInfo unitInfo = units.get(position);
            String facePath = unitDir + unitInfo.photo;
            File faceFile = new File(facePath);
            // A file that is missing, not a regular file, or empty is downloaded from photourl to
            // facePath; otherwise it is decoded from disk at once.
            boolean needLoad = !(faceFile.exists() && faceFile.isFile() && faceFile.length() > 0L);
            // Tagging the image view with its unit lets a late download tell whether the row has
            // since been recycled for another unit.
            holder.faceImage.setTag(unitInfo);
            if (needLoad) {
                new BitmapLoadTask(new BitmapLoadTask.BitmapLoadCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        // The check is by identity against the tagged object, so a bitmap arriving
                        // for a row now showing another unit is dropped.
                        if (holder.faceImage.getTag() != unitInfo) {
                            return;
                        }
                        setUnitFace(songUnit.this, bitmap, unitInfo.userType, holder.faceImage, holder.baseLayout);
                    }
                }, true).executeOnExecutor(ServerRequest.cachedExecutor, unitInfo.photourl, facePath);
            } else {
                Bitmap bitmap = BitmapFactory.decodeFile(facePath);
                setUnitFace(songUnit.this, bitmap, unitInfo.userType, holder.faceImage, holder.baseLayout);
            }
            holder.englishText.setText(unitInfo.fullName);
            holder.chineseText.setText(unitInfo.namecn);
            return convertView;
        }

        public class ViewHolder {
            public LinearLayout baseLayout;
            public ImageView faceImage;
            public TextView englishText;
            public TextView chineseText;
        }
    }

    /**
     * Sets a row's image, first blending a faded lock icon of the 60dp size onto it when userType
     * is 0 or less, then hides the row's tvFree label, locked or not, if the layout has one.
     */
    public static void setUnitFace(songUnit page, Bitmap bitmap, int userType, ImageView faceImage, LinearLayout llBase) {
        int imageSize = page.getResources().getDimensionPixelSize(R.dimen.App_size_dp60);
        if (userType <= 0) { // 为付费资源添加锁标记，以示区别
            Bitmap overlayImage = AppUtils.drawableToBitmap(page.activity, R.drawable.ic_locked, imageSize, imageSize, false);
            Bitmap mask = AppUtils.drawableToBitmap(page.activity, R.drawable.ic_square, imageSize, imageSize, false);
            bitmap =  AppUtils.drawFadedWatermark(bitmap, overlayImage);
        }
        faceImage.setImageBitmap(bitmap);
        TextView freeView = llBase.findViewById(R.id.tvFree);
        if (freeView != null) {
            freeView.setVisibility(View.INVISIBLE);
        }
    }

    public class SongItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // 点击 Item 即可获取数据
            BookInfo.UnitInfo unitInfo = (BookInfo.UnitInfo) parent.getItemAtPosition(position);
            // A null item at this position ends the click with no action.
            if (unitInfo == null) {
                return;
            }
            // Uses the same threshold as the lock overlay in setUnitFace, so the rows drawn with a
            // lock are exactly those that open the purchase dialog.
            if (unitInfo.userType <= 0) { // 收费单元，弹出对话框
                new PurchaseDialog(activity).show();
                return;
            }
            // Other open windows are closed before the screen changes.
            activity.closeOpenWindows();

            MainApp.currentBook.currentUnit = unitInfo;
            // Position is the index in the filtered list, which can differ from the unit's _index
            // in the full list.
            MainApp.currentBook.unitIndex = position;

            activity.navController.navigate(R.id.id_songlist, null, null);
        }
    }
}

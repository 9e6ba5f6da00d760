/*
 * Lists the current book's units that have notes, each row showing an icon, an English and a
 * Chinese name, and a free label. When the view is created it prepares a per-book unit directory
 * under the app files directory. If the current book already holds units, they are listed at once.
 * Otherwise a waiting popup is shown and the units are requested; onResult parses the JSON reply,
 * lists the units and dismisses the popup, and onFail also dismisses it. Tapping a locked unit
 * opens a purchase dialog; any other unit is stored on the current book before navigation moves to
 * the notes list.
 */
package com.nordetor.mjxgnyytbx.columns.notes;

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

import com.nordetor.mjxgnyytbx.utilitis.AppUtils;
import com.google.gson.Gson;
import util.ExerciseUtils;
import com.google.gson.reflect.TypeToken;
import app.agreement.dialog.policy.PurchaseDialog;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.BitmapLoadTask;
import app.agreement.dialog.policy.ui.ServerRequest;

public class notesUnit extends BaseFragment {
    
    public ListView listView;
    public String notesDirPath;

    
    /**
     * Draws a unit icon and sets its free label. A userType of zero or less counts as locked, and
     * the icon then gets a faded 60dp lock overlay. The free label is visible only for userType 1
     * to 99, so a free unit (1) shows it while 101 or 102 hide it.
     */
    static public void setUnitIcon(notesUnit thiz, Bitmap icon, int userType, ImageView unitIconUiew, TextView freeText) {
        int dp_60 = thiz.getResources().getDimensionPixelSize(R.dimen.App_size_dp60);
        if ( userType <= 0 ) {
            // Locked units get a lock overlay on their icon
            Bitmap lockedBitmap = AppUtils.drawableToBitmap(thiz.activity, R.drawable.ic_locked, dp_60, dp_60, false);
            AppUtils.drawableToBitmap(thiz.activity, R.drawable.ic_square, dp_60, dp_60, false);
            icon = AppUtils.drawFadedWatermark(icon, lockedBitmap);        
        } 
        
        unitIconUiew.setImageBitmap(icon);
        
        if (freeText != null) {
            if (userType > 0 && userType < 100) {
                freeText.setVisibility(View.VISIBLE);
            } else {
                freeText.setVisibility(View.INVISIBLE);
            }
        }
    } 


    /**
     * Backs the unit list with the filtered units from loadUnits and reuses row views through a
     * ViewHolder kept in each row's tag.
     */
    public class UnitAdapter extends BaseAdapter {

        public ArrayList<BookInfo.UnitInfo> units;
        public LayoutInflater inflater;

        public UnitAdapter(Context context, ArrayList<BookInfo.UnitInfo> unitList) {
            units = unitList;
            inflater = LayoutInflater.from(context);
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
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_dianduunit, parent, false);
                holder = new ViewHolder();
                holder.icon = convertView.findViewById(R.id.ivUnitface);
                holder.enText = convertView.findViewById(R.id.tven);
                holder.cnText = convertView.findViewById(R.id.tvcn);
                holder.freeText = convertView.findViewById(R.id.tvFree);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final BookInfo.UnitInfo item = units.get(position);
            // The icon view is tagged with its current unit so that a late download can tell
            // whether the row has since been recycled for another unit.
            final ViewHolder holder1 = holder;
            final String localPath = notesDirPath + item.photo;
            holder.icon.setTag(item);
            File localBitmapFile = new File(localPath);
            // A cached icon is used only if it exists, is a regular file and is non-empty;
            // otherwise it is fetched again.
            boolean needDownload = !localBitmapFile.exists() || !localBitmapFile.isFile() || localBitmapFile.length() <= 0;

            if (!needDownload) {
                Bitmap unitBitmap = BitmapFactory.decodeFile(localPath);
                notesUnit.setUnitIcon(notesUnit.this, unitBitmap, item.userType, holder.icon, holder.freeText);
            } else {
                BitmapLoadTask task = new BitmapLoadTask(new BitmapLoadTask.BitmapLoadCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        // The tag is compared by identity, so a bitmap that arrives after the row
                        // was rebound to another unit is dropped instead of showing on the wrong
                        // row.
                        if (holder1.icon.getTag() == item) {
                            notesUnit.setUnitIcon(notesUnit.this, bitmap, item.userType, holder1.icon, holder1.freeText);
                        }
                    }
                }, true);
                // The remote photo URL and the local icon path are both handed to the task, which
                // runs on the shared cached executor.
                task.executeOnExecutor(ServerRequest.cachedExecutor, new String[]{item.photourl, localPath});
            }
            
            holder.enText.setText(item.fullName);
            holder.cnText.setText(item.namecn);
            return convertView;
        }

        public class ViewHolder {
            public ImageView icon;
            public TextView enText;
            public TextView cnText;
            public TextView freeText;
        }
    }
    
    /**
     * Handles row taps: locked units lead to a purchase dialog, and open units become the current
     * unit.
     */
    public class UnitClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position is an index into the filtered list (recentUnits), not into the book's
            // full unit list, whose index is kept in _index.
            BookInfo.UnitInfo unit = (BookInfo.UnitInfo)parent.getItemAtPosition(position);
            if (unit == null) return;
            if (unit.userType <= 0) {
                new PurchaseDialog(activity).show();
                return;
            }
            
            // Open windows are closed before the current unit is changed and the notes list is
            // opened.
            activity.closeOpenWindows();
            MainApp.currentBook.currentUnit = unit;
            MainApp.currentBook.unitIndex = position;
            activity.navController.navigate(R.id.id_noteslist, null, null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "NotesUnit";
        return inflater.inflate(R.layout.fragment_dianduunit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(null, "学霸笔记");
        
        listView = rootView.findViewById(R.id.lvUnitlist);

        // Each row's icon path is formed by appending the unit's photo name to this directory
        // string.
        notesDirPath = ExerciseUtils.appendIntAndString(new StringBuilder().append(MainApp.filesDirPath).append("/book"), MainApp.currentBook.curBook, "/unit/");
        File dir = new File(notesDirPath);
        if ( !dir.exists() ) {
            // If the directory cannot be created, setup stops here and the list gets no adapter or
            // request.
            if ( !dir.mkdirs() ) return;
        }

        // Units already on the current book are reused; otherwise a request is sent with "100",
        // which matches the apiId that onResult handles.
        if (MainApp.currentBook.units != null && MainApp.currentBook.units.size() > 0) {
            loadUnits();
        } else {
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            View popView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
            popupWindow.setContentView(popView);
            popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            ServerRequest unitRequest = new ServerRequest(activity);
            unitRequest.requestAllUnits(String.valueOf(100));
        }
    }

    /**
     * Builds the list from the units that have notes, fills in their display name and access type,
     * and attaches the adapter and click listener. It expects units to be non-null.
     */
    public final void loadUnits() {
        if (MainApp.currentBook.units.size() > 0) {
            ArrayList<BookInfo.UnitInfo> accessibleUnits = new ArrayList<>();
            for (int i=0; i<MainApp.currentBook.units.size(); i++) {
                BookInfo.UnitInfo userUnit = MainApp.currentBook.units.get(i);
                // _index keeps each unit's position in the full list, because the list position no
                // longer matches it after filtering.
                userUnit._index = i;
                if ( userUnit.is_notes > 0 ) {
                    // When the title equals the name, the name is shown alone; otherwise they are
                    // joined, for example "Unit 1" and "Hello" give "Unit 1 Hello".
                    userUnit.fullName = userUnit.unittitle.equals(userUnit.unitname) ? userUnit.unitname : userUnit.unitname + " " + userUnit.unittitle;
                    // autoNextPaused gives 102 and a loaded book gives 101, both unlocked without
                    // a free label. Otherwise is_notes 1 gives 1 (free), while 2 gives 0 and 3
                    // gives -1 (both locked).
                    userUnit.userType = MainApp.autoNextPaused ? 102 : (MainApp.currentBook.isLoaded) ? 101 : 2 - userUnit.is_notes;
                    accessibleUnits.add(userUnit);
                }
            }
            // recentUnits and the adapter share this same list instance.
            MainApp.currentBook.recentUnits = accessibleUnits;
            UnitAdapter adapter = new UnitAdapter(getContext(), accessibleUnits);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new UnitClickListener());
        } else {
            Toast.makeText(getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResult(int apiId, String requestUrl, JSONArray data, String text, byte[] respBytes) {
        // If the data is null, the stored units are left unchanged and nothing is listed, but the
        // popup is still dismissed.
        if (apiId == 100) {
            if (data != null) {
                // Gson parses the JSON array through a TypeToken so that the elements become
                // UnitInfo objects.
                MainApp.currentBook.units = (ArrayList) new Gson().fromJson(data.toString(),
                        new TypeToken<ArrayList<BookInfo.UnitInfo>>(){}.getType());
                loadUnits();
            }
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    @Override
    public void onFail() {
        // On failure only the waiting popup is removed, so the list stays empty.
        super.onFail();
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }
}

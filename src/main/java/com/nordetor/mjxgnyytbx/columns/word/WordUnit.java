/*
 * Shows the current book's word-study units as a grid of cards and opens a unit's word list when
 * an unlocked card is tapped. When the view is created, units already held in MainApp.currentBook
 * are shown at once; if there are none, a waiting popup is shown and a server request is sent, and
 * onResult stores the returned units and then builds the grid. loadUnits filters the units, gives
 * each one an access level in userType and hands them to UnitAdapter. For each card, the adapter
 * draws the unit's picture from a per-book cache directory, or fetches it in the background if the
 * file is missing.
 */
package com.nordetor.mjxgnyytbx.columns.word;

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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;
import com.nordetor.mjxgnyytbx.utilitis.AutoRowHeightGridView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import app.agreement.dialog.policy.PurchaseDialog;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.BitmapLoadTask;
import app.agreement.dialog.policy.ui.ServerRequest;
import util.ExerciseUtils;

public class WordUnit extends BaseFragment{
    public AutoRowHeightGridView gridView;
    public UnitAdapter adapter;
    public String unitImageDir;

    /**
     * Despite its name, position receives the unit's userType, not the grid position. Zero or
     * below locks the card with a gray overlay, and 1 to 99 shows the free label; for example, 1
     * gives unlocked and free, 101 gives unlocked with no label, and 0 gives locked. Passing null
     * as bitmap clears the image.
     */
    public static void updateItemView(WordUnit fragment, FrameLayout flBase, Bitmap bitmap,
                                       int position, ImageView ivUnit, ImageView ivLock, TextView tvFree) {
        Drawable foregroundDrawable = null;
        if (position <= 0) {
            ivLock.setVisibility(View.VISIBLE);
            foregroundDrawable = fragment.getResources().getDrawable(R.drawable.shape_transgray);
        } else {
            ivLock.setVisibility(View.GONE);
        }
        flBase.setForeground(foregroundDrawable);
        if (ivUnit!=null) {
            ivUnit.setImageBitmap(bitmap);
        }
        if (tvFree != null) {
            if ((position >0) && (position < 100)) {
                tvFree.setVisibility(View.VISIBLE);
            } else {
                tvFree.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onResult(int what, String content, JSONArray jsonArray, String action, byte[] data) {
        switch (what) {
            // Code 100 matches the tag passed to requestAllUnits in onViewCreated, so this case
            // handles the unit list reply.
            case 100:
            {
                if (jsonArray != null) {
                    // The parsed list replaces the book's units; it is set before loadUnits, which
                    // reads it and needs it non-null.
                    MainApp.currentBook.units = new Gson().fromJson(jsonArray.toString(),
                            new TypeToken<ArrayList<BookInfo.UnitInfo>>() {}.getType());
                    loadUnits();
                }
                // The waiting popup is closed even when no array came back, so a failed reply does
                // not leave it on screen.
                if (popupWindow!=null) {
                    popupWindow.dismiss();
                    popupWindow=null;
                }
            }
            break;
        }
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The popup is attached to the activity's window, so it is closed here in case the view
        // goes away before the server reply dismisses it.
        if (popupWindow !=null) {
            popupWindow.dismiss();
            popupWindow =null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "WordUnit";
        return inflater.inflate(R.layout.fragment_wordunit, container, false);
    }
    /**
     * Canonical paths resolve ".." and symbolic links, so a photo name such as "../x.png" falls
     * outside the directory. Adding the separator stops a sibling such as ".../unit2/a.png" from
     * passing a prefix check against ".../unit". The directory itself and any IOException both
     * give false.
     */
    private boolean isInUnitDir(File file) {
        try {
            String base = new File(unitImageDir).getCanonicalPath();
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public final void loadUnits() {
        // This needs currentBook.units to be non-null; both callers make sure of that first.
        if (MainApp.currentBook.units.size()>0) {
            ArrayList<BookInfo.UnitInfo> units = new ArrayList<>();
            for (int i = 0; i < MainApp.currentBook.units.size(); i++) {
                BookInfo.UnitInfo unit = MainApp.currentBook.units.get(i);
                // _index keeps the position in the full list, while the click listener's unitIndex
                // is the position in the filtered list, so the two differ once a unit is skipped.
                unit._index = i;
                if (unit.is_word >0)  {
                    // If the name and title are equal, the name is used alone; otherwise the two
                    // are joined, for example "Unit1 Hello".
                    unit.fullName = unit.unittitle.equals(unit.unitname)
                            ? unit.unitname : unit.unitname + " " + unit.unittitle;
                    // Paused auto-next gives 102, and a loaded book gives 101, which unlocks every
                    // card. Otherwise is_word decides: 1 gives 1 (free), 2 gives 0 (locked), and 3
                    // gives -1 (locked).
                    unit.userType = MainApp.autoNextPaused ? 102 :
                            ((MainApp.currentBook.isLoaded) ? 101 : (2 - unit.is_word));
                    units.add(unit);
                }
            }
            // recentUnits and the adapter share this same filtered list object.
            MainApp.currentBook.recentUnits = units;

            adapter = new UnitAdapter(getContext(), units);
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(new ItemClickListener());
        } else {
            Toast.makeText(getContext(),"没有单元信息。", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(MainApp.currentBook.hintSelectBook,"单词学习");

        // gridView must be set before either path below reaches loadUnits.
        gridView = rootView.findViewById(R.id.gvUnitlist);

        // unit path
        unitImageDir = ExerciseUtils.appendIntAndString(new StringBuilder().append(MainApp.filesDirPath)
                .append("/book"), MainApp.currentBook.curBook, "/unit/");

        // If the cache directory cannot be created, the method returns before requesting or
        // showing any units.
        File unitDir = new File(unitImageDir);
        if (!unitDir.exists()) {
            if (!unitDir.mkdirs()) {
                return; }
        }

        // Try load unit information according to book
        if (MainApp.currentBook.units == null || MainApp.currentBook.units.size()<=0) { // No units loaded, request them from the server
            // The popup is stored in a field so that onResult or onDestroyView can dismiss it.
            popupWindow =new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            View contentView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
            popupWindow.setContentView(contentView);
            popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            new ServerRequest(activity).requestAllUnits(String.valueOf(100));
        } else {
            loadUnits();
        }
    }

    /**
     * Locked units (userType of zero or less) open the purchase dialog instead of navigating. For
     * unlocked units, the chosen unit and its grid position are stored on the shared book state
     * before navigating, so the word list screen can read them.
     */
    public class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            BookInfo.UnitInfo unit =(BookInfo.UnitInfo) parent.getItemAtPosition(position);
            if (unit == null) return;
            if (unit.userType <= 0) {
                new PurchaseDialog(activity).show();
            } else {
                activity.closeOpenWindows();
                MainApp.currentBook.currentUnit = unit;
                MainApp.currentBook.unitIndex = position;

                activity.navController.navigate(R.id.id_wordlist, null, null);
            }
        }
    }
    public class UnitAdapter extends BaseAdapter {
        public ArrayList<BookInfo.UnitInfo> unitList;
        public LayoutInflater inflater;

        public UnitAdapter(Context context, ArrayList<BookInfo.UnitInfo> list) {
            super();
            this.unitList = list;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return this.unitList.size();
        }

        @Override
        public Object getItem(int position) {
            return this.unitList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_wordunit ,parent, false);
                holder = new ViewHolder();
                holder.flBase = convertView.findViewById(R.id.flBase);
                holder.ivUnitface = convertView.findViewById(R.id.ivUnitface);
                holder.ivLock = convertView.findViewById(R.id.ivLock);
                holder.tvTitle =convertView.findViewById(R.id.tvTitle);
                holder.tvEn =convertView.findViewById(R.id.tven);
                holder.tvCn =convertView.findViewById(R.id.tvcn);
                holder.tvFree =convertView.findViewById(R.id.tvFree);
                holder.tvDonecount =convertView.findViewById(R.id.tvDonecount);
                holder.pbDonecount =convertView.findViewById(R.id.pbDonecount);
                holder.tvUnittype =convertView.findViewById(R.id.tvUnittype);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            final BookInfo.UnitInfo unitInfo = unitList.get(position);
            // Records which unit this recycled row now shows, so a late bitmap callback can tell
            // whether the row has since been rebound.
            holder.boundUnit = unitInfo;
            final String unitImageFileName = unitImageDir + unitInfo.photo;
            File unitImgFile = new File(unitImageFileName);
            // A photo path outside the cache directory is never read or downloaded; the card shows
            // its lock state with no image.
            if (!isInUnitDir(unitImgFile)) {
                updateItemView(WordUnit.this, holder.flBase, null,
                        unitInfo.userType, holder.ivUnitface, holder.ivLock, holder.tvFree);
            } else if (!unitImgFile.exists() || !unitImgFile.isFile() || unitImgFile.length()<=0) {
                // The callback captures this holder and unit, so the row is updated only after the
                // load finishes.
                ViewHolder itemHolder = holder;
                BitmapLoadTask bitmapLoadTask = new BitmapLoadTask(new BitmapLoadTask.BitmapLoadCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap imageBitmap) {
                        // The identity check drops a bitmap that arrives after scrolling has bound
                        // this row to a different unit.
                        if (itemHolder.boundUnit != unitInfo) {
                            return;
                        }
                        updateItemView(WordUnit.this, itemHolder.flBase, imageBitmap,
                                unitInfo.userType, itemHolder.ivUnitface, itemHolder.ivLock, itemHolder.tvFree);
                    }
                }, true);

                bitmapLoadTask.executeOnExecutor(ServerRequest.cachedExecutor,
                        new String[]{unitInfo.photourl, unitImageFileName} );
            } else {
                // A cached file is decoded on the calling thread each time the row is bound.
                Bitmap unitBm = BitmapFactory.decodeFile(unitImageFileName);
                updateItemView(WordUnit.this, holder.flBase, unitBm,
                        unitInfo.userType, holder.ivUnitface, holder.ivLock, holder.tvFree);
            }

            holder.tvTitle.setText(unitInfo.unitname);
            // Empty English title or Chinese name fields fall back to the unit name, so these
            // lines never show blank text.
            if (unitInfo.unittitle.length()>0) {
                holder.tvEn.setText(unitInfo.unittitle);
            } else {
                holder.tvEn.setText(unitInfo.unitname);
            }
            if (unitInfo.namecn.length()>0) {
                holder.tvCn.setText(unitInfo.namecn);
            } else {
                holder.tvCn.setText(unitInfo.unitname);
            }
            // A positive unittype shows the extra label; otherwise the label is hidden with GONE
            // so it takes no space.
            if (unitInfo.unittype>0) {
                holder.tvUnittype.setText("（小学基础词）");
                holder.tvUnittype.setVisibility(View.VISIBLE);
            } else {
                holder.tvUnittype.setText("");
                holder.tvUnittype.setVisibility(View.GONE);
            }

            // For example, 3 done of 20 words gives "3/20", with the bar's max set to 20 and its
            // progress to 3.
            String sDonecount = String.format(Locale.getDefault(),"%d/%d",
                    unitInfo.donecount, unitInfo.wordcount);
            holder.tvDonecount.setText(sDonecount);
            holder.pbDonecount.setMax(unitInfo.wordcount);
            holder.pbDonecount.setProgress(unitInfo.donecount);

            return convertView;
        }

        public class ViewHolder {
            public FrameLayout flBase;
            public ImageView ivUnitface;
            public ImageView ivLock;
            public TextView tvTitle;
            public TextView tvEn;
            public TextView tvCn;
            public TextView tvFree;
            public TextView tvDonecount;
            public ProgressBar pbDonecount;
            public TextView tvUnittype;
            /**
             * Compared by reference in the load callback, not by value.
             */
            public BookInfo.UnitInfo boundUnit;
        }
    }
}

/*
 * Shows the current book's units as a grid of cards in a fragment, loading the unit list from the
 * server when the shared MainApp.currentBook has none yet. onViewCreated either fills the grid at
 * once or shows a waiting popup and sends a request; onResult parses the reply into
 * currentBook.units and fills the grid, and onFail closes the popup. populateUnitList keeps only
 * units with is_text above zero and gives each a userType, which sets both the card's look in
 * applyUnitState and whether a tap opens the unit or a PurchaseDialog. Unit images are cached as
 * files under unitDir and downloaded when the file is missing or empty.
 */
package com.nordetor.mjxgnyytbx.columns.textbook;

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
import com.nordetor.mjxgnyytbx.userdata.BookInfo.UnitInfo;
import com.nordetor.mjxgnyytbx.utilitis.AutoRowHeightGridView;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;

import util.ExerciseUtils;
import app.agreement.dialog.policy.PurchaseDialog;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.BitmapLoadTask;
import app.agreement.dialog.policy.BitmapLoadTask.BitmapLoadCallback;
import app.agreement.dialog.policy.ui.ServerRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class TextbookUnit extends BaseFragment {
    private static final String TAG = "TextbookUnit";
    /**
     * Directory holding the cached unit images; UnitAdapter prefixes each item's photo name with
     * it, so it must be set before the grid is filled.
     */
    public String unitDir;
    public AutoRowHeightGridView gridUnitList;

    /**
     * A userType above zero unlocks the card: the lock is hidden and the foreground cleared. Zero
     * or below shows the lock and a gray overlay. The free label shows only for values 1 to 99, so
     * 1 shows it while 101 and 102 do not.
     */
    public static void applyUnitState(TextbookUnit fragment, FrameLayout flBase, Bitmap thumb,int userType,ImageView faceimg, ImageView lockimg, TextView tvFree) {
        Drawable last_fg = null;
        if(userType > 0){
            lockimg.setVisibility(View.GONE);
        }else{
            lockimg.setVisibility(View.VISIBLE);
            last_fg = fragment.getResources().getDrawable(R.drawable.shape_transgray);
        }
        flBase.setForeground(last_fg);

        // thumb may be null while a download is pending, which clears any image left on a recycled
        // card.
        if (faceimg != null) {
            faceimg.setImageBitmap(thumb);
        }

        if (tvFree != null) {
            if(userType>0 && userType < 100) {
                tvFree.setVisibility(View.VISIBLE);
            }else{
                tvFree.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        text = TAG;
        return inflater.inflate(R.layout.fragment_wordunit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitles(MainApp.currentBook.hintSelectBook,"课文详解");

        gridUnitList = rootView.findViewById(R.id.gvUnitlist);

        // Path built by ExerciseUtils from the files directory, "/book", the current book value
        // and "/unit/".
        unitDir = ExerciseUtils.appendIntAndString(new StringBuilder().append(MainApp.filesDirPath).append("/book"), MainApp.currentBook.curBook,"/unit/");

        File unitDirfile = new File(unitDir);
        if (!unitDirfile.exists()) {
            boolean ret = unitDirfile.mkdirs();
            // If the directory can't be created, neither the grid nor the request is set up and
            // the fragment stays empty.
            if(!ret){
                return;
            }
        }

        if (MainApp.currentBook.units != null && MainApp.currentBook.units.size() > 0) {
            populateUnitList();
        } else {
            // A focusable waiting popup is centered on the window's decor view while the unit list
            // is requested with type 100; onResult or onFail dismisses it.
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);

            View views = View.inflate(getContext(), R.layout.popwindow_waiting, null);
            popupWindow.setContentView(views);

            View rootview = getActivity().getWindow().getDecorView();
            popupWindow.showAtLocation(rootview, Gravity.CENTER, 0, 0);

            // request type 100: unit list, answered in onDataLoaded
            new ServerRequest(activity).requestAllUnits(String.valueOf(100));
        }
    }

    @Override
    public void onResult(int type, String message, JSONArray ds, String dataString, byte[] fileData) {
        // The popup is dismissed for every type 100 reply, even when ds is null; in that case the
        // units are left unchanged and the grid is not filled.
        if (type == 100) {
            if (ds != null) {
                Type listType = new TypeToken<ArrayList<UnitInfo>>(){}.getType();
                // This replaces the shared unit list, so other screens reading currentBook.units
                // see the server data from here on.
                MainApp.currentBook.units = (ArrayList<UnitInfo>) new Gson().fromJson(ds.toString(),listType);

                populateUnitList();
            }

            if(popupWindow!=null) {
                popupWindow.dismiss();popupWindow=null;
            }

        }
    }

    @Override
    public void onFail() {
        // Marks the fragment as destroyed through the BaseFragment field before dismissing the
        // popup.
        destroyed = true;
        if (popupWindow != null)
        {
            popupWindow.dismiss(); popupWindow = null;
        }
    }

    /**
     * Expects currentBook.units to be non-null, since size() is called on it directly.
     */
    public final void populateUnitList() {
        if (MainApp.currentBook.units.size() > 0) {
            ArrayList<UnitInfo>units = new ArrayList<>();
            for(int i=0;i< MainApp.currentBook.units.size();i++) {
                UnitInfo unit = MainApp.currentBook.units.get(i);
                // _index is set for every unit, including the ones skipped below, so it is the
                // position in the full list, not the grid position.
                unit._index = i;
                if(unit.is_text > 0) {
                    // With unitname "Unit 1" and unittitle "Hello", fullName is "Unit 1 Hello"; if
                    // both are equal it is just the name.
                    unit.fullName = (unit.unittitle.equals(unit.unitname))?unit.unitname: (unit.unitname +" "+ unit.unittitle);
                    // Paused auto-next gives 102 and a loaded book gives 101, both unlocked
                    // without the free label. Otherwise is_text 1 gives 1 (unlocked, free), and
                    // is_text 2 or more gives 0 or less (locked).
                    unit.userType = MainApp.autoNextPaused?102:((MainApp.currentBook.isLoaded)?101:(2 - unit.is_text));
                    units.add(unit);
                }
            }
            // recentUnits holds only the filtered text units, in grid order.
            MainApp.currentBook.recentUnits = units;

            UnitAdapter unitadapter = new UnitAdapter(getContext(), units);
            gridUnitList.setAdapter(unitadapter);

            gridUnitList.setOnItemClickListener(new DisableModeClickListener());
        } else {
            Toast.makeText(getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
        }
    }

    public class DisableModeClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            UnitInfo item = (UnitInfo) parent.getItemAtPosition(position);
            if (null == item) {
                return;
            }
            // Locked cards open the purchase dialog and leave the current unit unchanged.
            if (item.userType <= 0) {
                PurchaseDialog purchaseDialog = new PurchaseDialog(activity);
                purchaseDialog.show();
                return;
            }
            activity.closeOpenWindows();
            MainApp.currentBook.currentUnit = item;
            // unitIndex is the position in the filtered grid list, which can differ from the
            // unit's _index.
            MainApp.currentBook.unitIndex = position;

            activity.navController.navigate(R.id.id_textbookmain, null,null);
        }
    }

    /**
     * Cards reuse recycled views through a UnitViewHolder kept in the view's tag.
     */
    public class UnitAdapter extends BaseAdapter {
        public ArrayList<UnitInfo> units;
        public LayoutInflater inflater;

        // 构造函数
        public UnitAdapter(Context context, ArrayList<UnitInfo> units) {
            super();// NOP
            this.units = units;
            inflater = LayoutInflater.from(context);
        }

        // getXXX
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
            // Ids are the positions, so they are not stable if the list changes.
            return position;
        }

        public class UnitViewHolder {
            public FrameLayout flBase;
            public ImageView ivFace, ivLock;
            public TextView tvFree,tvTitle,tvEn,tvCn;
        }

        // 视图管理
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UnitViewHolder holder;
            View retView;

            if (convertView == null) {
                retView = inflater.inflate(R.layout.item_textbookunit, parent, false);
                holder = new UnitViewHolder();
                holder.flBase = (FrameLayout) retView.findViewById(R.id.flBase);
                holder.ivFace = (ImageView) retView.findViewById(R.id.ivUnitface);
                holder.ivLock = (ImageView) retView.findViewById(R.id.ivLock);
                holder.tvTitle = (TextView) retView.findViewById(R.id.tvTitle);
                holder.tvEn = (TextView) retView.findViewById(R.id.tven);
                holder.tvCn = (TextView) retView.findViewById(R.id.tvcn);
                holder.tvFree = (TextView) retView.findViewById(R.id.tvFree);
                retView.setTag(holder);
            } else {
                retView = convertView;
                holder = (UnitViewHolder) retView.getTag();
            }

            UnitInfo item = (UnitInfo) getItem(position);
            String ivpath = unitDir + item.photo;
            File ivfile = new File(ivpath);
            boolean need_download = (!ivfile.exists() || !ivfile.isFile() || ivfile.length() <= 0);
            // The image view is tagged with its path before any download starts, so the callback
            // can tell whether the view was recycled for another unit in the meantime.
            holder.ivFace.setTag(ivpath);
            if(need_download){
                TextbookUnit.applyUnitState(TextbookUnit.this,holder.flBase,null,item.userType,holder.ivFace,holder.ivLock,holder.tvFree);
                new BitmapLoadTask(new BitmapLoadCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap thumb) {
                        // Drops the loaded bitmap if this view now shows a different unit, so an
                        // older download doesn't overwrite the newer card.
                        if (!ivpath.equals(holder.ivFace.getTag())) {
                            return;
                        }
                        TextbookUnit.applyUnitState(TextbookUnit.this,holder.flBase,thumb,item.userType,holder.ivFace,holder.ivLock,holder.tvFree);
                    }
                } , true).executeOnExecutor(ServerRequest.cachedExecutor,item.photourl,ivpath);
            }else{
                // A cached file is decoded on the calling thread; if decoding fails the null
                // bitmap just clears the image.
                Bitmap thumb = BitmapFactory.decodeFile(ivpath);
                TextbookUnit.applyUnitState(TextbookUnit.this,holder.flBase,thumb,item.userType,holder.ivFace,holder.ivLock,holder.tvFree);
            }

            holder.tvTitle.setText(item.unitname);
            // Empty English title or Chinese name falls back to the unit name.
            holder.tvEn.setText(item.unittitle.length() > 0?item.unittitle:item.unitname);
            holder.tvCn.setText(item.namecn.length() > 0?item.namecn:item.unitname);

            return retView;
        }
    }
}

/*
 * Shows the current book's video units as a list and opens either a unit's video list or its
 * single video when a unit is tapped. onViewCreated builds the per-book face-image folder and then
 * either fills the list from units already held in MainApp.currentBook or shows a waiting popup
 * and requests them from the server. onResult parses the reply into currentBook.units, calls
 * populateUnits and dismisses the popup. populateUnits keeps only units with is_video above zero,
 * sets their display name and lock level, and gives them to UnitAdapter. UnitAdapter loads each
 * face image from disk or downloads it, and bindUnitFace adds a lock overlay to faces of locked
 * units.
 */
package com.nordetor.mjxgnyytbx.columns.video;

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

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;

import app.agreement.dialog.policy.PurchaseDialog;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.BitmapLoadTask;
import app.agreement.dialog.policy.ui.ServerRequest;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;

public class videoUnit extends BaseFragment {
    /**
     * Set in onViewCreated and always ends with a separator, so getView can append a unit's photo
     * name to it directly.
     */
    public String unitDir;
    public ListView listView;

    /**
     * Compares canonical paths, so a photo name containing ".." that resolves outside base returns
     * false. The added separator stops a sibling folder such as ".../unit2/x" from matching the
     * base ".../unit". An IOException also returns false.
     */
    private static boolean isInsideDir(File base, File file) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }
    /**
     * A userType of zero or below means locked; the same test in UnitClickListener opens the
     * purchase dialog instead.
     */
    public static void bindUnitFace(videoUnit unit, Bitmap faceBitmap, int userType, ImageView unitface, TextView tvLock) {
        int cy = unit.getResources().getDimensionPixelSize(R.dimen.App_size_dp60);
        // Locked units get a lock overlay on their face image
        if (userType <= 0) {
            Bitmap lockBitmap = AppUtils.drawableToBitmap(unit.activity, R.drawable.ic_locked, cy, cy,false);
            AppUtils.drawableToBitmap(unit.activity, R.drawable.ic_square, cy, cy,false);
            faceBitmap = AppUtils.drawFadedWatermark(faceBitmap, lockBitmap);
        }
        unitface.setImageBitmap(faceBitmap);
        // tvLock is hidden for every unit, locked or not, once a face has been bound.
        if (tvLock != null) tvLock.setVisibility(View.INVISIBLE);
    }

    public class UnitClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            BookInfo.UnitInfo unitInfo = (BookInfo.UnitInfo) parent.getItemAtPosition(position);
            if (unitInfo == null) return;
            // Units with userType 1 or more open their videos. Otherwise this opens the purchase
            // dialog and leaves currentUnit unchanged.
            if (unitInfo.userType <= 0){
                new PurchaseDialog(activity).show();
            } else {
                activity.closeOpenWindows();
                MainApp.currentBook.currentUnit = unitInfo;
                // A unit whose videocount is 0 or below navigates nowhere, but the open windows
                // are still closed and currentUnit is still replaced.
                if (unitInfo.videocount > 1) {
                    activity.navController.navigate(R.id.id_videolist, null, null);
                } else if (unitInfo.videocount == 1 ){
                    // With a single video the list screen is skipped, so the index of the video
                    // being studied is reset to the first one here.
                    unitInfo.StudyingIndex = 0;
                    activity.navController.navigate(R.id.id_videomain, null, null);
                }
            }
        }
    }

    public class UnitAdapter extends BaseAdapter {
        public ArrayList<BookInfo.UnitInfo> units;
        public LayoutInflater inflater;

        public class ViewHolder {
            public TextView tvFree;
            public TextView tvEn;
            public TextView tvCn;
            public ImageView imgDone;
            public TextView tvDone;
            public ImageView imageView;
        }

        public UnitAdapter(Context context, ArrayList<BookInfo.UnitInfo> units) {
            this.units = units;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Counts only the filtered units passed in by populateUnits, not every unit in the
            // book.
            return units.size();
        }

        @Override
        public Object getItem(int position) {
            return units.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions count the filtered list; a unit's place in the full book list is kept
            // separately in _index.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_unit, parent, false);
                holder = new ViewHolder();
                holder.imageView = convertView.findViewById(R.id.imgUnitface);
                holder.tvEn = convertView.findViewById(R.id.tven);
                holder.tvCn = convertView.findViewById(R.id.tvcn);
                holder.imgDone = convertView.findViewById(R.id.imgdone);
                holder.tvDone = convertView.findViewById(R.id.tvdone);
                holder.tvFree = convertView.findViewById(R.id.tvFree);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            BookInfo.UnitInfo unitInfo = units.get(position);
            String facePath = unitDir + unitInfo.photo;

            File faceFile = new File(facePath);
            // A file of zero length counts as missing, so a face file left empty is downloaded
            // again.
            boolean needDownload = !(faceFile.exists() && faceFile.isFile() && faceFile.length() > 0);
            // The tag marks which unit this recycled row now shows, so a download that finishes
            // late can tell whether the row still belongs to its unit.
            holder.imageView.setTag(unitInfo);
            // A photo path that resolves outside unitDir is never read or downloaded, and the
            // row's image is cleared.
            if (!isInsideDir(new File(unitDir), faceFile)) {
                holder.imageView.setImageDrawable(null);
            } else if (needDownload) {
                ViewHolder finalHolder = holder;
                // The callback returns early when the row has been reused for another unit, so an
                // old bitmap cannot overwrite a newer face. The remote URL and the local target
                // path are passed to the task.
                new BitmapLoadTask(bitmap -> {
                    if (finalHolder.imageView.getTag() != unitInfo) return;
                    bindUnitFace(videoUnit.this, bitmap, unitInfo.userType, finalHolder.imageView, finalHolder.tvFree);
                }, true).executeOnExecutor(ServerRequest.cachedExecutor, unitInfo.photourl, facePath);
            } else {
                // 本地文件已存在，直接加载
                Bitmap bitmap = BitmapFactory.decodeFile(facePath);
                bindUnitFace(videoUnit.this, bitmap, unitInfo.userType, holder.imageView, holder.tvFree);
            }

            holder.tvEn.setText(unitInfo.fullName);
            holder.tvCn.setText(unitInfo.namecn);
            // The done marker and its text are always hidden in this list.
            holder.imgDone.setVisibility(View.GONE);
            holder.tvDone.setVisibility(View.GONE);
            return convertView;
        }
    }

    @Override
    public void onResult(int requestCode, String url, JSONArray responseData, String key, byte[] fileData) {
        // 100 is the same code that onViewCreated passes to requestAllUnits.
        if (requestCode == 100) {
            if (responseData != null) {
                MainApp.currentBook.units = new Gson().fromJson(responseData.toString(), new TypeToken<ArrayList<BookInfo.UnitInfo>>(){}.getType());
                populateUnits();
            }
            // The waiting popup is dismissed even when responseData is null, so a failed request
            // does not leave it on screen.
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissing here keeps the popup from staying on screen after the fragment's view is
        // gone.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    public final void populateUnits() {
        if (MainApp.currentBook.units.size() > 0) {
            ArrayList<BookInfo.UnitInfo> faceunits = new ArrayList<>();
            BookInfo.UnitInfo unitInfo;
            for (int ix = 0; ix < MainApp.currentBook.units.size(); ix++) {
                unitInfo = MainApp.currentBook.units.get(ix);
                // The position in the full unit list is stored before filtering, so units that
                // stay in the list keep their original index.
                unitInfo._index = ix;
                if (unitInfo.is_video > 0) {
                    // When the title equals the name, only the name is shown. For example, name
                    // "Unit 1" with title "Hello" becomes "Unit 1 Hello".
                    unitInfo.fullName = unitInfo.unittitle.equals(unitInfo.unitname) ? unitInfo.unitname : unitInfo.unitname + " " + unitInfo.unittitle;
                    // A paused auto-next gives 102, and a loaded book gives 101; both unlock every
                    // unit. Otherwise is_video 1 gives 1 (unlocked), and is_video 2 gives 0, which
                    // is locked.
                    unitInfo.userType = MainApp.autoNextPaused ? 102 : (MainApp.currentBook.isLoaded ? 101 : 2 - unitInfo.is_video);
                    faceunits.add(unitInfo);
                }
            }
            // The filtered list is also kept on the book as recentUnits, beside the full units
            // list.
            MainApp.currentBook.recentUnits = faceunits;
            listView.setAdapter(new UnitAdapter(this.getContext(), faceunits));
        } else {
            Toast.makeText(this.getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
        }
    }
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        text = "VideoUnit";
        return inflater.inflate(R.layout.fragment_videounit, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(MainApp.currentBook.hintSelectBook, "视频学习");
        // The folder is per book. For example, curBook 3 gives filesDirPath + "/book3/unit/".
        unitDir = MainApp.filesDirPath + "/book" + MainApp.currentBook.curBook + "/unit/";
        File dirFile = new File(unitDir);
        if (!dirFile.exists()) {
            // If the folder cannot be created, setup stops here. The list gets no click listener
            // and no adapter, and no request is sent.
            if (!dirFile.mkdirs()) return;
        }

        listView = rootView.findViewById(R.id.lvUnitlist);
        listView.setOnItemClickListener(new UnitClickListener());
        if (MainApp.currentBook.units != null && MainApp.currentBook.units.size() > 0) {
            populateUnits();
        } else {
            // The popup is focusable and centred on the activity's decor view, and it stays until
            // onResult or onDestroyView dismisses it.
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            View view1 = View.inflate(this.getContext(), R.layout.popwindow_waiting, null);
            popupWindow.setContentView(view1);
            popupWindow.showAtLocation(this.getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            new ServerRequest(activity).requestAllUnits(String.valueOf(100));
        }
    }
}

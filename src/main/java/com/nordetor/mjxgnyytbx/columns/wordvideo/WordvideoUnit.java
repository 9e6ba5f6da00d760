/*
 * Lists the units of the current book that have word content, using MainApp.currentBook.units when
 * already loaded. When that list is empty, it shows a centered waiting popup and requests all
 * units with code 100. onResult parses the reply with Gson into the shared book, fills the list
 * and closes the popup. bindUnitItem is a static helper that marks a unit image as locked or free
 * from an integer status. The popup is also dismissed in onDestroyView, so it never outlives the
 * fragment's views.
 */
package com.nordetor.mjxgnyytbx.columns.wordvideo;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.columns.video.ItemClickListener;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;
import app.agreement.dialog.policy.ui.ServerRequest;
import app.agreement.dialog.policy.ui.BaseFragment;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

import ui.UnitAdapter;
import util.ExerciseUtils;

public class WordvideoUnit extends BaseFragment {

    public String unitDir;
    public ListView unitListView;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "WordvideoUnit";
        return inflater.inflate(R.layout.fragment_dianduunit, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.activity.setTitles(MainApp.currentBook.hintSelectBook, "单词精讲");
        this.unitListView = this.rootView.findViewById(R.id.lvUnitlist);

        // The book's unit folder must exist or be creatable; otherwise the method returns before
        // showing a list or sending a request.
        this.unitDir = ExerciseUtils.appendIntAndString(new StringBuilder().append(MainApp.filesDirPath).append("/book"),
                MainApp.currentBook.curBook,
                "/unit/");
        File file = new File(this.unitDir);
        if (!file.exists() && !file.mkdirs()) {
            return;
        }
        ArrayList arrayList = MainApp.currentBook.units;
        // -2 is WRAP_CONTENT for both dimensions, so the popup sizes to its waiting layout.
        if (arrayList == null || arrayList.size() <= 0) {
            this.popupWindow = new PopupWindow();
            this.popupWindow.setHeight(-2);
            this.popupWindow.setWidth(-2);
            this.popupWindow.setFocusable(true);
            View inflate = View.inflate(getActivity(), R.layout.popwindow_waiting, null);
            this.popupWindow.setContentView(inflate);
            Window window = requireActivity().getWindow();
            this.popupWindow.showAtLocation(window.getDecorView(), Gravity.CENTER, 0, 0);
            // The code passed here as a string is the value onResult checks for.
            new ServerRequest(this.activity).requestAllUnits(String.valueOf(100));
        } else {
            populateUnits();
        }
    }

    @Override
    public final void onResult(int i, String str, JSONArray jSONArray, String str2, byte[] bytes) {
        if (i == 100) {
            if (jSONArray != null) {
                // Gson needs the TypeToken subclass to keep the ArrayList<UnitInfo> element type,
                // and the result replaces the shared units list.
                MainApp.currentBook.units = new Gson().fromJson(jSONArray.toString(), new UnitListType(this).getType());
                populateUnits();
            }
            // The popup is dismissed even when no data came back, so a failed load leaves an empty
            // list rather than a blocking spinner.
            PopupWindow popupWindow = this.popupWindow;
            if (popupWindow != null) {
                popupWindow.dismiss();
                this.popupWindow = null;
            }
        }
    }

    public static void bindUnitItem(WordvideoUnit wordvideoUnit, Bitmap bitmap, int i, ImageView imageView, LinearLayout linearLayout) {
        Bitmap drawableToBitmap;
        int dimensionPixelSize = wordvideoUnit.getResources().getDimensionPixelSize(R.dimen.App_size_dp60);
        // A status of 0 or less draws the lock icon as a faded watermark over the unit image
        // before it is shown.
        if (i <= 0) {
            Bitmap drawableToBitmap2 = AppUtils.drawableToBitmap(wordvideoUnit.activity, R.drawable.ic_locked,
                    dimensionPixelSize, dimensionPixelSize, false);
            drawableToBitmap = AppUtils.drawableToBitmap(wordvideoUnit.activity, R.drawable.ic_square,
                    dimensionPixelSize, dimensionPixelSize, false);
            bitmap = AppUtils.drawFadedWatermark(bitmap, drawableToBitmap2);
        }
        imageView.setImageBitmap(bitmap);
        TextView textView = linearLayout.findViewById(R.id.tvFree);
        if (textView != null) {
            // The free badge shows only for statuses from 1 to 99: 0 hides it, 50 shows it and 100
            // hides it.
            if (i <= 0 || i >= 100) {
                textView.setVisibility(View.INVISIBLE);
            } else {
                textView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Closes a popup still waiting for a reply so its window is not left over the activity
        // after the views are gone.
        PopupWindow popupWindow = this.popupWindow;
        if (popupWindow != null) {
            popupWindow.dismiss();
            this.popupWindow = null;
        }
    }

    public final void populateUnits() {
        // Assumes units is non-null; both callers set or check it first.
        if (MainApp.currentBook.units.size() > 0) {
            ArrayList arrayList = new ArrayList();
            for (int i = 0; i < MainApp.currentBook.units.size(); i++) {
                BookInfo.UnitInfo unitInfo = (BookInfo.UnitInfo) MainApp.currentBook.units.get(i);
                // _index keeps the position in the full list, so after filtering, units with
                // is_word2 values [0, 1, 1] appear as two items with _index 1 and 2.
                unitInfo._index = i;
                if (unitInfo.is_word2 > 0) {
                    // The title is appended to the name only when the two differ, so a unit whose
                    // name and title are the same is not shown twice.
                    if (!unitInfo.unittitle.equals(unitInfo.unitname)) {
                        unitInfo.fullName = unitInfo.unitname + " " + unitInfo.unittitle;
                    } else {
                        unitInfo.fullName = unitInfo.unitname;
                    }
                    // autoNextPaused wins over isLoaded; otherwise the type is 2 minus is_word2,
                    // so is_word2 1 gives 1 and 2 gives 0.
                    if (MainApp.autoNextPaused) {
                        unitInfo.userType = 102;
                    } else if (MainApp.currentBook.isLoaded) {
                        unitInfo.userType = 101;
                    } else {
                        unitInfo.userType = 2 - unitInfo.is_word2;
                    }
                    arrayList.add(unitInfo);
                }
            }
            // The filtered list is shared through recentUnits as well as given to the adapter. If
            // every unit was filtered out, the list is empty and no toast is shown.
            MainApp.currentBook.recentUnits = arrayList;
            UnitAdapter unitAdapter = new UnitAdapter(this, getActivity(), arrayList);
            this.unitListView.setAdapter(unitAdapter);
            this.unitListView.setOnItemClickListener(new ItemClickListener(6, this));
            return;
        }
        // Reached only when the book has no units at all.
        Toast.makeText(getActivity(), "没有单元信息。", Toast.LENGTH_LONG).show();
    }

    /**
     * Carries ArrayList<BookInfo.UnitInfo> as a runtime type for Gson parsing.
     */
    static class UnitListType extends TypeToken<ArrayList<BookInfo.UnitInfo>> {

        final WordvideoUnit outer;

        public UnitListType(WordvideoUnit unit) {
            super();
            this.outer = unit;
        }
    }
}

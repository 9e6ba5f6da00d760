/*
 * Shows the unit list of the rhyme column. On view creation it makes sure a media directory
 * exists, then either reuses units already held by this fragment or shows a centred waiting popup
 * and requests units with page id 120. onResult turns the returned rows into UnitInfo entries,
 * marks each one open or locked, drops the last one and hands the list to UnitAdapter through
 * showUnits. Tapping a locked unit opens a purchase dialog. Tapping an open one stores its id and
 * name in GameState and navigates to the rhyme list page, which reads those two values.
 */
package com.nordetor.mjxgnyytbx.columns.rhyme;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

import app.agreement.dialog.policy.PurchaseDialog;
import auth.model.GameState;
import auth.model.UnitInfo;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.ui.ServerRequest;

public class rhymeHome extends BaseFragment {

    /**
     * Assigned in onViewCreated before showUnits can run, and showUnits uses it without a null
     * check.
     */
    public ListView listView;
    /**
     * Not cleared in onDestroyView, so when the view is rebuilt on the same fragment instance the
     * parsed units are shown again without a new request.
     */
    public ArrayList<UnitInfo> units;

    @Override
    public void onDestroyView() {
        // Dismissing here keeps the waiting popup from staying on screen after the view is gone,
        // and nulling it makes the dismissal in onResult a no-op.
        super.onDestroyView();
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        text = "RhymeHome";
        return inflater.inflate(R.layout.fragment_videounit, container, false);
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitles( null,"经典童谣");

        //------------文件处理------------------------------------
        // 创建mediaDir目录
        String mediaDir = MainApp.filesDirPath+"/book137/unit/";
        File directory = new File(mediaDir);

        // mkdirs only runs when the directory is missing. If both checks fail, the method returns
        // before the list view, click listener or request are set up, so the page stays empty.
        if (directory.exists() || directory.mkdirs()){
            listView = rootView.findViewById(R.id.lvUnitlist);
            listView.setOnItemClickListener(new UnitClickListener());
        } else {
            return;
        }

        // A non-empty list means an earlier reply was already parsed for this fragment instance.
        if (units != null && units.size()>0) {
            showUnits();

        } else {
            // 使用waitingDialog
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams. WRAP_CONTENT );
            popupWindow.setWidth(ViewGroup.LayoutParams. WRAP_CONTENT );
            // A focusable popup takes touch and key input while the request is pending.
            popupWindow.setFocusable( true );
            View popview = View.inflate( this.getContext(), R.layout.popwindow_waiting, null);
            popupWindow.setContentView(popview);
            popupWindow.showAtLocation( getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

            ServerRequest req = new ServerRequest(activity);
            // 120 is the page id that onResult filters on, and "137" is the same second argument
            // that rhymeList sends with its own request.
            req.requestSmallUnit(  String.valueOf(120), "137");
        }
    }

    @Override
    public void onResult(int pageID, String act,
                           JSONArray jsn, String text, byte[] buffer) {

        // Replies with other page ids are ignored entirely, including the popup dismissal below.
        if (pageID == 120) {
            if (jsn != null) {
                // A fresh list replaces any earlier result instead of being appended to.
                units = new ArrayList<>();
                for (int i = 0; i<jsn.length(); i++) {
                    // Each row is an array read by position: id, name, code, file URL, media type
                    // and part. Missing cells fall back to 0 or "".
                    JSONArray arr = jsn.optJSONArray(i);
                    int unitID = arr.optInt(0, 0);
                    String unitName = arr.optString(1, "");
                    String unitCode = arr.optString(2, "");
                    String unitFileURL = arr.optString(3, "");
                    int mediaType = arr.optInt(4, 0);
                    int part = arr.optInt(5, 0);

                    // Rows whose part is 0 or negative, including rows where the part cell is
                    // missing, are skipped.
                    if (part > 0) {
                        UnitInfo unit = new UnitInfo();
                        unit.unitId = unitID;
                        unit.unitName = unitName;
                        // stepCount receives the media type cell and sequence receives the part
                        // cell.
                        unit.stepCount = mediaType;
                        unit.sequence = part;
                        // part==1  代表免费 part==2 收费
                        if (MainApp.autoNextPaused) {
                            unit.progress = 102;
                        } else {
                            if (MainApp.currentBook.isLoaded) {
                                unit.progress = 101;
                            } else {
                                unit.progress = 2 - part;
                            }
                        }
                        units.add(unit);
                    }
                }

                // With one unit or none left after parsing, nothing is bound and the toast appears
                // instead; a single unit stays in units.
                if (units.size() > 1) {
                    // 去掉最后一个单元
                    units.remove(units.size()-1);
                    showUnits();

                } else {
                    Toast toast = Toast.makeText(getContext(), "没有单元信息。", Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            // Runs whether or not jsn was null, so the popup also closes on an empty reply.
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }

    }

    public final void showUnits() {
        //flag : 内容大于0的时候 展示数据 ，不然弹Toast
        if (units.size() > 0) {
            // Builds a new adapter over the units list itself, not a copy.
            UnitAdapter adapter = new UnitAdapter(this.getContext(), units);
            listView.setAdapter(adapter);
        } else {
            Toast toast = Toast.makeText(getContext(), "没有单元信息。", Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Adapter over a list of UnitInfo, with one row per unit showing its name and a lock marker.
     */
    public static class UnitAdapter extends BaseAdapter {
        public LayoutInflater inflater;
        public ArrayList<UnitInfo> units;

        public UnitAdapter(Context ctx, ArrayList<UnitInfo> data) {
            this.units = data;
            this.inflater = LayoutInflater.from(ctx);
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
            // The position doubles as the row id; unitId is not used here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UnitViewHolder holder;
            // The ListView recycles rows. A new row is inflated and its child views are cached in
            // a holder stored as its tag, while a reused row gets its holder back from the tag
            // instead of looking the views up again.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_simpleunit, parent, false);
                holder = new UnitViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.tvUnitName);
                holder.lockIcon = (LinearLayout) convertView.findViewById(R.id.llLock);
                convertView.setTag( holder );
            } else {
                holder = (UnitViewHolder)convertView.getTag();
            }

            UnitInfo item = (UnitInfo)getItem(position);
            holder.title.setText(item.unitName);
            // Same lock rule as onItemClick: progress 0 or below shows the lock, for example a
            // part 2 unit with progress 0.
            if (item.progress <= 0) {
                holder.lockIcon.setVisibility( View.VISIBLE );
            } else {
                holder.lockIcon.setVisibility( View.GONE );
            }

            return convertView;
        }

        /**
         * Caches the two child views of one row.
         */
        public static class UnitViewHolder {
            public TextView title;
            public LinearLayout lockIcon;
        }
    }

    public class UnitClickListener implements android.widget.AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
            // getItemAtPosition returns the UnitInfo from the adapter's getItem.
            UnitInfo item = (UnitInfo) parent.getItemAtPosition(position);
            if (item == null) {
                return;
            }
            // Locked units never navigate; they only open the purchase dialog.
            if (item.progress <= 0) {
                PurchaseDialog dlg = new PurchaseDialog(activity);
                dlg.show();
            } else {
                // 将要显示单元列表，导航到RhymeList页面
                activity.closeOpenWindows();
                // rhymeList reads gameId for its request and title for its page title, so both
                // must be set before navigating.
                GameState.gameId = String.valueOf(item.unitId);
                GameState.title = item.unitName;
                activity.navController.navigate(R.id.id_rhymelist, null, null);
            }
        }
    }
}

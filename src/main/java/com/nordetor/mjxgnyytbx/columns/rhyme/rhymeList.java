/*
 * Shows the items of the rhyme unit chosen on the previous page. It titles the page with
 * GameState.title and, unless items are already loaded, shows a waiting popup and requests the
 * list for GameState.gameId with page id 80. onResult appends each returned row to items as a map
 * keyed by field name and gives each row an access level. showList then binds the maps to rows
 * through SimpleAdapter and SectionViewBinder. Tapping an open row stores its position, name and
 * the whole items list in GameState and navigates to the rhyme main page, while a locked row opens
 * a purchase dialog.
 */
package com.nordetor.mjxgnyytbx.columns.rhyme;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

import app.agreement.dialog.policy.PurchaseDialog;
import auth.model.GameState;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.ui.ServerRequest;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;

public class rhymeList extends BaseFragment {

    /**
     * One map per returned row. It is kept across view rebuilds on the same fragment instance, so
     * a later visit shows it without a new request.
     */
    public ArrayList<HashMap<String, Object>> items;   // List内容
    public ListView listView;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Keeps the waiting popup from outliving the view, and nulling it makes the dismissal in
        // onResult a no-op.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        text = "RhymeList";
        return inflater.inflate(R.layout.fragment_videolist, container, false);
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitles( "经典童谣", GameState.title );

        // Must be set before showList, which uses it without a null check.
        listView = rootView.findViewById(R.id.lvSectionlist);

        if (items != null && items.size()>0) {
            showList();

        } else {
            // 使用waitingDialog
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            View popview = View.inflate(this.getContext(), R.layout.popwindow_waiting, null);
            popupWindow.setContentView(popview);
            popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

            // Created before the request so that onResult has a list to append to; onResult never
            // creates it.
            items = new ArrayList<>();

            ServerRequest req = new ServerRequest(activity);
            // 80 is the page id that onResult filters on, and GameState.gameId was set by the unit
            // page's click handler before navigating here.
            req.requestVideoList( String.valueOf(80), "137",
                    String.valueOf(GameState.gameId));
        }
    }

    @Override
    public void onResult(int pageID, String act,
                           JSONArray jsn, String text, byte[] buffer) {

        // Replies with other page ids are ignored entirely, including the popup dismissal.
        if (pageID == 80) {

            if (jsn != null) {
                for (int i = 0; i<jsn.length(); i++) {
                    // Each row is read by position: id, name, file name, file URL, media type,
                    // unit code, part, sub name and section number. Missing cells become 0 or "".
                    JSONArray arr = jsn.optJSONArray(i);
                    int videoID = arr.optInt(0, 0);
                    String videoName = arr.optString(1, "");
                    String fileName = arr.optString(2, "");
                    String fileURL = arr.optString(3, "");
                    int mediaType = arr.optInt(4, 0);
                    String unitCode = arr.optString(5, "");
                    int part = arr.optInt(6, 0);

                    String subName = arr.optString(7, "");
                    int sectionNO  = arr.optInt(8, 0);
                    // A userType of 0 means locked, both for SectionViewBinder and for
                    // SectionClickListener.
                    int userType = 0;

                        // 102 or 101 opens every row. Otherwise only the row at index 0 gets 1, so
                        // with three rows the types are 1, 0, 0 and only the first can be opened.
                        // i counts every returned row.
                        if (MainApp.autoNextPaused) {
                            userType = 102;
                        } else {
                            if (MainApp.currentBook.isLoaded) {
                                userType = 101;
                            } else {
                                if (i < 1) {
                                    userType = 1;
                                }
                            }
                        }

                    HashMap<String, Object> map = new HashMap<>();

                    map.put("VideoID", videoID);
                    map.put("VideoName", videoName);
                    map.put("SubName", subName);
                    map.put("FileName", fileName);
                    map.put("FileURL", fileURL);
                    map.put("MediaType", mediaType);
                    map.put("UserType", userType);
                    // The unit code cell is stored under the key "Script".
                    map.put("Script", unitCode);
                    map.put("Part", part);

                    items.add(map);
                }

                // Runs once, after all rows have been appended.
                showList();
            }
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    public final void showList() {
        // UserType is bound to the row container rlSection, and the two names are bound to their
        // text views. SimpleAdapter passes each value to SectionViewBinder first.
        SimpleAdapter adapter = new SimpleAdapter(activity, items, R.layout.item_videosection,
                new String[]{"UserType", "VideoName", "SubName"},
                new int[]{R.id.rlSection, R.id.tvSectionName, R.id.tvSubName});
        adapter.setViewBinder(new SectionViewBinder());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener( new SectionClickListener());
    }

    /**
     * Returning true tells SimpleAdapter the view is already bound; returning false hands the view
     * back to SimpleAdapter's default binding.
     */
    public static class SectionViewBinder implements SimpleAdapter.ViewBinder {
        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            if ((view instanceof TextView) && (data instanceof String)) {
                ((TextView)view).setText((String)data);
                return true;
            } else if ((view instanceof RelativeLayout) && (data instanceof Integer)) {
                RelativeLayout rl = (RelativeLayout) view;
                int userType = (int)data;

                ImageView lock = rl.findViewById(R.id.ivLock);
                TextView free =  rl.findViewById(R.id.tvFree);
                // Type 0 gets the darker background and a visible lock, and its free label is
                // hidden by the fall-through below. Types 1 to 99 hide the lock and show the free
                // label, as for the first row with type 1. Types 101 and 102 hide both.
                if (userType == 0) {
                    rl.setBackgroundColor( MainApp.instance.getResources().getColor( R.color.colorPrimaryDark ));
                    lock.setVisibility(View.VISIBLE);
                } else {
                    rl.setBackgroundColor( MainApp.instance.getResources().getColor( R.color.colorPrimary ));
                    lock.setVisibility(View.GONE);
                    // < 100的在本页面显示free 标识
                    if (userType<100) {
                        free.setVisibility(View.VISIBLE);
                        return true;
                    }
                }
                // Reached for type 0 and for types of 100 or above.
                free.setVisibility(View.GONE);
                return true;
            }
            return false;
        }
    }

    public class SectionClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // This is the row's map from items, returned through the adapter.
            HashMap item = (HashMap) parent.getItemAtPosition(position);

            if (item == null) {
                return;
            }

            // The value is read back through its text form, with 0 as the fallback, which matches
            // the locked type.
            int userType = AppUtils.parseIntOrDefault(String.valueOf(item.get("UserType")), 0);

            if (userType <= 0) {
                PurchaseDialog dlg = new PurchaseDialog(activity);
                dlg.show();
            } else {
                // 导航到RhymeMain页面
                activity.closeOpenWindows();
                // position indexes into items, and the list is stored alongside it so the next
                // page can index the same list.
                GameState.selectedIndex = position;
                GameState.videoName = (String) item.get("VideoName");
                // Passes the list reference itself, not a copy.
                GameState.resultList = items;

                activity.navController.navigate(R.id.id_rhymemain, null, null);
            }
        }
    }
}

/*
 * Lists the videos of the unit taken from MainApp.currentBook.currentUnit. It reuses that unit's
 * m_songlist when it already holds entries, and otherwise shows a waiting popup and requests the
 * list from the server. onResult turns each returned row into a map with a UserType access level,
 * appends it, builds the adapter and dismisses the popup; onDestroyView dismisses it instead if
 * the view goes first. SectionViewBinder draws the lock and free marks from UserType, and
 * SectionItemClickListener either opens a PurchaseDialog or records the chosen index and navigates
 * to id_songmain.
 */
package com.nordetor.mjxgnyytbx.columns.song;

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
import android.widget.Toast;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;

import app.agreement.dialog.policy.PurchaseDialog;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.ui.ServerRequest;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class songList extends BaseFragment {
    /**
     * Read once when the fragment instance is created, so a later change of currentUnit does not
     * reach this fragment.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    public ListView listView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        text = "SongList";
        return inflater.inflate(R.layout.fragment_videolist, container, false);
    }

    @Override
    public void onViewCreated(View rv, Bundle savedInstanceState) {
        // Returns before super.onViewCreated, so none of the setup below runs and listView stays
        // null.
        if (unitInfo == null) {
            Toast.makeText(getContext(), "单元信息出错。", Toast.LENGTH_LONG).show();
            return;
        }
        super.onViewCreated(rv, savedInstanceState);
        activity.setTitles("视频学习", unitInfo.unitname);
        listView = rootView.findViewById(R.id.lvSectionlist);
        // A cached, non-empty list is shown directly; only a null or empty list triggers a fetch.
        if (unitInfo.m_songlist != null && unitInfo.m_songlist.size() > 0) {
            populateList();
        } else {
            // Kept in the popupWindow field so that onResult or onDestroyView, whichever comes
            // first, can dismiss it.
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            View popview = View.inflate(getContext(), R.layout.popwindow_waiting, null);
            popupWindow.setContentView(popview);
            popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            // The list reaching here is null or empty; it is replaced by a fresh ArrayList that
            // onResult appends to.
            if (unitInfo.m_songlist != null) {
                unitInfo.m_songlist.clear();
                unitInfo.m_songlist.trimToSize();
                unitInfo.m_songlist = null;
            }
            unitInfo.m_songlist = new ArrayList<>();
            // The 149 passed here is the same number onResult checks as requestCode; book and unit
            // ids are sent as strings.
            new ServerRequest(activity).requestVideoList(String.valueOf(149),
                    String.valueOf(MainApp.currentBook.curBook),
                    String.valueOf(unitInfo._id));
        }
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // The null check plus reset keeps the popup from being dismissed twice when onResult has
        // already closed it.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public void onResult(int requestCode, String strResult, JSONArray arrDatas, String message, byte[] fileBytes) {
        if (requestCode == 149) {
            // With null arrDatas nothing is added or shown, but the popup below is still
            // dismissed.
            if (arrDatas != null) {
                for (int i = 0; i < arrDatas.length(); i++) {
                    // Each row is a positional array, index 0 id through 8 videoType; a missing
                    // field falls back to 0 or an empty string.
                    final JSONArray arrItem = arrDatas.optJSONArray(i);
                    final int id = arrItem.optInt(0, 0);
                    final String name = arrItem.optString(1, "");
                    final String filename = arrItem.optString(2, "");
                    final String fileurl = arrItem.optString(3, "");
                    final int mediatype = arrItem.optInt(4, 0);
                    final String script = arrItem.optString(5, "");
                    final int part = arrItem.optInt(6, 0);
                    final String subname = arrItem.optString(7, "");
                    final int videoType = arrItem.optInt(8, 0);

                    // 0: locked, 1: free item, 101/102: unlocked without the free label
                    int usertype = 0;
                    // Precedence runs autoNextPaused, then isLoaded, then position: with freecount
                    // 2 and neither flag set, rows 0 and 1 get 1 and row 2 gets 0.
                    if (MainApp.autoNextPaused)
                        usertype = 102;
                    else if (MainApp.currentBook.isLoaded)
                        usertype = 101;
                    else if (i < unitInfo.freecount) {
                        usertype = 1;
                    }

                    // Only UserType, VideoName and SubName are bound to the row view; UserType is
                    // read again when an item is clicked.
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("VideoID", id);
                    map.put("VideoName", name);
                    map.put("SubName", subname);
                    map.put("FileName", filename);
                    map.put("FileURL", fileurl);
                    map.put("MediaType", mediatype);
                    map.put("VideoType", videoType);
                    map.put("UserType", usertype);
                    map.put("Script", script);
                    map.put("Part", part);
                    unitInfo.m_songlist.add(map);
                }

                populateList();
            }

            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }

        }
    }

    public final void populateList() {
        // The adapter wraps m_songlist itself, mapping UserType to the rlSection layout and the
        // two names to their text views.
        SimpleAdapter adapter = new SimpleAdapter(
                activity,
                unitInfo.m_songlist,
                R.layout.item_videosection,
                new String[]{"UserType", "VideoName", "SubName"},
                new int[]{R.id.rlSection, R.id.tvSectionName, R.id.tvSubName});
        adapter.setViewBinder(new SectionViewBinder());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new SectionItemClickListener());
    }

    public static class SectionViewBinder implements SimpleAdapter.ViewBinder {
        @Override
        public boolean setViewValue(View view, Object o, String s) {
            // Returning true tells SimpleAdapter the value is bound and its default binding is
            // skipped.
            if ((view instanceof TextView) && (o instanceof String)) {
                ((TextView) view).setText((String) o);
                return true;
            }
            if ((view instanceof RelativeLayout) && (o instanceof Integer)) {
                RelativeLayout layout = (RelativeLayout) view;
                int usertype = ((Integer)o).intValue();
                ImageView ivLock = layout.findViewById(R.id.ivLock);
                TextView tvFree = layout.findViewById(R.id.tvFree);
                // UserType 0 gives the dark background and lock. Any other value gets the primary
                // background with no lock, and the free label appears only below 100, so 1 shows
                // it while 101 and 102 hide it.
                if (usertype == 0) {
                    layout.setBackgroundColor(MainApp.instance.getResources().getColor(R.color.colorPrimaryDark));
                    ivLock.setVisibility(View.VISIBLE);
                } else {
                    layout.setBackgroundColor(MainApp.instance.getResources().getColor(R.color.colorPrimary));
                    ivLock.setVisibility(View.GONE);
                    if (usertype < 100) {
                        tvFree.setVisibility(View.VISIBLE);
                        return true;
                    }
                }
                tvFree.setVisibility(View.GONE);
                return true;
            }
            // Any other view and value pair falls back to SimpleAdapter's own binding.
            return false;
        }
    }

    public class SectionItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);
            if (item == null) return;
            // UserType is parsed from its string form with 0 as the default, so a missing or
            // unparsable value counts as locked and opens the purchase dialog.
            int usertype = AppUtils.parseIntOrDefault(String.valueOf(item.get("UserType")), 0);
            if (usertype <= 0) {
                PurchaseDialog dlg = new PurchaseDialog(activity);
                dlg.show();
            } else {
                activity.closeOpenWindows();
                // The clicked position is stored on the shared unitInfo before navigating to
                // id_songmain.
                unitInfo.StudyingIndex = position;
                activity.navController.navigate(R.id.id_songmain, null, null);
            }
        }
    }

}

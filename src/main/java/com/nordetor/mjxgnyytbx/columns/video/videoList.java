/*
 * Lists the current unit's videos, loading them from the server once and caching them on the unit.
 * onViewCreated either binds the cached list or shows a waiting popup and sends request code 80.
 * onResult turns each returned row into a map, appends it, rebinds the adapter and dismisses the
 * popup. The binder draws lock and free marks from each row's UserType, and the click listener
 * either opens the purchase dialog or navigates to the video main destination.
 */
package com.nordetor.mjxgnyytbx.columns.video;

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

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

import app.agreement.dialog.policy.PurchaseDialog;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.ui.ServerRequest;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;

public class videoList extends BaseFragment {

    /**
     * This is captured once at construction, so later changes to currentUnit do not reach this
     * fragment. The list cached on it outlives the fragment.
     */
    public final BookInfo.UnitInfo unitInfo;
    public ListView listView;

    public videoList() {
        unitInfo = MainApp.currentBook.currentUnit;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissing here stops the waiting popup from outliving the view if it is destroyed
        // before the server replies.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "VideoList";
        return inflater.inflate(R.layout.fragment_videolist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // This returns before super.onViewCreated, so none of the title or list setup below runs.
        if (unitInfo == null) {
            Toast.makeText(getContext(), "\u5355\u5143\u4fe1\u606f\u51fa\u9519\u3002", Toast.LENGTH_LONG).show();
            return;
        }

        super.onViewCreated(view, savedInstanceState);
        // 显示当前单元名称
        activity.setTitles("\u89c6\u9891\u5b66\u4e60", unitInfo.unitname);

        listView = rootView.findViewById(R.id.lvSectionlist);
        // A null or empty cached list triggers a fresh load, while a non-empty one is reused
        // without a request.
        if (unitInfo.m_videolist == null || unitInfo.m_videolist.size() <= 0) {
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            View waitingView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
            popupWindow.setContentView(waitingView);
            // The popup stays centred over the window until onResult or onDestroyView dismisses
            // it.
            popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);

            // 首先删除原有列表
            if (unitInfo.m_videolist != null) {
                unitInfo.m_videolist.clear();
                unitInfo.m_videolist.trimToSize();
                unitInfo.m_videolist = null;
            }

            // The empty list must exist before the reply arrives, because onResult appends to it.
            // The 80 passed below is the request code onResult matches.
            unitInfo.m_videolist = new ArrayList<>();
            // 异步从服务器获取列表
            new ServerRequest(activity).requestVideoList(
                    String.valueOf(80),
                    String.valueOf(MainApp.currentBook.curBook),
                    String.valueOf(unitInfo._id));
        } else {
            refreshVideoList();
        }
    }

    public final void refreshVideoList() {
        // UserType goes to the row's RelativeLayout, and VideoName and SubName go to the two text
        // views. The custom binder handles both kinds.
        SimpleAdapter adapter = new SimpleAdapter(activity, unitInfo.m_videolist, R.layout.item_videosection,
                new String[] {"UserType", "VideoName", "SubName"}, new int[] {R.id.rlSection, R.id.tvSectionName, R.id.tvSubName});
        adapter.setViewBinder(new VideoItemViewBinder());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new VideoItemClickListener());
    }

    @Override
    public void onResult(int requestCode, String strRes, JSONArray jdata, String strExtra, byte[] binExtra) {
        // The popup is dismissed even when jdata is null, which leaves the list empty.
        if (requestCode == 80) {
            if (jdata != null) {
                for (int i = 0; i < jdata.length(); i++) {
                    JSONArray ja = jdata.optJSONArray(i);
                    // Each row is a positional array, and a missing field falls back to 0 or an
                    // empty string.
                    int videoId = ja.optInt(0, 0);  // 0
                    String videoName = ja.optString(1, ""); // 1
                    String fileName = ja.optString(2, "");  // 2
                    String fileUrl = ja.optString(3, "");   // 3
                    int audioMode = ja.optInt(4, 0);   // 4
                    String script = ja.optString(5, "");    // 5
                    int onlyNew = ja.optInt(6, 0); // 6
                    String subName = ja.optString(7, "");   // 7
                    int presscount = ja.optInt(8, 0);   // 8
                    // 创建数据条目，需要注意数据类型
                    HashMap<String, Object> item = new HashMap<>();
                    item.put("VideoID", videoId);
                    item.put("VideoName", videoName);
                    item.put("SubName", subName);
                    item.put("FileName", fileName);
                    item.put("FileURL", fileUrl);
                    item.put("MediaType", audioMode);

                    int UserType = 0;   // 默认是未购买未学习
                    // The autoNextPaused flag gives 102 to every row. Otherwise a loaded book
                    // gives 101, and otherwise only the first freecount rows get 1. For example,
                    // with freecount 2 and neither flag set, rows 0 and 1 get 1 and row 2 keeps 0,
                    // so it shows the lock.
                    if (MainApp.autoNextPaused) {
                        UserType = 102;
                    } else {
                        if (MainApp.currentBook.isLoaded) {
                            UserType = 101; // 整册解锁
                        } else if (i < unitInfo.freecount){
                            // 免费课程
                            UserType = 1;
                        }
                    }
                    item.put("UserType", UserType);
                    item.put("Script", script); // 长文本
                    item.put("Part", onlyNew);
                    unitInfo.m_videolist.add(item);
                }
                refreshVideoList();
            }

            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    /**
     * Returning false for any other view and data pair leaves the binding to SimpleAdapter's
     * default.
     */
    public static class VideoItemViewBinder implements SimpleAdapter.ViewBinder {
        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            if ((view instanceof TextView) && (data instanceof String)) {
                ((TextView) view).setText((String) data);
                return true;
            } else if ((view instanceof RelativeLayout) && (data instanceof Integer)) {
                RelativeLayout relativeLayout = (RelativeLayout) view;
                int usertype = (int) data;
                ImageView ivLock = relativeLayout.findViewById(R.id.ivLock);
                TextView tvFree = relativeLayout.findViewById(R.id.tvFree);
                // A value of 0 gives the dark background with the lock. Any other value below 100,
                // such as 1, gives the primary background and the free label. A value of 100 or
                // more, such as 101, gives the primary background with neither mark.
                if (usertype == 0) {
                    relativeLayout.setBackgroundColor(MainApp.instance.getResources().getColor(R.color.colorPrimaryDark));
                    ivLock.setVisibility(View.VISIBLE);
                } else {
                    relativeLayout.setBackgroundColor(MainApp.instance.getResources().getColor(R.color.colorPrimary));
                    ivLock.setVisibility(View.GONE);

                    // 免费
                    if (usertype < 100) {
                        tvFree.setVisibility(View.VISIBLE);
                        return true;
                    }
                }
                tvFree.setVisibility(View.GONE);

                return true;
            }

            return false;
        }
    }

    public class VideoItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            HashMap<String, Object> videoItem = (HashMap<String, Object>) parent.getItemAtPosition(position);
            if (videoItem == null) return;
            // The value is read through its string form, so the Integer stored by onResult is
            // parsed back to a number.
            int usertype = AppUtils.parseIntOrDefault(String.valueOf(videoItem.get("UserType")),0);
            // A row with UserType 0 or below never opens the video.
            if (usertype <= 0) {
                // 弹出购买窗口
                new PurchaseDialog(activity).show();
                return;
            }
            activity.closeOpenWindows();
            // The position is written to the shared unit before navigating, because navigate
            // passes no arguments.
            unitInfo.StudyingIndex = position;
            activity.navController.navigate(R.id.id_videomain, null, null);
        }
    }
}

/*
 * Shows the video sections of the current unit as a tappable list, fetching them from the server
 * when needed. The unit is captured at construction, and its m_videolist is both the cache and the
 * adapter's backing list. onViewCreated either binds the cached list at once, or clears it, shows
 * a waiting popup and sends request 105. onResult turns each returned row into a map with a
 * UserType. SectionViewBinder draws that UserType as a lock or a free badge, and
 * SectionItemClickListener uses it to choose between opening the purchase dialog and opening the
 * player.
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
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;
import app.agreement.dialog.policy.ui.ServerRequest;
import util.ExerciseUtils;

public class favoriteList extends BaseFragment {

    /**
     * Read once from MainApp.currentBook.currentUnit when the fragment is built, so a later change
     * of current unit does not affect this instance.
     */
    public final BookInfo.UnitInfo unitInfo;
    public favoriteList(){
        unitInfo = MainApp.currentBook.currentUnit;
    }
    public ListView sectionList;
    public TextView tipsView;

    @Override
    public void onDestroyView() {
        // Dismissing here keeps the waiting popup from staying on screen after the fragment's view
        // is gone.
        super.onDestroyView();

        // 关闭 popupWindow
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "FavoriteList";
        return inflater.inflate(R.layout.fragment_videolist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a unit there is no title and no list to load, so the view stays empty after the
        // toast.
        if (unitInfo == null) {
            Toast.makeText(getContext(), "单元信息出错。", Toast.LENGTH_LONG).show();
            return;
        }

        activity.setTitles(null, unitInfo.unitname);

        sectionList = rootView.findViewById(R.id.lvSectionlist);
        tipsView = rootView.findViewById(R.id.tvTips);
        tipsView.setVisibility(view.GONE);

        // 如果列表长度大于0，说明已经有列表了
        if (unitInfo.m_videolist != null && unitInfo.m_videolist.size() > 0 && !MainApp.currentBook.canBuy) {
            bindSectionList();
        }
        else
        {
            // 显示请求等待
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);

            // Focusable, so the waiting popup holds touch focus while it is shown.
            popupWindow.setFocusable(true);
            View view1 = View.inflate(getContext(), R.layout.popwindow_waiting, null);
            popupWindow.setContentView(view1);
            popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

            // The old list is emptied and replaced before the request, so the rows appended in
            // onResult start at position 0 and row index matches list position.
            if(unitInfo.m_videolist != null) {
                unitInfo.m_videolist.clear();
                unitInfo.m_videolist.trimToSize();
                unitInfo.m_videolist = null;
            }
            unitInfo.m_videolist = new ArrayList<>();

            // Resets the unit's studying page to 1 for every fresh load.
            MainApp.currentBook.currentUnit.StudyingPage = 1;

            // 发送请求
            ServerRequest request = new ServerRequest(activity);
            HashMap<String, String> params = ExerciseUtils.singleEntryMap("funcid", String.valueOf(105));
            ExerciseUtils.putIntAndPair(MainApp.currentBook.curBook, params, "bookid", "pageindex", "0");
            params.put("pagesize", "0");
            request.signParams(params);
            request.mode = 1;
            request.url = "https://server.example/v3/userdata/videobook";
            request.executeOnExecutor(ServerRequest.cachedExecutor, new String[0]);
        }
    }

    @Override
    public void onResult(int funcid, String strtips, JSONArray array, String tothebackbutton, byte[] data) {

        if (funcid == 105) {
            int errcode = 0;
            int pageindex = 0;
            int totalcount = 0;
            int pagecount = 0;
            JSONArray jsarray = null;

            // The tip is shown first and hidden only once rows have been added, so a null, empty
            // or zero-count reply leaves it visible.
            tipsView.setVisibility(View.VISIBLE);

            if (array != null) {

                // Reply layout: element 0 is errcode, 1 pageindex, 2 totalcount, 3 pagecount, 4
                // the array of rows; missing slots fall back to the given defaults.
                errcode = array.optInt(0, 0);
                pageindex = array.optInt(1, 20);
                totalcount = array.optInt(2, 0);
                pagecount = array.optInt(3, 0);
                jsarray = array.optJSONArray(4);

                // Rows are read only when totalcount and pagecount are both positive; otherwise
                // nothing is added.
                if (jsarray != null && totalcount > 0 && pagecount > 0) {
                    for (int index = 0; index < jsarray.length(); index++) {
                        JSONArray jarray = jsarray.optJSONArray(index);

                        // Each row is itself an array whose slots 0 to 8 are read by position.
                        int videoid = jarray.optInt(0, 0);
                        String videoname = jarray.optString(1, "");
                        String filename = jarray.optString(2, "");
                        String fileurl = jarray.optString(3, "");
                        int mediatype = jarray.optInt(4, 0);
                        String script = jarray.optString(5, "");
                        int partindex = jarray.optInt(6, 0);
                        String subname = jarray.optString(7, "");
                        String addtime = jarray.optString(8, "");

                        int usertype = 0;
                        // Checked in order, the first true branch wins: autoNextPaused gives 102,
                        // a loaded book 101, a row before freecount 1, and any other row 0. With
                        // freecount 3 and neither flag set, rows 0 to 2 get 1 and row 3 onward
                        // gets 0.
                        if (MainApp.autoNextPaused) {
                            usertype = 102;
                        } else if (MainApp.currentBook.isLoaded) {
                            usertype = 101;
                        } else if (index < unitInfo.freecount) {
                            usertype = 1;
                        } else {
                            usertype = 0;
                        }

                        HashMap<String, Object> hashMap1 = new HashMap<String, Object>();
                        hashMap1.put("VideoID", videoid);
                        hashMap1.put("VideoName", videoname);
                        hashMap1.put("SubName", subname);
                        hashMap1.put("FileName", filename);
                        hashMap1.put("FileURL", fileurl);
                        hashMap1.put("MediaType", mediatype);
                        hashMap1.put("UserType", usertype);
                        hashMap1.put("Script", script);
                        hashMap1.put("Part", partindex);
                        hashMap1.put("AddTime", addtime);
                        unitInfo.m_videolist.add(hashMap1);
                    }

                    // Cleared after a reply with rows, so the next view of this book can use the
                    // cached list in onViewCreated.
                    MainApp.currentBook.canBuy = false;

                    if (unitInfo.m_videolist.size() > 0) {
                        tipsView.setVisibility(View.GONE);
                        bindSectionList();
                    }
                }
            }

            // 隐藏请求等待
            if (popupWindow != null) {
                // The popup is dismissed for any 105 reply, whether or not rows arrived.
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    public final void bindSectionList() {
        // UserType goes to the row's RelativeLayout and the two names to its TextViews;
        // SectionViewBinder handles both kinds.
        SimpleAdapter adapter = new SimpleAdapter(activity, unitInfo.m_videolist,
                R.layout.item_videosection, new String[]{"UserType", "VideoName", "SubName"},
                new int[]{R.id.rlSection, R.id.tvSectionName, R.id.tvSubName});

        adapter.setViewBinder(new SectionViewBinder());
        sectionList.setAdapter(adapter);

        SectionItemClickListener listener = new SectionItemClickListener();
        sectionList.setOnItemClickListener(listener);
    }

    public class SectionItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // SimpleAdapter returns the same map that was stored in m_videolist for this position.
            HashMap<String, Object> hashMap = (HashMap) parent.getItemAtPosition(position);
            if (hashMap == null) {
                return;
            }

            String user = String.valueOf(hashMap.get("UserType"));
            // The value is parsed with 0 as the fallback, so 0 or any unparseable value opens the
            // purchase dialog, while 1, 101 and 102 open the player.
            if (AppUtils.parseIntOrDefault(user, 0) <= 0) {
                PurchaseDialog dlg = new PurchaseDialog(activity);
                dlg.show();
            } else {
                activity.closeOpenWindows();
                // The chosen position is stored on the unit before navigating to the video screen.
                unitInfo.StudyingIndex = position;
                activity.navController.navigate(R.id.id_videomain, null, null);
            }
        }
    }

    public static class SectionViewBinder implements SimpleAdapter.ViewBinder {

        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            // Returning true tells SimpleAdapter that the view has been bound; returning false at
            // the end leaves the default binding to it.
            if ((view instanceof TextView) && (data instanceof String)) {
                ((TextView) view).setText((String) data);
                return true;
            } else if ((view instanceof RelativeLayout) && (data instanceof Integer)) {
                RelativeLayout rView = (RelativeLayout) view;
                int user = (int) data;

                ImageView lock = rView.findViewById(R.id.ivLock);
                TextView free = rView.findViewById(R.id.tvFree);

                // 0 means locked: dark background and lock icon, and the free badge is hidden
                // below.
                if (user == 0) {
                    rView.setBackgroundColor(MainApp.instance.getResources().getColor(R.color.colorPrimaryDark));
                    lock.setVisibility(View.VISIBLE);
                } else {
                    rView.setBackgroundColor(MainApp.instance.getResources().getColor(R.color.colorPrimary));
                    lock.setVisibility(View.GONE);

                    // 1 to 99 show the free badge; 100 or more (101, 102) are unlocked without a
                    // badge.
                    if (user < 100) {
                        free.setVisibility(View.VISIBLE);
                        return true;
                    }
                }
                free.setVisibility(View.GONE);
                return true;
            }
            return false;
        }
    }
}

/*
 * Shows the lesson list for the current unit and opens a chosen lesson. When the view is created,
 * the list is bound straight away if the unit already holds lessons. Otherwise a waiting popup is
 * shown and a request with funcid 146 is sent. onResult turns each reply row into a map, appends
 * it to the unit's list, binds the list and closes the popup. Rows are drawn by a view binder
 * keyed on UserType, and a click either opens a purchase dialog or navigates to the lesson screen.
 */
package com.nordetor.mjxgnyytbx.columns.ganhuo;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

import app.agreement.dialog.policy.PurchaseDialog;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.ui.ServerRequest;
import util.ExerciseUtils;

public class classList extends BaseFragment {
    public ListView sectionList;
    /**
     * The lesson list is stored on this shared unit object rather than on the fragment, so a
     * recreated fragment finds it filled and skips the request.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the waiting popup when the view goes away, so it does not stay on screen after
        // the fragment's view is gone.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "ClassList";
        return inflater.inflate(
                R.layout.fragment_videolist,
                container,
                false
        );
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitles("干货课堂", unitInfo.unitname);
        sectionList = rootView.findViewById(R.id.lvSectionlist);

        // A null or empty list triggers a fetch; a reply with no rows leaves the list empty, so
        // the next view creation fetches again.
        if (unitInfo.m_classlist == null || unitInfo.m_classlist.size() <= 0) {
            popupWindow = new PopupWindow();
            popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            View waitingView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
            popupWindow.setContentView(waitingView);
            //显示PopupWindow
            popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

            // The list is created before sending so that onResult can append into it.
            unitInfo.m_classlist = new ArrayList<>();
            ServerRequest networkTask = new ServerRequest(activity);
            HashMap<String, String> params = ExerciseUtils.pairMap("funcid", String.valueOf(146), "marketid", "C");
            params.put("bookid", String.valueOf(MainApp.currentBook.curBook));
            ExerciseUtils.putIntAndSend(MainApp.currentBook.currentUnit._id, params, "unitid", networkTask, params);
            networkTask.mode = 1;
            networkTask.url = "https://app.service.example/v3/Lesson/lessonlist2";
            networkTask.executeOnExecutor(ServerRequest.cachedExecutor, new String[0]);
        } else {
            loadSections();
        }
    }

    @Override
    public void onResult(int funcid, String attachment, JSONArray payload, String verifyString, byte[] dataToVerify) {
        // Replies for any other funcid are ignored, and the popup stays open for them.
        if (funcid == 146) {
            if (payload != null) {
                // Each row is a positional array, and missing fields fall back to 0 or "". The
                // keys do not follow the index order: index 3 becomes LessonName, index 4 SubName
                // and index 1 FileName. A row [7,"a","u","Intro","Part 1",...] shows "Intro" over
                // "Part 1".
                for(int i = 0; i < payload.length() ; i ++) {
                    JSONArray aClass = payload.optJSONArray(i);
                    int classID = aClass.optInt(0, 0);
                    String className = aClass.optString(1, "");
                    String classURL = aClass.optString(2, "");
                    String subName = aClass.optString(3, "");
                    String classInfo = aClass.optString(4, "");
                    String desc = aClass.optString(5, "");
                    String teacher = aClass.optString(6, "");
                    int iAuth = aClass.optInt(7, 0);
                    int lessonType = aClass.optInt(8, 0);
                    HashMap<String, Object> lesson = new HashMap<>();
                    lesson.put("LessonID", classID);
                    lesson.put("LessonName", subName);
                    lesson.put("SubName", classInfo);
                    lesson.put("FileName", className);
                    lesson.put("FileURL", classURL);
                    lesson.put("LessonInfo", desc);
                    lesson.put("TeacherInfo", teacher);
                    lesson.put("UserType", iAuth);
                    lesson.put("LessonType", lessonType);
                    unitInfo.m_classlist.add(lesson);
                }

                loadSections();
            }
            // Runs even when payload is null, so a failed reply still closes the popup.
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    public final void loadSections() {
        // Binds UserType to the row layout and the two names to their text views; the binder below
        // decides how each value is drawn.
        SimpleAdapter adapter = new SimpleAdapter(
                activity, unitInfo.m_classlist,
                R.layout.item_videosection,
                new String[]{"UserType", "LessonName", "SubName"},
                new int[]{R.id.rlSection, R.id.tvSectionName, R.id.tvSubName});
        adapter.setViewBinder(new classList.EnableModeClickListener());
        sectionList.setAdapter(adapter);
        //设置单击监听器
        sectionList.setOnItemClickListener(new classList.DisableModeClickListener());
    }

    /**
     * Draws the row badges from UserType and sets plain strings as text.
     */
    public static class EnableModeClickListener implements SimpleAdapter.ViewBinder {
        @Override
        public boolean setViewValue(View view, Object obj, String s) {
            if ((view instanceof TextView) && (obj instanceof String)) {
                ((TextView)view).setText((String)obj);
                return true;
            } else if ((view instanceof RelativeLayout) && (obj instanceof Integer)) {
                // UserType 0 gives a dark background with the lock shown and the free tag hidden.
                // Values 1 to 99 give the primary background, no lock and the free tag shown, so
                // 50 shows "free". Negative values and values of 100 or more show neither badge.
                RelativeLayout rl = (RelativeLayout)view;
                int iAuth = (int)obj;
                ImageView iv = rl.findViewById(R.id.ivLock);
                TextView tv = rl.findViewById(R.id.tvFree);
                if (iAuth == 0) {
                    rl.setBackgroundColor(MainApp.instance.getResources().
                            getColor(R.color.colorPrimaryDark));
                    iv.setVisibility(View.VISIBLE);
                } else {
                    rl.setBackgroundColor(MainApp.instance.getResources().
                            getColor(R.color.colorPrimary));
                    iv.setVisibility(View.GONE);
                    if (iAuth < 100) {
                        tv.setVisibility(View.VISIBLE);
                        return true;
                    }
                }
                tv.setVisibility(View.GONE);
                return true;
            }
            // Returning false lets SimpleAdapter fall back to its default binding for this view.
            return false;
        }
    }

    //点击事件
    public class DisableModeClickListener implements AdapterView.OnItemClickListener {
        /**
         * Opens the tapped lesson, or a purchase dialog when the lesson is locked.
         */
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            HashMap<String, Object> hash = (HashMap<String, Object>) arg0.getItemAtPosition(arg2);
            // The item is the map built in onResult, where UserType is always stored as an
            // Integer, so the unboxing cast holds.
            int iAuth = (int)hash.get("UserType");
            // Any value of 0 or less counts as locked here, while the binder shows the lock icon
            // only for exactly 0.
            if (iAuth <= 0){
                new PurchaseDialog(activity).show();
            }else{
                activity.closeOpenWindows();
                // Stores the list position so the lesson screen can pick the lesson from the
                // unit's list; it must be set before navigating.
                unitInfo.StudyingIndex = arg2;
                activity.navController.navigate(R.id.id_classmain, null, null);
            }
        }
    }
}

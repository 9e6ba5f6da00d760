/*
 * Searches for videos by a typed query, lists the matches with lock and free markings, and on tap
 * either opens the video screen or shows a purchase dialog. prepareComponent restores the last
 * query and result list from shared preferences and wires the query and clear buttons. The query
 * button sends a request with function id 107. onResult turns the reply rows into maps in
 * unitInfo.m_videolist, redraws the list and saves the query and list back. SectionRowBinder
 * styles each row from its UserType value, and SectionClickListener reads the same value to decide
 * between playing and the purchase dialog.
 */
package com.nordetor.mjxgnyytbx.columns.video;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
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

import util.ExerciseUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;
import app.agreement.dialog.policy.PurchaseDialog;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.ui.ServerRequest;

/*
    Find video

 */
public class findVideo extends BaseFragment {
    /**
     * Taken from the current book when the fragment is constructed; its m_videolist is the data
     * behind the list and is replaced both on restore and on each result.
     */
    public final BookInfo.UnitInfo unitInfo;

    public TextView tipsText;
    public Button clearButton;
    public EditText inputEdit;
    public ListView sectionList;
    public View splitView;

    /**
     * MainApp.currentBook must already be set here, or reading findSongUnit throws a
     * NullPointerException.
     */
    public findVideo() {
        unitInfo = MainApp.currentBook.findSongUnit;
    }
    /**
     * Holds the last submitted trimmed query; onResult saves this value with the list, so the
     * saved query is whatever was submitted last when the reply arrives.
     */
    public String queryText;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The popup is dismissed with the view so it does not outlive it, and nulled so the same
        // check in onResult then skips it.
        if (null != popupWindow) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        text = "FindVideo";

        return inflater.inflate(R.layout.fragment_findvideo, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitles(null, "");

        prepareComponent(rootView);
    }

    /**
     * Binds the views, restores the saved search, then installs the button listeners.
     */
    private void prepareComponent(View v) {
        sectionList = (ListView) v.findViewById(R.id.lvSectionlist);
        tipsText = (TextView) v.findViewById(R.id.tvTips);
        clearButton = (Button) v.findViewById(R.id.btClear);
        splitView = v.findViewById(R.id.vvSplit);

        inputEdit = (EditText) v.findViewById(R.id.edInput);
        Button queryButton = (Button) v.findViewById(R.id.btQuery);

        tipsText.setVisibility(View.GONE);

        // Reads the query and the Gson-serialized list that onResult writes, under the same
        // preference name and keys.
        SharedPreferences sp = activity.getApplicationContext().getSharedPreferences("", Context.MODE_PRIVATE);
        queryText = sp.getString("FindSongString", "");
        String lastList = sp.getString("FindSongList", "");

        // With no saved list, m_videolist keeps whatever unitInfo already held.
        if (!TextUtils.isEmpty(lastList)) {
            unitInfo.m_videolist = new Gson().fromJson(lastList, new TypeToken<ArrayList<HashMap<String, Object>>>() {}.getType());
        }

        // A restored query shows the clear button and divider; the list is drawn only when the
        // restored list has rows, otherwise the tip text is shown.
        if (!TextUtils.isEmpty(queryText)) {
            inputEdit.setText(queryText);
            clearButton.setVisibility(View.VISIBLE);
            splitView.setVisibility(View.VISIBLE);

            if ((null != unitInfo.m_videolist) && (unitInfo.m_videolist.size() > 0)) {
                tipsText.setVisibility(View.GONE);
                refreshSectionList();
            } else {
                tipsText.setVisibility(View.VISIBLE);
            }
        } else {
            inputEdit.setText("");
            clearButton.setVisibility(View.GONE);
            splitView.setVisibility(View.GONE);
        }

        queryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                queryText = inputEdit.getText().toString().trim();

                // A blank or whitespace-only query does nothing: no request is sent and the view
                // is unchanged.
                if (queryText.length() > 0) {
                    unitInfo.clearData();
                    ServerRequest req = new ServerRequest(activity);
                    // Function id 107 is the value onResult checks to recognize this reply.
                    HashMap params = ExerciseUtils.pairMap("funcid", String.valueOf(107), "querystring", queryText);
                    ExerciseUtils.putIntAndPair(MainApp.currentBook.curBook, params, "bookid", "videoonly", "0");
                    params.put("mediatype", "-1");
                    req.signParams(params);
                    req.mode = 1;

                    req.url = "https://api.example/v3/Lesson/findsong";
                    // The request runs on a shared executor, so the results arrive later and are
                    // handled in onResult rather than here.
                    req.executeOnExecutor(ServerRequest.cachedExecutor);

                    // The keyboard is hidden only on API 23 and above, and only when a focused
                    // view exists to supply the window token.
                    if (Build.VERSION.SDK_INT >= 23) {
                        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (null != imm && null != activity.getCurrentFocus())
                            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }

                    clearButton.setVisibility(View.VISIBLE);
                    splitView.setVisibility(View.VISIBLE);
                    MainApp.instance.maybeShowInterstitial(activity, 3);
                }
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing only empties the input and hides the clear button and divider; the
                // shown list and the saved preferences stay as they were.
                inputEdit.setText("");
                clearButton.setVisibility(View.GONE);
                splitView.setVisibility(View.GONE);
            }
        });
    }


    @Override
    public void onResult(int functionid, String retCode, JSONArray jList, String data, byte[] databyte) {
        // Replies with other function ids are ignored. A null jList leaves the list and saved data
        // untouched, but the popup is still dismissed.
        if (functionid == 107) {
            if (null != jList) {
                unitInfo.m_videolist = new ArrayList<>();
                // Each reply row is a JSON array read by position, 0 to 7; the opt calls fall back
                // to 0 or an empty string when a position is missing.
                for (int i = 0; i < jList.length(); ++i) {
                    JSONArray jRow = jList.optJSONArray(i);
                    int videoid = jRow.optInt(0, 0);
                    String videoname = jRow.optString(1, "");
                    String filename = jRow.optString(2, "");
                    String fileurl = jRow.optString(3, "");
                    int mediatype = jRow.optInt(4, 0);
                    String script = jRow.optString(5, "");
                    int currentpart = jRow.optInt(6, 0);
                    String subName = jRow.optString(7, "");

                    // 0 means locked; items past the free count stay locked
                    int nViewable = MainApp.autoNextPaused ? 102 : (MainApp.currentBook.isLoaded ? 101 : (i < unitInfo.freecount ? 1 : 0));

                    HashMap<String, Object> section = new HashMap<>();
                    ExerciseUtils.putIntAndPair(videoid, section, "VideoID", "VideoName", videoname);
                    section.put("SubName", subName);
                    section.put("FileName", filename);
                    section.put("FileURL", fileurl);
                    // Numbers are stored as strings so they survive the Gson round trip through
                    // preferences and can be parsed back by the binder and the click listener.
                    section.put("MediaType", String.valueOf(mediatype));
                    section.put("UserType", String.valueOf(nViewable));
                    section.put("Script", script);
                    section.put("Part", String.valueOf(currentpart));

                    unitInfo.m_videolist.add(section);
                }

                if (unitInfo.m_videolist.size() > 0) {
                    tipsText.setVisibility(View.GONE);
                    refreshSectionList();
                } else {
                    tipsText.setVisibility(View.VISIBLE);
                }

                // Saving both the query and the list lets prepareComponent rebuild this screen
                // when the view is created again; apply writes in the background.
                SharedPreferences.Editor spEditor = ExerciseUtils.preferencesEditor(activity, "", Context.MODE_PRIVATE);
                spEditor.putString("FindSongString", queryText);
                String videoList = new Gson().toJson(unitInfo.m_videolist);
                spEditor.putString("FindSongList", videoList);
                spEditor.apply();
            }

            if (null != popupWindow) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    public final void refreshSectionList() {
        // A new adapter is built on each call over the current m_videolist. UserType is bound to
        // the row container rlSection, so the binder receives it for the whole row.
        SimpleAdapter adapter = new SimpleAdapter(activity, unitInfo.m_videolist, R.layout.item_videosection,
                new String[]{"UserType", "VideoName", "SubName"}, new int[]{R.id.rlSection, R.id.tvSectionName, R.id.tvSubName});

        adapter.setViewBinder(new SectionRowBinder());
        sectionList.setAdapter(adapter);
        sectionList.setOnItemClickListener(new SectionClickListener());
    }

    /**
     * Handles only the RelativeLayout row container and returns false for the text views, which
     * then get SimpleAdapter's default text binding. UserType 0, or any value that cannot be
     * parsed, gives a dark locked row with the lock icon. Values 1 to 99 show the free label, and
     * values of 100 or more show neither.
     */
    public static class SectionRowBinder implements SimpleAdapter.ViewBinder {
        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            if (view instanceof RelativeLayout) {
                int viewable = 0;
                if (data instanceof Integer) {
                    viewable = (int)data;
                } else if (data instanceof String) {
                    viewable = AppUtils.parseIntOrDefault((String) data, 0);
                } else if (data instanceof Double) {
                    Double dd = (Double)data;
                    viewable = dd.intValue();
                }
                RelativeLayout rl = (RelativeLayout) view;
                ImageView imgLock = (ImageView) rl.findViewById(R.id.ivLock);
                TextView tvFree = (TextView) rl.findViewById(R.id.tvFree);

                if (viewable == 0) {
                    rl.setBackgroundColor(MainApp.instance.getResources().getColor(R.color.colorPrimaryDark));
                    imgLock.setVisibility(View.VISIBLE);
                    tvFree.setVisibility(View.GONE);
                } else {
                    rl.setBackgroundColor(MainApp.instance.getResources().getColor(R.color.colorPrimary));
                    imgLock.setVisibility(View.GONE);

                    if (viewable < 100) tvFree.setVisibility(View.VISIBLE);
                    else tvFree.setVisibility(View.GONE);
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Uses the same UserType value as the binder: any value above 0 plays and anything else opens
     * the purchase dialog.
     */
    public class SectionClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            HashMap<?,?> item = (HashMap<?,?>) parent.getItemAtPosition(position);
            // A missing item at the tapped position does nothing.
            if (null == item) return;

            int viewable = AppUtils.parseIntOrDefault(String.valueOf(item.get("UserType")), 0);

            if (viewable > 0) { //play
                activity.closeOpenWindows();
                // The study index and current unit are set before navigating, so they are already
                // in place when the video screen opens.
                unitInfo.StudyingIndex = position;
                // set current unit's index
                MainApp.currentBook.currentUnit = unitInfo;

                activity.navController.navigate(R.id.id_videomain, null, null);
            } else {
                // locked item
                new PurchaseDialog(activity).show();
            }
        }
    }
}

/*
 * Lists the notes of the unit that was current when the fragment was created. If that unit already
 * holds notes they are shown at once. Otherwise a centred waiting popup opens, the unit's list is
 * reset and request 145 is sent with the unit id. onResult appends each returned entry to the
 * unit's list and calls showNotes. showNotes opens the notes screen directly when there is exactly
 * one note, or else binds the titles into the ListView, where a click records the chosen index and
 * navigates to the same screen.
 */
package com.nordetor.mjxgnyytbx.columns.notes;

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
import com.nordetor.mjxgnyytbx.userdata.BookInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.ui.ServerRequest;
import util.ExerciseUtils;

public class notesList extends BaseFragment {
    public ListView listView;
    /**
     * Captured once when the fragment is constructed, so this fragment keeps reading and filling
     * this unit's list.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    /**
     * Set only in showNotes and never cleared, so the single-note jump happens at most once per
     * fragment instance.
     */
    private boolean singleNoteOpened = false;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The popup exists only while a fetch is pending, so dismissing it here stops it outliving
        // the view if no result arrived.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "NotesList";
        return inflater.inflate(R.layout.fragment_videolist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles("学霸笔记", unitInfo.unitname);
        listView = rootView.findViewById(R.id.lvSectionlist);
        // A null or empty cached list triggers a fetch; any cached notes skip the network.
        if (unitInfo.m_noteslist != null && unitInfo.m_noteslist.size() > 0)
            showNotes();
        else {
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            View view2 = View.inflate(getContext(), R.layout.popwindow_waiting, null);
            popupWindow.setContentView(view2);
            popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            // Reset before sending so onResult appends to an empty list instead of growing a stale
            // one.
            unitInfo.m_noteslist = new ArrayList<>();
            // Fetch the notes of the current unit from the server
            ServerRequest serverRequest = new ServerRequest(activity);
            java.util.HashMap<String, String> params = ExerciseUtils.singleEntryMap("funcid", String.valueOf(145));
            ExerciseUtils.putIntAndSend(MainApp.currentBook.currentUnit._id, params, "unitid", serverRequest, params);
            serverRequest.mode = 1;
            serverRequest.url = "https://server.example/v3/bookdata/XBNotes";
            serverRequest.executeOnExecutor(ServerRequest.cachedExecutor);
        }
    }

    public final void showNotes() {
        // With exactly one note the list is skipped once and that note opens directly at index 0;
        // on returning here the list is shown instead.
        if (unitInfo.m_noteslist.size() == 1 && !singleNoteOpened) {
            singleNoteOpened = true;
            unitInfo.StudyingIndex = 0;
            activity.navController.navigate(R.id.id_notesmain, null, null);
        } else {
            // The adapter is backed by the unit's list itself, so list positions match indexes
            // into m_noteslist; only each map's NoteTitle value is bound, into tvSectionName.
            SimpleAdapter simpleAdapter = new SimpleAdapter(activity,
                    unitInfo.m_noteslist,
                    R.layout.item_simplesection,
                    new String[]{"NoteTitle"},
                    new int[]{R.id.tvSectionName});

            simpleAdapter.setViewBinder(new ViewBinderAdapter());
            listView.setAdapter(simpleAdapter);
            listView.setOnItemClickListener(new NoteItemClickListener());
        }
    }

    @Override
    public void onResult(int requestType, String jsonResult, JSONArray jsonArray, String bizData, byte[] binaryData) {
        // A null array adds nothing and shows nothing, but the popup below is still dismissed.
        if (requestType == 145) {
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); ++i) {
                    JSONArray jsonsarray = jsonArray.optJSONArray(i);
                    // Each element is an inner array holding the title at index 0 and the data at
                    // index 1, with missing values becoming "". For example, ["Intro", "abc"]
                    // gives {NoteTitle: "Intro", NoteData: "abc"}.
                    HashMap<String, Object> m_map = ExerciseUtils.pairMap(
                            "NoteTitle", jsonsarray.optString(0, ""),
                            "NoteData", jsonsarray.optString(1, ""));
                    unitInfo.m_noteslist.add(m_map);
                }
                showNotes();
            }
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    public static class ViewBinderAdapter implements SimpleAdapter.ViewBinder {
        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            // Returning true tells SimpleAdapter this view is fully bound.
            if (view instanceof TextView && data instanceof String) {
                ((TextView) view).setText((String) data);
                return true;
            }
            // An Integer bound to a RelativeLayout hides both the lock icon and the free label
            // inside it.
            if (view instanceof RelativeLayout && data instanceof Integer) {
                RelativeLayout rl = (RelativeLayout) view;
                ImageView iv = rl.findViewById(R.id.ivLock);
                TextView tv = rl.findViewById(R.id.tvFree);
                iv.setVisibility(View.GONE);
                tv.setVisibility(View.GONE);
                return true;

            }
            // Returning false leaves the view to SimpleAdapter's default binding.
            return false;
        }
    }

    public class NoteItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            activity.closeOpenWindows();
            // StudyingIndex tells the notes screen which entry of m_noteslist to open, the same
            // way showNotes sets 0 for a single note.
            unitInfo.StudyingIndex = position;
            activity.navController.navigate(R.id.id_notesmain, null, null);
        }
    }

}

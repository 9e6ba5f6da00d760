/*
 * Shows a unit's sentence patterns in a list, fetching them from the server when the unit has none
 * yet. onViewCreated either binds the list already held on the current unit, or shows a waiting
 * popup and starts a request. The reply arrives in onResult, which fills that same list, binds it
 * and closes the popup. The adapter reads the unit's list directly, and tapping a row records its
 * position on the unit before navigating to the pattern detail destination. The popup field is
 * shared by onViewCreated, onResult and onStop; each of the last two dismisses it and sets it to
 * null.
 */
package com.nordetor.mjxgnyytbx.columns.pattern;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.ui.ServerRequest;
import auth.model.UserProfile;
import util.ExerciseUtils;

public class patternList extends BaseFragment {
    public ListView listView;

    /**
     * Captured once, when the fragment is constructed, so it keeps the unit that was current then
     * even if MainApp.currentBook.currentUnit changes later; it may be null, which onViewCreated
     * checks.
     */
    public final BookInfo.UnitInfo unitInfo;

    public patternList() {
        unitInfo = MainApp.currentBook.currentUnit;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes the waiting popup when the fragment stops so it does not remain over the window;
        // nulling it stops onResult from dismissing it a second time.
        if (popupWindow != null){
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        text = "PatternList";
        return inflater.inflate(R.layout.fragment_videolist, container, false);
    }

    @Override
    public void onViewCreated(View view,
                              Bundle savedInstanceState) {
        // Without a unit there is nothing to show or request, so this returns with a toast before
        // the base class setup runs.
        if(unitInfo==null){
            Toast.makeText(getContext(),"单元信息出错。",Toast.LENGTH_LONG).show();
            return;
        }
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles("重点句型", unitInfo.unitname);

        listView = rootView.findViewById(R.id.lvSectionlist);

        // A non-empty cached list is bound at once; a null list or one with size 0 starts a fresh
        // fetch instead.
        if(unitInfo.m_patternlist!=null && unitInfo.m_patternlist.size()>0) {

            bindPatternList();

        }
        else {
            // A focusable popup centred on the decor view acts as a waiting indicator while the
            // request runs.
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            View contentView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
            popupWindow.setContentView(contentView);
            popupWindow.showAtLocation(getActivity()
                            .getWindow().getDecorView(),
                    Gravity.CENTER, 0, 0);

            if (unitInfo.m_patternlist != null) {
                unitInfo.m_patternlist.clear();
                unitInfo.m_patternlist.trimToSize();
                unitInfo.m_patternlist = null;
            }
            // A new empty list must exist before the request, because onResult appends rows to it
            // without checking for null; an empty list that was already there is replaced, not
            // reused.
            unitInfo.m_patternlist = new ArrayList<>();

            ServerRequest task = new ServerRequest(activity);
            // The request carries funcid 150, and onResult only handles replies whose funcno is
            // 150.
            final HashMap map1 = ExerciseUtils.singleEntryMap("funcid", String.valueOf(150));
            ExerciseUtils.putIntAndSend(MainApp.currentBook.currentUnit._id, map1, "unitid", task, map1);

            task.mode = 1;
            task.url = "https://api.school.example/v3/Lesson/patternlist";
            task.executeOnExecutor(ServerRequest.cachedExecutor);
        }

    }

    @Override
    public void onResult(int funcno, String code, JSONArray jsonArray,
                                String mycode, byte[] responseBody) {
        if (funcno == 150) {
            if (jsonArray != null) {

                // Each row is an array holding the pattern's columns in a fixed order
                for (int i = 0; i < jsonArray.length(); i++) {
                    UserProfile item = new UserProfile();
                    JSONArray jo = jsonArray.optJSONArray(i);

                    // Columns 0 and 7 are read as ints defaulting to 0, and every other column is
                    // read as a string defaulting to empty, so short rows still produce an item.
                    // For example, a row with three entries gives an id, word and meaning, with
                    // empty media and note fields and flag 0.
                    int id = jo.optInt(0,0);
                    String value1 = jo.optString(1,"");
                    String value2 = jo.optString(2,"");

                    String value3 = jo.optString(3,"");
                    String value4 = jo.optString(4,"");
                    String value5 = jo.optString(5,"");
                    String value6 = jo.optString(6,"");
                    int flag = jo.optInt(7,0);
                    String value8 = jo.optString(8,"");
                    String value9 = jo.optString(9,"");
                    String value10 = jo.optString(10,"");
                    String value11 = jo.optString(11,"");
                    String value12 = jo.optString(12,"");


                    item.name = id;
                    item.word = value1;
                    item.meaning = value2;
                    item.audioName = value3;
                    item.audioUrl = value4;
                    item.imageName = value5;
                    item.imageUrl = value6;
                    item.flag = flag;
                    item.videoName = value8;
                    item.videoUrl = value9;
                    item.notes = value10;
                    item.value11 = value11;
                    item.value12 = value12;
                    unitInfo.m_patternlist.add(item);
                }

                // If rows were added the list is bound; a reply with an empty array leaves the
                // list empty and shows a toast instead.
                if (unitInfo.m_patternlist.size() > 0)
                    bindPatternList();
                else
                    Toast.makeText(activity, "内容整理中...", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, "未获取到句型！", Toast.LENGTH_SHORT).show();
            }

            // The popup is closed whether rows arrived or not, so a null reply does not leave the
            // waiting indicator showing.
            if (popupWindow != null){
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    public final void bindPatternList() {
        // The adapter is given the unit's own list, so what the list view displays is whatever
        // m_patternlist holds.
        PatternAdapter adapter = new PatternAdapter(activity, unitInfo.m_patternlist);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new BaseListFragment());
    }

    public class BaseListFragment implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            UserProfile item  = (UserProfile) adapterView.getItemAtPosition(i);
            if (null == item) {
                return;
            }
            activity.playClickSound();
            // The tapped position is stored on the unit before navigating; it indexes
            // m_patternlist directly because the adapter maps each position straight onto that
            // list.
            unitInfo.StudyingIndex = i;
            activity.navController
                    .navigate(R.id.id_patternmain, null, null);
        }
    }

    public static class PatternAdapter extends BaseAdapter {
        public final ArrayList<UserProfile> patterns;
        public LayoutInflater inflater;

        public PatternAdapter(Context context, ArrayList<UserProfile> patternlist) {
            this.patterns = patternlist;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows, so the list view shows nothing instead of failing.
            return patterns != null ? patterns.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return patterns.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PatternAdapter.ViewHolder holder;
            // A row is inflated only when no recycled view is offered; a recycled row reuses the
            // ViewHolder kept in its tag, which saves repeating the findViewById lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_pattern, parent, false);

                holder = new PatternAdapter.ViewHolder();
                holder.shownText = convertView.findViewById(R.id.tvShowen);
                holder.cnText = convertView.findViewById(R.id.tvTxtcn);

                convertView.setTag(holder);
            } else {
                holder = (PatternAdapter.ViewHolder) convertView.getTag();
            }
            UserProfile item = patterns.get(position);

            // Each row shows the pattern text and its meaning, which onResult filled from columns
            // 1 and 2 of the server row.
            holder.shownText.setText(item.word);
            holder.cnText.setText(item.meaning);
            return convertView;
        }

        public static class ViewHolder {
            public TextView shownText,cnText;
        }
    }
}

/*
 * Shows a list of units for one book section, fetched from the server on first display and kept in
 * the units field afterwards. onViewCreated either binds the cached units or sends a request whose
 * reply comes back through onResult under code 120. onResult builds a UnitInfo per row, gives each
 * a progress value and binds the list. UnitAdapter renders the rows, and UnitClickListener opens a
 * unit whose progress is above zero or shows a purchase dialog otherwise.
 */
package com.nordetor.mjxgnyytbx.columns.pindu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;

import java.util.ArrayList;

import org.json.JSONArray;

import app.agreement.dialog.policy.PurchaseDialog;
import auth.model.GameState;
import auth.model.UnitInfo;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.ui.ServerRequest;

public class PDHome extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        text = "PDHome";
        return inflater.inflate(R.layout.fragment_pinduhome, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        activity.setTitles(MainApp.currentBook.hintSelectBook,"自然拼读");

        listView = (ListView)rootView.findViewById(R.id.lvPindu);
        // An empty or null list triggers a request; the reply fills units and binds the adapter
        // later, in onResult, so the list stays empty until then.
        if(units == null || units.size() <= 0) {
            //检查单元信息
            ServerRequest req = new ServerRequest(activity);
            // The 120 sent here is the code that onResult switches on to recognise this reply.
            req.requestSmallUnit(String.valueOf(120), "511");

        } else {
            if(units != null && units.size() > 0) {
                UnitAdapter unitAdp = new UnitAdapter(getContext(), units);
                listView.setAdapter(unitAdp);
                listView.setOnItemClickListener(new UnitClickListener());
            } else {
                Toast.makeText(getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
            }
        }
    }

    public class UnitClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int i, long l) {
            UnitInfo unit = (UnitInfo)av.getItemAtPosition(i);
            if(unit ==  null) return;

            // Zero or negative progress marks a locked unit, matching the lock icon that the
            // adapter shows.
            if(unit.progress <= 0) {
                new PurchaseDialog(activity).show();
            }
            else {
                activity.closeOpenWindows();

                // The chosen unit is handed to the next screen through the static GameState
                // fields, so they must be set before navigate is called.
                GameState.gameId = String.valueOf(unit.unitId);
                GameState.title = unit.unitName;
                activity.navController.navigate(R.id.id_pindumain, null, null);
            }

        }
    }

    @Override
    public void onResult(int code, String message, JSONArray arr, String tokenAuth, byte[] strm){
        switch (code) {
            case 120:
                if(arr != null){
                    units = new ArrayList<>();
                    // Each row is itself a JSON array read by position: 0 id, 1 name, 4 sequence;
                    // missing cells fall back to 0 or an empty string.
                    for(int r=0; r<arr.length(); r++){
                        JSONArray data = arr.optJSONArray(r);
                        int id = data.optInt(0, 0);
                        String name = data.optString(1, "");
                        String en_words = data.optString(2, "");
                        String en_longtext = data.optString(3, "");
                        int seq = data.optInt(4, 0);

                        UnitInfo unit = new UnitInfo();
                        unit.unitId = id;
                        unit.unitName = name;
                        unit.sequence = seq;
                        // autoNextPaused wins over everything and sets 102. Otherwise a loaded
                        // book gives 101, and an unloaded one gives 2 minus the sequence: sequence
                        // 1 gives 1 (open), sequence 2 gives 0 and sequence 3 gives -1 (both
                        // locked).
                        if(MainApp.autoNextPaused){
                            unit.progress = 102;
                        } else {
                            unit.progress = MainApp.currentBook.isLoaded ? 101 : (2 - unit.sequence);
                        }
                        units.add(unit);
                    }

                    // The last parsed unit is always dropped, so a reply with one row shows the
                    // no-units toast, and three rows show two units.
                    if(units.size() > 1) {
                        units.remove(units.size() - 1);
                        UnitAdapter unitAdp = new UnitAdapter(getContext(), units);
                        listView.setAdapter(unitAdp);

                        listView.setOnItemClickListener(new UnitClickListener());
                    } else {
                        Toast.makeText(getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    /**
     * Wraps the shared units list without copying it, so the rows reflect later changes to that
     * list once the adapter is notified.
     */
    public static class UnitAdapter extends BaseAdapter {
        public ArrayList<UnitInfo> units = null;
        public LayoutInflater inflater = null;

        public UnitAdapter(Context context, ArrayList<UnitInfo> units ) {
            this.units = units;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return  this.units.size();
        }

        @Override
        public Object getItem(int i) {
            return this.units.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position serves as the id, because the row has no stable id of its own.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            UnitAdapter.UnitViewHolder viewHolder;
            // Only new rows are inflated and given a holder; recycled rows reuse the holder stored
            // in their tag.
            if (view == null) {
                view = this.inflater.inflate(R.layout.item_simpleunit, parent, false);

                viewHolder = new UnitAdapter.UnitViewHolder();
                viewHolder.nameView = view.findViewById(R.id.tvUnitName);
                viewHolder.lockView = view.findViewById(R.id.llLock);
                view.setTag(viewHolder);
            } else {
                viewHolder = (UnitAdapter.UnitViewHolder)view.getTag();
            }

            //绑定数据
            UnitInfo unit = this.units.get(i);
            viewHolder.nameView.setText(unit.unitName);
            // Visibility is set in both branches, because a recycled row may still carry the lock
            // state of the unit it showed before.
            if(unit.progress <= 0) {
                viewHolder.lockView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.lockView.setVisibility(View.GONE);
            }
            return view;
        }

        public static class UnitViewHolder {
            public TextView nameView;
            public LinearLayout lockView;
        }
    }

    /**
     * Kept between view creations, so returning to this screen rebinds these units without a new
     * request.
     */
    public ArrayList<UnitInfo> units;
    public ListView listView;

}

/*
 * Shows the current book's game levels as a grid, plus a "continue" panel with the overall
 * progress, both filled from one server request with funcid 122. onViewCreated shows a waiting
 * popup, sends the request on an executor and wires up an empty grid. The reply arrives in
 * onResult, which turns each row into a WordItem or into the panel's summary values, refreshes the
 * grid and dismisses the popup. Tapping a level or the panel either opens a PurchaseDialog or sets
 * static GameState fields and navigates to the link or cross game screen, chosen by sectionIndex.
 */
package com.nordetor.mjxgnyytbx.columns.games;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.utilitis.AutoRowHeightGridView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

import util.ExerciseUtils;
import app.agreement.dialog.policy.PurchaseDialog;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.ui.ServerRequest;
import auth.model.GameState;
import auth.model.WordItem;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;

public class gameUnit extends BaseFragment {
    /**
     * Holds only the level rows of the reply, in server order; each item's index equals its
     * position here, and the click handler hands this same list object to GameState.levels.
     */
    public ArrayList<WordItem> items;
    public GameUnitAdapter adapter;
    public LinearLayout continueLayout;
    public TextView continueCountView, continueRateView;

    /**
     * Kept from onCreateView so the adapter's getView can inflate grid cells later.
     */
    public LayoutInflater inflater;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissing here keeps the waiting popup from staying on screen when the view goes away
        // before the reply arrives.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored before inflating because GameUnitAdapter uses this field rather than a context of
        // its own.
        this.inflater = inflater;
        text = "GameUnit";
        return inflater.inflate(R.layout.fragment_gameunit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(MainApp.currentBook.hintSelectBook, "单词游戏");

        continueLayout = rootView.findViewById(R.id.llContinue);
        continueCountView = rootView.findViewById(R.id.tvContinueCount);
        continueRateView = rootView.findViewById(R.id.tvContinueRate);

        // Stays hidden until onResult fills it and attaches its click listener, so it cannot be
        // tapped with stale values.
        continueLayout.setVisibility(View.INVISIBLE);

        //显示等待弹窗
        popupWindow = new PopupWindow();
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        View contentView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
        popupWindow.setContentView(contentView);

        // Centred over the activity's decor view; it is closed in onResult or in onDestroyView,
        // whichever runs first.
        popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        items = new ArrayList<>();

        ServerRequest serverRequest = new ServerRequest(activity);
        String funcId = String.valueOf(122);
        String gameType = String.valueOf(MainApp.currentBook.sectionIndex);
        HashMap<String, String> params = ExerciseUtils.pairMap("funcid", funcId, "marketid", "C");
        // The request carries funcid 122, marketid C, the book id and a gametype taken from
        // sectionIndex, and is signed before it is sent.
        ExerciseUtils.putIntAndPair(MainApp.currentBook.curBook, params, "bookid", "gametype", gameType);
        serverRequest.signParams(params);
        serverRequest.mode = 1;
        serverRequest.url = "https://api.example/v3/game/gameunit";
        // Runs off the main thread; its reply comes back through onResult with funcId 122.
        serverRequest.executeOnExecutor(ServerRequest.cachedExecutor);

        AutoRowHeightGridView gridView = rootView.findViewById(R.id.gvGameUnit);
        adapter = new GameUnitAdapter();
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new ItemClickListener());
        // Column count is MainApp.screenWidth divided by 78dp in pixels, using integer division.
        // At density 3 that is 1080 / 234 = 4 columns.
        gridView.setNumColumns(MainApp.screenWidth / AppUtils.dpToPx(activity, 78));
    }

    @Override
    public void onResult(int funcId, String userCode, JSONArray datas, String params, byte[] bytes) {
        // Replies for any other funcId are ignored and leave the popup up.
        if (funcId == 122) {
            int level = 0, rate = 0;
            // A null datas leaves the grid empty, but the panel is still shown with zero values
            // and the popup is dismissed.
            if (datas != null) {
                for (int i = 0; i < datas.length(); i++) {
                    JSONArray child = datas.optJSONArray(i);
                    // Each row is read as an array of status, type, title, rate and duration; a
                    // missing status defaults to -1, which counts as locked.
                    int index = child.optInt(0, -1);
                    int type = child.optInt(1, 0);
                    String text = child.optString(2, "");
                    int levelRate = child.optInt(3, 0);
                    int dura = child.optInt(4, 0);
                    // A type 0 row is the summary rather than a level; if several come, the last
                    // one wins.
                    if (type == 0) {
                        level = dura;
                        rate = levelRate;
                    } else {
                        WordItem item = new WordItem();
                        item.title = text;
                        // The rate arrives in hundredths of a percent and is cut by integer
                        // division, so 8750 shows as 87%, and 0 shows as --.
                        item.rate = levelRate == 0 ? "--" : (levelRate / 100) + "%";
                        // The duration is in seconds, so 125 shows as 2'5" with the seconds not
                        // zero-padded, and 0 shows as --.
                        item.time = dura == 0 ? "--" : (dura / 60) + "'" + (dura % 60) + "\"";
                        item.status = index;
                        item.type = type;
                        item.index = items.size();
                        items.add(item);
                    }
                }
            }

            adapter.notifyDataSetChanged();

            continueLayout.setVisibility(View.VISIBLE);

            continueCountView.setText("已连过" + level + "关");
            // Division binds before concatenation, so a rate of 9234 shows as 92%.
            continueRateView.setText("总正确率" + rate / 100 + "%");

            FrameLayout layout = rootView.findViewById(R.id.flContinueTitle);
            // The lock overlay uses the same condition the click handler below checks, so the icon
            // matches what a tap does.
            layout.setForeground(MainApp.currentBook.isLoaded || MainApp.autoNextPaused ? null : getResources().getDrawable(R.drawable.ic_locked));

            continueLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!MainApp.currentBook.isLoaded && !MainApp.autoNextPaused) {
                        PurchaseDialog dialog = new PurchaseDialog(activity);
                        dialog.show();
                    } else {
                        activity.closeOpenWindows();
                        // Continue mode is marked by gameId "0" and mode -100, and the run
                        // counters start from zero.
                        GameState.gameId = "0";
                        GameState.mode = -100;

                        GameState.index = 0;
                        GameState.correctCount = 0;
                        GameState.totalCount = 0;
                        // sectionIndex 0 goes to the link game; any other value goes to the cross
                        // game.
                        if (MainApp.currentBook.sectionIndex == 0) {
                            activity.navController.navigate(R.id.id_gamelink, null, null);
                        } else {
                            activity.navController.navigate(R.id.id_gamecross, null, null);
                        }
                    }
                }
            });

            // The popup may already be null if onDestroyView ran first.
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    public class GameUnitAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Always null; the click handler reads items directly by position instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Cells are recycled, and the holder caches their child views so findViewById runs
            // only once per new cell.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_gameunit, parent, false);
                holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.tvTitle);
                holder.rateView = (TextView) convertView.findViewById(R.id.tvRate);
                holder.timeView = (TextView) convertView.findViewById(R.id.tvTime);
                holder.frame = (FrameLayout) convertView.findViewById(R.id.flGameUnit);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            WordItem item = items.get(position);
            // One part gives only a name; two or three parts give a name and a code; any other
            // count keeps the whole title as the name.
            ArrayList<String> array = AppUtils.splitName(item.title);
            String name, code = "";
            if (array.size() == 1) {
                name = array.get(0);
            } else if (array.size() == 2 || array.size() == 3) {
                name = array.get(0);
                code = array.get(1);
            } else {
                name = item.title;
            }
            code = code.replace("-", "");
            // Without a code, the name is cut to its first two space-separated words, so "Unit 3
            // Food" shows as "Unit 3"; with a code, the name is joined to the code with a space
            // through ExerciseUtils.concat3.
            if ("".equals(code)) {
                String[] items = name.split(" ");
                name = items.length <= 1 ? items[0] : items[0] + " " + items[1];
            } else {
                name = ExerciseUtils.concat3(name, " ", code);
            }
            holder.titleView.setText(name);
            holder.rateView.setText(item.rate);
            holder.timeView.setText(item.time);
            // Levels with a status of zero or below get the lock overlay, matching the purchase
            // check in ItemClickListener.
            holder.frame.setForeground(item.status > 0 ? null : getResources().getDrawable(R.drawable.ic_locked));
            return convertView;
        }

        public class ViewHolder {
            public TextView titleView, rateView, timeView;
            public FrameLayout frame;
        }
    }

    public class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            WordItem item = items.get(position);
            if (item == null) {
                return;
            }
            // A locked level only opens the purchase dialog and leaves GameState unchanged.
            if (item.status <= 0) {
                //弹窗提示购买
                PurchaseDialog dialog = new PurchaseDialog(activity);
                dialog.show();
            } else {
                activity.closeOpenWindows();
                GameState.levels = items;
                GameState.gameId = String.valueOf(item.type);
                // mode carries the level's position in items, and index -1 separates this path
                // from continue mode, which sets index to 0.
                GameState.mode = item.index;
                GameState.index = -1;
                if (MainApp.currentBook.sectionIndex == 0) {
                    activity.navController.navigate(R.id.id_gamelink, null, null);
                } else {
                    activity.navController.navigate(R.id.id_gamecross, null, null);
                }
            }
        }
    }
}

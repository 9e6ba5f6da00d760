/*
 * Shows a list of letter items fetched from a server and plays the video of the chosen item in an
 * embedded player. The fragment sends request 136 when its view is created. onResult turns the
 * reply rows into LetterItem objects, binds them to a grid and selects the first one. selectItem
 * is the single place that switches the video; the grid adapter and click listener both read the
 * shared items list and its selected flags. Playback position is kept in savedPosition across
 * pause, resume and the full-screen activity.
 */
package com.nordetor.mjxgnyytbx.columns.pindu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.columns.video.FilmPlayOnActivity;
import com.nordetor.mjxgnyytbx.utilitis.AutoRowHeightGridView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

import app.agreement.dialog.policy.PurchaseDialog;
import models.LetterItem;
import auth.model.GameState;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.ui.ServerRequest;
import util.ExerciseUtils;

/**
 * Fragment holding the grid, the player and the selection state that the inner adapter and click
 * listener read and change.
 */
public class PDMain extends BaseFragment {
    public AutoRowHeightGridView gridView;
    public ArrayList<LetterItem> items;
    public FollowCompletionListener adapter;
    /**
     * -1 means nothing has been selected yet; onResume only restarts playback once selectItem has
     * set a real index.
     */
    public int currentIndex = -1;
    public static final int DEFAULT_INDEX = 0;
    public VideoView videoView;
    public TextView titleText;
    public String videoPath;
    public String itemTitle;
    public ProgressBar loadingBar;
    public MediaController mediaController;
    /**
     * Milliseconds to seek to on resume; written by onPause and by onActivityResult.
     */
    public int savedPosition = 0;

    @Override
    public void onResume() {
        super.onResume();
        if (videoView != null && currentIndex != -1 && items != null) {
            videoView.seekTo(savedPosition);
            videoView.start();
        }
    }

    @Override
    public void onPause() {
        // Position is read after pausing so the stored value matches the frame shown when the
        // fragment returns.
        super.onPause();
        videoView.pause();
        savedPosition = videoView.getCurrentPosition();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "PDMain";
        return inflater.inflate(R.layout.fragment_letterinduction, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles("", GameState.STATE_LETTER);

        titleText = rootView.findViewById(R.id.tt_tv);
        videoView = rootView.findViewById(R.id.video_view);
        mediaController = new MediaController(activity);
        Button videoFull = rootView.findViewById(R.id.qp_bt);
        gridView = rootView.findViewById(R.id.gridView);
        loadingBar = rootView.findViewById(R.id.pbLoading);

        activity.setTitles(null, GameState.STATE_LETTER);
        // The task id 136 sent here is the same id onResult switches on.
        new ServerRequest(activity).sendRequestWithParam(String.valueOf(136), GameState.gameId);

        // The controller is anchored to the video view before being attached, so its bar is laid
        // out over the player.
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Hides the spinner that selectItem shows before each new video starts loading.
                loadingBar.setVisibility(View.GONE);
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Skips showing the controls when playback ends while the fragment is not resumed.
                if (!resumed) {
                    return;
                }
                mediaController.show();
            }
        });
        videoFull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoView.pause();
                // Opens full-screen playback at the current position; request code 11 is what
                // onActivityResult matches to take a position back.
                Intent in = new Intent(activity, FilmPlayOnActivity.class);
                in.putExtra("title", itemTitle);
                in.putExtra("url", videoPath);
                in.putExtra("time", videoView.getCurrentPosition());
                startActivityForResult(in, 11);
            }
        });
    }

    @Override
    public void onResult(int taskId, String url, JSONArray response, String errorMsg, byte[] responseBytes) {
        switch (taskId) {
            case 136:
                if (response != null) {
                    items = new ArrayList<>();
                    for (int index = 0; index < response.length(); index++) {
                        LetterItem item = new LetterItem();
                        // Each reply element is itself an array read by column index, with missing
                        // columns falling back to 0 or an empty string. Only column 1 (title),
                        // column 8 (stored as fileName) and column 9 (stored as url) reach the
                        // LetterItem; the other columns are read but not kept.
                        JSONArray object = response.optJSONArray(index);
                        int unitId = object.optInt(0, 0);
                        String title = object.optString(1, "");
                        String name = object.optString(2, "");
                        String sound = object.optString(3, "");
                        String audios = object.optString(4, "");
                        String texts = object.optString(5, "");
                        String pdfs = object.optString(6, "");
                        String avs = object.optString(7, "");
                        String videoLink = object.optString(8, "");
                        String videoTime = object.optString(9, "");
                        String mediaLength = object.optString(10, "");
                        String level = object.optString(11, "");
                        String wordSound = object.optString(12, "");
                        String wordName = object.optString(13, "");
                        item.title = title;
                        item.fileName = videoLink;
                        item.url = videoTime;
                        name.replace("|", "\r\n");
                        items.size();
                        items.add(item);
                    }
                    // With an empty reply, no adapter or click listener is attached and nothing is
                    // selected.
                    if (items.size() > 0) {
                        // The first item is flagged before the adapter is built so its first draw
                        // already shows it highlighted.
                        items.get(DEFAULT_INDEX).selected = true;
                        adapter = new FollowCompletionListener(activity, items);
                        gridView.setAdapter(adapter);
                        gridView.setOnItemClickListener(new GameFinishListener());
                        selectItem(DEFAULT_INDEX);
                    }
                }
                break;
        }
    }

    /**
     * Selecting an index at 3 or above while the content is locked only shows the purchase dialog,
     * leaving the current video, highlight and title as they were, although currentIndex has
     * already moved.
     */
    public final void selectItem(int position) {
        currentIndex = position;
        // From the fourth item on, a purchase is needed unless the content is unlocked
        if (currentIndex >= 3 && !MainApp.currentBook.isLoaded && !MainApp.autoNextPaused) {
            PurchaseDialog dialog = new PurchaseDialog(activity);
            dialog.show();
        } else {
            LetterItem courseCompletionListener = items.get(currentIndex);
            titleText.setText(courseCompletionListener.title);
            itemTitle = courseCompletionListener.title;
            // Records the studied item under a key made from "ItemStudied" plus the activity's
            // stateCounter, so each counter value keeps its own entry.
            SharedPreferences.Editor editor = ExerciseUtils.preferencesEditor(activity, "", Context.MODE_PRIVATE);
            String msgGoodStudyStr = ExerciseUtils.newBuilder("ItemStudied").append(activity.stateCounter).toString();
            editor.putString(msgGoodStudyStr, ExerciseUtils.newBuilder("您学习了字母组合“").append(itemTitle).append("").toString());
            editor.apply();
            // Play the cached file if present, otherwise stream through the proxy
            videoPath = MainApp.videoCacheDir + MainApp.currentBook.curBook + "_" + courseCompletionListener.fileName;
            File videoFile = new File(videoPath);
            // A missing or zero-length cache file counts as not cached.
            if (!videoFile.exists() || videoFile.length() <= 0) {
                videoPath = courseCompletionListener.url;
                String fileName = courseCompletionListener.fileName;
                // The remote url from column 9 gets "&filename=" plus the file name appended, so
                // it is expected to already carry a query string, and the result is routed through
                // the app's proxy server.
                videoPath = MainApp.getProxyServer().getProxyUrl(videoPath + "&filename=" + fileName);
            }
            // Keeps exactly one item flagged as selected, which getView uses for the highlight
            // colour.
            for (int i = 0; i < items.size(); i++) {
                items.get(i).selected = i == currentIndex;
            }
            // Stops the current video before the new path is set.
            if (videoView.isPlaying()) {
                videoView.pause();
            }
            loadingBar.setVisibility(View.VISIBLE);
            videoView.setVideoPath(videoPath);
            videoView.start();
            // Redraws the grid so the highlight moves to the newly chosen item.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Grid adapter over the fragment's item list; it draws each item's title, its selection colour
     * and a lock overlay.
     */
    public class FollowCompletionListener extends BaseAdapter {
        public LayoutInflater inflater;
        public ArrayList<LetterItem> items;

        public FollowCompletionListener(Context context, ArrayList<LetterItem> objects) {
            items = objects;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View convert = convertView;
            ViewHolder holder;
            // Inflates a new cell only when no recycled view is given, storing its child views in
            // a ViewHolder tag for reuse.
            if (convert == null) {
                convert = inflater.inflate(R.layout.item_letters, parent, false);
                holder = new ViewHolder();
                holder.titleView = convert.findViewById(R.id.tv);
                holder.layout = convert.findViewById(R.id.ll);
                convert.setTag(holder);
            } else {
                holder = (ViewHolder) convert.getTag();
            }
            final LetterItem item = items.get(position);
            // The lock overlay uses the same condition as selectItem, so cells from index 3 on
            // show it exactly when selecting them would open the purchase dialog.
            holder.layout.setVisibility(position >= 3 && !MainApp.currentBook.isLoaded && !MainApp.autoNextPaused ? View.VISIBLE : View.GONE);
            holder.titleView.setText(item.title);
            // A recycled cell is always recoloured, so a stale highlight cannot carry over from
            // another position.
            holder.titleView.setBackgroundColor(item.selected ? getResources().getColor(R.color.colorAccent) : Color.WHITE);
            return convert;
        }

        public class ViewHolder {
            public LinearLayout layout;
            public TextView titleView;
        }
    }

    /**
     * Forwards taps on grid cells to selectItem.
     */
    public class GameFinishListener implements AdapterView.OnItemClickListener {
        public GameFinishListener() {
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            LetterItem event = (LetterItem) parent.getItemAtPosition(position);
            // A tap on a position with no item is ignored.
            if (event == null) {
                return;
            }
            selectItem(position);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int result, Intent data) {
        switch (requestCode) {
            case 11:
                savedPosition = result;
                break;
        }
    }
}

/*
 * Plays short letter videos picked from a grid, using a list fetched from the server. On view
 * creation it sets up the video view with a media controller and its listeners and sends request
 * 136. onResult turns the response rows into LetterItem objects, binds them to the grid and plays
 * the first one through playLetter. playLetter puts letters from index 3 on behind a purchase
 * dialog unless the book is loaded or autoNextPaused is set, records the studied letter in shared
 * preferences, and plays a cached local file or a proxied URL. savedPosition carries the playback
 * position across pause and resume.
 */
package com.nordetor.mjxgnyytbx.columns.letter;

import ui.CompletionListener;
import ui.MediaPreparedListener;
import ui.UnitAdapter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.columns.video.ItemClickListener;
import com.nordetor.mjxgnyytbx.utilitis.AutoRowHeightGridView;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.ui.ServerRequest;

import app.agreement.dialog.policy.PurchaseDialog;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

import models.LetterItem;

import util.ExerciseUtils;

import actions.BackClickListener;

public class LetterInduction extends BaseFragment {
    public AutoRowHeightGridView gridView;
    public VideoView videoView;
    public ProgressBar loadingBar;
    public TextView wordText;
    public MediaController mediaController;
    public ArrayList<LetterItem> items;
    public UnitAdapter adapter;
    public String currentLetter;

    /**
     * Index last passed to playLetter; it is -1 until the letter list has arrived.
     */
    public int currentIndex = -1;
    public String videoPath;

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        text = "LetterInduction";
        return layoutInflater.inflate(R.layout.fragment_letterinduction, viewGroup, false);
    }

    /**
     * Playback position in milliseconds to resume from; 0 means onResume starts nothing.
     */
    public int savedPosition = 0;

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request code 11 the result code itself is stored as the position, so the next
        // onResume seeks there and restarts playback.
        if (requestCode == 11) {
            savedPosition = resultCode;
        }
    }


    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        activity.setTitles(MainApp.currentBook.hintSelectBook, "字母入门");

        wordText = rootView.findViewById(R.id.tt_tv);
        videoView = rootView.findViewById(R.id.video_view);
        gridView = rootView.findViewById(R.id.gridView);
        loadingBar = rootView.findViewById(R.id.pbLoading);
        Button back = rootView.findViewById(R.id.qp_bt);

        // The letter list is requested each time the view is created; the grid stays empty until
        // onResult handles code 136.
        new ServerRequest(activity).sendRequestWithParam(String.valueOf(136), "13577");

        mediaController = new MediaController(activity);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);

        videoView.setOnCompletionListener(new CompletionListener(26, this));
        videoView.setOnPreparedListener(new MediaPreparedListener(21, this));
        back.setOnClickListener(new BackClickListener(this));
    }

    @Override
    public final void onPause() {
        super.onPause();
        videoView.pause();
        // The position is read after pausing so that onResume can seek back to the same point.
        savedPosition = videoView.getCurrentPosition();
    }

    @Override
    public final void onResume() {

        super.onResume();
        // A zero position, as on the first resume before any playback, skips the seek, so nothing
        // starts here; the first video is started by playLetter instead.
        if (savedPosition != 0) {
            videoView.seekTo(savedPosition);
            videoView.start();
        }
    }

    @Override
    public final void onResult(int responseCode, String api_called, JSONArray jSONArray, String result, byte[] data) {
        if (responseCode == 136) {//获取字母信息
            // A null array leaves items as it was; on the first response that is null and leads to
            // the toast below.
            if (null != jSONArray) {
                items = new ArrayList<>();

                for (int i = 0; i < jSONArray.length(); i++) {
                    LetterItem item = new LetterItem();

                    // Each row is a JSON array read by position: 1 is the title, 8 the file name
                    // and 9 the URL; the other positions are read and discarded.
                    JSONArray track = jSONArray.optJSONArray(i);
                    track.optInt(0, 0);
                    item.title = track.optString(1, "");


                    track.optString(3, "");

                    track.optString(4, "");
                    track.optString(5, "");
                    track.optString(6, "");
                    track.optString(7, "");
                    item.fileName = track.optString(8, "");
                    item.url = track.optString(9, "");
                    track.optString(10, "");
                    track.optString(11, "");
                    track.optString(12, "");
                    track.optString(13, "");

                    // index is the item's position in items, starting at 0.
                    item.index = items.size();
                    items.add(item);
                }
            }

            // Only a non-empty list is bound; currentIndex is set to 0 and the first letter starts
            // playing at once.
            if (items != null && items.size() > 0) {
                currentIndex = 0;

                adapter = new UnitAdapter(this, activity, items);
                gridView.setAdapter(adapter);
                gridView.setOnItemClickListener(new ItemClickListener(8, this));

                playLetter(0);
            } else {
                Toast.makeText(activity, "数据整理中...", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public final void playLetter(int letterIndex) {
        currentIndex = letterIndex;

        //限制：未开通的用户仅能观看前三个字母

        if (letterIndex >= 3 && !MainApp.currentBook.isLoaded && !MainApp.autoNextPaused) {
            // Example: index 3 with isLoaded and autoNextPaused both false shows the dialog, while
            // indices 0 to 2 always play. currentIndex has already been updated even when the
            // dialog is shown.
            PurchaseDialog gli = new PurchaseDialog(activity);
            gli.show();
        } else {
            LetterItem current = items.get(letterIndex);
            wordText.setText(current.title);

            currentLetter = current.title;

            // The note is stored under a key ending in activity.stateCounter, so a later letter
            // with the same counter overwrites it; apply writes it asynchronously.
            SharedPreferences.Editor editor = ExerciseUtils.preferencesEditor(activity, "YSMJFiles", 0);
            editor.putString("ItemStudied" + activity.stateCounter, "您学习了字母“" + currentLetter + "”");
            editor.apply();

            if (videoView.isPlaying()) {
                videoView.pause();
            }

            // The path joins the cache directory, the current book value and the file name with no
            // separator after the directory; e.g. a directory ending in a slash, book "b1" and
            // "a.mp4" give ".../b1_a.mp4".
            String letterPath = MainApp.videoCacheDir + MainApp.currentBook.curBook + "_" + current.fileName;//本地文件路径

            File mp3File = new File(letterPath);
            // A missing, non-file or empty local copy falls back to the proxy URL, which appends
            // the file name to url as an extra parameter after "&".
            if (mp3File.exists() && mp3File.isFile() && mp3File.length() > 0) {
                videoPath = letterPath;
            } else {
                videoPath = MainApp.getProxyServer().getProxyUrl(current.url + "&filename=" + current.fileName);
            }

            // The loading bar is shown before the new path is set and playback starts.
            loadingBar.setVisibility(View.VISIBLE);
            videoView.setVideoPath(videoPath);
            videoView.start();

            // The grid is redrawn after currentIndex has changed.
            adapter.notifyDataSetChanged();    // 通知GridView，数据已发生改变
        }

    }

}

/*
 * Shows one lesson's video with playback controls, a list of phonetic rows that each play their
 * own audio, and a continue button that fetches exercises from the server. The lesson list comes
 * from GameState.wordItems, and only its first item is read. Video and row audio are taken from a
 * cached file named after the current book when one exists with content, and otherwise streamed
 * through the proxy URL. The continue button shows a waiting popup and sends request 139; onResult
 * turns the answer into QueryState objects on the first lesson, starts cache downloads, dismisses
 * the popup and navigates. onDestroy releases the shared MediaPlayer.
 */
package com.nordetor.mjxgnyytbx.columns.phonetic;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

import app.ui.practice.player.phonetic.ErrorListener;
import app.ui.practice.player.phonetic.PhoneticReadCallback;
import app.ui.practice.player.phonetic.PreparedListener;
import app.ui.practice.player.phonetic.CompletionListener;
import auth.model.GameState;
import auth.model.PlaybackState;
import auth.model.QueryState;
import auth.model.WordItem2;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.ui.DownloadTask;
import app.agreement.dialog.policy.ui.ServerRequest;

public class PhoneticRead extends BaseFragment {
    public VideoView videoView;
    public MediaController mediaController;
    public ProgressBar loadingBar;
    /**
     * Assigned from GameState.wordItems in onViewCreated; every read here uses index 0 only.
     */
    public List<WordItem2> lessons;
    /**
     * Created on the first row tap, reset and reused for later taps, and released in onDestroy.
     */
    public MediaPlayer mediaPlayer;
    /**
     * The row last marked playing, kept so its flag can be cleared when a different row is tapped.
     */
    public PlaybackState currentItem;
    public PhoneticAdapter adapter;

    @Override
    public void onResult(int funcId, String errMsg, JSONArray resultArray, String resultString, byte[] resultBytes) {
        // Only the answer to the funcid 139 request sent by the continue button is handled; other
        // ids and a null array are ignored.
        if (funcId == 139 && resultArray != null) {
            ArrayList<QueryState> queries = new ArrayList<>();
            for(int i = 0; i<resultArray.length();i++){
                QueryState query = new QueryState();
                // Each element is itself a JSON array read by position; positions 2 and 5 are not
                // read, and missing values fall back to 0 or an empty string.
                JSONArray item = resultArray.optJSONArray(i);
                int total = item.optInt(0, 0);
                int page = item.optInt(1, 0);
                String token = item.optString(3, "");
                String filter = item.optString(4, "");
                String query1 = item.optString(6, "");
                String sortOrder = item.optString(7, "");
                String pageToken = item.optString(8, "");
                String locale = item.optString(9, "");

                // map server-side type codes to local ones
                if (page == 8) {
                    // The request asks for types 4, 8 and 17; 8 becomes 1 and 17 becomes 3, while
                    // any other value, such as 4, stays as it is.
                    page = 1;
                } else if (page == 17) {
                    page = 3;
                }

                query.total = total;
                query.pageNumber = page;
                query.token = token;
                query.filter = filter;
                query.query = query1;
                query.sortOrder = sortOrder;
                query.pageToken = pageToken;
                query.locale = locale;

                // Built like the other cache paths here: cache dir, current book, "_" and a name,
                // with sortOrder used as the name.
                String fileName = MainApp.videoCacheDir + MainApp.currentBook.curBook + "_" + sortOrder;
                // The download starts only when the path resolves inside the cache directory; the
                // query is still added to the list either way.
                if (isInsideCacheDir(fileName)) {
                    DownloadTask downloadTask = new DownloadTask(new PhoneticReadCallback(PhoneticRead.this));
                    // pageToken and the cache path are passed as the task's two arguments, on the
                    // shared cached executor.
                    downloadTask.executeOnExecutor(ServerRequest.cachedExecutor, pageToken, fileName);
                }

                queries.add(query);
            }
            // Replaces the first lesson's queries, even with an empty list.
            lessons.get(0).queries = queries;

            // Nulled after dismissing so the next continue tap builds a fresh popup.
            if(popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
            // At least one row goes to the follow screen; an empty answer shows a toast and
            // returns to the phonetic main screen.
            if(queries.size()>0)
                activity.navController.navigate(R.id.id_phoneticfollow, null, null);
            else{
                Toast.makeText(activity, "数据整理中...", Toast.LENGTH_SHORT).show();
                activity.navController.navigate(R.id.id_phoneticmain, null, null);
            }
        }
    }

    /**
     * Both paths are made canonical so ".." and links are resolved before comparing. A separator
     * is appended to the base so a sibling folder with the same start does not match: with base
     * /a/cache the prefix is /a/cache/, so /a/cache2/x gives false. An IOException also gives
     * false.
     */
    private static boolean isInsideCacheDir(String path) {
        try {
            String base = new File(String.valueOf(MainApp.videoCacheDir)).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops only a player that is still playing, then releases it and clears the field so no
        // released player is reused.
        if(mediaPlayer!=null){
            if(mediaPlayer.isPlaying()){
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        text = "PhoneticRead";
        return inflater.inflate(R.layout.fragment_phoneticread, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles("国际音标", "跟我读");
        videoView = rootView.findViewById(R.id.video_view);
        Button continueBt = rootView.findViewById(R.id.continue_bt);
        ListView lvPhonetic = rootView.findViewById(R.id.lvPhonetic);
        FrameLayout flVideo = rootView.findViewById(R.id.flVideo);
        loadingBar = rootView.findViewById(R.id.pbLoading);
        // Each tap creates a new focusable popup centred on the activity's decor view, then sends
        // the request.
        continueBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow = new PopupWindow();
                popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setFocusable(true);
                View popView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
                popupWindow.setContentView(popView);
                //设置popupWindow从那个窗口出来
                popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);

                ServerRequest request = new ServerRequest(activity);
                HashMap<String, String> params = new HashMap<>();
                // funcid 139 is the id onResult checks for; wordid is the first lesson's id, and
                // count and random are both "0".
                params.put("funcid", String.valueOf(139));
                params.put("wordid", String.valueOf(lessons.get(0).wordId));
                params.put("type", "(4,8,17)");
                params.put("count", "0");
                params.put("random", "0");
                // Called after every parameter is in the map.
                request.signParams(params);
                request.mode = 1;
                request.url = "https://app.example/v3/exerdata/wordexercises";
                request.executeOnExecutor(ServerRequest.cachedExecutor);
            }
        });
        // Assigned after the click listener is set; the listener reads lessons only when tapped.
        lessons = GameState.wordItems;
        // A null or empty list shows a toast and returns to the phonetic main screen instead of
        // building the views.
        if (lessons != null && lessons.size()>0) {
            // Without an audioFile the video frame is hidden, but the phonetic list below is still
            // set up.
            if (!TextUtils.isEmpty(lessons.get(0).audioFile)){
                mediaController = new MediaController(activity);
                mediaController.setAnchorView(videoView);
                videoView.setMediaController(mediaController);
                loadingBar.setVisibility(View.VISIBLE);

                String fileName = MainApp.videoCacheDir + MainApp.currentBook.curBook + "_" + lessons.get(0).audioFile;
                File index = new File(fileName);
                // A missing or zero-length cache file means streaming: with audioFile "a.mp4" the
                // proxied URL is audioUrl + "&filename=a.mp4".
                if (!index.exists() || index.length() <= 0) {
                    StringBuilder buffer = new StringBuilder();
                    buffer.append(lessons.get(0).audioUrl);
                    buffer.append("&filename=").append(lessons.get(0).audioFile);
                    String url = MainApp.getProxyServer().getProxyUrl(buffer.toString());
                    videoView.setVideoPath(url);
                } else {
                    videoView.setVideoPath(fileName);
                }
                // start followed at once by pause leaves the video paused at its start with the
                // controller shown.
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        loadingBar.setVisibility(View.GONE);
                        videoView.start();
                        videoView.requestFocus();
                        videoView.pause();
                        mediaController.show();
                    }
                });
                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // destroyed is inherited; a completion arriving after the fragment is torn
                        // down does nothing.
                        if (destroyed) {
                            return;
                        }
                        mediaController.show();
                    }
                });
            }else
                flVideo.setVisibility(View.GONE);
            // The adapter holds this same list, so playing flags changed by the click handler show
            // after notifyDataSetChanged.
            ArrayList<PlaybackState> playbackStates = lessons.get(0).playbackList;
            adapter = new PhoneticAdapter(getContext(), playbackStates);
            lvPhonetic.setAdapter(adapter);
            lvPhonetic.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    PlaybackState item = (PlaybackState) parent.getItemAtPosition(position);
                    if (item == null) {
                        return;
                    }
                    // Rows whose fileName or url has 3 characters or fewer do nothing on tap, the
                    // same test the adapter uses to hide the play icon.
                    if (item.fileName.length() > 3 && item.url.length() > 3) {
                        String fileName;
                        ImageView playIv = view.findViewById(R.id.play_iv);
                        // The previous row's flag is cleared before the new row is set, so after
                        // the refresh at most one of these two rows shows the pause icon.
                        if(currentItem!=null)
                            currentItem.playing = false;
                        item.playing = true;
                        currentItem = item;
                        adapter.notifyDataSetChanged();

                        // Same cache naming and streaming fallback as the video, using the row's
                        // own file name and url.
                        fileName = MainApp.videoCacheDir + MainApp.currentBook.curBook + "_" + item.fileName;
                        File index = new File(fileName);
                        if (!index.exists() || index.length() <= 0) {
                            StringBuilder buffer = new StringBuilder();
                           buffer.append(item.url);
                           buffer.append("&filename=").append(item.fileName);
                            fileName = MainApp.getProxyServer().getProxyUrl(buffer.toString());
                        }
                        // One player serves every row; reset returns it to the idle state so
                        // setDataSource can be called again.
                        if(mediaPlayer == null)
                            mediaPlayer = new MediaPlayer();
                        else
                            mediaPlayer.reset();
                        try {
                            mediaPlayer.setDataSource(fileName);
                            mediaPlayer.prepareAsync();
                            // The listeners receive the fragment, the tapped row's icon, and for
                            // completion and error the tapped item.
                            mediaPlayer.setOnPreparedListener(new PreparedListener(PhoneticRead.this, playIv));
                            mediaPlayer.setOnCompletionListener(new CompletionListener(PhoneticRead.this, playIv, item));
                            mediaPlayer.setOnErrorListener(new ErrorListener(PhoneticRead.this, item));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
        else {
            Toast.makeText(activity, "数据初始化失败", Toast.LENGTH_SHORT).show();
            activity.navController.navigate(R.id.id_phoneticmain, null, null);
        }
    }

    /**
     * Feeds the phonetic list, drawing each PlaybackState row and recycling row views through a
     * ViewHolder tag.
     */
    public class PhoneticAdapter extends BaseAdapter {
        public ArrayList<PlaybackState> items;
        public LayoutInflater inflater;

        public PhoneticAdapter(Context ctx, ArrayList<PlaybackState> items) {
            this.items = items;
            inflater = LayoutInflater.from(ctx);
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
            // Row ids are just positions.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row view is inflated only when none is recycled; its holder is stored as the tag
            // so later calls skip findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_phonetic_read, parent, false);
                holder = new ViewHolder();
                holder.titleView = convertView.findViewById(R.id.tv1);
                holder.subtitleView = convertView.findViewById(R.id.tv2);
                holder.playIcon = convertView.findViewById(R.id.play_iv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            PlaybackState item = items.get(position);
            // Rows with a subtitle get a white background and HTML-rendered title and subtitle;
            // rows without get a tinted background, a plain title, and an invisible subtitle that
            // still takes its space. The title is red in both cases.
            if (!TextUtils.isEmpty(item.subtitle)) {
                convertView.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                holder.subtitleView.setVisibility(View.VISIBLE);
                holder.titleView.setText(Html.fromHtml(item.title));
                holder.titleView.setTextColor(Color.RED);
                holder.subtitleView.setText(Html.fromHtml(item.subtitle));
            } else {
                convertView.setBackgroundColor(getResources().getColor(R.color.colorPrimaryBKLT));
                holder.titleView.setText(item.title);
                holder.titleView.setTextColor(Color.RED);
                holder.subtitleView.setVisibility(View.INVISIBLE);
            }

            // Same 3-character test as the click handler, so unplayable rows show no icon.
            if (item.fileName.length() <= 3 || item.url.length() <= 3) {
                holder.playIcon.setVisibility(View.GONE);
            } else {
                holder.playIcon.setVisibility(View.VISIBLE);
            }
            // Set on every bind so a recycled view never keeps the previous row's icon.
            holder.playIcon.setImageResource(item.playing ? R.drawable.ic_pausedd:R.drawable.ic_playdd);

            return convertView;
        }

        /**
         * Keeps the three child views of one row so a recycled view is not searched again.
         */
        public class ViewHolder {
            public TextView titleView;
            public TextView subtitleView;
            public ImageView playIcon;
        }
    }
}

/*
 * Shows the phonetic "follow" drill: the page-one queries of the first word item in GameState
 * become list rows, and each row can play a reference clip, record the user's attempt and, once
 * scored, replay that attempt. A single MediaPlayer is shared by every row through playAudio,
 * which resets it before each new source and restores the previously playing icon. Recording is
 * started from a permission callback that marks the row dirty, obtains the shared recorder and
 * arms a StopTimer, which stops it after a length-based timeout unless a second tap stops it
 * first. onDestroyView releases the player and recorder and cancels the timer.
 */
package com.nordetor.mjxgnyytbx.columns.phonetic;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.utilitis.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import app.agreement.dialog.policy.ui.AudioFileHelper;
import app.agreement.dialog.policy.ui.BaseFragment;
import auth.model.GameState;
import auth.model.QueryState;
import auth.model.WordItem2;
import auth.model.QueryState;
import app.ui.practice.player.phonetic.FollowCompletionListener;
import app.ui.practice.player.phonetic.GameFinishListener;
import app.ui.practice.player.phonetic.NetworkTask;
import app.ui.practice.player.phonetic.ExerInfo;
import util.ExerciseUtils;

public class PhoneticFollow extends BaseFragment {

    /**
     * Pending auto-stop for the current recording; cancelled and nulled when a row is tapped again
     * or the view is destroyed.
     */
    public StopTimer stopTimer;
    /**
     * Page-one queries shown in the list; the adapter receives this same list, so flags set here
     * appear after notifyDataSetChanged.
     */
    public ArrayList<QueryState> items;
    /**
     * Created lazily by playAudio and reused for every clip; null after onDestroyView.
     */
    public MediaPlayer mediaPlayer;
    /**
     * Row index of the last granted recording request, or -1 before any.
     */
    public int selectedIndex;
    /**
     * Null whenever no recording is in progress, so the next recording fetches the recorder again.
     */
    public AudioFileHelper audioRecorder;
    /**
     * Icon of the clip most recently started, reset to its idle image when another clip starts.
     */
    public ImageView playingIcon;
    /**
     * Folder for recorded files, built in onViewCreated.
     */
    public String recordDir;

    // Stops the recorder once the time allowed for the current item has run out.
    public class StopTimer extends CountDownTimer {

        /**
         * The countdown's duration is the whole recording allowance; ticks are ignored.
         */
        public StopTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        public void onTick(long millisUntilFinished) {
        }

        /**
         * Skips the stop if the activity is finishing, the fragment is destroyed or the recording
         * was already stopped by a second tap.
         */
        public void onFinish() {
            if (!activity.isFinishing()
                    && !destroyed
                    && audioRecorder != null) {
                // A stop that the recorder rejects as an illegal state is logged, not rethrown, so
                // the timer callback cannot crash the app.
                try {
                    audioRecorder.stopRecording();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                audioRecorder = null;
            }
        }
    }

    /**
     * Reuses the fragment's single player, so starting a clip replaces any clip still playing;
     * loading is the icon handed to the prepared, completion and error listeners.
     */
    public static void playAudio(PhoneticFollow fragment, String initAudioPath, ImageView loading) {
        // Returns the last playing icon to its idle image, choosing the image by whether that view
        // is the row's hf_iv icon.
        if (fragment.playingIcon != null) {
            fragment.playingIcon.setImageResource(fragment.playingIcon.getId() == R.id.hf_iv ?
                    R.drawable.ic_playdd : R.drawable.ic_play_accent);
            fragment.playingIcon = null;
        }
        // reset returns an existing player to its idle state, which setDataSource requires before
        // a new source is accepted.
        if (fragment.mediaPlayer == null) {
            fragment.mediaPlayer = new MediaPlayer();
        } else {
            fragment.mediaPlayer.reset();
        }
        try {
            // initAudioPath may be a local file path or a proxy URL; preparation is asynchronous,
            // so playback is left to the prepared listener.
            fragment.mediaPlayer.setDataSource(initAudioPath);
            fragment.mediaPlayer.prepareAsync();
            fragment.mediaPlayer.setOnPreparedListener(new GameFinishListener(fragment, loading));
            fragment.mediaPlayer.setOnCompletionListener(new FollowCompletionListener(fragment, loading));
            fragment.mediaPlayer.setOnErrorListener(new ExerInfo(fragment));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Frees the media resources when the view goes away and nulls each field so the timer and
     * later calls find nothing to act on.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops playback first if a clip is still running, then releases the player.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (audioRecorder != null) {
            audioRecorder.release();
            audioRecorder = null;
        }
        // Cancelling here keeps StopTimer.onFinish from touching a released recorder.
        if (stopTimer != null) {
            stopTimer.cancel();
            stopTimer = null;
        }
    }

    /**
     * Inflates the list layout and sets the inherited text field.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "PhoneticFollow";
        return inflater.inflate(R.layout.fragment_phoneticfollow, container, false);
    }

    /**
     * Builds the record folder, wires the continue button and fills the list; if the data is
     * missing it shows a toast and navigates to the read screen instead.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles("国际音标", "练一练");

        // Path is filesDirPath, then "/book" plus the current book, then "/0/ybrecord/".
        recordDir = MainApp.filesDirPath + "/book" + MainApp.currentBook.curBook + "/0/ybrecord/";
        File dir = new File(recordDir);
        if (!dir.exists()) {
            // If the folder cannot be created the method returns before the button or list is set
            // up.
            if (!dir.mkdirs()) {
                return;
            }
        }

        Button continueButton = rootView.findViewById(R.id.continue_bt);
        ListView listView = rootView.findViewById(R.id.lvPhoneticFollow);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.navController.navigate(R.id.id_phoneticexercise, null, null);
            }
        });

        ArrayList<WordItem2> exerItems = GameState.wordItems;
        if (exerItems != null && exerItems.size() > 0) {
            items = new ArrayList<>();
            // Only queries with pageNumber 1 from the first word item are kept, in their original
            // order.
            if (exerItems.get(0).queries != null && exerItems.get(0).queries.size() > 0) {
                for (int i = 0; i < exerItems.get(0).queries.size(); i++) {
                    if (exerItems.get(0).queries.get(i).pageNumber == 1) {
                        items.add(exerItems.get(0).queries.get(i));
                    }
                }
            }

            listView.setAdapter(new PhoneticFollowAdapter(activity, items));

            // -1 means no row has been picked for recording yet.
            selectedIndex = -1;
        } else {
            Toast.makeText(activity, "数据初始化失败", Toast.LENGTH_SHORT).show();
            activity.navController.navigate(R.id.id_phoneticread, null, null);
        }
    }


    /**
     * Binds each QueryState to a row with its title, score images, replay icon, play button and
     * record button.
     */
    public class PhoneticFollowAdapter extends BaseAdapter {
        public final PhoneticFollow follow = PhoneticFollow.this;
        /**
         * The same list object as the fragment's items.
         */
        public ArrayList<QueryState> items;
        public LayoutInflater inflater;

        public PhoneticFollowAdapter(Context context, ArrayList<QueryState> items) {
            this.items = items;
            this.inflater = LayoutInflater.from(context);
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

        /**
         * Recycled views are reused through ItemHolder, so every branch sets each star and layout
         * visibility explicitly to clear a previous row's state.
         */
        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            final ItemHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.item_phonetic_follow, parent, false);
                holder = new ItemHolder();
                holder.titleText = view.findViewById(R.id.tv1);
                holder.recordingText = view.findViewById(R.id.tvRecording);
                holder.scoreStar1 = view.findViewById(R.id.iv_s1);
                holder.scoreStar2 = view.findViewById(R.id.iv_s2);
                holder.scoreStar4 = view.findViewById(R.id.iv_s4);
                holder.scoreStar5 = view.findViewById(R.id.iv_s5);
                holder.scoreStar6 = view.findViewById(R.id.iv_s6);
                holder.hfIcon = view.findViewById(R.id.hf_iv);
                holder.rowLayout = view.findViewById(R.id.ll2);
                holder.scoreLayout = view.findViewById(R.id.score_ll);
                holder.playButton = view.findViewById(R.id.plays_iv);
                holder.recordButton = view.findViewById(R.id.fayin_iv);
                view.setTag(holder);
            } else {
                holder = (ItemHolder) view.getTag();
            }

            final QueryState item = items.get(position);
            holder.titleText.setText(Html.fromHtml(item.token));

            // A row counts as scored when it has a recording path in sortKey and lastPosition is
            // not negative.
            if (item.sortKey != null && item.lastPosition >= 0) {
                holder.scoreStar1.setVisibility(View.GONE);
                holder.scoreStar2.setVisibility(View.GONE);
                holder.scoreStar4.setVisibility(View.GONE);
                holder.scoreStar5.setVisibility(View.GONE);
                holder.scoreStar6.setVisibility(View.GONE);
                // Three of the five star images are always shown: 80 or more shows 4, 5 and 6; 60
                // to 79 shows 4, 5 and 1; below 60 shows 4, 1 and 2. For example, lastPosition 72
                // shows 4, 5 and 1.
                if (item.lastPosition >= 80) {
                    holder.scoreStar4.setVisibility(View.VISIBLE);
                    holder.scoreStar5.setVisibility(View.VISIBLE);
                    holder.scoreStar6.setVisibility(View.VISIBLE);
                } else if (item.lastPosition >= 60) {
                    holder.scoreStar4.setVisibility(View.VISIBLE);
                    holder.scoreStar5.setVisibility(View.VISIBLE);
                    holder.scoreStar1.setVisibility(View.VISIBLE);
                } else {
                    holder.scoreStar4.setVisibility(View.VISIBLE);
                    holder.scoreStar1.setVisibility(View.VISIBLE);
                    holder.scoreStar2.setVisibility(View.VISIBLE);
                }
                holder.scoreLayout.setVisibility(View.VISIBLE);
                holder.hfIcon.setVisibility(View.VISIBLE);
                // Tapping the row replays the user's own recording from sortKey, animating hfIcon.
                holder.rowLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playAudio(PhoneticFollow.this, item.sortKey, holder.hfIcon);
                    }
                });
            } else {
                // Unscored rows keep the stars INVISIBLE rather than GONE, while the score block
                // and replay icon are removed.
                holder.scoreStar1.setVisibility(View.INVISIBLE);
                holder.scoreStar2.setVisibility(View.INVISIBLE);
                holder.scoreStar4.setVisibility(View.INVISIBLE);
                holder.scoreStar5.setVisibility(View.INVISIBLE);
                holder.scoreStar6.setVisibility(View.INVISIBLE);
                holder.scoreLayout.setVisibility(View.GONE);
                holder.hfIcon.setVisibility(View.GONE);
            }

            // dirty marks a row that is being recorded: it shows the pause image and the recording
            // label.
            if (item.dirty) {
                holder.recordButton.setImageResource(R.drawable.ic_pause_accent);
                holder.recordingText.setVisibility(View.VISIBLE);
            } else {
                holder.recordButton.setImageResource(R.drawable.ic_record_accent);
                holder.recordingText.setVisibility(View.GONE);
            }

            holder.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Looks for a cached clip named after book and sortOrder, e.g. book 3 and
                    // sortOrder 12 gives videoCacheDir plus "3_12".
                    String audioPath = MainApp.videoCacheDir
                            + MainApp.currentBook.curBook + "_" + item.sortOrder;
                    File file = new File(audioPath);
                    // Fall back to the proxied remote file when no local copy exists
                    if (!file.exists() || file.length() <= 0) {
                        // A missing or empty cached file makes playback go through the proxy URL
                        // of pageToken with "&filename=" and sortOrder appended.
                        audioPath = MainApp.getProxyServer().getProxyUrl(item.pageToken + "&filename=" + item.sortOrder);
                    }
                    playAudio(PhoneticFollow.this, audioPath, holder.playButton);
                }
            });

            holder.recordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Request code 9 is matched again in RecordPermissionCallback.onResult.
                    activity.requestPermissions(9, new RecordPermissionCallback(position, holder.hfIcon),
                            Manifest.permission.RECORD_AUDIO);
                }
            });

            return view;
        }

        /**
         * Caches a row's views in its tag so findViewById runs only when the row is first
         * inflated.
         */
        public class ItemHolder {
            public TextView titleText;
            public TextView recordingText;
            public ImageView scoreStar1;
            public ImageView scoreStar2;
            public ImageView scoreStar4;
            public ImageView scoreStar5;
            public ImageView scoreStar6;
            public ImageView hfIcon;
            public LinearLayout rowLayout;
            public LinearLayout scoreLayout;
            public ImageView playButton;
            public ImageView recordButton;
        }

        /**
         * Carries the tapped row's position and replay icon to the permission result, where
         * recording is started or stopped.
         */
        public class RecordPermissionCallback implements BaseActivity.PermissionCallback {
            public final int position;
            public final ImageView iconView;

            public RecordPermissionCallback(int position, ImageView iconView) {
                this.position = position;
                this.iconView = iconView;
            }

            @Override
            public void onResult(int requestCode, int[] grantResults) {
                // Results for any other request code are ignored.
                if (requestCode == 9) {
                    // An empty result array or a denial shows a toast and records nothing.
                    if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // selectedIndex is set before the bounds check, so an out-of-range position is
                    // still stored when the method returns.
                    PhoneticFollow.this.selectedIndex = position;
                    if (PhoneticFollow.this.selectedIndex >= PhoneticFollow.this.items.size()) {
                        return;
                    }

                    // Pauses any clip playing so it does not overlap the recording.
                    if (PhoneticFollow.this.mediaPlayer != null) {
                        if (PhoneticFollow.this.mediaPlayer.isPlaying()) {
                            PhoneticFollow.this.mediaPlayer.pause();
                        }
                    }

                    final QueryState oldItem = PhoneticFollow.this.items.get(PhoneticFollow.this.selectedIndex);
                    // A second tap on a row that is recording stops it early and cancels the
                    // pending StopTimer.
                    if (oldItem.dirty) {
                        // The timer is cancelled before stopping so it cannot fire on a recording
                        // already ended.
                        if (PhoneticFollow.this.stopTimer != null) {
                            PhoneticFollow.this.stopTimer.cancel();
                            PhoneticFollow.this.stopTimer = null;
                        }
                        if (PhoneticFollow.this.audioRecorder != null) {
                            try {
                                audioRecorder.stopRecording();
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                            audioRecorder = null;
                        }
                    } else {
                        // Marking the row dirty and refreshing switches its button to the pause
                        // image before recording starts.
                        oldItem.dirty = true;
                        notifyDataSetChanged();
                        // The current time in milliseconds and recordDir are passed to build the
                        // file name, so each take is named by when it began.
                        String ms = String.valueOf(new Date().getTime());
                        String recordFile = ExerciseUtils.appendTwoAndString(new StringBuilder(),
                                recordDir, ms);
                        // Recording time in seconds grows with the length of the item's text
                        int timeout = oldItem.token.length() / 8 + 2;

                        // Reuses a recorder still held, otherwise takes
                        // AudioFileHelper.Holder.INSTANCE.
                        if (PhoneticFollow.this.audioRecorder == null) {
                            PhoneticFollow.this.audioRecorder = AudioFileHelper.Holder.INSTANCE;
                        }
                        // The NetworkTask is given the adapter, file, item, timestamp and replay
                        // icon as the recorder's callback for this take.
                        PhoneticFollow.this.audioRecorder.startRecording(recordFile,
                                new NetworkTask(PhoneticFollowAdapter.this,
                                        recordFile, oldItem, ms, iconView));

                        // The timeout is in seconds, so it is scaled to milliseconds; a
                        // 20-character token gives 20 / 8 + 2 = 4 seconds, 4000 ms, and an empty
                        // token gives 2 seconds.
                        PhoneticFollow.this.stopTimer = new StopTimer(timeout * 1000, 1000L);
                        PhoneticFollow.this.stopTimer.start();

                        PhoneticFollow.this.audioRecorder.setListener(null);
                    }
                }
            }
        }
    }
}

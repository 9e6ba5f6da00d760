/*
 * Plays one video or audio item of the current unit, keeps its subtitle segments in a list in step
 * with playback, and lets the user record and score their reading of the selected segment.
 * onViewCreated binds the views and listeners and either asks the server for the unit's video list
 * (funcId 80) or calls loadCurrentUnit directly. loadCurrentUnit starts playback and asks for the
 * segments (funcId 81), which onResult turns into Segment objects shared with the list adapter.
 * From then on ProgressTicker polls the video every 27 ms on the main looper, moving the selection
 * to each new segment and refreshing the time display. playState, currentIndex, pendingSegmentSeek
 * and recordFileKey are the state that the listeners, the ticker, the countdown and the score
 * callback all read and change.
 */
package com.nordetor.mjxgnyytbx.columns.video;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;
import com.nordetor.mjxgnyytbx.utilitis.AutoSwitchImageView;
import com.nordetor.mjxgnyytbx.utilitis.BaseActivity;
import com.nordetor.mjxgnyytbx.utilitis.CustomVideoView;

import app.agreement.dialog.policy.PurchaseDialog;
import controls.RecordTask;
import app.agreement.dialog.policy.ui.AudioFileHelper;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.ui.AudioScoreRequest;
import app.agreement.dialog.policy.ui.ServerRequest;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;
import util.ExerciseUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Fragment shown under the id_videomain destination; it navigates back to id_videounit when there
 * is no usable video entry, and to itself again to move on to the next item.
 */
public class videoMain extends BaseFragment {

    /**
     * Read once when the fragment is constructed, so the fragment keeps the unit that was current
     * at that moment even if MainApp.currentBook.currentUnit changes later.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    /**
     * Loaded from the OnCompleteMode preference: 1 restarts playback when the video ends and 2
     * moves on to the next item of m_videolist; any other value just stops.
     */
    public int onCompleteMode;
    public LinearLayout shieldLayout;
    public LinearLayout pronunLayout;
    public ImageView shieldImage1;
    public ImageView shieldImage2;
    public ImageView shieldImage3;
    public ImageView shieldImage4;
    public ImageView shieldImage5;
    public ImageView recordIcon;
    public ImageView playRecordIcon;
    public TextView recordText;
    public TextView playRecordText;
    public TextView scoreText;
    public TextView pronunText;
    public Button pronunButton;
    public ProgressBar scoreProgress;
    public boolean originalSound;
    /**
     * Random key of the recording in progress. ScoreCallback drops any result whose key differs,
     * so replacing this value makes results from an earlier recording be ignored.
     */
    public String recordFileKey;
    public ImageButton playButton;
    public TextView progressText;
    public TextView endTimeText;
    public TextView startTimeText;
    public SeekBar seekBar;
    public CustomVideoView videoView;
    public int showTextMode;
    public String audioDir;
    public boolean recordMode;
    /**
     * The same list instance is passed to SegmentAdapter in onViewCreated, so segments added in
     * onResult appear in the list after notifyDataSetChanged without being copied.
     */
    public ArrayList<Segment> segments;
    /**
     * Index of the selected segment; -1 until a segment is chosen. Every read checks it against
     * segmentCount first.
     */
    public int currentIndex;
    public MediaPlayer mediaPlayer;
    /**
     * 0 when idle, 1 while a recording runs, 3 while a recording is played back. Video seeking,
     * the seek bar and the progress ticker only act at 0.
     */
    public int playState;
    /**
     * Cached segments.size(), set only in onResult for funcId 81. A value of 0 switches the
     * previous/next buttons and the seek bar to plain time-based seeking.
     */
    public int segmentCount;
    /**
     * Playback position in ms saved in onPause or taken from the full-screen player, then sought
     * to again in onResume; -1 means nothing to restore.
     */
    public int resumePosition;
    public ScoreCountdown countdownTimer;
    public ListView trackList;
    /**
     * Set after any seek to a segment. While it is set, ProgressTicker does not auto-advance,
     * because getCurrentPosition may still report the old position until the seek lands.
     */
    public boolean pendingSegmentSeek;
    public ProgressTicker progressTicker;
    public Handler handler;
    /**
     * True while the user drags the seek bar, so the ticker does not overwrite the thumb position.
     */
    public boolean seeking;
    public AudioFileHelper audioHelper;
    /**
     * Set when the ticker pauses at the end of a segment; it stops the ticker's work until play is
     * pressed or another segment is started.
     */
    public boolean paused;
    /**
     * True after playSegment starts a segment; the ticker uses it, together with readTextContinue,
     * to decide between pausing and continuing at the next boundary.
     */
    public boolean playingSegment;
    /**
     * Length in ms of a recording for the selected segment, computed in showSegmentInfo. It stays
     * 0 until a segment has been shown in record mode, and RecordClickListener refuses to record
     * below 100.
     */
    public int readDuration;
    public LayoutInflater inflater;
    public SegmentAdapter trackAdapter;
    public SeekListener seekListener;
    public PlayPauseClickListener playPauseListener;
    public AutoSwitchImageView imageSwitcher;
    public TextView lyricTab;
    public TextView introTab;
    public TextView introText;
    public int mediaType;
    public Button addWordButton;
    public Button fullScreenButton;
    /**
     * When false, the ticker pauses at every segment boundary after a segment was started.
     * Entering record mode forces it to false, and leaving record mode reloads it from
     * preferences.
     */
    public boolean readTextContinue;
    /**
     * Guards against opening the full-screen player twice and keeps the ticker idle while that
     * activity is in front; cleared in onActivityResult.
     */
    public boolean filmOpening;
    /**
     * Images cycled by imageSwitcher while an audio-only item (mediaType 1) plays.
     */
    public static final int[] singingImages = {R.drawable.pic_singing_1, R.drawable.pic_singing_2, R.drawable.pic_singing_3, R.drawable.pic_singing_4, R.drawable.pic_singing_5, R.drawable.pic_singing_6, R.drawable.pic_singing_7, R.drawable.pic_singing_8};

    /**
     * Jumps to segment index and selects it. It does nothing while the video has no player, a
     * recording is running or playing (playState not 0), or the view is busy. An index past the
     * end only refreshes the list. The call is static and takes the fragment as its argument, so
     * the inner listeners and the ticker can call it with videoMain.this.
     */
    public static void playSegment(videoMain main, int index) {
        CustomVideoView view = main.videoView;
        if (view.mediaPlayer != null && main.playState == 0 && !view.busy) {
            int count = main.segmentCount;
            if (count > 0 && index >= 0) {
                if (index >= count) {
                    main.trackAdapter.notifyDataSetInvalidated();
                } else {
                    Segment segment = main.segments.get(index);
                    if (segment != null) {
                        main.playingSegment = true;
                        main.paused = false;
                        if (main.recordMode) {
                            // In record mode, any recording or playback in progress is stopped and
                            // the score panel is switched to the new segment before the seek.
                            main.recordFileKey = "";
                            main.stopPlayback();
                            main.showSegmentInfo(segment);
                        }
                        main.playButton.setImageResource(R.drawable.ic_pause);
                        main.playButton.setTag(0);
                        // Tells ProgressTicker that a seek is in flight, so it does not treat the
                        // old position as having reached a later segment.
                        main.pendingSegmentSeek = true;
                        // Segment times are seconds as doubles, the video works in ms: a start of
                        // 3.25 s seeks to 3250.
                        main.videoView.seekTo((int) (segment.startTime * 1000.0));
                        // Only one segment carries selected = true at a time: the previous one is
                        // cleared before the new one is marked.
                        int oldIndex = main.currentIndex;
                        if (oldIndex >= 0 && oldIndex < main.segmentCount) {
                            Segment oldSeg = main.segments.get(oldIndex);
                            if (oldSeg != null && oldSeg.selected) {
                                oldSeg.selected = false;
                            }
                        }
                        main.currentIndex = index;
                        segment.selected = true;
                        // Scrolls the chosen row to the top of the list; notifyDataSetInvalidated
                        // then redraws the rows with the new highlight and indicator.
                        main.trackList.setSelectionFromTop(index, 0);
                        SegmentAdapter adapter = main.trackAdapter;
                        adapter.selectedIndex = main.currentIndex;
                        adapter.notifyDataSetInvalidated();
                        // Play the user's own recording over the muted video when one exists
                        File recordFile = null;
                        // Outside record mode, and only when original sound is turned off, a
                        // non-empty recording of this segment is played by mediaPlayer in place of
                        // the video's own audio.
                        if (!main.recordMode && !main.originalSound) {
                            File wavFile = new File(segment.filePath);
                            if (wavFile.exists() && wavFile.isFile() && wavFile.length() > 0L) {
                                recordFile = wavFile;
                            }
                        }
                        MediaPlayer videoPlayer = main.videoView.mediaPlayer;
                        if (recordFile != null) {
                            // The video keeps playing muted so its picture stays in step with the
                            // user's recording.
                            videoPlayer.setVolume(0.0F, 0.0F);
                            String path = recordFile.getAbsolutePath();
                            // reset is needed before setDataSource, because mediaPlayer may still
                            // hold the previous file. prepare runs synchronously on the calling
                            // thread.
                            main.mediaPlayer.reset();
                            try {
                                main.mediaPlayer.setDataSource(path);
                                main.mediaPlayer.prepare();
                                main.mediaPlayer.start();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Restores full video volume, which an earlier segment may have muted.
                            videoPlayer.setVolume(1.0F, 1.0F);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onResult(int funcId, String message, JSONArray data, String error, byte[] bytes) {
        // Segment list reply: each row is an array of id, start s, end s, English text, phonetic,
        // Chinese text and score type. Missing cells fall back to 0 or the given default.
        if (funcId == 81) {
            if (data != null) {
                for (int i = 0; i < data.length(); i++) {
                    JSONArray item = data.optJSONArray(i);
                    int id = item.optInt(0, 0);
                    double startTime = item.optDouble(1, 0.0);
                    double endTime = item.optDouble(2, 0.0);
                    String enText = item.optString(3, "");
                    String phonetic = item.optString(4, "");
                    String cnText = item.optString(5, "");
                    int scoreType = item.optInt(6, 0);
                    Segment segment = new Segment();
                    segment.id = id;
                    segment.enText = enText;
                    segment.phonetic = phonetic;
                    segment.cnText = cnText;
                    segment.startTime = startTime;
                    segment.endTime = endTime;
                    segment.scoreType = scoreType;
                    // Every segment takes the current text display mode, so a mode change only
                    // reaches segments loaded after it.
                    segment.textMode = showTextMode;
                    // Local path of this segment's recording, built from audioDir, the user id and
                    // the segment id; playSegment, showSegmentInfo and the score views check
                    // whether that file exists.
                    segment.filePath = ExerciseUtils.appendIntAndString(new StringBuilder()
                            .append(audioDir).append(MainApp.settings.userId)
                            .append("_"), segment.id, ".wav");
                    segments.add(segment);
                }
            }
            segmentCount = segments.size();
            if (segmentCount > 0) {
                trackAdapter.notifyDataSetChanged();
                pronunButton.setVisibility(View.VISIBLE);
            } else {
                FrameLayout.LayoutParams videoLp = (FrameLayout.LayoutParams) videoView.getLayoutParams();
                videoLp.height = (int) (MainApp.screenWidth * 0.67);
                videoView.setLayoutParams(videoLp);
                videoView.videoWidth = videoLp.width;
                videoView.videoHeight = videoLp.height;
                pronunButton.setVisibility(View.GONE);
            }
        } else if (funcId == 80) {
            if (data == null) {
                return;
            }
            if (data.length() > 0) {
                JSONArray item = data.optJSONArray(0);
                int videoId = item.optInt(0, 0);
                String videoName = item.optString(1, "");
                String fileName = item.optString(2, "");
                String fileUrl = item.optString(3, "");
                int type = item.optInt(4, 0);
                String script = item.optString(5, "");
                int part = item.optInt(6, 0);
                String subName = item.optString(7, "");
                item.optInt(8, 0);
                // Access level of the entry: 102 when autoNextPaused is set, otherwise 101 when
                // the book is loaded, otherwise 1 if the unit still has free items and 0 if not.
                // The completion listener shows PurchaseDialog for values of 0 or less.
                int userType = MainApp.autoNextPaused ? 102 : MainApp.currentBook.isLoaded ? 101 : unitInfo.freecount > 0 ? 1 : 0;
                HashMap<String, Object> vitem = new HashMap<>();
                vitem.put("VideoID", videoId);
                vitem.put("VideoName", videoName);
                vitem.put("SubName", subName);
                vitem.put("FileName", fileName);
                vitem.put("FileURL", fileUrl);
                vitem.put("MediaType", type);
                vitem.put("UserType", userType);
                vitem.put("Script", script);
                vitem.put("Part", part);
                unitInfo.m_videolist.add(vitem);
                // The new entry is item 0 of the list, so setting StudyingIndex to 0 before
                // loadCurrentUnit makes its range check pass.
                unitInfo.StudyingIndex = 0;
                loadCurrentUnit();
            } else {
                // An empty reply leaves nothing to play, so control goes back to the unit screen.
                activity.navController.navigate(R.id.id_videounit, null, null);
            }
        } else if (funcId == 106) {
            String prefix;
            if (unitInfo._id == -200) {
                prefix = "";
            } else {
                prefix = "";
            }
            StringBuilder builder;
            String suffix;
            // The first branch also marks the current book as purchasable before the toast; the
            // other branch adds a retry hint to the message.
            if (error.equals("")) {
                MainApp.currentBook.canBuy = true;
                builder = ExerciseUtils.newBuilder(prefix);
                suffix = "";
            } else {
                builder = ExerciseUtils.concatToBuilder("", prefix);
                suffix = "，请稍后再试。";
            }
            String text = builder.append(suffix).toString();
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for SegmentAdapter.getView, which inflates its rows with this inflater.
        this.inflater = inflater;
        text = "VideoMain";
        return inflater.inflate(R.layout.fragment_videomain, container, false);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        trackList = rootView.findViewById(R.id.lvTracklist);
        shieldLayout = rootView.findViewById(R.id.llShield);
        pronunLayout = rootView.findViewById(R.id.llPronun);
        pronunButton = rootView.findViewById(R.id.btPronun);
        pronunText = rootView.findViewById(R.id.tvPronunText);
        recordIcon = rootView.findViewById(R.id.ivRecord);
        recordText = rootView.findViewById(R.id.tvRecord);
        playRecordIcon = rootView.findViewById(R.id.ivPlayrecord);
        playRecordText = rootView.findViewById(R.id.tvPlayrecord);
        scoreText = rootView.findViewById(R.id.tvScore);
        shieldImage1 = rootView.findViewById(R.id.ivShield1);
        shieldImage2 = rootView.findViewById(R.id.ivShield2);
        shieldImage3 = rootView.findViewById(R.id.ivShield3);
        shieldImage4 = rootView.findViewById(R.id.ivShield4);
        shieldImage5 = rootView.findViewById(R.id.ivShield5);
        scoreProgress = rootView.findViewById(R.id.pbGetscore);
        playButton = rootView.findViewById(R.id.ibtPalyAudio);
        progressText = rootView.findViewById(R.id.tvProgress);
        endTimeText = rootView.findViewById(R.id.tvEnd);
        seekBar = rootView.findViewById(R.id.sbVideo);
        startTimeText = rootView.findViewById(R.id.tvStart);
        ImageButton btnPrevious = rootView.findViewById(R.id.ibtPrevious);
        ImageButton btnNext = rootView.findViewById(R.id.ibtNext);

        LinearLayout layoutRecord = rootView.findViewById(R.id.llRecord);
        LinearLayout layoutPlayRecord = rootView.findViewById(R.id.llPlayrecord);

        videoView = rootView.findViewById(R.id.vvVideo);
        imageSwitcher = rootView.findViewById(R.id.aiImage);
        lyricTab = rootView.findViewById(R.id.tab_tvlyric);
        introTab = rootView.findViewById(R.id.tab_tvintro);
        introText = rootView.findViewById(R.id.tv_introduce);
        addWordButton = rootView.findViewById(R.id.btAddsong);
        fullScreenButton = rootView.findViewById(R.id.btFullScreen);

        // These layout params are sized here and later given to videoView as well, so the image
        // switcher and the video share one height of 0.45 of the screen width (1080 px gives 486
        // px).
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) imageSwitcher.getLayoutParams();
        lp.height = (int) ((MainApp.screenWidth * 0.45));
        imageSwitcher.setLayoutParams(lp);
        imageSwitcher.setMaxWidth(lp.width);
        imageSwitcher.setMaxHeight(lp.height);

        // Per-book folder for temporary recordings. If it cannot be created the method returns
        // before any listener or adapter is set, and the screen stays inert.
        audioDir = ExerciseUtils.appendIntAndString(new StringBuilder().append(MainApp.filesDirPath).append("/book"), MainApp.currentBook.curBook, "/audiotemp/");
        File audioDirFile = new File(audioDir);
        if (!audioDirFile.exists() && !audioDirFile.mkdirs()) {
            return;
        }
        currentIndex = -1;
        resumePosition = -1;
        pendingSegmentSeek = false;
        seeking = false;
        playingSegment = false;
        paused = false;
        mediaPlayer = new MediaPlayer();
        // The pronunciation button's tag holds the record-mode flag as a Boolean, and the play
        // button's tag holds its state: -1 ended or never started, 0 playing, 1 paused. The click
        // listeners read these tags back, so they must be set before any click.
        pronunButton.setTag(false);
        segments = new ArrayList<>();
        segmentCount = 0;
        playButton.setTag(-1);

        // End of a recording playback returns to idle, which lets the video, seek bar and recorder
        // work again.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer p1) {
                playState = 0;
                playRecordText.setText("");
                playRecordIcon.setImageLevel(1);
                recordText.setText("");
                recordIcon.setImageLevel(1);
            }
        });

        // On an error the player is reset so it can take a new data source; returning false lets
        // the completion listener run as well.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer p1, int what, int extra) {
                playState = 0;
                playRecordText.setText("");
                playRecordIcon.setImageLevel(0);
                recordText.setText("");
                recordIcon.setImageLevel(1);
                mediaPlayer.reset();
                return false;
            }
        });

        pronunLayout.setVisibility(View.GONE);
        scoreProgress.setVisibility(View.INVISIBLE);

        Button settingsButton = rootView.findViewById(R.id.btSettings);
        settingsButton.setOnClickListener(new VideoMainClickListener(this, settingsButton));
        loadPreferences();

        pronunButton.setOnClickListener(new RecordModeClickListener());
        layoutRecord.setOnClickListener(new RecordClickListener());
        layoutPlayRecord.setOnClickListener(new PlayRecordClickListener());
        trackList.setOnItemClickListener(new TrackItemClickListener());
        playButton.setOnClickListener(playPauseListener = new PlayPauseClickListener());
        seekBar.setOnSeekBarChangeListener(seekListener = new SeekListener());

        // Returning true consumes the touch, so the seek bar cannot be dragged while recording or
        // playing back a recording.
        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return playState != 0;
            }
        });

        btnPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no segments, previous and next jump by a twentieth of the duration: a
                // 200000 ms video moves 10000 ms per press. With segments they move to the
                // neighbouring segment, and nothing happens at either end of the list.
                if (segmentCount <= 0) {
                    int pos = videoView.getCurrentPosition() - videoView.duration / 20;
                    playButton.setImageResource(R.drawable.ic_pause);
                    playButton.setTag(0);
                    videoView.seekTo(pos);
                } else if (currentIndex - 1 >= 0) {
                    playSegment(videoMain.this, currentIndex - 1);
                }

            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (segmentCount <= 0) {
                    int pos = videoView.getCurrentPosition() + videoView.duration / 20;
                    playButton.setImageResource(R.drawable.ic_pause);
                    playButton.setTag(0);
                    videoView.seekTo(pos);
                } else if (currentIndex + 1 < trackList.getCount()) {
                    playSegment(videoMain.this, currentIndex + 1);
                }
            }
        });

        ProgressBar progressBar = rootView.findViewById(R.id.pbLoading);
        videoView.setLoadingView(progressBar, 0);
        videoView.setLayoutParams(lp);
        videoView.videoWidth = lp.width;
        videoView.videoHeight = lp.height;
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer p1) {
                // completed stops ProgressTicker from polling the finished video, and updateTime
                // pins the display at the full duration.
                videoView.completed = true;
                updateTime(videoView.duration, videoView.duration);
                if (segmentCount > 0 && currentIndex > 0 && currentIndex < segmentCount) {
                    Segment seg = segments.get(currentIndex);
                    if (seg != null && seg.selected) {
                        seg.selected = false;
                        trackAdapter.notifyDataSetInvalidated();
                    }
                }
                playButton.setImageResource(R.drawable.ic_bottom_play);
                playButton.setTag(-1);
                if (mediaType == 1) {
                    imageSwitcher.stopSwitching();
                }
                // Mode 1 simulates a play click while the tag is -1, which restarts from 0 or from
                // segment 0.
                if (onCompleteMode == 1) {
                    playPauseListener.onClick(playButton);
                } else if (onCompleteMode == 2) {
                    // Mode 2 moves to the next entry and wraps at the end: with 3 entries, index 2
                    // goes back to 0. Navigating to this same destination rebuilds the fragment
                    // with the new StudyingIndex.
                    int idx = unitInfo.StudyingIndex + 1 < unitInfo.m_videolist.size() ? unitInfo.StudyingIndex + 1 : 0;
                    HashMap<String, Object> vitem = unitInfo.m_videolist.get(idx);
                    if (vitem == null) {
                        return;
                    }
                    int usertype = AppUtils.parseIntOrDefault(String.valueOf(vitem.get("UserType")), 0);
                    if (usertype <= 0) {
                        new PurchaseDialog(activity).show();
                    } else {
                        activity.playClickSound();
                        unitInfo.StudyingIndex = idx;
                        activity.navController.navigate(R.id.id_videomain, null, null);
                    }
                }
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer p1, int what, int extra) {
                // A failed video has its local file deleted, so the next load of this entry falls
                // back to the download URL in loadCurrentUnit.
                File f = new File(videoView.videoPath);
                if (f.isFile() && f.exists()) {
                    f.delete();
                }
                p1.reset();
                return false;
            }
        });
        // The handler posts ProgressTicker on the main looper, where all view updates must run.
        handler = new Handler(Looper.getMainLooper());
        trackAdapter = new SegmentAdapter(segments);
        trackList.setAdapter(trackAdapter);
        // A negative StudyingIndex means no video list has been fetched yet; the funcId 80 reply
        // fills it and then calls loadCurrentUnit.
        if (unitInfo.StudyingIndex < 0) {
            final String bookId = String.valueOf(MainApp.currentBook.curBook);
            final String unitId = String.valueOf(unitInfo._id);
            new ServerRequest(activity).requestVideoList(String.valueOf(80), bookId, unitId);
        } else {
            loadCurrentUnit();
        }
    }

    /**
     * Starts the entry at unitInfo.StudyingIndex: it checks the index, requests the segments,
     * records the item in the study history, starts playback from a cached file or a proxied URL,
     * and sets up the intro tabs, the add-word button and the full-screen button. It goes back to
     * the unit screen when the list is missing or the index is out of range.
     */
    public final void loadCurrentUnit() {
        if (unitInfo.m_videolist == null) {
            activity.navController.navigate(R.id.id_videounit, null, null);
            return;
        }
        if (unitInfo.StudyingIndex < 0 || unitInfo.StudyingIndex >= unitInfo.m_videolist.size()) {
            activity.navController.navigate(R.id.id_videounit, null, null);
            return;
        }
        HashMap<String, Object> vitem = unitInfo.m_videolist.get(unitInfo.StudyingIndex);
        int videoID = AppUtils.parseIntOrDefault(String.valueOf(vitem.get("VideoID")), 0);
        mediaType = AppUtils.parseIntOrDefault(String.valueOf(vitem.get("MediaType")), 0);
        String videoName = (String) vitem.get("VideoName");
        activity.setTitles(unitInfo.unitname, videoName);


        // The reply comes back through onResult with funcId 81 and fills segments while the video
        // already plays.
        new ServerRequest(activity).postVideoTrack(String.valueOf(81), String.valueOf(videoID));

        // Adds a study-history entry whose key carries the activity's stateCounter.
        SharedPreferences.Editor editor = ExerciseUtils.preferencesEditor(activity, "", 0);
        editor.putString(ExerciseUtils.newBuilder("ItemStudied").append(activity.stateCounter).toString(),
                "您学习了歌曲 " + videoName);
        editor.apply();

        String vpath;
        String vfile = (String) vitem.get("FileName");
        // A cached file named from the book id and FileName is played when it exists and is not
        // empty; otherwise FileURL plus the file name goes through the app's proxy server. With a
        // FileName of two characters or fewer nothing is played.
        if (vfile != null && vfile.length() > 2) {
            vpath = ExerciseUtils.appendIntAndTwo(new StringBuilder().append(MainApp.videoCacheDir), MainApp.currentBook.curBook, "_", vfile);
            File vvv = new File(vpath);
            if (vvv.exists() && vvv.isFile() && vvv.length() > 0) {
                playVideo(vpath);
            } else {
                String url = (String) vitem.get("FileURL");
                String filename = (String) vitem.get("FileName");
                if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(filename)) {
                    String finalUrl = MainApp.getProxyServer().getProxyUrl(url + "&filename=" + filename);
                    playVideo(finalUrl);
                }
            }
        }
        // This is the same condition that gives an entry user type 102 in onResult; in that case
        // the intro text and its tab are hidden.
        if (MainApp.autoNextPaused && !MainApp.currentBook.isLoaded) {
            introText.setVisibility(View.GONE);
            introTab.setVisibility(View.GONE);
        } else {
            introText.setMovementMethod(LinkMovementMethod.getInstance());
            String desc = (String) vitem.get("Script");
            if (!TextUtils.isEmpty(desc))
            {
                introText.setText(Html.fromHtml(desc));
                introTab.setVisibility(View.VISIBLE);
                // The two tabs switch the lower area between the lyric list and the intro text,
                // swapping their colours. They are only wired when a Script is present.
                introTab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        introTab.setTextColor(getResources().getColor(R.color.colorWhite));
                        introTab.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                        introText.setVisibility(View.VISIBLE);
                        lyricTab.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        lyricTab.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                        trackList.setVisibility(View.GONE);
                    }
                });
                lyricTab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        lyricTab.setTextColor(getResources().getColor(R.color.colorWhite));
                        lyricTab.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                        trackList.setVisibility(View.VISIBLE);
                        introTab.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        introTab.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                        introText.setVisibility(View.GONE);
                    }
                });
            } else {
                introTab.setVisibility(View.GONE);
            }
        }

        // Unit id -200 gets the remove-word icon instead of the add-word icon, and its click sends
        // that unit id along with the video id.
        if (unitInfo._id == -200) {
            addWordButton.setText("");
            Drawable deleteIcon = getResources().getDrawable(R.drawable.ic_remove_word);
            deleteIcon.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));//必须设置图片大小，否则不显示
            addWordButton.setCompoundDrawables(null, deleteIcon, null, null);

        } else {
            addWordButton.setText("");
            Drawable addIcon = getResources().getDrawable(R.drawable.ic_add_word);
            addIcon.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));//必须设置图片大小，否则不显示
            addWordButton.setCompoundDrawables(null, addIcon, null, null);
        }
        addWordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoID > 0) {
                    ServerRequest request = new ServerRequest(videoMain.this.activity);
                    // The request carries funcid 106, the id whose reply onResult handles with a
                    // toast. It is only sent when the entry had a positive VideoID.
                    HashMap<String, String> params = ExerciseUtils.pairMap("funcid", String.valueOf(106), "videoid", String.valueOf(videoID));
                    params.put("unitid", String.valueOf(unitInfo._id));

                    request.signParams(params);
                    request.mode = 1;
                    request.url = "https://service.example/v3/userdata/addvideo";
                    request.executeOnExecutor(ServerRequest.cachedExecutor, new String[0]);
                }
            }
        });

        filmOpening = false;
        fullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (filmOpening) {
                    return;
                }
                if (TextUtils.isEmpty(videoView.videoPath)) {
                    return;
                }
                filmOpening = true;
                // The full-screen player gets the title, the current path and, when past 0, the
                // current position. Request code 11 brings its final position back in
                // onActivityResult.
                Intent intent = new Intent(videoMain.this.activity, FilmPlayOnActivity.class);
                intent.putExtra("title", videoName);
                intent.putExtra("url", videoView.videoPath);
                if (videoView.getCurrentPosition() > 0) {
                    intent.putExtra("time", videoView.getCurrentPosition());
                }
                startActivityForResult(intent, 11);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        filmOpening = false;
        int curPos = 0;
        if (data != null) {
            Bundle bundle = data.getExtras();
            //返回结果
            if (bundle != null) {
                curPos = bundle.getInt("result", 0);
            }
        }
        // Positions within 100 ms of either end are ignored: for a 60000 ms video, both 50 and
        // 59950 leave playback untouched.
        if (curPos <= 100 || curPos >= videoView.duration - 100) {
            return;
        }
        resumePosition = curPos;
        int curSegment = -1;
        Segment seg = null;
        int endTime;
        double endSec;
        if (segmentCount <= 0) {
            playButton.setImageResource(R.drawable.ic_pause);
            playButton.setTag(0);
            videoView.seekTo(curPos);
            return;
        }
        // Picks the first segment whose end lies after the position, with an end below 0.001 s
        // meaning the segment runs to the end of the video. Ends of 2.5 s, 5.0 s and 0 with a
        // position of 3000 give index 1.
        for (int cp = 0; cp < segmentCount; cp++) {
            Segment rit = segments.get(cp);
            endSec = rit.endTime;
            if (endSec < 0.001) {
                endTime = videoView.duration;
            } else {
                endTime = (int) (endSec * 1000);
            }

            if (curPos < endTime) {
                seg = rit;
                curSegment = cp;
                break;
            }
        }
        playButton.setImageResource(R.drawable.ic_pause);
        playButton.setTag(0);
        videoView.seekTo(curPos);
        if (seg == null) {
            return;
        }
        // Reselects only when the segment changed. pendingSegmentSeek keeps the ticker from
        // advancing before the seek lands.
        if (curSegment != currentIndex) {
            pendingSegmentSeek = true;
            if (currentIndex >= 0 && currentIndex < segmentCount) {
                Segment oldSeg = segments.get(currentIndex);
                if (oldSeg != null && oldSeg.selected) {
                    oldSeg.selected = false;
                }
            }
            currentIndex = curSegment;
            seg.selected = true;
            trackList.setSelectionFromTop(currentIndex, 0);
            trackAdapter.selectedIndex = currentIndex;
            trackAdapter.notifyDataSetInvalidated();
            if (recordMode) {
                showSegmentInfo(seg);
            }
        }
    }
    /**
     * Sets the seek bar range to duration and its thumb to position, both in ms, and shows each as
     * minutes, seconds and ms: 125340 ms gives m 2, s 5, ms 340. The countdown also calls it with
     * readDuration so the same bar shows recording progress.
     */
    public final void updateTime(int duration, int position) {
        startTimeText.setText("");
        seekBar.setMax(duration);
        int s = duration / 1000;
        int m = s / 60;
        int ms = duration % 1000;
        s -= m * 60;
        String dStr = String.format(Locale.CHINESE, "", m, s, ms);
        endTimeText.setText(dStr);
        // The listener is detached while progress is set in code, so
        // SeekListener.onProgressChanged does not call back into this method.
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setProgress(position);
        seekBar.setOnSeekBarChangeListener(seekListener);
        s = position / 1000;
        m = s / 60;
        ms = position % 1000;
        s -= m * 60;
        String pStr = String.format(Locale.CHINESE, "", m, s, ms);
        progressText.setText(pStr);
    }

    /**
     * Sets all five shield images to the _u drawable and makes the shield row visible; used where
     * there is no score to show.
     */
    public final void resetShields() {
        shieldImage1.setImageResource(R.drawable.ic_shield_full_u);
        shieldImage2.setImageResource(R.drawable.ic_shield_full_u);
        shieldImage3.setImageResource(R.drawable.ic_shield_full_u);
        shieldImage4.setImageResource(R.drawable.ic_shield_full_u);
        shieldImage5.setImageResource(R.drawable.ic_shield_full_u);
        shieldLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the display mode, the on-complete mode, the original-sound flag and the read-continue
     * flag; read-continue defaults to true and the others to 0 or false.
     */
    public final void loadPreferences() {
        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("", 0);
        showTextMode = prefs.getInt("VideoShowTextMode", 0);
        onCompleteMode = prefs.getInt("OnCompleteMode", 0);
        originalSound = prefs.getBoolean("VideoOriginalSound", false);
        readTextContinue = prefs.getBoolean("VideoReadTextContinue", true);
    }

    /**
     * Fills the record panel for one segment: its text, the recording length, any stored score
     * with its shields, and whether a recording can be played back.
     */
    public final void showSegmentInfo(Segment segment) {
        pronunText.setText(segment.enText);
        recordText.setText("");
        recordIcon.setImageLevel(1);
        // Recording length is the segment length plus 100 ms: 1.2 s to 3.4 s gives 2300 ms. An end
        // below 0.001 s runs to the end of the video, and anything under 1000 ms is raised to
        // 1000.
        double raw = segment.endTime;
        if (raw >= 0.001) {
            readDuration = (int) ((raw - segment.startTime) * 1000 + 100);
        } else {
            readDuration = (int) (videoView.duration - segment.startTime * 1000 + 100);
        }

        if (readDuration < 1000) {
            readDuration = 1000;
        }
        scoreProgress.setVisibility(View.INVISIBLE);
        // scoreType 0 marks a segment that is not scored. For scored segments a shieldLevel of 0
        // or more means a result is stored, and that many of the five shields are filled.
        if (segment.scoreType == 0) {
            resetShields();
            scoreText.setText("本句不打分。");
        } else {
            if (segment.shieldLevel >= 0) {
                String line = ExerciseUtils.concatToBuilder(String.format(Locale.CHINESE, "", segment.score), " ").append(segment.comment).toString();
                scoreText.setText(line);
                shieldLayout.setVisibility(View.VISIBLE);
                if (segment.shieldLevel >= 1) {
                    shieldImage1.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shieldImage1.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (segment.shieldLevel >= 2) {
                    shieldImage2.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shieldImage2.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (segment.shieldLevel >= 3) {
                    shieldImage3.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shieldImage3.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (segment.shieldLevel >= 4) {
                    shieldImage4.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shieldImage4.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (segment.shieldLevel >= 5) {
                    shieldImage5.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shieldImage5.setImageResource(R.drawable.ic_shield_full_u);
                }
            } else {
                resetShields();
                scoreText.setText("");
            }
        }
        File wavFile = new File(segment.filePath);
        if (wavFile.exists() && wavFile.isFile() && wavFile.length() > 0) {
            playRecordText.setText("");
            playRecordIcon.setImageLevel(1);
        } else {
            playRecordText.setText("");
            playRecordIcon.setImageLevel(0);
        }
    }

    /**
     * Starts playback of a file path or URL. Audio-only items (mediaType 1) shrink the video view
     * to 1 x 1 px and show shuffled, looping images; video items hide the images. The prepared
     * listener refreshes the total time once the real duration is known, since the duration may
     * not be known when updateTime runs right after start.
     */
    public final void playVideo(String path) {
        if (mediaType == 1) {
            imageSwitcher.setVisibility(View.VISIBLE);
            videoView.videoWidth = 1;
            videoView.videoHeight = 1;
            imageSwitcher.setImages(singingImages);
            imageSwitcher.loop = true;
            imageSwitcher.shuffle = true;
            imageSwitcher.scheduleNext();
        } else {
            imageSwitcher.setVisibility(View.INVISIBLE);
            videoView.setVisibility(View.VISIBLE);
            imageSwitcher.stopSwitching();
        }
        videoView.setMyPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                updateTime(videoView.duration, 0);
            }
        });
        videoView.setVideoPath(path);
        videoView.requestFocus();
        videoView.start();
        playButton.setImageResource(R.drawable.ic_pause);
        playButton.setTag(0);
        updateTime(videoView.duration, 0);
        // ProgressTicker is created and posted once per view; it reposts itself, and onDestroyView
        // removes it.
        if (progressTicker == null) {
            progressTicker = new ProgressTicker();
            handler.postDelayed(progressTicker, 0L);
        }
    }

    /**
     * Returns to idle: cancels the recording countdown, stops and drops the recorder, and stops
     * any playback of a recording. An IllegalStateException from stopRecording is logged and
     * ignored.
     */
    public final void stopPlayback() {
        playState = 0;
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        if (audioHelper != null) {
            try {
                audioHelper.stopRecording();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            audioHelper = null;
        }
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        recordText.setText("");
        recordIcon.setImageLevel(1);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Seeks back to the position saved in onPause or returned by the full-screen player, and
        // shows the button as playing.
        if (resumePosition > 0) {
            playButton.setImageResource(R.drawable.ic_pause);
            playButton.setTag(0);
            videoView.seekTo(resumePosition);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the position and sets the button tag to paused, so a later play click resumes with
        // start.
        resumePosition = videoView.getCurrentPosition();
        playButton.setImageResource(R.drawable.ic_bottom_play);
        playButton.setTag(1);
        videoView.pause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The ticker must be removed here, since otherwise it keeps reposting itself and touching
        // views after they are destroyed.
        if (handler != null && progressTicker != null) {
            handler.removeCallbacks(progressTicker);
            progressTicker = null;
        }
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        if (audioHelper != null) {
            audioHelper.release();
            audioHelper = null;
        }
        // Recordings are temporary: the folder is emptied whenever the view is destroyed.
        AppUtils.clearDirectory(audioDir);
    }

    /**
     * Toggles record mode, flipping the Boolean in the pronunciation button's tag. It does nothing
     * while there are no segments.
     */
    public class RecordModeClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (segmentCount <= 0) {
                return;
            }
            recordMode = !(Boolean) v.getTag();
            if (recordMode) {
                // Entering record mode stops any recording or playback, shows the record panel and
                // turns off read-continue, so playback pauses at the end of each segment.
                recordFileKey = "";
                stopPlayback();
                pronunLayout.setVisibility(View.VISIBLE);
                pronunButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_bottom_record_recover), null, null);
                pronunButton.setText("");
                readTextContinue = false;
                if (currentIndex >= 0 && currentIndex < segmentCount) {
                    Segment seg = segments.get(currentIndex);
                    showSegmentInfo(seg);
                }
            } else {
                // Leaving record mode reloads the preferences to restore the read-continue value
                // that entering record mode set to false.
                recordFileKey = "";
                stopPlayback();
                loadPreferences();
                pronunLayout.setVisibility(View.GONE);
                pronunButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_bottom_record), null, null);
                pronunButton.setText("");
            }
            pronunButton.setTag(recordMode);
        }
    }
    /**
     * Tapping a row plays that segment; playSegment ignores the tap while a recording runs or
     * plays.
     */
    public class TrackItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long index) {
            playSegment(videoMain.this, position);
        }
    }

    /**
     * Receives a score for a recording. It applies it to the segment selected when the result
     * arrives, and only if recordKey still equals recordFileKey.
     */
    public class ScoreCallback implements AudioScoreRequest.ScoreListener {
        public final String recordKey;

        public ScoreCallback(String key) {
            recordKey = key;
        }

        @Override
        public void onScore(int errorCode, String gtResult, int score, String jsonRaw) {
            if (currentIndex < 0 || currentIndex >= segmentCount) {
                return;
            }
            if (!recordKey.equals(recordFileKey)) {
                return;
            }
            Segment segment = segments.get(currentIndex);
            // On success shieldLevel takes the numeric score, so a score of 3 fills the first
            // three shields; score and comment keep the result and raw text shown in the list and
            // in showSegmentInfo. On failure the shield row is hidden.
            if (errorCode == 0) {
                segment.shieldLevel = score;
                segment.score = gtResult;
                segment.comment = jsonRaw;
                String feedback = ExerciseUtils.concat3(String.format(Locale.CHINESE, "", gtResult), " ", jsonRaw);
                scoreText.setText(feedback);
                scoreProgress.setVisibility(View.INVISIBLE);
                if (score >= 1) {
                    shieldImage1.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shieldImage1.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (score >= 2) {
                    shieldImage2.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shieldImage2.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (score >= 3) {
                    shieldImage3.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shieldImage3.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (score >= 4) {
                    shieldImage4.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shieldImage4.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (score >= 5) {
                    shieldImage5.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shieldImage5.setImageResource(R.drawable.ic_shield_full_u);
                }
                shieldLayout.setVisibility(View.VISIBLE);
            } else {
                shieldLayout.setVisibility(View.INVISIBLE);
            }
            recordText.setText("");
            recordIcon.setImageLevel(1);
            File wavFile = new File(segment.filePath);
            if (wavFile.exists() && wavFile.isFile() && wavFile.length() > 0) {
                playRecordText.setText("");
                playRecordIcon.setImageLevel(1);
            } else {
                playRecordText.setText("");
                playRecordIcon.setImageLevel(0);
            }
            // Setting the state back to 0 ends the recording cycle and unlocks the video controls;
            // the list refresh shows the new score in its row.
            playState = 0;
            trackAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Starts or stops a recording. A click during a recording stops it early; otherwise a
     * recording is only started from idle and once a segment length of at least 100 ms is known,
     * after the RECORD_AUDIO permission is granted.
     */
    public class RecordClickListener implements View.OnClickListener {
        public final videoMain outer = videoMain.this;

        @Override
        public void onClick(View v) {
            // Stopping here cancels the countdown and stops the recorder, but leaves playState at
            // 1.
            if (playState == 1) {
                if (countdownTimer != null) {
                    countdownTimer.cancel();
                    countdownTimer = null;
                }
                if (audioHelper != null) {
                    try {
                        audioHelper.stopRecording();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    audioHelper = null;
                }
                return;
            }
            if (playState != 0) {
                return;
            }
            if (readDuration < 100) {
                return;
            }
            activity.requestPermissions(9, new RecordPermissionCallback(), "android.permission.RECORD_AUDIO");
        }

        /**
         * Runs after the permission request with code 9; grantResults[0] equal to 0 means granted.
         * A recording also needs a selected segment.
         */
        public class RecordPermissionCallback implements BaseActivity.PermissionCallback {

            @Override
            public void onResult(int requestCode, int[] grantResults) {
                if (requestCode != 9) return;
                if (grantResults.length <= 0 || grantResults[0] != 0) {
                    Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (segmentCount <= 0) {
                    return;
                }
                Segment segment = null;
                if (currentIndex >= 0 && currentIndex < segmentCount) {
                    segment = segments.get(currentIndex);
                }
                if (segment == null) {
                    Toast.makeText(activity, "请点击选择跟读的句子。", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Video and any recording playback are stopped first, so only the user's voice is
                // captured; the score panel is cleared for the new attempt.
                playState = 1;
                videoView.pause();
                playButton.setImageResource(R.drawable.ic_bottom_play);
                playButton.setTag(1);
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                if (countdownTimer != null) {
                    countdownTimer.cancel();
                    countdownTimer = null;
                }
                if (audioHelper != null) {
                    try {
                        audioHelper.stopRecording();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    audioHelper = null;
                }
                recordText.setText("");
                recordIcon.setImageLevel(0);
                playRecordText.setText("");
                playRecordIcon.setImageLevel(0);
                resetShields();
                scoreText.setText("");
                // The seek bar turns into a recording timer that runs from 0 to readDuration.
                updateTime(readDuration, 0);
                String text = MainApp.settings.userId + "_" + segment.id;
                String filePath = ExerciseUtils.appendTwoAndString(new StringBuilder(), audioDir, text);
                audioHelper = AudioFileHelper.Holder.INSTANCE;
                // A fresh key for each attempt, so a late score from an earlier attempt is ignored
                // by ScoreCallback.
                recordFileKey = AppUtils.randomString(8);
                audioHelper.startRecording(filePath, new RecordTask(RecordClickListener.this, filePath, segment, text));
                audioHelper.setListener(null);
                // The countdown lasts readDuration and ticks every 27 ms; when it finishes it
                // stops the recording.
                countdownTimer = new ScoreCountdown(readDuration, 27L);
                countdownTimer.start();
            }
        }
    }

    /**
     * Timer of one recording attempt. It advances the seek bar while recording and stops the
     * recorder when the time is up.
     */
    public class ScoreCountdown extends CountDownTimer {
        public final int totalMs;

        public ScoreCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            totalMs = (int) millisInFuture;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // If the state left recording or the recorder was dropped, the timer cancels itself
            // and clears countdownTimer.
            if (playState != 1) {
                cancel();
                countdownTimer = null;
                if (audioHelper != null) {
                    audioHelper.release();
                    audioHelper = null;
                }
                return;
            }
            if (activity.isFinishing()) {
                return;
            }
            if (audioHelper == null) {
                cancel();
                countdownTimer = null;
                return;
            }
            // Elapsed time is the total minus what remains: a total of 2300 ms with 1800 ms left
            // shows 500 ms.
            int pos = (int) (totalMs - millisUntilFinished);
            if (pos > 0) {
                updateTime(readDuration, pos);
            }
        }

        @Override
        public void onFinish() {
            if (activity.isFinishing()) {
                return;
            }
            // Time is up: stopRecording ends the capture of the file passed to startRecording, and
            // the recorder reference is dropped.
            countdownTimer = null;
            if (audioHelper != null) {
                try {
                    audioHelper.stopRecording();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                audioHelper = null;
            }
        }
    }

    /**
     * Plays back or stops the recording of the selected segment. Clicks are ignored while
     * recording (1), in state 2, when there is no player or no segment, or when the recording file
     * does not exist.
     */
    public class PlayRecordClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (playState == 1) {
                return;
            }
            if (playState == 2) {
                return;
            }
            if (mediaPlayer == null || segmentCount <= 0) {
                return;
            }
            if (playState == 0) {
                if (currentIndex < 0 || currentIndex >= segmentCount) {
                    return;
                }
                Segment segment = segments.get(currentIndex);
                File recordFile = new File(segment.filePath);
                if (!recordFile.exists()) {
                    return;
                }
                playButton.setImageResource(R.drawable.ic_bottom_play);
                playButton.setTag(1);
                videoView.pause();
                // stopPlayback sets the state to 0, so state 3 is set after it; the completion
                // listener of mediaPlayer sets it back to 0 at the end.
                stopPlayback();
                playState = 3;
                mediaPlayer.reset();
                try {
                    mediaPlayer.setDataSource(segment.filePath);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                playRecordText.setText("");
                playRecordIcon.setImageLevel(0);
            } else if (playState == 3) {
                stopPlayback();
                playRecordText.setText("");
                playRecordIcon.setImageLevel(1);
            }
        }
    }

    public class PlayPauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The tag holds the play button state: -1 starts from the beginning, or from segment 0
            // when there are segments, 0 pauses, and 1 resumes and clears paused so the ticker
            // works again.
            int stat = (Integer) v.getTag();
            if (stat == -1) {
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                if (segmentCount <= 0) {
                    videoView.seekTo(0);
                } else {
                    playSegment(videoMain.this, 0);
                }
            } else if (stat == 0) {
                playButton.setImageResource(R.drawable.ic_bottom_play);
                playButton.setTag(1);
                videoView.pause();
            } else if (stat == 1) {
                paused = false;
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                videoView.start();
            }
        }
    }

    /**
     * List adapter of the subtitle segments; selectedIndex is the row drawn with the highlight
     * background.
     */
    public class SegmentAdapter extends BaseAdapter {
        public int selectedIndex = -1;
        public final ArrayList<Segment> segments;

        public SegmentAdapter(ArrayList<Segment> s) {
            segments = s;
        }

        @Override
        public int getCount() {
            return segments.size();
        }

        @Override
        public Object getItem(int i) {
            // Rows are drawn straight from segments, so getItem is not used for the data.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SegmentViewHolder holder;
            // Recycled rows keep their SegmentViewHolder in the tag, so findViewById runs only
            // once per inflated row.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_video, parent, false);
                holder = new SegmentViewHolder();
                holder.scoreLayout = convertView.findViewById(R.id.llScore);
                holder.enText = convertView.findViewById(R.id.tven);
                holder.cnText = convertView.findViewById(R.id.tvcn);
                holder.shield1 = convertView.findViewById(R.id.ivShield1);
                holder.shield2 = convertView.findViewById(R.id.ivShield2);
                holder.shield3 = convertView.findViewById(R.id.ivShield3);
                holder.shield4 = convertView.findViewById(R.id.ivShield4);
                holder.shield5 = convertView.findViewById(R.id.ivShield5);
                holder.scoreView = convertView.findViewById(R.id.tvScore);
                convertView.setTag(holder);
            } else {
                holder = (SegmentViewHolder) convertView.getTag();
            }

            // Background is set on every call, because a recycled row may still carry the
            // highlight of another position.
            if (selectedIndex == position) {
                convertView.setBackgroundResource(R.drawable.shape_wordquestion);
            } else {
                convertView.setBackgroundResource(0);
            }
            Segment segment = segments.get(position);
            holder.enText.setText(Html.fromHtml(segment.enText));
            Drawable indicator = activity.getDrawable(segment.selected ? R.drawable.ic_icon_indicator_d : R.drawable.ic_icon_indicator);
            if (indicator != null) {
                indicator.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));//必须设置图片大小，否则不显示
                holder.enText.setCompoundDrawables(indicator, null, null, null);
                holder.enText.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
            }
            holder.cnText.setText(Html.fromHtml(segment.cnText));
            // textMode 1 shows only the English line, 2 only the Chinese line, anything else both.
            if (segment.textMode == 1) {
                holder.enText.setVisibility(View.VISIBLE);
                holder.cnText.setVisibility(View.GONE);
            } else if (segment.textMode == 2) {
                holder.enText.setVisibility(View.GONE);
                holder.cnText.setVisibility(View.VISIBLE);
            } else {
                holder.enText.setVisibility(View.VISIBLE);
                holder.cnText.setVisibility(View.VISIBLE);
            }
            // The score row appears only for scored segments (shieldLevel 0 or more), with that
            // many shields filled; otherwise it keeps its space but stays invisible.
            if (segment.shieldLevel >= 0) {
                if (segment.shieldLevel >= 1) {
                    holder.shield1.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    holder.shield1.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (segment.shieldLevel >= 2) {
                    holder.shield2.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    holder.shield2.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (segment.shieldLevel >= 3) {
                    holder.shield3.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    holder.shield3.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (segment.shieldLevel >= 4) {
                    holder.shield4.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    holder.shield4.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (segment.shieldLevel >= 5) {
                    holder.shield5.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    holder.shield5.setImageResource(R.drawable.ic_shield_full_u);
                }
                String line = String.format(Locale.CHINESE, "", segment.score);
                holder.scoreView.setText(line);
                holder.scoreLayout.setVisibility(View.VISIBLE);
            } else {
                holder.scoreLayout.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        public class SegmentViewHolder {
            public TextView enText;
            public TextView cnText;
            public ImageView shield1;
            public ImageView shield2;
            public ImageView shield3;
            public ImageView shield4;
            public ImageView shield5;
            public TextView scoreView;
            public LinearLayout scoreLayout;
        }
    }

    /**
     * Lets the user seek with the seek bar. Changes are ignored while the video has no player, is
     * busy, or playState is not 0.
     */
    public class SeekListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (videoView.mediaPlayer == null) return;
            if (playState != 0) return;
            if (videoView.busy) return;
            // Shows the dragged position as it changes. Progress set in code does not arrive here,
            // because updateTime detaches this listener first.
            updateTime(videoView.duration, progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (videoView.mediaPlayer == null) return;
            if (playState != 0) return;
            if (videoView.busy) return;
            seeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Only completes a drag that onStartTrackingTouch accepted, and clears seeking so the
            // ticker resumes.
            if (!seeking) return;
            if (videoView.mediaPlayer == null) return;
            if (playState != 0) return;
            if (videoView.busy) return;
            seeking = false;
            int pos = seekBar.getProgress(), endTime, curSeg = -1;
            Segment seg = null;
            double endSec;
            if (segmentCount <= 0) {
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                videoView.seekTo(pos);
                return;
            }
            // Same search as onActivityResult: the first segment whose end lies after the dropped
            // position, with an end near 0 running to the end of the video.
            for (int cp = 0; cp < segmentCount; cp++) {
                Segment rit = segments.get(cp);
                endSec = rit.endTime;
                if (endSec < 0.001) {
                    endTime = videoView.duration;
                } else {
                    endTime = (int) (endSec * 1000);
                }

                if (pos < endTime) {
                    seg = rit;
                    curSeg = cp;
                    break;
                }
            }
            playButton.setImageResource(R.drawable.ic_pause);
            playButton.setTag(0);
            videoView.seekTo(pos);
            if (seg == null) {
                return;
            }
            if (curSeg != currentIndex) {
                pendingSegmentSeek = true;
                if (currentIndex >= 0 && currentIndex < segmentCount) {
                    Segment oldSeg = segments.get(currentIndex);
                    if (oldSeg != null && oldSeg.selected) {
                        oldSeg.selected = false;
                    }
                }
                currentIndex = curSeg;
                seg.selected = true;
                trackList.setSelectionFromTop(currentIndex, 0);
                trackAdapter.selectedIndex = currentIndex;
                trackAdapter.notifyDataSetInvalidated();
                if (recordMode) {
                    showSegmentInfo(seg);
                }
            }
        }
    }

    /**
     * Polls playback every 27 ms and always reposts itself. It only works while idle, not paused,
     * not seeking, not in full screen, and while the video is neither finished, busy nor in
     * transition.
     */
    public class ProgressTicker implements Runnable {
        @Override
        public void run() {
            if (playState == 0
                    && !paused
                    && !videoView.inTransition
                    && !videoView.completed
                    && !videoView.busy
                    && !seeking
                    && !filmOpening) {
                int cp = videoView.getCurrentPosition();
                if (segmentCount > 0) {
                    Segment nextSeg;
                    // After a seek, finds which segment the position is in; the flag clears only
                    // once that is the targeted currentIndex, so a stale position just after
                    // seekTo cannot trigger a jump.
                    if (pendingSegmentSeek) {
                        int endTime;
                        double endSec;
                        //checking seeking end
                        int cs = -1;
                        for (int i = 0; i < segmentCount; i++) {
                            nextSeg = segments.get(i);
                            endSec = nextSeg.endTime;
                            if (endSec < 0.001) {
                                endTime = videoView.duration;
                            } else {
                                endTime = (int) (endSec * 1000);
                            }

                            if (cp < endTime) {
                                cs = i;
                                break;
                            }
                        }
                        if (currentIndex == cs) {
                            pendingSegmentSeek = false;
                            Log.i("Video", "Pos:" + cp + "Want:" + currentIndex + "#####NOW:" + cs + "#######");
                        }
                    } else {
                        // Scans forward from the segment after the current one for the last one
                        // whose start has been reached: with currentIndex 2, position 10400 and
                        // starts of 8.0, 10.0 and 12.0 s for segments 3 to 5, noted is 4.
                        int next = currentIndex + 1, noted = -1;
                        nextSeg = null;
                        while (next < segmentCount) {
                            Segment seg = segments.get(next);
                            if (cp < seg.startTime * 1000) {
                                break;
                            }
                            nextSeg = seg;
                            noted = next;
                            next++;
                        }
                        if (nextSeg != null && noted != currentIndex) {
                            // At a boundary reached after a started segment, playback pauses when
                            // read-continue is off; otherwise the new segment is selected by
                            // playSegment, which also seeks to its start.
                            if (playingSegment && !readTextContinue) {
                                playingSegment = false;
                                paused = true;
                                playButton.setImageResource(R.drawable.ic_bottom_play);
                                playButton.setTag(1);
                                videoView.pause();
                            } else {
                                Log.i("Video", "POS:" + cp + "" + noted + "###################");
                                playSegment(videoMain.this, noted);
                            }
                        }
                    }
                }
                // Time display follows the video on each idle tick, but is frozen while recording,
                // because the countdown uses the same bar.
                updateTime(videoView.duration, cp);
            }
            handler.postDelayed(this, 27);
        }
    }

    /**
     * One subtitle line with its timing in seconds, its texts, and the user's score and recording
     * path. An endTime below 0.001 means the line runs to the end of the video, and a shieldLevel
     * of -1 means not scored yet.
     */
    public static class Segment {
        public int textMode;
        public int id;
        public String enText;
        public String cnText;
        public String phonetic;
        public double startTime;
        public double endTime;
        public int scoreType;
        public boolean selected;
        public int shieldLevel;
        public String score;
        public String comment;
        public String filePath;
        public Segment() {
            textMode = 0;
            selected = false;
            shieldLevel = -1;
            score = "";
            comment = "";
            filePath = "";
            id = 0;
            enText = "";
            cnText = "";
            phonetic = "";
            startTime = 0.0;
            endTime = 0.0;
            scoreType = 0;
        }
    }
}

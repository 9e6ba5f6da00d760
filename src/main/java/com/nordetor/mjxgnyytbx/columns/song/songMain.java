/*
 * Plays one song or text video of the current unit beside a scrolling list of its subtitle
 * sentences, and lets the user record a selected sentence, play the recording back and see a
 * score. onViewCreated wires the views and listeners, then either requests the unit's video list
 * (handled in onResult under code 80) or calls loadCurrentSong, which requests the sentence track
 * (handled under code 81) and starts the video. A ProgressUpdater re-posted every 27 ms on the
 * main looper follows the video position, moves the highlighted sentence forward and can pause at
 * each sentence boundary. playSongAt is the shared path that seeks to a sentence and chooses
 * between video sound and the user's recording. The fields playState, currentIndex, seekingToItem,
 * seeking and the play button's Integer tag (-1 not started, 0 playing, 1 paused) are shared by
 * every listener, so any new path that seeks or records must update them the same way.
 */
package com.nordetor.mjxgnyytbx.columns.song;

import android.annotation.SuppressLint;
import android.content.Context;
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
import com.nordetor.mjxgnyytbx.columns.video.FilmPlayOnActivity;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;
import com.nordetor.mjxgnyytbx.utilitis.AutoSwitchImageView;
import com.nordetor.mjxgnyytbx.utilitis.BaseActivity;
import com.nordetor.mjxgnyytbx.utilitis.CustomVideoView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

import com.nordetor.mjxgnyytbx.utilitis.AppUtils;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;
import app.agreement.dialog.policy.PurchaseDialog;
import app.agreement.dialog.policy.ui.AudioFileHelper;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.ui.AudioScoreRequest;
import app.agreement.dialog.policy.ui.ServerRequest;
import app.ui.media.recording.util.ExercisePreparedListener;
import util.ExerciseUtils;

public class songMain extends BaseFragment {

    /**
     * Frames shown in place of the video when mediaType is 1; playVideo hands them to
     * imageSwitcher with loop and shuffle on.
     */
    public static final int[] singingFrames = new int[] {
            R.drawable.pic_singing_1,
            R.drawable.pic_singing_2,
            R.drawable.pic_singing_3,
            R.drawable.pic_singing_4,
            R.drawable.pic_singing_5,
            R.drawable.pic_singing_6,
            R.drawable.pic_singing_7,
            R.drawable.pic_singing_8
    };

    public AutoSwitchImageView imageSwitcher;

    /**
     * Read once, when the fragment instance is created, so a later change to
     * MainApp.currentBook.currentUnit is not seen by this instance.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;

    public LayoutInflater inflater;
    public Handler handler;

    public ListView trackList;
    public LinearLayout shieldLayout, pronunLayout;
    public Button pronunButton;
    public TextView pronunText;
    public ImageView recordIcon, playRecordIcon;
    public TextView recordText, playRecordText;
    public TextView scoreText;
    public ImageView shieldIcon1, shieldIcon2, shieldIcon3, shieldIcon4, shieldIcon5;
    public ProgressBar scoreProgress;
    public ImageButton playButton;

    public SeekBar progressSeekBar;
    public TextView progressText, startTimeText, endTimeText;

    public CustomVideoView videoView;
    public TextView introText, lyricTab, introTab;
    public Button addSongButton, fullScreenButton;

    /**
     * playSongAt, the seek bar listeners and ProgressUpdater act only in STATE_STOP, so every
     * other state freezes navigation while a recording is made, scored or played back.
     */
    private static final int STATE_STOP = 0;
    private static final int STATE_RECORDING = 1;
    private static final int STATE_RECOGNIZE = 2;
    private static final int STATE_PLAY_SENTENCE = 3;
    public int playState;

    /**
     * Folder for the per-sentence recordings. It is built in onViewCreated and emptied in
     * onDestroyView, so recordings last only as long as this view.
     */
    public String audioTempDir;

    /**
     * Equals songItems.size() once the code 81 reply is parsed. Zero makes previous, next and seek
     * act directly on the video time instead of on sentences.
     */
    public int songCount;
    /**
     * Length of the selected sentence in ms plus 100, at least 1000, set by showSongDetail. It is
     * the recording length and the progress bar maximum while recording. It stays 0 until a
     * sentence is shown, which is why RecordClickListener refuses to record below 100.
     */
    public int maxProgressMs;

    public ArrayList<SongItem> songItems;
    public SongAdapter songAdapter;
    public PlayButtonListener playClickListener;
    public ProgressSeekListener seekListener;
    public ProgressUpdater progressUpdater;

    public AudioFileHelper audioHelper;
    public MediaPlayer audioPlayer;
    public RecordTimer recordTimer;

    /**
     * Toggled by RecordModeListener through the pronunButton tag; while true, selecting a sentence
     * also refreshes the recording panel.
     */
    public boolean recordMode;
    /**
     * Index into songItems of the highlighted sentence; -1 before any sentence is chosen.
     */
    public int currentIndex;
    /**
     * Video position saved in onPause and sought to again in onResume or after full-screen
     * playback; -1 or 0 means nothing to restore.
     */
    public int resumePosition;
    /**
     * Set after a seek to a sentence and cleared by ProgressUpdater once the reported position
     * falls inside that sentence, so a stale position reported right after seekTo cannot move the
     * highlight.
     */
    public boolean seekingToItem;
    /**
     * True while the user drags the seek bar; ProgressUpdater skips its work until the drag ends.
     */
    public boolean seeking;
    /**
     * Armed by playSongAt and consumed by ProgressUpdater, which then pauses at the next sentence
     * start unless readTextContinue is true.
     */
    public boolean pauseAfterSentence;
    /**
     * True while the video is held at a sentence boundary; it blocks ProgressUpdater until the
     * play button clears it.
     */
    public boolean sentencePaused;

    /**
     * 1 makes playVideo show the looping frame animation instead of the video picture.
     */
    public int mediaType;
    /**
     * Blocks a second full-screen launch until onActivityResult clears it.
     */
    public boolean filmLoading;
    /**
     * Random id of the recording in progress. ScoreCallback drops any reply whose id no longer
     * matches, and mode switches clear it to discard pending scores.
     */
    public String pendingRecordId;

    /**
     * Settings filled by loadPreferences. showTextMode is copied into each SongItem as it is
     * parsed; onCompleteMode 1 replays and 2 moves to the next unit entry when the video ends;
     * originalSound keeps the video's own sound; readTextContinue suppresses pausing at sentence
     * boundaries.
     */
    public int showTextMode;
    public int onCompleteMode;
    public boolean originalSound;
    public boolean readTextContinue;

    /**
     * One subtitle sentence from the code 81 reply. Times are in seconds and are multiplied by
     * 1000 wherever they meet video positions; an endTime below 0.001 is treated as the end of the
     * video. shieldLevel -1 means not yet scored and hides the score row.
     */
    public static class SongItem {
        public int displayMode = 0;                           // 0=都显示，1=显示原文，2=显示译文
        public boolean selected = false;                      // 是否选中

        public int shieldLevel = -1;                       // 盾牌个数：0,1,2,3,4,5
        public String score = "";                          // 本次得分
        public String maxScore = "";                             // 历史最高分
        public String filePath = "";                          // 录音文件

        public int songId = 0;
        public String sentence = "";
        public String translation = "";
        public String subtitle = "";
        public double startTime = 0;
        public double endTime = 0;
        public int scoringMode = 0;// 0=不评分，1=评分
    }

    /**
     * List adapter over the same songItems list the fragment fills, so notifyDataSetChanged is
     * enough after parsing. getItem returns null, so callers read items directly by index.
     */
    public class SongAdapter extends BaseAdapter {
        public int selectedIndex = -1;
        public final ArrayList<SongItem> items;

        public SongAdapter(ArrayList<SongItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // View holder reuse: lookups run only for a freshly inflated row; recycled rows carry
            // their holder in the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_video, parent, false);
                holder = new ViewHolder();
                holder.scoreLayout = (LinearLayout) convertView.findViewById(R.id.llScore);
                holder.sentenceText = (TextView) convertView.findViewById(R.id.tven);
                holder.translationText = (TextView) convertView.findViewById(R.id.tvcn);
                holder.shieldIcon1 = (ImageView) convertView.findViewById(R.id.ivShield1);
                holder.shieldIcon2 = (ImageView) convertView.findViewById(R.id.ivShield2);
                holder.shieldIcon3 = (ImageView) convertView.findViewById(R.id.ivShield3);
                holder.shieldIcon4 = (ImageView) convertView.findViewById(R.id.ivShield4);
                holder.shieldIcon5 = (ImageView) convertView.findViewById(R.id.ivShield5);
                holder.scoreText = (TextView) convertView.findViewById(R.id.tvScore);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // selectedIndex, set by playSongAt and the seek handlers, gives the current row a
            // background; every other row has its background cleared, since recycled rows may
            // carry an old one.
            if (this.selectedIndex == position) {
                convertView.setBackgroundResource(R.drawable.shape_wordquestion);
            } else {
                convertView.setBackgroundResource(0);
            }
            SongItem item = this.items.get(position);
            holder.sentenceText.setText(Html.fromHtml(item.sentence));
            Drawable drawable;
            // The indicator icon follows the item's selected flag. setCompoundDrawables uses the
            // drawable's bounds as given, so they are set to a 24 dp square first.
            if (item.selected) {
                drawable = activity.getDrawable(R.drawable.ic_icon_indicator_d);
            } else {
                drawable = activity.getDrawable(R.drawable.ic_icon_indicator);
            }
            if (drawable != null) {
                drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                holder.sentenceText.setCompoundDrawables(drawable, null, null, null);
                holder.sentenceText.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
            }
            holder.translationText.setText(Html.fromHtml(item.translation));
            // displayMode 1 shows only the sentence, 2 shows only the translation, and any other
            // value (0 by default) shows both.
            if (item.displayMode == 1) {
                holder.sentenceText.setVisibility(View.VISIBLE);
                holder.translationText.setVisibility(View.GONE);
            } else {
                if (item.displayMode == 2) {
                    holder.sentenceText.setVisibility(View.GONE);
                } else {
                    holder.sentenceText.setVisibility(View.VISIBLE);
                }
                holder.translationText.setVisibility(View.VISIBLE);
            }
            // Fills shields from the left up to shieldLevel, e.g. level 3 gives the _d drawable to
            // shields 1 to 3 and the _u drawable to 4 and 5. Each branch sets both cases because
            // recycled rows keep the images of an earlier item.
            if (item.shieldLevel >= 0) {
                if (item.shieldLevel >= 1) {
                    holder.shieldIcon1.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    holder.shieldIcon1.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (item.shieldLevel >= 2) {
                    holder.shieldIcon2.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    holder.shieldIcon2.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (item.shieldLevel >= 3) {
                    holder.shieldIcon3.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    holder.shieldIcon3.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (item.shieldLevel >= 4) {
                    holder.shieldIcon4.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    holder.shieldIcon4.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (item.shieldLevel >= 5) {
                    holder.shieldIcon5.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    holder.shieldIcon5.setImageResource(R.drawable.ic_shield_full_u);
                }
                String quiz = String.format(Locale.CHINESE, "", item.score);
                holder.scoreText.setText(quiz);
                holder.scoreLayout.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the row height the same for scored and unscored
                // items.
                holder.scoreLayout.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

        public class ViewHolder {
            public LinearLayout scoreLayout;
            public ImageView shieldIcon1;
            public ImageView shieldIcon2;
            public ImageView shieldIcon3;
            public ImageView shieldIcon4;
            public ImageView shieldIcon5;
            public TextView scoreText;
            public TextView sentenceText;
            public TextView translationText;
        }
    }

    @Override
    public void onResult(int callback, String command, JSONArray data, String subCommand, byte[] responseData) {
        if (callback == 81) {
            if (data != null) {
                // 解析歌曲数据
                for (int x = 0; x < data.length(); ++x) {
                    // Each track row is a positional array: id, start seconds, end seconds,
                    // sentence, subtitle, translation, scoring mode; missing fields fall back to
                    // the given defaults.
                    JSONArray track = data.optJSONArray(x);
                    int songId = track.optInt(0, 0);
                    double startTime = track.optDouble(1, 0);
                    double endTime = track.optDouble(2, 0);
                    String sentence = track.optString(3, "");
                    String subtitle = track.optString(4, "");
                    String translation = track.optString(5, "");
                    int scoringMode = track.optInt(6, 0);
                    SongItem item = new SongItem();
                    item.songId = songId;
                    item.sentence = sentence;
                    item.subtitle = subtitle;
                    item.translation = translation;
                    item.startTime = startTime;
                    item.endTime = endTime;
                    item.scoringMode = scoringMode;
                    // Sentences take the display mode current at parse time; a later settings
                    // change does not rewrite items already parsed.
                    item.displayMode = showTextMode;
                    // This path is what playSongAt, SentencePlayListener and showSongDetail test
                    // to decide whether the sentence has a recording.
                    item.filePath = ExerciseUtils.appendIntAndString(new StringBuilder().append(audioTempDir)
                            .append(MainApp.settings.userId).append("_"), item.songId, ".wav");
                    this.songItems.add(item);
               }
            }
            // Runs also when data is null, leaving songCount 0 and taking the no-subtitle layout.
            this.songCount = this.songItems.size();
            if (this.songCount > 0) {
                this.songAdapter.notifyDataSetChanged();
                this.pronunButton.setVisibility(View.VISIBLE);
            } else {
                //没有配套字幕，拉伸视频窗口
                FrameLayout.LayoutParams layoutParameter = (FrameLayout.LayoutParams) videoView.getLayoutParams();
                layoutParameter.height = (int) (MainApp.screenWidth * 0.67);
                videoView.setLayoutParams(layoutParameter);
                videoView.videoWidth = layoutParameter.width;
                videoView.videoHeight = layoutParameter.height;
                this.pronunButton.setVisibility(View.GONE);
            }
        } else if (callback == 80) {
            if (data == null) {
                return;
            }
            // Only the first entry of the reply is used; fields are read by position in the same
            // order as the map keys below.
            if (data.length() > 0) {
                JSONArray videoInfo = data.optJSONArray(0);
                int videoId = videoInfo.optInt(0, 0);
                String videoName = videoInfo.optString(1, "");
                String fileName = videoInfo.optString(2, "");
                String fileURL = videoInfo.optString(3, "");
                int mediaType = videoInfo.optInt(4, 0);
                String script = videoInfo.optString(5, "");
                int part = videoInfo.optInt(6, 0);
                String subName = videoInfo.optString(7, "");
                int videoType = videoInfo.optInt(8, 0);

                // The first matching condition wins: 102 when MainApp.autoNextPaused, else 101
                // when the book is loaded, else 1 when the unit has free items, else 0. The video
                // completion handler opens PurchaseDialog for an entry whose UserType is 0 or
                // less.
                int userType;
                if (MainApp.autoNextPaused) {
                    userType = 102;
                } else if (MainApp.currentBook.isLoaded) {
                    userType = 101;
                } else if (this.unitInfo.freecount > 0) {
                    userType = 1;
                } else {
                    userType = 0;
                }

                HashMap<String, Object> info = new HashMap<>();
                info.put("VideoID", videoId);
                info.put("VideoName", videoName);
                info.put("SubName", subName);
                info.put("FileName", fileName);
                info.put("FileURL", fileURL);
                info.put("MediaType", mediaType);
                info.put("VideoType", videoType);
                info.put("UserType", userType);
                info.put("Script", script);
                info.put("Part",part);
                // The entry is appended and StudyingIndex set to 0, and loadCurrentSong then plays
                // whatever sits at index 0.
                this.unitInfo.m_songlist.add(info);
                this.unitInfo.StudyingIndex = 0;
                this.loadCurrentSong();
            } else {
                // An empty list sends the user back to the unit screen.
                activity.navController.navigate(R.id.id_songunit, null, null);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for SongAdapter.getView, which inflates rows with it.
        this.inflater = inflater;
        text = "SongMain";
        return inflater.inflate(R.layout.fragment_videomain, container, false);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // rootView is read from here on, after the superclass call.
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
        shieldIcon1 = rootView.findViewById(R.id.ivShield1);
        shieldIcon2 = rootView.findViewById(R.id.ivShield2);
        shieldIcon3 = rootView.findViewById(R.id.ivShield3);
        shieldIcon4 = rootView.findViewById(R.id.ivShield4);
        shieldIcon5 = rootView.findViewById(R.id.ivShield5);
        scoreProgress = rootView.findViewById(R.id.pbGetscore);
        playButton = rootView.findViewById(R.id.ibtPalyAudio);
        progressText = rootView.findViewById(R.id.tvProgress);
        endTimeText = rootView.findViewById(R.id.tvEnd);
        progressSeekBar = rootView.findViewById(R.id.sbVideo);
        startTimeText = rootView.findViewById(R.id.tvStart);
        ImageButton buttonPrevious = rootView.findViewById(R.id.ibtPrevious);
        ImageButton buttonNext = rootView.findViewById(R.id.ibtNext);
        LinearLayout layoutRecord = rootView.findViewById(R.id.llRecord);
        LinearLayout layoutPlayRecord = rootView.findViewById(R.id.llPlayrecord);
        videoView = rootView.findViewById(R.id.vvVideo);
        imageSwitcher = rootView.findViewById(R.id.aiImage);
        lyricTab = rootView.findViewById(R.id.tab_tvlyric);
        introTab = rootView.findViewById(R.id.tab_tvintro);
        introText = rootView.findViewById(R.id.tv_introduce);
        addSongButton = rootView.findViewById(R.id.btAddsong);
        fullScreenButton = rootView.findViewById(R.id.btFullScreen);
        // The image area is sized to 0.45 of the screen width, e.g. 1080 px gives 486 px. The same
        // params object is later given to videoView, so both share one box unless the no-subtitle
        // case enlarges the video.
        FrameLayout.LayoutParams layoutParameter = (FrameLayout.LayoutParams) imageSwitcher.getLayoutParams();
        layoutParameter.height = (int) (MainApp.screenWidth * 0.45);
        imageSwitcher.setLayoutParams(layoutParameter);
        imageSwitcher.setMaxWidth(layoutParameter.width);
        imageSwitcher.setMaxHeight(layoutParameter.height);

        //录音和回听的临时目录
        audioTempDir = ExerciseUtils.appendIntAndString(
                new StringBuilder().append(MainApp.filesDirPath).append("/book"),
                MainApp.currentBook.curBook,
                "/audiotemp/"
        );
        // If the recordings folder cannot be created, setup stops here and none of the listeners
        // below are installed.
        File fDir = new File(this.audioTempDir);
        if (!fDir.exists()) {
            if (!fDir.mkdirs()) {
                return;
            }
        }

        //属性和控件
        this.currentIndex = -1;
        this.resumePosition = -1;
        this.seekingToItem = false;
        this.seeking = false;
        this.pauseAfterSentence = false;
        this.sentencePaused = false;
        this.audioPlayer = new MediaPlayer();
        // The Boolean tag holds the record-mode flag that RecordModeListener reads and flips on
        // each click.
        this.pronunButton.setTag(false);
        this.songItems = new ArrayList<>();
        this.songCount = 0;
        // Tag -1 makes the first play click start from the beginning rather than resume.
        this.playButton.setTag(-1);

        // Ends a sentence playback: returns to STATE_STOP and resets both record buttons. The
        // destroyed check covers a completion that arrives after the view is gone.
        this.audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer media) {
                if (destroyed) {
                    return;
                }
                playState = STATE_STOP;
                playRecordText.setText("");
                playRecordIcon.setImageLevel(1);
                recordText.setText("");
                recordIcon.setImageLevel(1);
            }
        });
        // Resets the player so it can take a new data source. Returning false means MediaPlayer
        // also calls the completion listener, which repeats the reset of state and buttons.
        this.audioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer media, int what, int extra) {
                playState = STATE_STOP;
                playRecordText.setText("");
                playRecordIcon.setImageLevel(0);
                recordText.setText("");
                recordIcon.setImageLevel(1);
                audioPlayer.reset();
                return false;
            }
        });
        this.pronunLayout.setVisibility(View.GONE);
        this.scoreProgress.setVisibility(View.INVISIBLE);
        Button settingsButton = rootView.findViewById(R.id.btSettings);
        settingsButton.setOnClickListener(new SettingsButtonListener(this, settingsButton));


        // Must run before the listeners below can fire, since they read readTextContinue,
        // originalSound and onCompleteMode.
        loadPreferences();
        this.pronunButton.setOnClickListener(new RecordModeListener());
        layoutRecord.setOnClickListener(new RecordClickListener());
        layoutPlayRecord.setOnClickListener(new SentencePlayListener());
        trackList.setOnItemClickListener(new SongItemClickListener());
        playClickListener = new PlayButtonListener();
        playButton.setOnClickListener(playClickListener);
        seekListener = new ProgressSeekListener();
        progressSeekBar.setOnSeekBarChangeListener(seekListener);
        // Returning true consumes the touch, so the seek bar cannot be dragged while recording,
        // scoring or playing a sentence.
        progressSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return playState != STATE_STOP;
            }
        });
        // Without subtitles this steps back one twentieth of the video, e.g. at 120000 ms of a
        // 200000 ms video it seeks to 110000. With subtitles it moves to the previous sentence and
        // does nothing at index 0 or -1.
        buttonPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (songCount <= 0) {
                    int pos = videoView.getCurrentPosition();
                    playButton.setImageResource(R.drawable.ic_pause);
                    playButton.setTag(0);
                    videoView.seekTo(pos - videoView.duration / 20);
                } else {
                    int nextIndex = currentIndex - 1;
                    if (nextIndex >= 0) {
                        playSongAt(songMain.this, nextIndex);
                    }
                }
            }
        });
        // trackList.getCount equals songItems.size() through the adapter, so the last sentence has
        // no next and the click does nothing.
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (songCount <= 0) {
                    int pos = videoView.getCurrentPosition();
                    playButton.setImageResource(R.drawable.ic_pause);
                    playButton.setTag(0);
                    videoView.seekTo(pos + videoView.duration / 20);
                } else {
                    int maxItem = trackList.getCount();
                    int nextIndex = currentIndex;
                    if (++nextIndex < maxItem) {
                        playSongAt(songMain.this, nextIndex);
                    }
                }
            }
        });
        ProgressBar bar = rootView.findViewById(R.id.pbLoading);
        videoView.setLoadingView(bar,0);
        videoView.setLayoutParams(layoutParameter);
        videoView.videoWidth = layoutParameter.width;
        videoView.videoHeight = layoutParameter.height;

        // Video finished: completed stops ProgressUpdater, the bar is shown full, the current
        // sentence's highlight is cleared and the play button is reset to tag -1 so the next click
        // starts over.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer media) {
                if (destroyed) {
                    return;
                }
                videoView.completed = true;
                updateProgress(videoView.duration,videoView.duration);
                if (songCount > 0 && currentIndex > 0 && currentIndex < songCount) {
                    SongItem item = songItems.get(currentIndex);
                    if (item != null && item.selected) {
                        item.selected = false;
                        songAdapter.notifyDataSetInvalidated();
                    }
                }
                playButton.setImageResource(R.drawable.ic_bottom_play);
                playButton.setTag(-1);
                if (mediaType == 1) {
                    imageSwitcher.stopSwitching();
                }
                // onCompleteMode 1 replays by feeding the button's click handler, which with tag
                // -1 starts again from 0. Mode 2 picks the next unit entry, wrapping to 0, e.g. 3
                // entries at index 2 gives 0, and navigates to this same screen, which loads the
                // entry now at StudyingIndex.
                if (onCompleteMode == 1) {
                    playClickListener.onClick(playButton);
                } else if (onCompleteMode == 2) {
                    int nextSong = unitInfo.StudyingIndex + 1;
                    if (nextSong >= unitInfo.m_songlist.size()) {
                        nextSong = 0;
                    }
                    HashMap<String, Object> song = unitInfo.m_songlist.get(nextSong);
                    if (song == null) {
                        return;
                    }
                    int userType = AppUtils.parseIntOrDefault(String.valueOf(song.get("UserType")),0);
                    if (userType <= 0) {
                        new PurchaseDialog(activity).show();
                    } else {
                        activity.playClickSound();
                        unitInfo.StudyingIndex = nextSong;
                        activity.navController.navigate(R.id.id_songmain, null, null);
                    }
                }

            }
        });

        // A failing local file is deleted, so the next loadCurrentSong finds no cached copy and
        // streams from FileURL instead. For a proxy URL isFile is false and nothing is deleted.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                File file = new File(videoView.videoPath);
                if (file.isFile() && file.exists()) {
                    file.delete();
                }
                mediaPlayer.reset();
                return false;
            }
        });

        // Main-looper handler, so ProgressUpdater touches views on the UI thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.songAdapter = new SongAdapter(this.songItems);
        this.trackList.setAdapter(this.songAdapter);

        // A negative StudyingIndex means the unit has no chosen entry yet, so the list is fetched
        // first and onResult code 80 calls loadCurrentSong.
        if (this.unitInfo.StudyingIndex < 0) {
            new ServerRequest(activity).requestVideoList(String.valueOf(80),String.valueOf(MainApp.currentBook.curBook), String.valueOf(this.unitInfo._id));
        } else {
            loadCurrentSong();
        }


    }

    /**
     * Central sentence jump used by list taps, previous/next, the play button and ProgressUpdater.
     * It refuses while the video player is missing or busy or a recording or playback is active;
     * an index past the end only refreshes the list.
     */
    public static void playSongAt(songMain songMain, int nextIndex) {
        if (songMain.videoView.mediaPlayer == null || songMain.playState != STATE_STOP || songMain.videoView.busy) {
            return;
        }
        if (songMain.songCount <= 0 || nextIndex < 0) {
            return;
        }
        if (nextIndex >= songMain.songCount) {
            songMain.songAdapter.notifyDataSetInvalidated();
            return;
        }
        SongItem next = songMain.songItems.get(nextIndex);
        if (next == null) {
            return;
        }
        // Arms a pause at the following sentence; ProgressUpdater honours it unless
        // readTextContinue is true.
        songMain.pauseAfterSentence = true;
        songMain.sentencePaused = false;
        // In record mode any recording is cancelled and its score dropped, by clearing
        // pendingRecordId, before the panel shows the new sentence.
        if (songMain.recordMode) {
            songMain.pendingRecordId = "";
            songMain.stopPlayback();
            songMain.showSongDetail(next);
        }
        songMain.playButton.setImageResource(R.drawable.ic_pause);
        songMain.playButton.setTag(0);
        // Start seconds become ms, e.g. 12.5 gives 12500. seekingToItem holds ProgressUpdater
        // until the position lands in this sentence.
        songMain.seekingToItem = true;
        songMain.videoView.seekTo((int) (next.startTime * 1000));
        if (songMain.currentIndex >= 0 && songMain.currentIndex < songMain.songCount) {
            SongItem last = songMain.songItems.get(songMain.currentIndex);
            if (last != null && last.selected) {
                last.selected = false;
            }
        }
        songMain.currentIndex = nextIndex;
        next.selected = true;
        // Scrolls the chosen row to the top of the list.
        songMain.trackList.setSelectionFromTop(nextIndex, 0);
        songMain.songAdapter.selectedIndex = songMain.currentIndex;
        songMain.songAdapter.notifyDataSetInvalidated();
        File audioFile = null;
        // Outside record mode, and unless originalSound is on, a non-empty recording for this
        // sentence replaces the video sound: the video is muted and the recording plays from its
        // start. Otherwise the video plays at full volume.
        if (!songMain.recordMode && !songMain.originalSound) {
            File file = new File(next.filePath);
            if (file.exists() && file.isFile() && file.length() > 0) {
                audioFile = file;
            }
        }
        MediaPlayer player = songMain.videoView.mediaPlayer;
        if (audioFile != null) {
            player.setVolume(0f, 0f);
            String filePath = audioFile.getAbsolutePath();
            songMain.audioPlayer.reset();
            try {
                songMain.audioPlayer.setDataSource(filePath);
                songMain.audioPlayer.prepare();
                songMain.audioPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            player.setVolume(1f, 1f);
        }
    }

    /**
     * List taps go through playSongAt, so they follow the same guards and audio choice as the
     * other controls.
     */
    public class SongItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long identify) {
            playSongAt(songMain.this, position);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes playback at the position saved by onPause; a position of 0 is left alone.
        if (this.resumePosition > 0) {
            this.playButton.setImageResource(R.drawable.ic_pause);
            this.playButton.setTag(0);
            this.videoView.seekTo(this.resumePosition);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the position and sets tag 1 so the play button resumes rather than restarts.
        resumePosition = videoView.getCurrentPosition();

        this.playButton.setImageResource(R.drawable.ic_bottom_play);
        this.playButton.setTag(1);
        this.videoView.pause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The updater re-posts itself forever, so it must be removed here or it would keep
        // touching views of a destroyed layout.
        if (this.handler != null && this.progressUpdater != null) {
            this.handler.removeCallbacks(this.progressUpdater);
            this.progressUpdater = null;
        }
        if (this.audioPlayer != null) {
            if (this.audioPlayer.isPlaying()) {
                this.audioPlayer.stop();
            }
            this.audioPlayer.release();
            this.audioPlayer = null;
        }

        if (this.recordTimer != null) {
            this.recordTimer.cancel();
            this.recordTimer = null;
        }
        if (this.audioHelper != null) {
            this.audioHelper.release();
            this.audioHelper = null;
        }
        // Deletes this view's recordings; they do not outlive the screen.
        AppUtils.clearDirectory(this.audioTempDir);
    }

    /**
     * Toggles recording: a click while recording stops it, a click in STATE_STOP starts one after
     * the microphone permission is granted, and any other state is ignored.
     */
    public class RecordClickListener implements View.OnClickListener {
        public final songMain outer = songMain.this;

        @Override
        public void onClick(View view) {


            if (playState == STATE_RECORDING) {
                //停止录音
                if (recordTimer != null) {
                    recordTimer.cancel();
                    recordTimer = null;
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
            if (playState != STATE_STOP) {
                return;
            }
            // Below 100 means showSongDetail has not run yet, so there is no sentence length to
            // record against.
            if (maxProgressMs < 100) {
                return;
            }

            // The 9 passed here is the request code RecordPermissionCallback checks.
            activity.requestPermissions(9, new RecordPermissionCallback(), "android.permission.RECORD_AUDIO");
        }

        public class RecordPermissionCallback implements BaseActivity.PermissionCallback {
            @Override
            public void onResult(int requestCode, int[] grantResults) {
                if (requestCode != 9) {
                    return;
                }
                // Result 0 is PackageManager.PERMISSION_GRANTED. Nothing happens when the list is
                // empty; with sentences but no valid selection a hint toast appears instead.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    songMain main = getSongMain();
                    if (main.songCount > 0) {
                        if (main.currentIndex >= 0 && main.currentIndex < main.songCount) {
                            SongItem item = main.songItems.get(main.currentIndex);
                            if (item != null) {
                                // Enters recording: pauses the video, stops any sentence playback,
                                // drops a leftover timer or helper, then clears the score panel
                                // and puts the bar at 0 of maxProgressMs.
                                getSongMain().playState = STATE_RECORDING;
                                getSongMain().videoView.pause();
                                getSongMain().playButton.setImageResource(R.drawable.ic_bottom_play);
                                getSongMain().playButton.setTag(1);
                                MediaPlayer player = getSongMain().audioPlayer;
                                if (player != null && player.isPlaying()) {
                                    getSongMain().audioPlayer.stop();
                                }
                                CountDownTimer timer = getSongMain().recordTimer;
                                if (timer != null) {
                                    timer.cancel();
                                    getSongMain().recordTimer = null;
                                }
                                AudioFileHelper helper = getSongMain().audioHelper;
                                if (helper != null) {
                                    try {
                                        helper.stopRecording();
                                    } catch (IllegalStateException e) {
                                        e.printStackTrace();
                                    }
                                    getSongMain().audioHelper = null;
                                }
                                getSongMain().recordText.setText("");
                                getSongMain().recordIcon.setImageLevel(0);
                                getSongMain().playRecordText.setText("");
                                getSongMain().playRecordIcon.setImageLevel(0);
                                getSongMain().resetShields();
                                getSongMain().scoreText.setText("");
                                getSongMain().updateProgress(getSongMain().maxProgressMs, 0);
                                String f = (MainApp.settings.userId + "_" + item.songId);
                                String filePath = ExerciseUtils.appendTwoAndString(new StringBuilder(), getSongMain().audioTempDir, f);
                                getSongMain().audioHelper = AudioFileHelper.Holder.INSTANCE;
                                // A fresh id per recording; ScoreCallback compares it with
                                // pendingRecordId, so a score meant for a cancelled or earlier
                                // take is ignored.
                                getSongMain().pendingRecordId = AppUtils.randomString(8);
                                getSongMain().audioHelper.startRecording(filePath, new ExercisePreparedListener(RecordClickListener.this, filePath, item, f));
                                getSongMain().audioHelper.setListener(null);
                                // Recording runs for maxProgressMs, e.g. a sentence from 3.2 s to
                                // 6.0 s gives 2800 + 100 = 2900 ms, with a tick every 27 ms for
                                // the bar.
                                getSongMain().recordTimer = new RecordTimer(getSongMain().maxProgressMs, 27L);
                                getSongMain().recordTimer.start();
                                return;
                            }
                            main = getSongMain();
                        }
                        Toast.makeText(main.activity, "请点击选择跟读的句子。", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                }
            }
        }

        /**
         * Gives the nested callback the enclosing fragment.
         */
        final songMain getSongMain() {
            return songMain.this;
        }
    }

    /**
     * State machine on the button tag: -1 starts from the beginning (first sentence when there are
     * any, else position 0), 0 pauses and moves to 1, 1 resumes and moves to 0. Other tag values
     * are ignored.
     */
    public class PlayButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if ((int) view.getTag() == -1) {
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                if (songCount <= 0 ) {
                    videoView.seekTo(0);
                } else {
                    playSongAt(songMain.this, 0);
                }
            } else if ((int) view.getTag() == 0) {
                playButton.setImageResource(R.drawable.ic_bottom_play);
                playButton.setTag(1);
                videoView.pause();
            } else if ((int) view.getTag() == 1) {
                // Resuming clears the sentence-boundary hold, so ProgressUpdater runs again and
                // jumps to the sentence it paused before.
                sentencePaused = false;
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                videoView.start();
            }
        }
    }

    /**
     * Plays the user's recording of the current sentence; a second click while it plays stops it.
     * Ignored while recording or scoring, or without sentences or a player.
     */
    public class SentencePlayListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (playState == STATE_RECORDING) {
                return;
            }
            if (playState == STATE_RECOGNIZE) {
                return;
            }
            if (audioPlayer == null) {
                return;
            }
            if (songCount <= 0) {
                return;
            }
            if (playState == STATE_STOP) {
                if (currentIndex < 0 || currentIndex >= songCount) {
                    return;
                }
                SongItem item = songItems.get(currentIndex);
                File recordFile = new File(item.filePath);
                if (!recordFile.exists()) {
                    return;
                }
                // The video is paused and set to tag 1 so the recording is heard alone.
                playButton.setImageResource(R.drawable.ic_bottom_play);
                playButton.setTag(1);
                videoView.pause();
                stopPlayback();
                // Set after stopPlayback, which itself resets the state to STATE_STOP.
                playState = STATE_PLAY_SENTENCE;
                audioPlayer.reset();
                try {
                    audioPlayer.setDataSource(item.filePath);
                    audioPlayer.prepare();
                    audioPlayer.start();
                } catch (IOException e) {
                    e.printStackTrace();
                    playState = STATE_STOP;
                    return;
                }
                playRecordText.setText("");
                playRecordIcon.setImageLevel(0);
            } else if (playState == STATE_PLAY_SENTENCE) {
                stopPlayback();
                playRecordText.setText("");
                playRecordIcon.setImageLevel(1);
            }
        }
    }

    /**
     * Flips record mode from the Boolean in the button tag. Entering clears any pending score,
     * shows the record panel with the current sentence and forces readTextContinue off, so
     * playback pauses after each sentence. Leaving reloads preferences, which restores
     * readTextContinue.
     */
    public class RecordModeListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (songCount <= 0) {
                return;
            }
            recordMode = (boolean) view.getTag();
            // The assignment inside the condition flips recordMode and tests the new value.
            if ((recordMode = !recordMode)) {
                pendingRecordId = "";
                stopPlayback();
                pronunLayout.setVisibility(View.VISIBLE);
                pronunButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_bottom_record_recover), null, null);
                pronunButton.setText("");
                readTextContinue = false;
                if (currentIndex >= 0 && currentIndex < songCount) {
                    SongItem item = songItems.get(currentIndex);
                    showSongDetail(item);
                }
            } else {
                pendingRecordId = "";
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
     * Runs every 27 ms for as long as the view exists. It works only while playing freely: stopped
     * state, no boundary hold, no transition, not completed, not busy, no drag and no full-screen
     * launch.
     */
    public class ProgressUpdater implements Runnable {
        @Override
        public void run() {
            if (playState == STATE_STOP && !sentencePaused && !videoView.inTransition && !videoView.completed && !videoView.busy && !seeking && !filmLoading) {
                int currentPosition = videoView.getCurrentPosition();
                if (songCount > 0) {
                    int readyIndex = -1;
                    int skipStep;
                    SongItem readyItem = null;
                    // After a seek, the first sentence whose end lies past the position is the one
                    // the video is in, e.g. ends at 5000 and 9000 ms with position 6200 give index
                    // 1. When that equals currentIndex the seek has landed.
                    if (seekingToItem) {
                        for (int i = 0; i < songCount; ++i) {
                            SongItem item = songItems.get(i);
                            double endTime = item.endTime;
                            int endMillis = 0;
                            if (endTime < 0.001) {
                                endMillis = videoView.duration;
                            } else {
                                endMillis = (int)(endTime * 1000);
                            }
                            if (currentPosition < endMillis) {
                                readyIndex = i;
                                break;
                            }
                        }
                        if (currentIndex == readyIndex) {
                            seekingToItem = false;
                            Log.i("Video", "Pos:"+currentPosition+"Want:"+currentIndex+"#####NOW:"+readyIndex+"#######");
                        }
                    } else {
                        // 找到开始时间已过的最后一句
                        skipStep = currentIndex + 1;
                        while (skipStep < songCount) {
                            SongItem item = songItems.get(skipStep);
                            if (currentPosition < item.startTime * 1000) {
                                break;
                            }
                            readyItem = item;
                            readyIndex = skipStep;
                            skipStep++;
                        }
                        if (readyItem != null && readyIndex != currentIndex) {
                            // With a pause armed, the video stops at the boundary without changing
                            // currentIndex; after resume the same scan finds the sentence again
                            // and, with the pause now disarmed, playSongAt moves to it and arms
                            // the next pause.
                            if (pauseAfterSentence && !readTextContinue) {
                                // 必须修改状态
                                pauseAfterSentence = false;
                                sentencePaused = true;
                                playButton.setImageResource(R.drawable.ic_bottom_play);
                                playButton.setTag(1);
                                videoView.pause();
                            } else {
                                Log.i("Video", "POS:"+currentPosition+""+readyIndex+"###################");
                                playSongAt(songMain.this, readyIndex);
                            }
                        }
                    }
                }
                updateProgress(videoView.duration,currentPosition);
            }

            // Re-posted unconditionally, so the loop continues until onDestroyView removes it.
            handler.postDelayed(this, 27);
        }
    }

    /**
     * Seek bar handling: drags update the time labels, and the drop either seeks the video
     * directly (no sentences) or seeks and selects the sentence containing the new position.
     */
    public class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            if (videoView.mediaPlayer == null) {
                return;
            }
            if (playState != STATE_STOP) {
                return;
            }
            if (videoView.busy) {
                return;
            }

            // Called only for user drags in practice, because updateProgress detaches this
            // listener while it sets the progress itself.
            updateProgress(videoView.duration,i);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

            if (videoView.mediaPlayer == null) {
                return;
            }
            if (playState != STATE_STOP) {
                return;
            }
            if (videoView.busy) {
                return;
            }
            // Suspends ProgressUpdater so it does not fight the drag.
            seeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (!seeking) {
                return;
            }
            if (videoView.mediaPlayer == null) {
                return;
            }
            if (playState != STATE_STOP) {
                return;
            }
            if (videoView.busy) {
                return;
            }

            seeking = false;
            int progress = seekBar.getProgress();
            if (songCount <= 0) {
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                videoView.seekTo(progress);
            } else {
                int readyIndex = -1;
                SongItem readyItem = null;
                // Picks the first sentence whose end lies past the dropped position, e.g. ends at
                // 5000 and 9000 ms with a drop at 7000 give index 1; an endTime under 0.001 counts
                // as the video's end.
                for (int i = 0; i < songCount; ++i) {
                    SongItem item = songItems.get(i);
                    double endTime = item.endTime;
                    int endMillis = 0;
                    if (endTime < 0.001) {
                        endMillis = videoView.duration;
                    } else {
                        endMillis = (int)(endTime * 1000);
                    }
                    if (progress < endMillis) {
                        readyIndex = i;
                        readyItem = item;
                        break;
                    }
                }
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                videoView.seekTo(progress);
                // Selection changes without playSongAt, so the audio choice and pauseAfterSentence
                // are left as they were; seekingToItem still holds the updater until the position
                // lands.
                if (readyItem != null) {
                    if (readyIndex != currentIndex) {
                        seekingToItem = true;
                        if (currentIndex >= 0 && currentIndex < songCount) {
                            SongItem last = songItems.get(currentIndex);
                            if (last != null && last.selected) {
                                last.selected = false;
                            }
                        }
                        currentIndex = readyIndex;
                        readyItem.selected = true;
                        trackList.setSelectionFromTop(readyIndex, 0);
                        songAdapter.selectedIndex = currentIndex;
                        songAdapter.notifyDataSetInvalidated();
                        if (recordMode) {
                            showSongDetail(readyItem);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the score for one recording. It is dropped if the view is destroyed, no sentence is
     * selected, or its id is no longer pendingRecordId. It is applied to the sentence current when
     * the reply arrives.
     */
    public class ScoreCallback implements AudioScoreRequest.ScoreListener {
        public final String recordId;

        public ScoreCallback(String recordId) {
            this.recordId = recordId;
        }

        @Override
        public void onScore(int status, String data, int maxShield, String maxScore) {
            if (destroyed) {
                return;
            }
            if (currentIndex >= 0 && currentIndex < songCount) {
                if (!recordId.equals(pendingRecordId)) {
                    return;
                }
                SongItem item = songItems.get(currentIndex);
                // Status 0 is success: the item keeps the new shield count, score and best score,
                // and the shields fill from the left as in the list rows. Any other status hides
                // the shields but still returns to STATE_STOP.
                if (status == 0) {
                    item.shieldLevel = maxShield;
                    item.score = data;
                    item.maxScore = maxScore;
                    String quiz = String.format(Locale.CHINESE, "", data);
                    String sText = ExerciseUtils.concat3(quiz, " ", maxScore);
                    scoreText.setText(sText);
                    scoreProgress.setVisibility(View.INVISIBLE);
                    if (maxShield >= 1) {
                        shieldIcon1.setImageResource(R.drawable.ic_shield_full_d);
                    } else {
                        shieldIcon1.setImageResource(R.drawable.ic_shield_full_u);
                    }
                    if (maxShield >= 2) {
                        shieldIcon2.setImageResource(R.drawable.ic_shield_full_d);
                    } else {
                        shieldIcon2.setImageResource(R.drawable.ic_shield_full_u);
                    }
                    if (maxShield >= 3) {
                        shieldIcon3.setImageResource(R.drawable.ic_shield_full_d);
                    } else {
                        shieldIcon3.setImageResource(R.drawable.ic_shield_full_u);
                    }
                    if (maxShield >= 4) {
                        shieldIcon4.setImageResource(R.drawable.ic_shield_full_d);
                    } else {
                        shieldIcon4.setImageResource(R.drawable.ic_shield_full_u);
                    }
                    if (maxShield >= 5) {
                        shieldIcon5.setImageResource(R.drawable.ic_shield_full_d);
                    } else {
                        shieldIcon5.setImageResource(R.drawable.ic_shield_full_u);
                    }
                    shieldLayout.setVisibility(View.VISIBLE);
                } else {
                    shieldLayout.setVisibility(View.INVISIBLE);
                }
                recordText.setText("");
                recordIcon.setImageLevel(1);
                File recordFile = new File(item.filePath);
                // The playback button's level shows whether a non-empty recording exists for this
                // sentence.
                if (recordFile.exists() && recordFile.isFile() && recordFile.length() > 0) {
                    playRecordText.setText("");
                    playRecordIcon.setImageLevel(1);
                } else {
                    playRecordText.setText("");
                    playRecordIcon.setImageLevel(0);
                }
                playState = STATE_STOP;
                // Refreshes the list so the row shows its new shields and score.
                songAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Drives the progress bar during a recording and ends the recording when the time runs out.
     */
    public class RecordTimer extends CountDownTimer {
        public final int totalMs;

        public RecordTimer(long millis, long interval) {
            super(millis, interval);
            totalMs = (int)millis;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // If recording was stopped elsewhere, the timer cancels itself and frees the helper.
            if (playState != STATE_RECORDING) {
                cancel();
                recordTimer = null;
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
                recordTimer = null;
                return;
            }
            // Elapsed time is the total minus what remains, e.g. total 2900 with 1900 left gives
            // 1000 ms on the bar.
            int progressMs = (int) (totalMs - millisUntilFinished);
            if (progressMs > 0) {
                updateProgress(maxProgressMs, progressMs);
            }
        }

        @Override
        public void onFinish() {
            if (activity.isFinishing()) {
                return;
            }
            if (destroyed) {
                return;
            }
            // Time is up: the helper is stopped, as a click on the record button would do.
            recordTimer = null;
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
     * Fills the record panel for one sentence and derives maxProgressMs from the sentence length.
     */
    public final void showSongDetail(SongItem item) {
        pronunText.setText(item.sentence);
        recordText.setText("");
        recordIcon.setImageLevel(1);
        double endMillis;

        // With no end time the sentence runs to the video's end, e.g. duration 200000 ms and start
        // 190 s give 10000 ms.
        if (item.endTime < 0.001) {
            endMillis = videoView.duration - item.startTime * 1000;
        } else {
            endMillis = (item.endTime - item.startTime) * 1000;
        }
        // Adds 100 ms and enforces a 1000 ms floor, e.g. 3.2 s to 6.0 s gives 2900, while 10.0 s
        // to 10.5 s gives 600 raised to 1000.
        maxProgressMs = (int) (endMillis + 100);
        if (maxProgressMs < 1000) {
            maxProgressMs = 1000;
        }
        scoreProgress.setVisibility(View.INVISIBLE);
        // Scoring mode 0 shows empty shields and a not-scored note; a scored sentence shows its
        // last result, or an empty panel if never scored.
        if (item.scoringMode == 0) {
            resetShields();
            scoreText.setText("本句不打分。");
        } else {
            if (item.shieldLevel >= 0) {
                String quiz = String.format(Locale.CHINESE, "", item.score);
                String sText = ExerciseUtils.concatToBuilder(quiz, " ").append(item.maxScore).toString();
                scoreText.setText(sText);
                shieldLayout.setVisibility(View.VISIBLE);
                if (item.shieldLevel >= 1) {
                    shieldIcon1.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shieldIcon1.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (item.shieldLevel >= 2) {
                    shieldIcon2.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shieldIcon2.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (item.shieldLevel >= 3) {
                    shieldIcon3.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shieldIcon3.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (item.shieldLevel >= 4) {
                    shieldIcon4.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shieldIcon4.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (item.shieldLevel >= 5) {
                    shieldIcon5.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shieldIcon5.setImageResource(R.drawable.ic_shield_full_u);
                }
            } else {
                resetShields();
                scoreText.setText("");
            }
        }
        File recordFile = new File(item.filePath);
        if (recordFile.exists() && recordFile.isFile() && recordFile.length() > 0) {
            playRecordText.setText("");
            playRecordIcon.setImageLevel(1);
        } else {
            playRecordText.setText("");
            playRecordIcon.setImageLevel(0);
        }


    }

    /**
     * 开始播放。
     */
    public final void loadCurrentSong() {
        // Starts the unit entry at StudyingIndex; a missing list or an out-of-range index returns
        // to the unit screen. It also requests the sentence track (code 81) and stores a study
        // message.
        if (this.unitInfo.m_songlist == null) {
            this.activity.navController.navigate(R.id.id_songunit,null,null);
            return;
        }
        if (this.unitInfo.StudyingIndex < 0 || this.unitInfo.StudyingIndex >= this.unitInfo.m_songlist.size()) {
            this.activity.navController.navigate(R.id.id_songunit,null,null);
            return;
        }
        final HashMap<String, Object> info = this.unitInfo.m_songlist.get(this.unitInfo.StudyingIndex);
        int videoId = AppUtils.parseIntOrDefault(String.valueOf(info.get("VideoID")),0);
        this.mediaType = AppUtils.parseIntOrDefault(String.valueOf(info.get("MediaType")),0);
        final String videoName = (String)info.get("VideoName");
        int videoType = AppUtils.parseIntOrDefault(String.valueOf(info.get("VideoType")),0);
        activity.setTitles(this.unitInfo.unitname, videoName);
        // The reply arrives in onResult under code 81 and fills songItems while the video is
        // already starting.
        new ServerRequest(activity).postVideoTrack(String.valueOf(81), String.valueOf(videoId));
        StringBuilder builder = new StringBuilder();
        String studyMsg;
        if (videoType == 0) {
            studyMsg = ExerciseUtils.appendTwoAndString(builder, "您学习了课文", videoName);
            this.lyricTab.setText("");
        } else {
            studyMsg = ExerciseUtils.appendTwoAndString(builder, "您学习了歌曲", videoName);
            this.lyricTab.setText("");
        }
        SharedPreferences.Editor prefsEditor;
        // The message is saved under "ItemStudied" followed by activity.stateCounter, so each
        // counter value has its own entry.
        prefsEditor = ExerciseUtils.preferencesEditor(activity, "", Context.MODE_PRIVATE);
        String String_ItemStudied = ExerciseUtils.newBuilder("ItemStudied").append(activity.stateCounter).toString();
        prefsEditor.putString(String_ItemStudied, studyMsg);
        prefsEditor.apply();
        String fileName = (String) info.get("FileName");
        // A file name of three or more characters is required. A non-empty cached copy is played
        // locally; otherwise the remote URL, with the file name appended as a query parameter,
        // goes through the app's proxy server.
        if (fileName != null && fileName.length() > 2) {
            String cachePath = ExerciseUtils.appendIntAndTwo(new StringBuilder().append(MainApp.videoCacheDir),
                    MainApp.currentBook.curBook, "_", fileName);
            File file = new File(cachePath);
            if (file.exists() && file.isFile() && file.length() > 0) {
                this.playVideo(cachePath);
            } else {
                String fileURL = (String) info.get("FileURL");
                String urlFileName = (String) info.get("FileName");
                if (!TextUtils.isEmpty(fileURL) && !TextUtils.isEmpty(urlFileName)) {
                    this.playVideo(MainApp.getProxyServer().getProxyUrl(fileURL + "&filename=" + urlFileName));
                }
            }
        }
        // The intro tab and text are hidden when autoNextPaused is set and the book is not loaded;
        // otherwise the tab appears only for a non-empty script.
        if (MainApp.autoNextPaused && !MainApp.currentBook.isLoaded) {
            this.introText.setVisibility(View.GONE);
            this.introTab.setVisibility(View.GONE);
        } else {
            this.introText.setMovementMethod(LinkMovementMethod.getInstance());
            String script = (String) info.get("Script");
            if(!TextUtils.isEmpty(script))
            {
                this.introText.setText(Html.fromHtml(script));
                this.introTab.setVisibility(View.VISIBLE);
                // The two tabs switch between the intro text and the sentence list, each swapping
                // the highlight colours of both tabs.
                this.introTab.setOnClickListener(new View.OnClickListener() {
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

                this.lyricTab.setOnClickListener(new View.OnClickListener() {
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
            }
            else
            {
                this.introTab.setVisibility(View.GONE);
            }
        }
        this.addSongButton.setVisibility(View.GONE);
        filmLoading = false;
        // Opens full-screen playback of the current path at the current position. filmLoading
        // blocks repeat clicks and is cleared in onActivityResult.
        this.fullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (filmLoading) {
                    return;
                }
                if (TextUtils.isEmpty(videoView.videoPath)) {
                    return;
                }
                filmLoading = true;
                Intent intent = new Intent(activity, FilmPlayOnActivity.class);
                intent.putExtra("title", videoName);
                intent.putExtra("url", videoView.videoPath);
                if (videoView.getCurrentPosition() > 0) {
                    intent.putExtra("time", videoView.getCurrentPosition());
                }
                startActivityForResult(intent, 11);
            }
        });
    }

    /**
     * Takes the position reported by the full-screen player and continues from it here, aligning
     * the highlighted sentence the same way a seek bar drop does.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        filmLoading = false;
        int result = 0;
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                result = bundle.getInt("result", 0);
            }
        }
        // Positions within 100 ms of either end are ignored, e.g. with a 200000 ms video, 50 and
        // 199950 change nothing.
        if (result <= 100 || result >= videoView.duration - 100) {
            return;
        }
        resumePosition = result;
        final int progress = result;
        if (songCount <= 0) {
            playButton.setImageResource(R.drawable.ic_pause);
            playButton.setTag(0);
            videoView.seekTo(progress);
        } else {
            int readyIndex = -1;
            SongItem readyItem = null;
            for (int i = 0; i < songCount; ++i) {
                SongItem item = songItems.get(i);
                double xxx = item.endTime;
                int endMillis = (xxx < 0.001) ? videoView.duration : (int) (xxx * 1000);
                if (progress < endMillis) {
                    readyIndex = i;
                    readyItem = item;
                    break;
                }
            }
            playButton.setImageResource(R.drawable.ic_pause);
            playButton.setTag(0);
            videoView.seekTo(progress);
            if (readyItem != null) {
                if (readyIndex != currentIndex) {
                    seekingToItem = true;
                    if (currentIndex >= 0 && currentIndex < songCount) {
                        SongItem last = songItems.get(currentIndex);
                        if (last != null && last.selected) {
                            last.selected = false;
                        }
                    }
                    currentIndex = readyIndex;
                    readyItem.selected = true;
                    trackList.setSelectionFromTop(readyIndex, 0);
                    songAdapter.selectedIndex = currentIndex;
                    songAdapter.notifyDataSetInvalidated();
                    if (recordMode) {
                        showSongDetail(readyItem);
                    }
                }
            }
        }
    }

    /**
     * mediaType 1 shows the shuffled frame animation and shrinks the video's size values to 1; any
     * other type shows the video and stops the animation.
     */
    public final void playVideo(String path) {
        if (mediaType == 1) {
            imageSwitcher.setVisibility(View.VISIBLE);
            videoView.videoWidth = 1;
            videoView.videoHeight = 1;
            imageSwitcher.setImages(singingFrames);
            imageSwitcher.loop = true;
            imageSwitcher.shuffle = true;
            imageSwitcher.scheduleNext();
        } else {
            imageSwitcher.setVisibility(View.INVISIBLE);
            videoView.setVisibility(View.VISIBLE);
            imageSwitcher.stopSwitching();
        }
        // Once prepared, the duration is known, so the bar and end label are redrawn with it.
        videoView.setMyPreparedListener(new MediaPlayer.OnPreparedListener() {
            //在prepare完成后，执行一定操作
            @Override
            public void onPrepared(MediaPlayer mp) {
                updateProgress(videoView.duration,0);
            }
        });
        videoView.setVideoPath(path);
        videoView.requestFocus();
        videoView.start();

        this.playButton.setImageResource(R.drawable.ic_pause);
        this.playButton.setTag(0);
        updateProgress(videoView.duration,0);
        // Only one updater is ever created and posted; later calls reuse the running loop.
        if (this.progressUpdater == null) {
            this.progressUpdater = new ProgressUpdater();
            this.handler.postDelayed(this.progressUpdater, 0);
        }
    }

    /**
     * Sets the bar range to total and the position to progress, and splits both into minutes,
     * seconds and milliseconds for the labels, e.g. 125430 gives 2 min, 5 s, 430 ms.
     */
    public final void updateProgress(final int total, int progress) {
        startTimeText.setText("");
        progressSeekBar.setMax(total);
        int seconds = total / 1000;
        int minutes = seconds / 60;
        int milliSec = total % 1000;
        seconds %= 60;
        String t = String.format(Locale.CHINESE, "", minutes, seconds, milliSec);
        endTimeText.setText(t);
        // The listener is detached while setting the progress so this programmatic change does not
        // reach onProgressChanged.
        progressSeekBar.setOnSeekBarChangeListener(null);
        progressSeekBar.setProgress(progress);
        progressSeekBar.setOnSeekBarChangeListener(seekListener);
        seconds = progress / 1000;
        minutes = seconds / 60;
        milliSec = progress % 1000;
        seconds %= 60;
        String p = String.format(Locale.CHINESE, "", minutes, seconds, milliSec);
        progressText.setText(p);
    }

    /**
     * Empties all five shields and keeps the row visible.
     */
    public final void resetShields() {
        shieldIcon1.setImageResource(R.drawable.ic_shield_full_u);
        shieldIcon2.setImageResource(R.drawable.ic_shield_full_u);
        shieldIcon3.setImageResource(R.drawable.ic_shield_full_u);
        shieldIcon4.setImageResource(R.drawable.ic_shield_full_u);
        shieldIcon5.setImageResource(R.drawable.ic_shield_full_u);
        shieldLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 从SharedPreferences里加载设置项。
     */
    public final void loadPreferences() {
        Context context = activity.getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("", Context.MODE_PRIVATE);
        this.showTextMode = prefs.getInt("VideoShowTextMode", 0);
        this.onCompleteMode = prefs.getInt("OnCompleteMode", 0);
        this.originalSound = prefs.getBoolean("VideoOriginalSound", false);
        this.readTextContinue = prefs.getBoolean("VideoReadTextContinue", true);
    }

    /**
     * 停止播放并释放控件
     */
    public final void stopPlayback() {
        // 停止和释放控件
        this.playState = STATE_STOP;
        if (this.recordTimer != null) {
            this.recordTimer.cancel();
            this.recordTimer = null;
        }
        if (this.audioHelper != null) {
            try {
                this.audioHelper.stopRecording();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            this.audioHelper = null;
        }
        if (this.audioPlayer != null && this.audioPlayer.isPlaying()) {
            this.audioPlayer.stop();
        }
        this.recordText.setText("");
        this.recordIcon.setImageLevel(1);
    }
}

/*
 * Plays one rhyme video, or an audio track shown with rotating pictures, and once the server
 * returns its sentence timings lets the user step through the sentences, record themselves reading
 * one and see a score. onViewCreated wires the views and listeners, reads the selected row from
 * GameState.resultList, sends request 81 and starts playback; onResult then fills videoItems,
 * which TrackAdapter displays from the same list. A ProgressTicker posted on the main-thread
 * handler every 27 ms moves the seek bar and advances currentIndex as playback passes each
 * sentence start, calling playItem to switch sentences. All listeners share playState (0 idle, 1
 * recording, 3 playing back a recording), and a recording runs through RecordClickListener, a
 * ProgressCountdown that ends it at maxProgressMs, and pendingScoreKey, which ScoreCallback checks
 * before applying a score.
 */
package com.nordetor.mjxgnyytbx.columns.rhyme;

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
import com.nordetor.mjxgnyytbx.utilitis.AutoSwitchImageView;
import com.nordetor.mjxgnyytbx.utilitis.BaseActivity;
import com.nordetor.mjxgnyytbx.utilitis.CustomVideoView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

import app.agreement.dialog.policy.PurchaseDialog;
import auth.model.GameState;
import app.agreement.dialog.policy.ui.DisableModeClickListener;
import app.agreement.dialog.policy.rhyme.GameFinishListener;
import app.agreement.dialog.policy.rhyme.EnableModeClickListener;

import app.agreement.dialog.policy.ui.AudioFileHelper;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.ui.AudioScoreRequest;
import app.agreement.dialog.policy.ui.ServerRequest;
import util.ExerciseUtils;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;

/**
 * Most state is kept in public fields so that the inner listener classes and the static playItem
 * can read and change it directly; any change to one field's meaning has to be checked against
 * every listener below.
 */
public class rhymeMain extends BaseFragment {
    /**
     * Drawables cycled by imageSwitcher in looping, shuffled order when mediaType is 1 and there
     * is no picture to show.
     */
    public static final int[] singingPics = new int[] { R.drawable.pic_singing_1, R.drawable.pic_singing_2,
            R.drawable.pic_singing_3, R.drawable.pic_singing_4, R.drawable.pic_singing_5, R.drawable.pic_singing_6,
            R.drawable.pic_singing_7, R.drawable.pic_singing_8 };

    public LinearLayout shieldLayout;
    public ImageView shieldImage1;
    public ImageView shieldImage2;
    public ImageView shieldImage3;
    public ImageView shieldImage4;
    public ImageView shieldImage5;
    public Button pronunButton;
    public ImageView recordIcon;
    public TextView recordStatusText;
    public TextView introText;
    public Button addSongButton;
    public Button fullScreenButton;
    public TextView endTimeText;
    public SeekBar seekBar;
    public TextView startTimeText;
    public TextView lyricTab;
    public TextView introTab;
    /**
     * True from the moment the user touches the seek bar until release; ProgressTicker skips its
     * work meanwhile so it does not pull the thumb back to the playback position.
     */
    public boolean seekingByUser;
    /**
     * 0 when idle, 1 while recording, 3 while a recording plays back; the seek bar swallows
     * touches and ProgressTicker stops while it is nonzero.
     */
    public int playState;
    /**
     * ProgressTicker does nothing while this is true; it is cleared at the end of onViewCreated
     * and when request 11 returns in onActivityResult.
     */
    public boolean navigating;
    public ProgressCountdown countdown;
    /**
     * Whether the pronunciation panel is open; RecordToggleListener flips it and mirrors the value
     * into pronunButton's tag.
     */
    public boolean recordMode;
    public AudioFileHelper audioRecorder;
    public int itemCount;
    /**
     * Index into videoItems of the highlighted sentence, or -1 before any sentence is selected.
     */
    public int currentIndex;
    /**
     * Replaced by a random 8-character string at the start of every recording and cleared whenever
     * the sentence or mode changes, so a ScoreCallback created with an older key finds no match
     * and is ignored.
     */
    public String pendingScoreKey;
    /**
     * Directory under the app's files path that holds the per-sentence recordings; onDestroy
     * empties it, so recordings last only as long as this fragment.
     */
    public String audioTempDir;
    /**
     * Playback position in ms saved by onPause and restored by onResume; it starts at -1 so the
     * first onResume does not seek.
     */
    public int resumePosition;
    /**
     * 1 marks audio-only media, for which the picture switcher is shown instead of a real video
     * frame.
     */
    public int mediaType;
    /**
     * When true, playItem keeps the video's own sound even if a recorded file exists for the
     * sentence.
     */
    public boolean originalSound;
    /**
     * When false, playback stops at the next sentence boundary instead of reading on; record mode
     * forces it false and loadPreferences restores the stored value.
     */
    public boolean continueReadText;
    /**
     * Set by playItem and consumed by ProgressTicker to decide whether to pause at the next
     * sentence start.
     */
    public boolean audioClipPlaying;
    /**
     * What happens when the video ends: 1 replays it, 2 moves on to the next row of dataList, any
     * other value just stops.
     */
    public int onCompleteMode;
    /**
     * Set after every programmatic or user seek to a sentence; while true ProgressTicker does not
     * auto-advance, because the player may still report the old position.
     */
    public boolean pendingSeek;
    public boolean paused;
    /**
     * Recording length limit in ms for the selected sentence, set by showItemDetail; it stays 0
     * until then, which makes RecordClickListener refuse to record.
     */
    public int maxProgressMs;
    public LinearLayout pronunLayout;
    public TextView pronunText;
    public ImageView playRecordIcon;
    public TextView playRecordText;
    public TextView scoreText;
    public ProgressBar scoreProgress;
    public ImageButton playButton;
    public TextView progressText;
    public CustomVideoView videoView;
    public AutoSwitchImageView imageSwitcher;
    /**
     * One player used for two jobs: the per-sentence audio file started by playItem and playback
     * of the user's recording.
     */
    public MediaPlayer audioPlayer;
    public TrackAdapter trackAdapter;
    public ArrayList<VideoItem> videoItems;
    public ListView trackList;
    public Handler handler;
    /**
     * Copied into each item's type when the sentence list is built: 1 shows only the sentence
     * line, 2 only the translation, any other value both.
     */
    public int showTextMode;
    public ProgressTicker progressTickerTask;
    public SeekBarListener seekListener;
    public PlayButtonListener playButtonListener;
    /**
     * Captured once when the fragment is created; a null list sends the user back to the rhyme
     * home screen.
     */
    public ArrayList<HashMap<String, Object>> dataList = GameState.resultList;
    public LayoutInflater inflater;

    /**
     * Plays sentence index by seeking the video to its start and moving the list highlight; e.g.
     * startSec 3.25 gives seekTo(3250). Nothing happens unless the player exists, playState is 0,
     * the view is not busy, sentences are loaded and index is not negative, and an index past the
     * end only redraws the list. If a non-empty file exists at the sentence's audioPath and
     * neither recordMode nor originalSound is set, the video is muted and that file plays through
     * audioPlayer instead.
     */
    public static void playItem(rhymeMain videoMain, int index) {
        if (videoMain.videoView.mediaPlayer != null && videoMain.playState == 0 && !videoMain.videoView.busy && videoMain.itemCount > 0 && index >= 0) {
            if (index >= videoMain.itemCount) {
                videoMain.trackAdapter.notifyDataSetInvalidated();
                return;
            }
            VideoItem item = videoMain.videoItems.get(index);
            if (item != null) {
                // Lets ProgressTicker pause at the next sentence start when continueReadText is
                // false.
                videoMain.audioClipPlaying = true;
                videoMain.paused = false;
                // In record mode the old key is dropped so a score still arriving for the previous
                // sentence is ignored, any recording is stopped, and the panel switches to the new
                // sentence.
                if (videoMain.recordMode) {
                    videoMain.pendingScoreKey = "";
                    videoMain.stopPlayback();
                    videoMain.showItemDetail(item);
                }
                videoMain.playButton.setImageResource(R.drawable.ic_pause);
                videoMain.playButton.setTag(0);
                // Set before seeking so ProgressTicker waits for the new position instead of
                // advancing from the stale one.
                videoMain.pendingSeek = true;
                videoMain.videoView.seekTo((int) (item.startSec * 1000.0));
                // Only one item may carry selected at a time, so the previous one is cleared
                // before the new one is marked.
                if (videoMain.currentIndex >= 0 && videoMain.currentIndex < videoMain.itemCount) {
                    VideoItem selectedItem = videoMain.videoItems.get(videoMain.currentIndex);
                    if (selectedItem != null && selectedItem.selected) {
                        selectedItem.selected = false;
                    }
                }
                videoMain.currentIndex = index;
                item.selected = true;
                videoMain.trackList.setSelectionFromTop(index, 0);
                // The adapter draws the background from selectedIndex and the indicator icon from
                // item.selected, so both must be updated before invalidating.
                videoMain.trackAdapter.selectedIndex = videoMain.currentIndex;
                videoMain.trackAdapter.notifyDataSetInvalidated();
                File audioFile = null;
                if (!videoMain.recordMode && !videoMain.originalSound) {
                    File f = new File(item.audioPath);
                    if (f.exists() && f.isFile() && f.length() > 0L) {
                        audioFile = f;
                    }
                }
                MediaPlayer mp = videoMain.videoView.mediaPlayer;
                if (audioFile != null) {
                    // A separate audio track exists for this sentence: mute the video and play it instead
                    mp.setVolume(0.0F, 0.0F);
                    String path = audioFile.getAbsolutePath();
                    videoMain.audioPlayer.reset();
                    try {
                        videoMain.audioPlayer.setDataSource(path);
                        videoMain.audioPlayer.prepare();
                        videoMain.audioPlayer.start();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                } else {
                    // A previous call may have muted the video for another sentence, so full
                    // volume is restored whenever no separate file is used.
                    mp.setVolume(1.0F, 1.0F);
                }
            }
        }
    }

    @Override
    public void onResult(int requestCode, String status, JSONArray response, String message, byte[] data) {
        if (requestCode == 81) {
            if (response != null) {
                for (int i = 0; i < response.length(); ++i) {
                    JSONArray row = response.optJSONArray(i);
                    int fileId = row.optInt(0, 0);
                    double startSec = row.optDouble(1, 0.0);
                    double endSec = row.optDouble(2, 0.0);
                    String sentence = row.optString(3, "");
                    String sentenceEn = row.optString(4, "");
                    String translation = row.optString(5, "");
                    int scoringMode = row.optInt(6, 0);
                    VideoItem item = new VideoItem();
                    item.fileId = fileId;
                    item.sentence = sentence;
                    item.sentenceEn = sentenceEn;
                    item.translation = translation;
                    item.startSec = startSec;
                    item.endSec = endSec;
                    item.scoringMode = scoringMode;
                    // Items keep the text mode they were built with; a later change to
                    // showTextMode does not alter sentences already loaded.
                    item.type = showTextMode;
                    // The recording path is derived from the user id and fileId under
                    // audioTempDir, so each sentence has one recording slot that a new recording
                    // replaces.
                    item.audioPath = ExerciseUtils.appendIntAndString(new StringBuilder()
                            .append(audioTempDir).append(MainApp.settings.userId)
                            .append("_"), item.fileId, ".wav");
                    videoItems.add(item);
                }
            }
            // itemCount is recomputed even when response is null, so a missing or empty list falls
            // into the no-sentence branch.
            itemCount = videoItems.size();
            // Visibility 0 is View.VISIBLE and 8 is View.GONE: the record button appears only when
            // there are sentences to read.
            if (itemCount > 0) {
                trackAdapter.notifyDataSetChanged();
                pronunButton.setVisibility(0);
            } else {
                // Without sentences the video surface is made taller, 0.67 of the screen width
                // (e.g. 1080 px gives 723 px), and the view's own size fields are updated to
                // match.
                FrameLayout.LayoutParams surfaceParams = (FrameLayout.LayoutParams) videoView.getLayoutParams();
                surfaceParams.height = (int) (MainApp.screenWidth * 0.67);
                videoView.setLayoutParams(surfaceParams);
                videoView.videoWidth = surfaceParams.width;
                videoView.videoHeight = surfaceParams.height;
                pronunButton.setVisibility(8);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes at the position saved by onPause; the play button is set to the playing state
        // because the seek restarts playback.
        if (resumePosition > 0) {
            playButton.setImageResource(R.drawable.ic_pause);
            playButton.setTag(0);
            videoView.seekTo(resumePosition);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The position must be read before pause so onResume can return to the same spot; tag 1
        // tells PlayButtonListener the video is paused.
        resumePosition = videoView.getCurrentPosition();
        playButton.setImageResource(R.drawable.ic_bottom_play);
        playButton.setTag(Integer.valueOf(1));
        videoView.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The ticker is removed first so it cannot run against players that are released below.
        if (handler != null && progressTickerTask != null) {
            handler.removeCallbacks(progressTickerTask);
            progressTickerTask = null;
        }
        if (audioPlayer != null) {
            if (audioPlayer.isPlaying()) {
                audioPlayer.stop();
            }
            audioPlayer.release();
            audioPlayer = null;
        }
        if (countdown != null) {
            countdown.cancel();
            countdown = null;
        }
        if (audioRecorder != null) {
            audioRecorder.release();
            audioRecorder = null;
        }
        // Deletes all recordings of this session; scores kept in VideoItem are lost with the
        // fragment anyway.
        AppUtils.clearDirectory(audioTempDir);
    }

    /**
     * Fills the pronunciation panel for one sentence: its text, the recording length limit, the
     * score shields and whether a recording exists to play back.
     */
    public final void showItemDetail(VideoItem item) {
        pronunText.setText(item.sentence);
        recordStatusText.setText("");
        recordIcon.setImageLevel(1);

        // An endSec near zero means the sentence runs to the end of the video; e.g. duration 60000
        // ms and startSec 58.5 give 1600 ms, while startSec 2.0 and endSec 4.5 give 2600 ms, each
        // including 100 ms of slack.
        if (item.endSec < 0.001) {
            this.maxProgressMs = (int) (this.videoView.duration - item.startSec * 1000.0 + 100.0);
        } else {
            this.maxProgressMs = (int) ((item.endSec - item.startSec) * 1000.0 + 100.0);
        }

        // Very short sentences still get at least one second of recording time.
        if (this.maxProgressMs < 1000) {
            this.maxProgressMs = 1000;
        }

        this.scoreProgress.setVisibility(View.INVISIBLE);
        // Scoring mode 0 means the sentence is never scored and shows the no-score message; a
        // score of 0 or more was earned earlier and fills that many of the five shields; -1 means
        // not yet scored.
        if (item.scoringMode == 0) {
            this.resetShields();
            this.scoreText.setText("本句不打分。");
        } else if (item.score >= 0) {
            String scoreLine = ExerciseUtils.concatToBuilder(String.format(Locale.CHINESE, "", item.scoreLabel), " ")
                    .append(item.scoreDetail).toString();
            this.scoreText.setText(scoreLine);
            this.shieldLayout.setVisibility(View.VISIBLE);
            if (item.score >= 1) {
                this.shieldImage1.setImageResource(R.drawable.ic_shield_full_d);
            } else {
                this.shieldImage1.setImageResource(R.drawable.ic_shield_full_u);
            }

            if (item.score >= 2) {
                this.shieldImage2.setImageResource(R.drawable.ic_shield_full_d);
            } else {
                this.shieldImage2.setImageResource(R.drawable.ic_shield_full_u);
            }

            if (item.score >= 3) {
                this.shieldImage3.setImageResource(R.drawable.ic_shield_full_d);
            } else {
                this.shieldImage3.setImageResource(R.drawable.ic_shield_full_u);
            }

            if (item.score >= 4) {
                this.shieldImage4.setImageResource(R.drawable.ic_shield_full_d);
            } else {
                this.shieldImage4.setImageResource(R.drawable.ic_shield_full_u);
            }

            if (item.score >= 5) {
                this.shieldImage5.setImageResource(R.drawable.ic_shield_full_d);
            } else {
                this.shieldImage5.setImageResource(R.drawable.ic_shield_full_u);
            }
        } else {
            this.resetShields();
            this.scoreText.setText("");
        }

        // The playback icon level reflects whether a non-empty recording exists: 1 when it does, 0
        // when it does not.
        File audioFile = new File(item.audioPath);
        if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0L) {
            this.playRecordText.setText("");
            this.playRecordIcon.setImageLevel(1);
        } else {
            this.playRecordText.setText("");
            this.playRecordIcon.setImageLevel(0);
        }

    }

    /**
     * Starts playback of a local file path or a proxy URL and starts the progress ticker; for
     * audio-only media the picture switcher covers the 1x1 video frame, otherwise switching is
     * stopped and the video surface shown.
     */
    public final void playVideo(String videoSrcPath) {
        if (mediaType == 1) {
            // Audio-only media: show the singing pictures instead of the video surface
            imageSwitcher.setVisibility(View.VISIBLE);
            videoView.videoWidth = 1;
            videoView.videoHeight = 1;
            imageSwitcher.setImages(singingPics);
            imageSwitcher.loop = true;
            imageSwitcher.shuffle = true;
            imageSwitcher.scheduleNext();
        } else {
            imageSwitcher.setVisibility(View.INVISIBLE);
            videoView.setVisibility(View.VISIBLE);
            imageSwitcher.stopSwitching();
        }

        // The total is refreshed once the player reports it is prepared, since the immediate call
        // below may still see the old duration.
        videoView.setMyPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                updateProgress(videoView.duration, 0);
            }
        });

        videoView.setVideoPath(videoSrcPath);
        videoView.requestFocus();
        videoView.start();
        playButton.setImageResource(R.drawable.ic_pause);
        playButton.setTag(0);
        updateProgress(videoView.duration, 0);
        // The null check keeps a second call from posting a second ticker loop.
        if (progressTickerTask == null) {
            progressTickerTask = new ProgressTicker();
            handler.postDelayed(progressTickerTask, 0);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for TrackAdapter, which inflates its rows later with this inflater.
        this.inflater = inflater;
        text = "RhymeMain";
        return inflater.inflate(R.layout.fragment_videomain, container, false);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onViewCreated(View v_this, Bundle savedInstanceState) {
        // Wires every view, restores initial state, then reads the selected row of dataList to
        // request its sentences and start the video; missing data navigates away instead.
        super.onViewCreated(v_this, savedInstanceState);
        activity.setTitles(GameState.title, GameState.videoName);

        trackList = (ListView) rootView.findViewById(R.id.lvTracklist);
        shieldLayout = (LinearLayout) rootView.findViewById(R.id.llShield);
        pronunLayout = (LinearLayout) rootView.findViewById(R.id.llPronun);
        pronunButton = (Button) rootView.findViewById(R.id.btPronun);
        pronunText = (TextView) rootView.findViewById(R.id.tvPronunText);
        recordIcon = (ImageView) rootView.findViewById(R.id.ivRecord);
        recordStatusText = (TextView) rootView.findViewById(R.id.tvRecord);
        playRecordIcon = (ImageView) rootView.findViewById(R.id.ivPlayrecord);
        playRecordText = (TextView) rootView.findViewById(R.id.tvPlayrecord);
        scoreText = (TextView) rootView.findViewById(R.id.tvScore);
        shieldImage1 = (ImageView) rootView.findViewById(R.id.ivShield1);
        shieldImage2 = (ImageView) rootView.findViewById(R.id.ivShield2);
        shieldImage3 = (ImageView) rootView.findViewById(R.id.ivShield3);
        shieldImage4 = (ImageView) rootView.findViewById(R.id.ivShield4);
        shieldImage5 = (ImageView) rootView.findViewById(R.id.ivShield5);
        scoreProgress = (ProgressBar) rootView.findViewById(R.id.pbGetscore);
        playButton = (ImageButton) rootView.findViewById(R.id.ibtPalyAudio);
        progressText = (TextView) rootView.findViewById(R.id.tvProgress);
        endTimeText = (TextView) rootView.findViewById(R.id.tvEnd);
        seekBar = (SeekBar) rootView.findViewById(R.id.sbVideo);
        startTimeText = (TextView) rootView.findViewById(R.id.tvStart);
        ImageButton previousButton = (ImageButton) rootView.findViewById(R.id.ibtPrevious);
        ImageButton nextButton = (ImageButton) rootView.findViewById(R.id.ibtNext);
        LinearLayout recordLayout = (LinearLayout) rootView.findViewById(R.id.llRecord);
        LinearLayout playRecordLayout = (LinearLayout) rootView.findViewById(R.id.llPlayrecord);
        videoView = (CustomVideoView) rootView.findViewById(R.id.vvVideo);
        this.imageSwitcher = rootView.findViewById(R.id.aiImage);
        lyricTab = rootView.findViewById(R.id.tab_tvlyric);
        introTab = rootView.findViewById(R.id.tab_tvintro);
        introText = rootView.findViewById(R.id.tv_introduce);
        addSongButton = rootView.findViewById(R.id.btAddsong);
        fullScreenButton = rootView.findViewById(R.id.btFullScreen);
        // The picture switcher is 0.45 of the screen width tall (e.g. 1080 px gives 486 px), and
        // the same params are applied to videoView further down so both share one size.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.imageSwitcher.getLayoutParams();
        layoutParams.height = (int) ((double) MainApp.screenWidth * 0.45);
        this.imageSwitcher.setLayoutParams(layoutParams);
        this.imageSwitcher.setMaxWidth(layoutParams.width);
        this.imageSwitcher.setMaxHeight(layoutParams.height);
        audioTempDir = ExerciseUtils.appendTwoAndString(new StringBuilder(), MainApp.filesDirPath,
                "/book137/audiotemp/");
        File audioDir = new File(audioTempDir);
        // If the recording directory can neither be found nor created, the method returns before
        // players or listeners are set up.
        if (!audioDir.exists() && !audioDir.mkdirs())
            return;

        currentIndex = -1;
        resumePosition = -1;
        pendingSeek = false;
        seekingByUser = false;
        audioClipPlaying = false;
        paused = false;
        audioPlayer = new MediaPlayer();
        // pronunButton's tag carries the current recordMode for RecordToggleListener; playButton's
        // tag -1 means not yet playing, so the first click starts from the beginning.
        pronunButton.setTag(false);
        videoItems = new ArrayList<>();
        itemCount = 0;
        playButton.setTag(-1);

        // Fires both after a sentence audio file and after playback of a recording, returning to
        // idle and showing that a recording is available.
        audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (destroyed) return;
                playState = 0;
                playRecordText.setText("");
                playRecordIcon.setImageLevel(1);
                recordStatusText.setText("");
                recordIcon.setImageLevel(1);
            }
        });

        // The player is reset so it can take a new data source; returning false lets MediaPlayer
        // also call the completion listener.
        audioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                playState = 0;
                playRecordText.setText("");
                playRecordIcon.setImageLevel(0);
                recordStatusText.setText("");
                recordIcon.setImageLevel(1);
                audioPlayer.reset();
                return false;
            }
        });

        pronunLayout.setVisibility(View.GONE);
        scoreProgress.setVisibility(View.INVISIBLE);
        final Button settingsButton = (Button) rootView.findViewById(R.id.btSettings);
        settingsButton.setOnClickListener(new RhymeSettingsClickListener(this, settingsButton));
        // Preferences are loaded before the listeners that read them are attached.
        loadPreferences();
        pronunButton.setOnClickListener(new RecordToggleListener());
        recordLayout.setOnClickListener(new RecordClickListener());
        playRecordLayout.setOnClickListener(new PlaybackClickListener());
        trackList.setOnItemClickListener(new ItemClickListener());
        playButtonListener = new PlayButtonListener();
        playButton.setOnClickListener(playButtonListener);
        seekListener = new SeekBarListener();
        seekBar.setOnSeekBarChangeListener(seekListener);
        // Returning true consumes the touch, so the bar cannot be dragged while recording or
        // playing back a recording.
        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return playState != 0;
            }
        });

        // Without sentences the button jumps back a twentieth of the duration, e.g. 3000 ms of a
        // 60000 ms video; with sentences it plays the previous one, if any.
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemCount <= 0) {
                    int pos = videoView.getCurrentPosition();
                    playButton.setImageResource(R.drawable.ic_pause);
                    playButton.setTag(0);
                    videoView.seekTo(pos - videoView.duration / 20);
                } else {
                    if (currentIndex - 1 >= 0) {
                        playItem(rhymeMain.this, currentIndex - 1);
                    }
                }
            }
        });

        // trackList.getCount() is the adapter's size, which equals itemCount after onResult.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemCount <= 0) {
                    int pos = videoView.getCurrentPosition();
                    playButton.setImageResource(R.drawable.ic_pause);
                    playButton.setTag(0);
                    videoView.seekTo(pos + videoView.duration / 20);
                } else {
                    if (currentIndex + 1 < trackList.getCount()) {
                        playItem(rhymeMain.this, currentIndex + 1);
                    }
                }
            }
        });

        ProgressBar progressBar = rootView.findViewById(R.id.pbLoading);
        videoView.setLoadingView(progressBar, 0);
        videoView.setLayoutParams(layoutParams);
        videoView.videoWidth = layoutParams.width;
        videoView.videoHeight = layoutParams.height;
        // Marks the view completed, which stops ProgressTicker, sets the bar to the end and puts
        // the play button in the finished state, then applies onCompleteMode.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (destroyed) return;
                videoView.completed = true;
                updateProgress(videoView.duration, videoView.duration);
                if (itemCount > 0 && currentIndex > 0 && currentIndex < itemCount) {
                    VideoItem item = videoItems.get(currentIndex);
                    if (item != null && item.selected) {
                        item.selected = false;
                        trackAdapter.notifyDataSetInvalidated();
                    }
                }
                playButton.setImageResource(R.drawable.ic_bottom_play);
                playButton.setTag(-1);
                if (mediaType == 1) {
                    imageSwitcher.stopSwitching();
                }
                if (onCompleteMode == 1) {
                    // Repeat the current video
                    playButtonListener.onClick(playButton);
                } else if (onCompleteMode == 2) {
                    // Continue with the next video of the list, wrapping around
                    int nextIndex = GameState.selectedIndex + 1;
                    // Wraps to the first row; e.g. with 5 rows and selectedIndex 4 the next is 0.
                    if (nextIndex >= dataList.size())
                        nextIndex = 0;
                    HashMap<String, Object> rowData = dataList.get(nextIndex);
                    if (rowData == null)
                        return;
                    // A row whose UserType is above 0 can be opened, so this fragment is navigated
                    // to again with the new index; otherwise a purchase dialog is shown.
                    int userType = AppUtils.parseIntOrDefault(String.valueOf(rowData.get("UserType")), 0);
                    if (userType > 0) {
                        activity.playClickSound();
                        GameState.selectedIndex = nextIndex;
                        activity.navController.navigate(R.id.id_rhymemain, null, null);
                    } else {
                        PurchaseDialog purchaseDialog = new PurchaseDialog(activity);
                        purchaseDialog.show();
                    }
                }
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // A cached file that failed to play is deleted so the next attempt downloads it
                // again.
                File localFile = new File(videoView.videoPath);
                if (localFile.isFile() && localFile.exists())
                    localFile.delete();
                mp.reset();
                return false;
            }
        });
        // ProgressTicker posts itself on this main-thread handler, so all its view updates run on
        // the UI thread.
        handler = new Handler(Looper.getMainLooper());
        trackAdapter = new TrackAdapter(videoItems);
        trackList.setAdapter(trackAdapter);
        // With no result list the user goes back to the home screen, and with an index outside the
        // list back to the rhyme list.
        if (dataList == null) {
            activity.navController.navigate(R.id.id_rhymehome, null, null);
            return;
        }

        if (GameState.selectedIndex < 0 || GameState.selectedIndex >= dataList.size()) {
            activity.navController.navigate(R.id.id_rhymelist, null, null);
            return;
        }

        HashMap<String, Object> rowData = dataList.get(GameState.selectedIndex);
        int videoId = AppUtils.parseIntOrDefault(String.valueOf(rowData.get("VideoID")), 0);
        mediaType = AppUtils.parseIntOrDefault(String.valueOf(rowData.get("MediaType")), 0);
        String videoName = (String) rowData.get("VideoName");
        // The reply to this request arrives in onResult with request code 81 and builds the
        // sentence list.
        new ServerRequest(activity).postVideoTrack(String.valueOf(81), String.valueOf(videoId));
        // Adds a studied entry under a key built from ItemStudied and the activity's counter.
        SharedPreferences.Editor editor = ExerciseUtils.preferencesEditor(activity, "", 0);
        String key = ExerciseUtils.newBuilder("ItemStudied").append(activity.stateCounter).toString();
        editor.putString(key, "您学习了童谣 " + videoName);
        editor.apply();
        String mpName = (String) rowData.get("FileName");
        // A cached copy is used when a non-empty file exists; otherwise the remote file is
        // streamed through the proxy server with its file name appended to the URL.
        if (mpName != null && mpName.length() > 2) {
            String videoPath = ExerciseUtils.appendIntAndTwo(new StringBuilder().append(MainApp.videoCacheDir),
                    MainApp.currentBook.curBook, "_", mpName);
            File localFile = new File(videoPath);
            if (localFile.exists() && localFile.isFile() && localFile.length() > 0L) {
                playVideo(videoPath);
            } else {
                String mpURL = (String) rowData.get("FileURL");
                String mpFName = (String) rowData.get("FileName");
                if (!TextUtils.isEmpty(mpURL) && !TextUtils.isEmpty(mpFName)) {
                    String proxyUrl = MainApp.getProxyServer().getProxyUrl(mpURL + "&filename="
                            + mpFName);
                    playVideo(proxyUrl);
                }
            }
        }

        // The introduction tab is hidden when autoNextPaused is set and the current book is not
        // loaded; otherwise the HTML script is shown with clickable links.
        if (MainApp.autoNextPaused && !MainApp.currentBook.isLoaded) {
            introText.setVisibility(View.GONE);
            introTab.setVisibility(View.GONE);
        } else {
            introText.setMovementMethod(LinkMovementMethod.getInstance());
            String script = (String) rowData.get("Script");
            if (!TextUtils.isEmpty(script)) {
                introText.setText(Html.fromHtml(script));
                introTab.setVisibility(View.VISIBLE);
                introTab.setOnClickListener(new EnableModeClickListener(this));
                lyricTab.setOnClickListener(new app.agreement.dialog.policy.rhyme.DisableModeClickListener(this));
            } else {
                introTab.setVisibility(View.GONE);
            }
        }

        addSongButton.setVisibility(View.GONE);
        navigating = false;
        fullScreenButton.setOnClickListener(new DisableModeClickListener(this, videoName));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 11 returns a position in ms under the extra result; it is applied only if it
        // lies more than 100 ms from both the start and the end of the video.
        if (requestCode == 11) {
            navigating = false;
            int seekTarget = 0;
            Bundle extras;
            if (data != null && (extras = data.getExtras()) != null) {
                seekTarget = extras.getInt("result", 0);
            }

            if (seekTarget > 100 && seekTarget < videoView.duration - 100) {
                resumePosition = seekTarget;
                if (itemCount <= 0) {
                    playButton.setImageResource(R.drawable.ic_pause);
                    playButton.setTag(0);
                    videoView.seekTo(seekTarget);
                } else {
                    VideoItem targetItem = null;
                    int targetIndex = -1;
                    // Picks the first sentence whose end lies after the target; e.g. ends at 2000
                    // and 5000 ms with a target of 3000 select index 1. An endSec near zero counts
                    // as ending with the video.
                    for (int i = 0; i < itemCount; ++i) {
                        VideoItem item = videoItems.get(i);
                        if (seekTarget < (item.endSec < 0.001 ? videoView.duration : (int) (item.endSec * 1000.0))) {
                            targetItem = item;
                            targetIndex = i;
                            break;
                        }
                    }

                    playButton.setImageResource(R.drawable.ic_pause);
                    playButton.setTag(0);
                    videoView.seekTo(seekTarget);
                    // Selection changes only when the target falls in a different sentence, in
                    // which case pendingSeek holds off the ticker until the player gets there.
                    if (targetItem != null && targetIndex != currentIndex) {
                        pendingSeek = true;
                        if (currentIndex >= 0 && currentIndex < itemCount) {
                            VideoItem selectedItem = videoItems.get(currentIndex);
                            if (selectedItem != null && selectedItem.selected) {
                                selectedItem.selected = false;
                            }
                        }
                        currentIndex = targetIndex;
                        targetItem.selected = true;
                        trackList.setSelectionFromTop(targetIndex, 0);
                        trackAdapter.selectedIndex = currentIndex;
                        trackAdapter.notifyDataSetInvalidated();
                        if (recordMode) {
                            showItemDetail(targetItem);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns to idle by ending the countdown, the recording and any audioPlayer playback; the
     * video itself is left as it is.
     */
    public final void stopPlayback() {
        playState = 0;
        if (countdown != null) {
            countdown.cancel();
            countdown = null;
        }

        if (audioRecorder != null) {
            try {
                audioRecorder.stopRecording();
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }
            // The reference is dropped after stopping so later stop calls skip the recorder.
            audioRecorder = null;
        }

        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.stop();
        }
        recordStatusText.setText("");
        recordIcon.setImageLevel(1);
    }

    /**
     * Shows total and current in ms on the seek bar and splits each into minutes, seconds and the
     * remaining ms for the labels; e.g. 125340 gives 2, 5 and 340.
     */
    public final void updateProgress(int total, int current) {
        startTimeText.setText("");
        seekBar.setMax(total);
        int totalSeconds = total / 1000;
        int totalMinutes = totalSeconds / 60;
        int totalRest = total % 1000;
        String text = String.format(Locale.CHINESE, "", totalMinutes, totalSeconds - totalMinutes * 60, totalRest);
        endTimeText.setText(text);
        // Update the bar without triggering the change listener
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setProgress(current);
        // Without detaching, setProgress would call onProgressChanged, which calls this method
        // again.
        seekBar.setOnSeekBarChangeListener(seekListener);
        int currentSeconds = current / 1000;
        int currentMinutes = currentSeconds / 60;
        int currentRest = current % 1000;
        text = String.format(Locale.CHINESE, "", currentMinutes, currentSeconds - currentMinutes * 60, currentRest);
        progressText.setText(text);
    }

    public final void resetShields() {
        shieldImage1.setImageResource(R.drawable.ic_shield_full_u);
        shieldImage2.setImageResource(R.drawable.ic_shield_full_u);
        shieldImage3.setImageResource(R.drawable.ic_shield_full_u);
        shieldImage4.setImageResource(R.drawable.ic_shield_full_u);
        shieldImage5.setImageResource(R.drawable.ic_shield_full_u);
        // All five shields are shown hollow, and the row itself is made visible.
        shieldLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Defaults are text mode 0, complete mode 0, no original sound and continue reading; called at
     * start and when leaving record mode, which restores the continueReadText that record mode
     * forces off.
     */
    public final void loadPreferences() {
        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("", 0);
        showTextMode = prefs.getInt("VideoShowTextMode", 0);
        onCompleteMode = prefs.getInt("OnCompleteMode", 0);
        originalSound = prefs.getBoolean("VideoOriginalSound", false);
        continueReadText = prefs.getBoolean("VideoReadTextContinue", true);

    }

    /**
     * One sentence of the video: its time range in seconds, its texts, its recording path and its
     * last score, where -1 means not scored and an endSec near zero means it runs to the end of
     * the video.
     */
    public static class VideoItem {
        public int type = 0;
        public boolean selected = false;
        public int score = -1;
        public String scoreLabel = "";
        public String scoreDetail = "";
        public String audioPath = "";
        public int fileId = 0;
        public String sentence = "";
        public String translation = "";
        public String sentenceEn = "";
        public double startSec = 0.0;
        public double endSec = 0.0;
        public int scoringMode = 0;

        public VideoItem() {
        }
    }

    /**
     * Works on the same list object as videoItems, so onResult only has to add items and call
     * notifyDataSetChanged.
     */
    public class TrackAdapter extends BaseAdapter {
        public final ArrayList<VideoItem> items;
        public int selectedIndex = -1;

        public TrackAdapter(ArrayList<VideoItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns null; the item click listener works from the position instead.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return (long) i;
        }

        /**
         * Rows are recycled through a ViewHolder kept in the view's tag; every field is set on
         * each call because a recycled row still shows another sentence's values.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            if (convertView == null) {
                view = rhymeMain.this.inflater.inflate(R.layout.item_video, parent,
                        false);
                holder = new ViewHolder();
                holder.scoreLayout = view.findViewById(R.id.llScore);
                holder.englishText = view.findViewById(R.id.tven);
                holder.chineseText = view.findViewById(R.id.tvcn);
                holder.shieldImage1View = view.findViewById(R.id.ivShield1);
                holder.shieldImage2View = view.findViewById(R.id.ivShield2);
                holder.shieldImage3View = view.findViewById(R.id.ivShield3);
                holder.shieldImage4View = view.findViewById(R.id.ivShield4);
                holder.shieldImage5View = view.findViewById(R.id.ivShield5);
                holder.scoreText = view.findViewById(R.id.tvScore);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) convertView.getTag();
            }

            // The background follows selectedIndex and the indicator icon follows item.selected,
            // so a row can keep its background after video completion clears selected.
            if (this.selectedIndex == position) {
                view.setBackgroundResource(R.drawable.shape_wordquestion);
            } else {
                view.setBackgroundResource(0);
            }

            VideoItem item = this.items.get(position);
            holder.englishText.setText(Html.fromHtml(item.sentence));
            Drawable indicatorDrawable = null;
            if (item.selected) {
                indicatorDrawable = activity.getDrawable(R.drawable.ic_icon_indicator_d);
            } else {
                indicatorDrawable = activity.getDrawable(R.drawable.ic_icon_indicator);
            }
            if (indicatorDrawable != null) {
                // setCompoundDrawables uses the drawable's bounds, so they must be set to the 24dp
                // size first.
                int iconSize = getResources().getDimensionPixelSize(R.dimen.App_size_dp24);
                indicatorDrawable.setBounds(0, 0, iconSize, iconSize);
                holder.englishText.setCompoundDrawables(indicatorDrawable, null, null, null);
                holder.englishText.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
            }
            holder.chineseText.setText(Html.fromHtml(item.translation));
            // Type 1 shows only the sentence line, type 2 only the translation, any other type
            // both lines.
            if (item.type == 1) {
                holder.englishText.setVisibility(View.VISIBLE);
                holder.chineseText.setVisibility(View.GONE);
            } else {
                if (item.type == 2) {
                    holder.englishText.setVisibility(View.GONE);
                } else {
                    holder.englishText.setVisibility(View.VISIBLE);
                }
                holder.chineseText.setVisibility(View.VISIBLE);
            }

            // Scored rows show as many filled shields as the score, up to five; unscored rows hide
            // the score row but keep its space.
            if (item.score >= 0) {
                if (item.score >= 1) {
                    holder.shieldImage1View.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    holder.shieldImage1View.setImageResource(R.drawable.ic_shield_full_u);
                }

                if (item.score >= 2) {
                    holder.shieldImage2View.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    holder.shieldImage2View.setImageResource(R.drawable.ic_shield_full_u);
                }

                if (item.score >= 3) {
                    holder.shieldImage3View.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    holder.shieldImage3View.setImageResource(R.drawable.ic_shield_full_u);
                }

                if (item.score >= 4) {
                    holder.shieldImage4View.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    holder.shieldImage4View.setImageResource(R.drawable.ic_shield_full_u);
                }

                if (item.score >= 5) {
                    holder.shieldImage5View.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    holder.shieldImage5View.setImageResource(R.drawable.ic_shield_full_u);
                }

                String scoreLine = String.format(Locale.CHINESE, "", item.scoreLabel);
                holder.scoreText.setText(scoreLine);
                holder.scoreLayout.setVisibility(View.VISIBLE);
            } else {
                holder.scoreLayout.setVisibility(View.INVISIBLE);
            }

            return view;
        }

        public class ViewHolder {
            public LinearLayout scoreLayout;
            public TextView englishText;
            public TextView chineseText;
            public ImageView shieldImage1View;
            public ImageView shieldImage2View;
            public ImageView shieldImage3View;
            public ImageView shieldImage4View;
            public ImageView shieldImage5View;
            public TextView scoreText;
        }
    }

    /**
     * Created with the key of one recording; its result is applied to the current sentence only if
     * that key still equals pendingScoreKey.
     */
    public class ScoreCallback implements AudioScoreRequest.ScoreListener {
        public final String key;

        public ScoreCallback(String keyArg) {
            this.key = keyArg;
        }

        @Override
        public void onScore(int status, String scoreLabel, int score, String details) {
            if (destroyed) return;
            // Only apply the result of the most recent recording for the current sentence
            if (currentIndex >= 0 && currentIndex < itemCount && this.key.equals(pendingScoreKey)) {
                VideoItem item = videoItems.get(currentIndex);
                // Status 0 means a score was produced: it is stored on the item so the panel and
                // list row show it again later; any other status hides the shields.
                if (status == 0) {
                    item.score = score;
                    item.scoreLabel = scoreLabel;
                    item.scoreDetail = details;
                    String scoreLine = ExerciseUtils.concat3(String.format(Locale.CHINESE, "", scoreLabel), " ", details);
                    scoreText.setText(scoreLine);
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

                recordStatusText.setText("");
                recordIcon.setImageLevel(1);
                File audioFile = new File(item.audioPath);
                if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0L) {
                    playRecordText.setText("");
                    playRecordIcon.setImageLevel(1);
                } else {
                    playRecordText.setText("");
                    playRecordIcon.setImageLevel(0);
                }

                // Returns to idle and redraws the list so the row shows its new shields.
                playState = 0;
                trackAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Starts or stops playback of the current sentence's recording; clicks are ignored while
     * recording or in state 2, without an audio player or without sentences.
     */
    public class PlaybackClickListener implements View.OnClickListener {
        public PlaybackClickListener() {
        }

        @Override
        public void onClick(View view) {
            if (playState != 1) {
                if (playState != 2) {
                    if (audioPlayer != null) {
                        if (itemCount > 0) {
                            if (playState == 0) {
                                if (currentIndex < 0 || currentIndex >= itemCount) {
                                    return;
                                }

                                VideoItem item = videoItems.get(currentIndex);
                                File audioFile = new File(item.audioPath);
                                // Nothing happens if no recording has been made for this sentence
                                // yet.
                                if (!audioFile.exists()) {
                                    return;
                                }

                                playButton.setImageResource(R.drawable.ic_bottom_play);
                                playButton.setTag(1);
                                videoView.pause();
                                // stopPlayback sets playState to 0, so state 3 must be set after
                                // it; on a failed load the state goes back to 0.
                                stopPlayback();
                                playState = 3;
                                audioPlayer.reset();

                                try {
                                    audioPlayer.setDataSource(item.audioPath);
                                    audioPlayer.prepare();
                                    audioPlayer.start();
                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                    playState = 0;
                                    return;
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
                }
            }
        }
    }

    /**
     * A click while recording ends it early; a click while idle asks for the microphone permission
     * and records in the callback once it is granted.
     */
    public class RecordClickListener implements View.OnClickListener {
        public final rhymeMain owner = rhymeMain.this;

        public RecordClickListener() {
        }

        @Override
        public void onClick(View view) {
            if (playState == 1) {
                // Already recording: stop early
                if (countdown != null) {
                    countdown.cancel();
                    countdown = null;
                }

                if (audioRecorder != null) {
                    try {
                        audioRecorder.stopRecording();
                    } catch (IllegalStateException ex) {
                        ex.printStackTrace();
                    }
                    audioRecorder = null;
                }
            } else {
                if (playState == 0) {
                    // maxProgressMs stays 0 until showItemDetail has run, so recording needs
                    // record mode and a selected sentence.
                    if (maxProgressMs < 100) {
                        return;
                    }

                    activity.requestPermissions(9,
                            new RecordPermissionCallback(), "android.permission.RECORD_AUDIO");
                }
            }
        }

        public class RecordPermissionCallback implements
                BaseActivity.PermissionCallback {

            @Override
            public void onResult(int requestId, int[] grantResults) {
                if (requestId == 9) {
                    // A value of 0 is PackageManager.PERMISSION_GRANTED; an empty result counts as
                    // denied.
                    if (grantResults.length <= 0 || grantResults[0] != 0) {
                        Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Recording needs loaded sentences and a valid selected one; otherwise the
                    // user is asked to pick a sentence.
                    if (itemCount > 0) {
                        if (currentIndex < 0 || currentIndex >= itemCount) {
                            Toast.makeText(activity, "请点击选择跟读的句子。", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        VideoItem item = videoItems.get(currentIndex);
                        if (item == null) {
                            Toast.makeText(activity, "请点击选择跟读的句子。", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // playState becomes 1 before other playback is stopped, so the ticker and
                        // seek bar are blocked for the whole recording.
                        playState = 1;
                        videoView.pause();
                        playButton.setImageResource(R.drawable.ic_bottom_play);
                        playButton.setTag(1);
                        if (audioPlayer != null && audioPlayer.isPlaying())
                            audioPlayer.stop();
                        if (countdown != null) {
                            countdown.cancel();
                            countdown = null;
                        }

                        if (audioRecorder != null) {
                            try {
                                audioRecorder.stopRecording();
                            } catch (IllegalStateException ex) {
                                ex.printStackTrace();
                            }
                            audioRecorder = null;
                        }
                        recordStatusText.setText("");
                        recordIcon.setImageLevel(0);
                        playRecordText.setText("");
                        playRecordIcon.setImageLevel(0);
                        resetShields();
                        scoreText.setText("");
                        // From here the seek bar shows recording time against maxProgressMs
                        // instead of the video position.
                        updateProgress(maxProgressMs, 0);
                        String key = MainApp.settings.userId + "_" + item.fileId;
                        String path = ExerciseUtils.appendTwoAndString(
                                new StringBuilder(), audioTempDir, key);
                        audioRecorder = AudioFileHelper.Holder.INSTANCE;
                        // A new key marks this recording as the current one; results carrying an
                        // older key are ignored.
                        pendingScoreKey = AppUtils.randomString(8);
                        audioRecorder.startRecording(path,
                                new GameFinishListener(RecordClickListener.this, path, item, key));
                        audioRecorder.setListener(null);
                        // Ticks every 27 ms to move the bar and, at maxProgressMs, stops the
                        // recording in onFinish.
                        countdown = new ProgressCountdown(maxProgressMs, 27L);
                        countdown.start();
                    }
                }
            }
        }
    }

    public class RecordToggleListener implements View.OnClickListener {
        public RecordToggleListener() {
        }

        @Override
        public void onClick(View view) {
            // Without sentences there is nothing to record, so the toggle does nothing.
            if (itemCount <= 0) return;
            recordMode = (Boolean) view.getTag();
            // The tag holds the current mode; ^= flips it and the if tests the new value, so true
            // means record mode was just entered.
            if (recordMode ^= true) {
                pendingScoreKey = "";
                stopPlayback();
                pronunLayout.setVisibility(View.VISIBLE);
                pronunButton.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        getResources().getDrawable(R.drawable.ic_bottom_record_recover), null, null);
                pronunButton.setText("");
                // In record mode playback of a sentence stops at its end instead of reading on.
                continueReadText = false;
                if (currentIndex >= 0 && currentIndex < itemCount) {
                    VideoItem item = videoItems.get(currentIndex);
                    showItemDetail(item);
                }
            } else {
                pendingScoreKey = "";
                stopPlayback();
                loadPreferences();
                pronunLayout.setVisibility(View.GONE);
                pronunButton.setCompoundDrawablesWithIntrinsicBounds(null,
                        getResources().getDrawable(R.drawable.ic_bottom_record), null, null);
                pronunButton.setText("");
            }

            // The new mode is written back so the next click reads it.
            pronunButton.setTag(Boolean.valueOf(recordMode));
        }
    }

    /**
     * Runs every 27 ms and reschedules itself until onDestroy removes it; it skips updates while
     * recording, paused, seeking, navigating, or while the view is busy, in transition or
     * completed.
     */
    public class ProgressTicker implements Runnable {
        public ProgressTicker() {
        }

        @Override
        public void run() {
            if (playState != 0 || paused || videoView.inTransition || videoView.completed || videoView.busy || seekingByUser || navigating) {
                handler.postDelayed(this, 27);
                return;
            }

            int currentPos = videoView.getCurrentPosition();
            if (itemCount > 0) {
                VideoItem candidate = null;
                int newIndex = -1;
                // After a seek, the sentence containing the position is looked up and pendingSeek
                // cleared only once it equals currentIndex.
                if (pendingSeek) {
                    // Wait until the player has actually reached the sentence that was sought to
                    for (int i = 0; i < itemCount; ++i) {
                        VideoItem item = videoItems.get(i);
                        if (currentPos < (item.endSec < 0.001 ? videoView.duration : (int) (item.endSec * 1000.0))) {
                            newIndex = i;
                            break;
                        }
                    }

                    if (currentIndex == newIndex) {
                        pendingSeek = false;
                        Log.i("Video", "Pos:" + currentPos + "Want:" + currentIndex + "#####NOW:" + newIndex + "#######");
                    }
                } else {
                    // Scans forward for the last sentence whose start the position has passed;
                    // e.g. with starts at 0, 2000 and 4000 ms, currentIndex 0 and position 4100,
                    // index 2 is chosen and index 1 skipped.
                    int index = currentIndex + 1;
                    while (index < itemCount) {
                        VideoItem item = videoItems.get(index);
                        if (currentPos < item.startSec * 1000.0)
                            break;
                        candidate = item;
                        newIndex = index;
                        ++index;
                    }

                    // On reaching a new sentence either playback pauses there, for a clip started
                    // by playItem when reading on is off, or playItem switches to it, seeking to
                    // its exact start.
                    if (candidate != null && newIndex != currentIndex) {
                        if (audioClipPlaying && !continueReadText) {
                            // Stop at the end of the sentence instead of reading on
                            audioClipPlaying = false;
                            paused = true;
                            playButton.setImageResource(R.drawable.ic_bottom_play);
                            playButton.setTag(Integer.valueOf(1));
                            videoView.pause();
                        } else {
                            Log.i("Video", "POS:" + currentPos + "" + newIndex + "###################");
                            playItem(rhymeMain.this, newIndex);
                        }
                    }
                }
                updateProgress(videoView.duration, currentPos);
            } else {
                updateProgress(videoView.duration, currentPos);
            }

            handler.postDelayed(this, 27);
        }
    }

    /**
     * Counts a recording down from maxProgressMs; the countdown and ProgressTicker share the 27 ms
     * step.
     */
    public class ProgressCountdown extends CountDownTimer {
        public final int totalMillis;

        public ProgressCountdown(long millisInFuture, long intervalInFuture) {
            super(millisInFuture, intervalInFuture);
            this.totalMillis = (int) millisInFuture;
        }

        @Override
        public void onFinish() {
            // Nothing is done once the fragment or activity is going away; otherwise the time
            // limit is reached and the recorder is stopped.
            if (destroyed) return;
            if (activity.isFinishing())
                return;

            countdown = null;
            if (audioRecorder != null) {
                try {
                    audioRecorder.stopRecording();
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                }
                audioRecorder = null;
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            int elapsed;
            if (playState == 1) {
                if (activity.isFinishing())
                    return;
                // If the recording was already stopped, for example by a second click, the
                // countdown ends itself.
                if (audioRecorder == null) {
                    this.cancel();
                    countdown = null;
                } else {
                    // Elapsed time is the total minus what remains; e.g. 2600 ms total with 1600
                    // ms left shows 1000 ms.
                    elapsed = (int) ((long) this.totalMillis - millisUntilFinished);
                    if (elapsed > 0) {
                        updateProgress(maxProgressMs, elapsed);
                    }
                }
            } else {
                // playState no longer 1 means something else ended the recording, so the countdown
                // stops and releases the recorder.
                this.cancel();
                countdown = null;
                if (audioRecorder != null) {
                    audioRecorder.release();
                    audioRecorder = null;
                }
            }
        }
    }

    public class PlayButtonListener implements View.OnClickListener {
        public PlayButtonListener() {
        }

        @Override
        public void onClick(View view) {
            // Tag: -1 finished, 0 playing, 1 paused
            int state = (Integer) view.getTag();
            // From the finished state playback restarts at 0, or at the first sentence when
            // sentences exist.
            if (state == -1) {
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                if (itemCount <= 0) {
                    videoView.seekTo(0);
                } else {
                    playItem(rhymeMain.this, 0);
                }
            } else if (state == 0) {
                playButton.setImageResource(R.drawable.ic_bottom_play);
                playButton.setTag(1);
                videoView.pause();
            } else if (state == 1) {
                // paused is also set by ProgressTicker at a sentence end; clearing it here lets
                // the ticker resume.
                paused = false;
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                videoView.start();
            }
        }
    }

    /**
     * Dragging updates only the labels; the seek happens when the finger lifts, so the player is
     * not asked to seek on every move.
     */
    public class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        public SeekBarListener() {
        }

        @Override
        public void onProgressChanged(SeekBar bar, int percent, boolean fromUser) {
            // Programmatic updates detach this listener, so this runs for user changes only.
            if (videoView.mediaPlayer != null) {
                if (playState == 0) {
                    if (!videoView.busy) {
                        updateProgress(videoView.duration, percent);
                    }
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            if (videoView.mediaPlayer != null) {
                if (playState == 0) {
                    if (!videoView.busy) {
                        seekingByUser = true;
                    }

                }
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            // Ignores releases that did not start an accepted drag, e.g. one begun while
            // recording.
            if (!seekingByUser)
                return;

            if (videoView.mediaPlayer != null) {
                if (playState == 0) {
                    if (!videoView.busy) {
                        seekingByUser = false;
                        int progress = bar.getProgress();
                        if (itemCount <= 0) {
                            playButton.setImageResource(R.drawable.ic_pause);
                            playButton.setTag(0);
                            videoView.seekTo(progress);
                        } else {
                            VideoItem targetItem = null;
                            int targetIndex = -1;

                            // Same lookup as in onActivityResult: the first sentence whose end
                            // lies after the chosen position becomes current.
                            for (int i = 0; i < itemCount; ++i) {
                                VideoItem item = videoItems.get(i);
                                if (progress < (item.endSec < 0.001 ? videoView.duration : (int) (item.endSec * 1000.0))) {
                                    targetItem = item;
                                    targetIndex = i;
                                    break;
                                }
                            }

                            playButton.setImageResource(R.drawable.ic_pause);
                            playButton.setTag(0);
                            videoView.seekTo(progress);
                            if (targetItem != null && targetIndex != currentIndex) {
                                pendingSeek = true;
                                if (currentIndex >= 0 && currentIndex < itemCount) {
                                    VideoItem selectedItem = videoItems.get(currentIndex);
                                    if (selectedItem != null && selectedItem.selected) {
                                        selectedItem.selected = false;
                                    }
                                }

                                currentIndex = targetIndex;
                                targetItem.selected = true;
                                trackList.setSelectionFromTop(targetIndex, 0);
                                trackAdapter.selectedIndex = currentIndex;
                                trackAdapter.notifyDataSetInvalidated();
                                if (recordMode) {
                                    showItemDetail(targetItem);
                                }
                            }
                        }

                    }
                }
            }
        }
    }

    public class ItemClickListener implements AdapterView.OnItemClickListener {
        public ItemClickListener() {
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
            // The list position is used directly as an index into videoItems because the adapter
            // shows that list in order.
            playItem(rhymeMain.this, position);
        }
    }
}

/*
 * Shows one textbook unit's sentences a section at a time, plays each sentence's slice of audio,
 * and shows its pronunciation score. onViewCreated wires the views and listeners and loads
 * preferences. It then either regroups the sentence list already cached on the current unit or
 * requests the list from the server behind a loading popup. onResult turns the returned rows into
 * Sentence objects, appends them to unitInfo.m_textlist, queues downloads of audio files not yet
 * on disk and fills the first section. Playback runs playSentenceAt, getAudioPath,
 * setupProgressDisplay and startPlayback in that order, and stopPlayback undoes it, all sharing
 * mediaPlayer, currentIndex, currentAudioPath and sectionSentences.
 */
package com.nordetor.mjxgnyytbx.columns.textbook;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;
import app.agreement.dialog.policy.ui.AudioFileHelper;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.ui.DownloadTask;
import app.agreement.dialog.policy.ui.ServerRequest;
import textdata.Sentence;
import util.ExerciseUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

public class TextbookMain extends BaseFragment {
    /**
     * Sentences of the section on screen, a contiguous slice of unitInfo.m_textlist; the adapter
     * is built over this same list, so it is cleared and refilled in place rather than replaced.
     */
    public ArrayList sectionSentences;
    /**
     * Read from MainApp when the fragment object is created, so the fragment stays bound to
     * whichever unit was current at that moment; its m_textlist outlives the fragment and acts as
     * the sentence cache.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    public ListView sentenceList;
    public Button prevSectionButton;
    public Button nextSectionButton;
    public TextView sectionTitle;

    public LinearLayout shieldLayout;
    public ImageView shieldIcon1;
    public ImageView shieldIcon2;
    public ImageView shieldIcon3;
    public ImageView shieldIcon4;
    public ImageView shieldIcon5;
    public TextView scoreText;
    public ProgressBar scoreProgress;
    public LinearLayout pronunLayout;
    public Button pronunButton;
    public TextView pronunText;
    public ImageView recordIcon;
    public ImageView playRecordIcon;

    public SeekBar audioSeekBar;
    public ImageButton playButton;
    public TextView progressText;
    public TextView endTimeText;
    public TextView startTimeText;

    public String audioBaseDir;
    public MediaPlayer mediaPlayer;

    /**
     * Start offset and length in milliseconds of the segment being played, set by
     * setupProgressDisplay; the seek bar's range is 0..totalMs.
     */
    public int startMs;
    public int totalMs;

    public ProgressBar loadingBar;
    public shared.ProgressTimer progressTimer;
    public timers.WordTimer pendingTimer;

    public boolean isPlaying;
    /**
     * Position in sectionSentences of the sentence being played, or -1 when none; it is reset to
     * -1 on each section change.
     */
    public int currentIndex;
    public SentenceAdapter sentenceAdapter;

    public AudioFileHelper backgroundTask;
    /**
     * Id of the sentence shown in the pronunciation panel, or -1; showSentenceDetail uses it to
     * build the recording file name.
     */
    public int audioId;
    public int playMode;
    /**
     * Audio file names already on disk or already queued, checked so that a name shared by several
     * rows is downloaded once.
     */
    public ArrayList downloadedAudio;
    public SpeechCallback speechCallback;
    public AudioCallback audioCallback;
    public SentenceCallback sentenceCallback;

    public boolean hasSentence;
    public int durationSec;
    public boolean hasScore;

    public ImageView currentPlayView;

    /**
     * Downloads queued by downloadAudio during the current load; onResult resets both counters to
     * 0 and uses pendingDownloads as the loading bar's maximum.
     */
    public int pendingDownloads;
    public int finishedDownloads;
    /**
     * Path last handed to mediaPlayer.setDataSource; playSentenceAt skips reset and prepare while
     * the next sentence uses the same file.
     */
    public String currentAudioPath;

    /**
     * Playback speed in tenths, so 10 means 1.0x; it drives both the player's speed and the
     * progress timer's length.
     */
    public int textSpeed;
    public int readTime;
    public int showTextMode;
    public int loopMode;
    public boolean originalSound;
    public boolean showDetail;
    public boolean continueReading;

    public boolean hasDetail;

    @Override
    public final void onResult(int funcid, String mainjsonstr, JSONArray jsonarray, String jsonstr, byte[] bytes) {
        if (funcid == 118) {
            // Counters restart here because downloadAudio increments pendingDownloads while the
            // rows below are parsed.
            pendingDownloads = 0;
            finishedDownloads = 0;
            loadingBar.setProgress(0);
            int currentsectionid = -1;
            String sectionTitleText = "";
            if (jsonarray != null) {
                for (int i = 0; i < jsonarray.length(); i++) {
                    JSONArray rowArray = jsonarray.optJSONArray(i);
                    int rowCount = -1;
                    // Column 0 is also the sentence id; a value of 0 or less, or a missing or
                    // non-numeric one (default -1), aborts the load with a toast and a jump to the
                    // home screen. Rows parsed before it stay in unitInfo.m_textlist.
                    rowCount = rowArray.optInt(0, rowCount);
                    if (rowCount <= 0) {
                        Toast.makeText(activity, "无法读取单元信息，请检查您是否已购买本书。", Toast.LENGTH_SHORT).show();
                        // The loading popup is dismissed first so it does not stay on screen over
                        // the home page.
                        if (popupWindow != null) {
                            popupWindow.dismiss();
                            popupWindow = null;
                        }
                        activity.navController.navigate(R.id.id_home);
                        return;
                    }
                    int id = 0;
                    int sectionid = 0;
                    String sectionidstr = "";
                    String maleaudiostr = "";
                    String maleaudiourl = "";
                    String sentenceencn = "";
                    String sentencecn = "";
                    String sentencetext = "";
                    double startsecvalue = 0;
                    double endsecvalue = 0;
                    String sentenceref = "";
                    String sentencescoredict = "";
                    String sentencecharres = "";
                    int sentencescore = 0;
                    String scoregrade = "";
                    String scorevital = "";
                    String classfilepath = "";
                    int sentenceclose = 0;
                    int sentenceparm = 0;
                    String femaleaudiostr = "";
                    String femaleaudiourl = "";
                    String scoredict = "";
                    String encn = "";

                    String zhurlstr = "";
                    String zh2urlstr = "";
                    String slowmaleurl = "";
                    String slomalestr = "";
                    int threestarscore = 0;
                    String question = "";
                    String answer = "";

                    String yhurlstr = "";

                    String fanyi3 = "";
                    String fanyi4 = "";

                    String freeurlstr = "";
                    String freeaudiostr = "";

                    String ttfvaluelrc = "";

                    String pureencn = "";
                    String puretextstr = "";

                    String oncall = "";

                    String sublessurlstr = "";
                    String sublesststr = "";

                    String appendixstr = "";
                    String supplementstr = "";
                    String addendumstr = "";

                    // Columns of one sentence row; column 38 is not read
                    for (int j = 0; j < rowArray.length(); j++) {
                        switch (j) {
                            case 0:
                                id = rowArray.optInt(j, id);
                                break;
                            case 1:
                                sectionid = rowArray.optInt(j, sectionid);
                                break;
                            case 2:
                                sectionidstr = rowArray.optString(j, sectionidstr);
                                break;
                            case 3:
                                maleaudiostr = rowArray.optString(j, maleaudiostr);
                                break;
                            case 4:
                                maleaudiourl = rowArray.optString(j, maleaudiourl);
                                break;
                            case 5:
                                pureencn = rowArray.optString(j, pureencn);
                                break;
                            case 6:
                                sublesststr = rowArray.optString(j, sublesststr);
                                break;
                            case 7:
                                startsecvalue = rowArray.optDouble(j, startsecvalue);
                                break;
                            case 8:
                                endsecvalue = rowArray.optDouble(j, endsecvalue);
                                break;
                            case 9:
                                sentenceref = rowArray.optString(j, sentenceref);
                                break;
                            case 10:
                                sentencescoredict = rowArray.optString(j, sentencescoredict);
                                break;
                            case 11:
                                sentencecharres = rowArray.optString(j, sentencecharres);
                                break;
                            case 12:
                                sentencescore = rowArray.optInt(j, sentencescore);
                                break;
                            case 13:
                                scoregrade = rowArray.optString(j, scoregrade);
                                break;
                            case 14:
                                scorevital = rowArray.optString(j, scorevital);
                                break;
                            case 15:
                                classfilepath = rowArray.optString(j, classfilepath);
                                break;
                            case 16:
                                threestarscore = rowArray.optInt(j, threestarscore);
                                break;
                            case 17:
                                sentenceclose = rowArray.optInt(j, sentenceclose);
                                break;
                            case 18:
                                sentenceparm = rowArray.optInt(j, sentenceparm);
                                break;
                            case 19:
                                femaleaudiostr = rowArray.optString(j, femaleaudiostr);
                                break;
                            case 20:
                                femaleaudiourl = rowArray.optString(j, femaleaudiourl);
                                break;
                            case 21:
                                scoredict = rowArray.optString(j, scoredict);
                                break;
                            case 22:
                                sentenceencn = rowArray.optString(j, sentenceencn);
                                break;
                            case 23:
                                sentencecn = rowArray.optString(j, sentencecn);
                                break;
                            case 24:
                                encn = rowArray.optString(j, encn);
                                break;
                            case 25:
                                zhurlstr = rowArray.optString(j, zhurlstr);
                                break;
                            case 26:
                                zh2urlstr = rowArray.optString(j, zh2urlstr);
                                break;
                            case 27:
                                slowmaleurl = rowArray.optString(j, slowmaleurl);
                                break;
                            case 28:
                                slomalestr = rowArray.optString(j, slomalestr);
                                break;
                            case 29:
                                question = rowArray.optString(j, question);
                                break;
                            case 30:
                                answer = rowArray.optString(j, answer);
                                break;
                            case 31:
                                sentencetext = rowArray.optString(j, sentencetext);
                                break;
                            case 32:
                                yhurlstr = rowArray.optString(j, yhurlstr);
                                break;
                            case 33:
                                fanyi3 = rowArray.optString(j, fanyi3);
                                break;
                            case 34:
                                fanyi4 = rowArray.optString(j, fanyi4);
                                break;
                            case 35:
                                freeurlstr = rowArray.optString(j, freeurlstr);
                                break;

                            case 36:
                                freeaudiostr = rowArray.optString(j, freeaudiostr);
                                break;
                            case 37:
                                ttfvaluelrc = rowArray.optString(j, ttfvaluelrc);
                                break;

                            case 39:
                                puretextstr = rowArray.optString(j, puretextstr);
                                break;

                            case 40:
                                sublessurlstr = rowArray.optString(j, sublessurlstr);
                                break;

                            case 41:
                                oncall = rowArray.optString(j, oncall);
                                break;
                            case 42:
                                appendixstr = rowArray.optString(j, appendixstr);
                                break;
                            case 43:
                                supplementstr = rowArray.optString(j, supplementstr);
                                break;
                            case 44:
                                addendumstr = rowArray.optString(j, addendumstr);
                                break;
                        }
                    }
                    Sentence sentence = new Sentence();

                    // A new sentence starts not playing and with shieldCount -1, which
                    // showSentenceDetail treats as not yet scored; playStart and playEnd stay 0
                    // until getAudioPath fills them in.
                    sentence.playing = false;
                    sentence.shieldCount = -1;
                    sentence.scoreText = "";
                    sentence.scoreRemark = "";

                    sentence.playStart = 0;
                    sentence.playEnd = 0;

                    sentence.id = id;
                    sentence.sectionId = sectionid;
                    sentence.sectionTitle = sectionidstr;
                    sentence.maleAudio = maleaudiostr;
                    sentence.pureEnCn = pureencn;
                    sentence.ttfValueLrc = ttfvaluelrc;
                    sentence.subLessonStr = sublesststr;
                    sentence.startSec = startsecvalue;
                    sentence.endSec = endsecvalue;
                    sentence.sentenceRef = sentenceref;
                    sentence.sentenceScoreDict = sentencescoredict;
                    sentence.sentenceCharRes = sentencecharres;
                    sentence.sentenceScore = sentencescore;
                    sentence.scoreGrade = scoregrade;
                    sentence.scoreVital = scorevital;
                    sentence.classFilePath = classfilepath;
                    sentence.femaleAudioStr = femaleaudiostr;
                    sentence.femaleAudioUrl = femaleaudiourl;

                    sentence.scoreDict = scoredict;
                    sentence.sentenceEnCn = sentenceencn;
                    sentence.enCn = encn;
                    sentence.threeStarScore = threestarscore;
                    sentence.pureTextStr = puretextstr;
                    sentence.subLessUrlStr = sublessurlstr;

                    sentence.zhUrlStr = zhurlstr;
                    sentence.zh2UrlStr = zh2urlstr;
                    sentence.slowMaleUrl = slowmaleurl;
                    sentence.sloMaleStr = slomalestr;
                    sentence.answer = answer;
                    sentence.sentenceClose = sentenceclose;
                    sentence.onCall = oncall;
                    sentence.appendix = appendixstr;

                    sentence.sentenceText = sentencetext;
                    sentence.yhUrlStr = yhurlstr;
                    sentence.fanyi3 = fanyi3;
                    sentence.fanyi4 = fanyi4;
                    sentence.freeAudioStr = freeaudiostr;
                    sentence.sentenceParm = sentenceparm;
                    sentence.supplement = supplementstr;
                    sentence.addendum = addendumstr;

                    // Display preferences are copied onto each sentence; loadNextSection copies
                    // them again when it shows a later section.
                    sentence.showDetail = showDetail;
                    sentence.showTextMode = showTextMode;

                    // Queue audio files that are not stored locally yet
                    if (maleaudiourl.length() > 2 && !downloadedAudio.contains(maleaudiostr)) {
                        downloadAudio(maleaudiourl, audioBaseDir + maleaudiostr);
                        downloadedAudio.add(maleaudiostr);
                    }
                    if (sentencecn.length() > 2 && !downloadedAudio.contains(sentenceencn)) {
                        downloadAudio(sentencecn, audioBaseDir + sentenceencn);
                        downloadedAudio.add(sentenceencn);
                    }

                    if (question.length() > 2 && !downloadedAudio.contains(slomalestr)) {
                        downloadAudio(question, audioBaseDir + slomalestr);
                        downloadedAudio.add(slomalestr);
                    }

                    if (freeurlstr.length() > 2 && !downloadedAudio.contains(fanyi4)) {
                        downloadAudio(freeurlstr, audioBaseDir + fanyi4);
                        downloadedAudio.add(fanyi4);
                    }

                    // The index is taken before the add, so it equals the sentence's position in
                    // m_textlist; loadNextSection relies on this to find where the next section
                    // starts.
                    sentence.index = unitInfo.m_textlist.size();
                    unitInfo.m_textlist.add(sentence);
                    // The first row's section id and title choose the section shown first; every
                    // row whose sectionid equals it is added to sectionSentences.
                    if (currentsectionid == -1) {
                        currentsectionid = sectionid;
                        sectionTitleText = sectionidstr;
                    }
                    if (currentsectionid == sectionid) sectionSentences.add(sentence);
                }
            }

            // A section id of 0 or less, or no rows at all (id still -1), hides the section title
            // and both section buttons. On the first section only the next button is shown, since
            // there is no earlier one.
            if (currentsectionid > 0) {
                // An empty or blank title falls back to "Section " plus the id, for example
                // "Section 3".
                if (sectionTitleText.trim().length() <= 0) sectionTitleText = "Section " + currentsectionid;
                sectionTitle.setVisibility(View.VISIBLE);
                prevSectionButton.setVisibility(View.INVISIBLE);
                nextSectionButton.setVisibility(View.VISIBLE);
                sectionTitle.setText(sectionTitleText);
            } else {
                sectionTitle.setVisibility(View.GONE);
                prevSectionButton.setVisibility(View.INVISIBLE);
                nextSectionButton.setVisibility(View.INVISIBLE);
            }

            // The maximum can only be set after the loop, once every queued download has been
            // counted.
            loadingBar.setMax(pendingDownloads);
            sentenceAdapter.notifyDataSetChanged();

            if (loopMode == 2) {
                new Handler(Looper.getMainLooper()).postDelayed(new DelayedTask(this, 1), 500);
            }
            // If finishedDownloads has already reached pendingDownloads, for example when nothing
            // was queued and both are 0, DelayedTask 2 is posted without waiting for downloads.
            if (finishedDownloads >= pendingDownloads) {
                sentenceList.postDelayed(new DelayedTask(this, 2), 200);
            }

        } else if (funcid == 119) {
            // For the other handled funcid, the first inner array of jsonarray is passed to an
            // AudioClickListener, whose dialog is shown when it and its window exist.
            JSONArray recordarray = jsonarray.optJSONArray(0);
            if (recordarray != null) {
                AudioClickListener audiolistener = new AudioClickListener(activity, recordarray);
                Dialog audiodialog = audiolistener.dialog;
                if (audiodialog != null && audiodialog.getWindow() != null) {
                    audiodialog.getWindow().setContentView(audiolistener.contentView);
                    // The dialog is sized from the screen; on a 1080 by 1920 screen it becomes
                    // 1026 by 1728 pixels.
                    audiodialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.95), (int) (MainApp.screenHeight * 0.9));
                    audiodialog.setCancelable(true);
                    audiodialog.show();
                }
            }
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets BaseFragment's text field to this fragment's name before inflating its layout.
        text = "TextbookMain";
        return inflater.inflate(R.layout.fragment_textbookmain, container, false);
    }

    @Override
    public final void onDestroyView() {
        // Tears down everything that could outlive the view: the popup, the media player, the
        // progress timer, the recorder and the pending timer.
        super.onDestroyView();

        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // Sentences live on in unitInfo.m_textlist after the view goes away, so the playing flag
        // is cleared here; otherwise it would still be set when the cached list is shown again.
        if (currentIndex >= 0 && currentIndex < sectionSentences.size()) {
            Sentence sentence = (Sentence) sectionSentences.get(currentIndex);
            if (sentence != null && sentence.playing) sentence.playing = false;
        }
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }

        if (backgroundTask != null) {
            // Any recording still in progress is stopped before the reference is dropped.
            backgroundTask.stopRecording();
            backgroundTask = null;
        }

        if (pendingTimer != null) {
            pendingTimer.cancel();
            pendingTimer = null;
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Sets the activity's title and subtitle to a fixed heading and the unit name.
        activity.setTitles("课文详解", unitInfo.unitname);

        sentenceList = rootView.findViewById(R.id.lvSentancelist);
        prevSectionButton = rootView.findViewById(R.id.btPreSection);
        nextSectionButton = rootView.findViewById(R.id.btNextSection);
        sectionTitle = rootView.findViewById(R.id.tvSectionTitle);

        shieldLayout = rootView.findViewById(R.id.llShield);
        pronunLayout = rootView.findViewById(R.id.llPronun);
        pronunButton = rootView.findViewById(R.id.btPronun);
        pronunText = rootView.findViewById(R.id.tvPronunText);
        recordIcon = rootView.findViewById(R.id.ivRecord);
        playRecordIcon = rootView.findViewById(R.id.ivPlayrecord);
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
        audioSeekBar = rootView.findViewById(R.id.sbAudio);
        startTimeText = rootView.findViewById(R.id.tvStart);
        TextView textTitle = rootView.findViewById(R.id.tvTitle);
        ImageButton previousButton = rootView.findViewById(R.id.ibtPrevious);
        ImageButton nextButton = rootView.findViewById(R.id.ibtNext);


        LinearLayout recordLayout = rootView.findViewById(R.id.llRecord);
        LinearLayout playrecordLayout = rootView.findViewById(R.id.llPlayrecord);


        // State is reset on every view creation because the same fragment object can create its
        // view more than once.
        totalMs = 0;
        startMs = 0;
        currentIndex = -1;
        audioId = -1;

        currentPlayView = null;
        speechCallback = new SpeechCallback(this);
        audioCallback = new AudioCallback(this);
        sentenceCallback = new SentenceCallback(this);
        // A fresh player is created here and released in onDestroyView, so the two calls must stay
        // paired.
        mediaPlayer = new MediaPlayer();

        // getAudioPath unboxes this tag as a Boolean, so it must be set before any sentence can be
        // played; FALSE selects the user's own recording when one exists.
        pronunButton.setTag(Boolean.FALSE);
        pronunLayout.setVisibility(View.GONE);
        scoreProgress.setVisibility(View.INVISIBLE);
        textTitle.setText(unitInfo.unittitle);

        // Audio for each book is kept under filesDirPath/book<curBook>/audio/, and every download
        // path is this directory plus a file name.
        audioBaseDir = MainApp.filesDirPath + "/book" + MainApp.currentBook.curBook + "/audio/";
        // The names found in the audio directory seed downloadedAudio, so files already on disk
        // are not fetched again by onResult.
        downloadedAudio = AppUtils.listFileNames(audioBaseDir);
        Button setupButton = rootView.findViewById(R.id.btSettings);

        setupButton.setOnClickListener(new SettingsClickListener(this, setupButton));

        // Preferences are loaded before the sentence list is built or requested, because onResult
        // and loadNextSection copy showDetail and showTextMode onto sentences.
        loadPreferences();

        pronunButton.setOnClickListener(new PronunClickListener(this));

        recordLayout.setOnClickListener(new RecordClickListener(this));

        playrecordLayout.setOnClickListener(new PlayRecordClickListener(this));

        sentenceList.setOnItemClickListener(new shared.ItemClickListener(TextbookMain.this, 21));

        playButton.setOnClickListener(new PlayClickListener(this));

        audioSeekBar.setOnSeekBarChangeListener(new com.nordetor.mjxgnyytbx.columns.ganhuo.SeekBarListener(4, TextbookMain.this));

        prevSectionButton.setOnClickListener(new PrevSectionClickListener(this));

        nextSectionButton.setOnClickListener(new NextSectionClickListener(this));

        audioSeekBar.setOnTouchListener(new shared.VideoTouchListener(8, TextbookMain.this));

        previousButton.setOnClickListener(new PreviousClickListener(this));

        nextButton.setOnClickListener(new NextClickListener(this));

        sectionSentences = new ArrayList<>();

        // Only an empty or missing cached list triggers a server request; otherwise the list kept
        // on the unit from an earlier visit is regrouped without a network call.
        if (unitInfo.m_textlist == null || unitInfo.m_textlist.size() == 0) {
            popupWindow = new PopupWindow();
            // -2 is ViewGroup.LayoutParams.WRAP_CONTENT; the popup takes no focus or touches, so
            // it only shows the loading bar.
            popupWindow.setHeight(-2);
            popupWindow.setWidth(-2);
            popupWindow.setFocusable(false);
            popupWindow.setOutsideTouchable(false);
            popupWindow.setTouchable(false);
            View popview = View.inflate(getActivity(), R.layout.popwindow_loading, null);
            // loadingBar is assigned only on this branch, which is also the only place the request
            // whose reply uses it is sent.
            loadingBar = popview.findViewById(R.id.pbLoading);
            loadingBar.setProgress(0);
            popupWindow.setContentView(popview);
            popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

            // An empty list is installed before the request runs so that onResult can append rows
            // to it.
            unitInfo.m_textlist = new ArrayList<>();

            ServerRequest getSentences = new ServerRequest(activity);
            // The request carries funcid 118, which onResult matches, plus the book and unit ids,
            // and is signed before being sent on the shared cached executor.
            HashMap posthm = ExerciseUtils.pairMap("funcid", String.valueOf(118), "marketid", "E");
            posthm.put("bookid", String.valueOf(MainApp.currentBook.curBook));
            posthm.put("unitid", String.valueOf(MainApp.currentBook.currentUnit._id));
            getSentences.signParams(posthm);
            getSentences.mode = 1;
            getSentences.url = "https://api.example/v3/bookdata/sentancelist2";
            getSentences.executeOnExecutor(ServerRequest.cachedExecutor);
            // Section controls stay hidden until onResult knows the first section.
            sectionTitle.setVisibility(View.GONE);
            prevSectionButton.setVisibility(View.INVISIBLE);
            nextSectionButton.setVisibility(View.INVISIBLE);
        } else {
            // Same grouping as in onResult: the first sentence's section id and title pick the
            // section shown, and every sentence with that id joins sectionSentences.
            int currentsectionid = -1;
            String sectionTitleText = "";
            for (int i = 0; i < unitInfo.m_textlist.size(); i++) {
                Sentence sentence = unitInfo.m_textlist.get(i);
                if (currentsectionid == -1) {
                    currentsectionid = sentence.sectionId;
                    sectionTitleText = sentence.sectionTitle;
                }
                if (currentsectionid == sentence.sectionId) sectionSentences.add(sentence);
            }
            if (currentsectionid > 0) {
                if (sectionTitleText.trim().length() <= 0) sectionTitleText = "Section " + currentsectionid;
                sectionTitle.setVisibility(View.VISIBLE);
                prevSectionButton.setVisibility(View.INVISIBLE);
                nextSectionButton.setVisibility(View.VISIBLE);
                sectionTitle.setText(sectionTitleText);
            } else {
                sectionTitle.setVisibility(View.GONE);
                prevSectionButton.setVisibility(View.INVISIBLE);
                nextSectionButton.setVisibility(View.INVISIBLE);
            }
        }

        // The adapter holds sectionSentences itself, so later clear-and-fill calls show up after
        // notifyDataSetChanged.
        sentenceAdapter = new SentenceAdapter(TextbookMain.this, activity, sectionSentences);

        sentenceList.setAdapter(sentenceAdapter);

        // With loop mode 2, DelayedTask 0 is posted 500 ms after the view is set up.
        if (loopMode == 2) {
            new Handler(Looper.getMainLooper()).postDelayed(new DelayedTask(this, 0), 500);
        }

        // Records that this unit's text was studied, under a key made from
        // activity.stateCounter.
        SharedPreferences.Editor spf = ExerciseUtils.preferencesEditor(activity, "YSMJFiles", Context.MODE_PRIVATE);
        spf.putString("ItemStudied" + activity.stateCounter, "您学习了 " + unitInfo.unittitle + " 的课文。");
        spf.apply();
    }

    /**
     * Pauses rather than stops, so the player keeps its prepared source and currentAudioPath stays
     * valid for the next playSentenceAt call.
     */
    public final void stopPlayback() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.pause();

        playButton.setImageResource(R.drawable.ic_bottom_play);

        if (currentPlayView != null) {
            // The play view's tag holds a file path; when the tag is missing or shorter than 3
            // characters the method returns here and leaves the current sentence's playing flag
            // unchanged.
            String tagStr = (String) currentPlayView.getTag();
            if (tagStr == null || tagStr.length() < 3) return;
            File file = new File(tagStr);
            if (file.exists() && file.isFile() && file.length() > 0) {
                // Image level 1 is set only when the tagged file exists and is not empty.
                currentPlayView.setImageLevel(1);
            }
        }
        // The flag is cleared and the list redrawn only when a sentence in range was actually
        // marked as playing.
        if (currentIndex >= 0 && currentIndex < sectionSentences.size()) {
            Sentence sentence = (Sentence) sectionSentences.get(currentIndex);
            if (sentence != null && sentence.playing) {
                sentence.playing = false;
                sentenceAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sets the segment from seconds and returns its length in milliseconds. With start 1.5 and end
     * 4.25, startMs is 1500 and totalMs is 2750, giving an end label of "0:02.750".
     */
    public final int setupProgressDisplay(double start, double end) {

        startMs = (int) (start * 1000);
        // An end of 0.001 or less means "to the end of the file", so the length is the player's
        // duration minus the start offset; this needs a prepared player.
        if (end > 0.001) {
            totalMs = (int) ((end - start) * 1000);
        } else {
            totalMs = mediaPlayer.getDuration() - startMs;
        }
        startTimeText.setText("0:00.000");
        progressText.setText("0:00.000");
        // The label splits totalMs into minutes, seconds and milliseconds; 75300 ms becomes 1
        // minute, 15 seconds and 300 ms, shown as "1:15.300".
        int allSec = totalMs / 1000;
        int min = allSec / 60;
        int sec = allSec - min * 60;
        int ms = totalMs % 1000;
        String timeLabel = String.format(Locale.CHINESE, "%d:%02d.%03d", min, sec, ms);
        endTimeText.setText(timeLabel);
        audioSeekBar.setMax(totalMs);
        audioSeekBar.setProgress(0);
        return totalMs;
    }

    public final void startPlayback(long durationMs) {
        // A zero or negative length, such as a segment that starts at or past the end of the file,
        // does not start playback.
        if (durationMs <= 0) return;

        // Playback speed can only be set from API 23; with textSpeed 8 the target is 0.8, and it
        // is applied only if it differs from the current speed by more than 0.01.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            float mediaSpeed = mediaPlayer.getPlaybackParams().getSpeed();
            float currentSpeed = (float) (textSpeed / 10.0);
            if (Math.abs(mediaSpeed - currentSpeed) > 0.01) {
                mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(currentSpeed));
            }
        }
        mediaPlayer.start();

        playButton.setImageResource(R.drawable.ic_pause);

        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }

        // Both timers are cleared so that only the new ProgressTimer runs for this segment.
        if (pendingTimer != null) {
            pendingTimer.cancel();
            pendingTimer = null;
        }
        // Timer length scales with the playback speed (textSpeed is tenths)
        progressTimer = new shared.ProgressTimer(this, durationMs * 10 / textSpeed, 17);
        // With textSpeed 5, a 3000 ms segment gives a 6000 ms timer, because at half speed the
        // segment takes twice as long.
        progressTimer.start();
    }

    public final void loadPreferences() {
        // Reads the same "YSMJFiles" preferences file that onViewCreated writes the studied-item
        // entry to; the defaults are 1.0x speed, 1 second of read time, show details and continue
        // reading.
        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        textSpeed = prefs.getInt("TextSpeed", 10);
        readTime = prefs.getInt("ReadTime", 1);
        showTextMode = prefs.getInt("ShowTextMode", 0);
        loopMode = prefs.getInt("LoopMode", 0);
        originalSound = prefs.getBoolean("OriginalSound", false);
        showDetail = prefs.getBoolean("ShowTextDetail", true);
        continueReading = prefs.getBoolean("ReadTextContinue", true);
    }

    /**
     * Plays sentence targetIndex of the current section. A negative index is ignored, and an index
     * past the end only invalidates the list, which lets a caller step past the last sentence.
     */
    public static void playSentenceAt(TextbookMain main, int targetIndex) {
        if (targetIndex < 0) return;
        if (targetIndex >= main.sectionSentences.size()) {
            main.sentenceAdapter.notifyDataSetInvalidated();
            return;
        }
        // The selection moves before the file check, so the row is highlighted even when its audio
        // is missing and nothing plays.
        main.sentenceAdapter.selectedIndex = targetIndex;

        Sentence sentence = (Sentence) main.sectionSentences.get(targetIndex);

        if (sentence != null) {
            // getAudioPath also sets playStart and playEnd, which the seek and progress setup
            // below depend on, so it must run first.
            String audioFilePath = main.getAudioPath(sentence);
            if (!ExerciseUtils.fileExists(audioFilePath)) {
                return;
            }
            main.currentPlayView = null;
            if (!audioFilePath.equals(main.currentAudioPath)) {
                // A different file needs reset, setDataSource and prepare in that order; the same
                // file reuses the prepared player and only seeks.
                main.mediaPlayer.reset();
                try {
                    // The path is recorded before setDataSource and cleared after an IOException,
                    // so a file that failed to load is tried again next time.
                    main.currentAudioPath = audioFilePath;
                    main.mediaPlayer.setDataSource(audioFilePath);
                    main.mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    main.currentAudioPath = null;
                    main.mediaPlayer.reset();
                    return;
                }
            }
            // State is updated only after the file is prepared, so a failed load leaves
            // currentIndex and the playing flags as they were.
            main.currentIndex = targetIndex;
            sentence.playing = true;
            main.isPlaying = true;
            // playStart is in seconds; a sentence starting at 2.35 s seeks to 2350 ms, and an own
            // recording starts at 0.
            main.mediaPlayer.seekTo((int) (sentence.playStart * 1000.0));
            long duration = main.setupProgressDisplay(sentence.playStart, sentence.playEnd);
            main.startPlayback(duration);
        }
    }

    // Prefers the user's own recording unless the original sound is requested
    public final String getAudioPath(Sentence sentence) {
        // A TRUE tag on the pronunciation button, or the original-sound preference, always selects
        // the book audio with the sentence's own start and end times.
        if ((Boolean) pronunButton.getTag() || originalSound) {
            sentence.playStart = sentence.startSec;
            sentence.playEnd = sentence.endSec;
            return audioBaseDir + sentence.maleAudio;
        }
        // The user's recording for a sentence is stored as <userId>_<sentence id>.wav in the
        // book's audio directory, for example 42_17.wav.
        String defaultAudioFile = audioBaseDir + MainApp.settings.userId + "_" + sentence.id + ".wav";
        File audioFile = new File(defaultAudioFile);
        if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) {
            // A recording holds just this sentence, so start and end of 0 make
            // setupProgressDisplay play the whole file.
            sentence.playStart = 0.0;
            sentence.playEnd = 0.0;
            return defaultAudioFile;
        } else {
            sentence.playStart = sentence.startSec;
            sentence.playEnd = sentence.endSec;
            return audioBaseDir + sentence.maleAudio;
        }
    }

    /**
     * Counts the download and starts it on the shared executor; the DownloadCallback is given this
     * fragment for the result.
     */
    public final void downloadAudio(String url, String outputPath) {
        // Paths that do not resolve inside the audio directory are dropped without being counted
        // in pendingDownloads.
        if (!isInsideAudioDir(outputPath)) return;
        pendingDownloads++;

        new DownloadTask(new DownloadCallback(this))
                .executeOnExecutor(ServerRequest.cachedExecutor, url, outputPath);
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. The target
     * must start with the directory plus a separator, which rejects the directory itself and
     * siblings such as "audio2"; an IOException counts as outside.
     */
    private boolean isInsideAudioDir(String path) {
        try {
            String base = new File(audioBaseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public static void loadNextSection(TextbookMain main) {
        // Moves to the section that follows the current one in unitInfo.m_textlist; nothing
        // happens when no section is shown.
        if (main.sectionSentences == null || main.sectionSentences.size() == 0) return;
        // Playback is stopped before anything else, even when there turns out to be no later
        // section.
        main.stopPlayback();

        // Sections are contiguous in m_textlist and index equals list position, so the next
        // section starts right after this one. A section starting at index 5 with 4 sentences
        // gives newIndex 9.
        int original_index = ((Sentence) main.sectionSentences.get(0)).index;
        int newIndex = original_index + main.sectionSentences.size();

        if (newIndex < main.unitInfo.m_textlist.size()) {
            main.sectionSentences.clear();
            main.sectionSentences.trimToSize();

            int currentsectionid = -1;
            String sectionTitleText = "";

            // Sentences are collected from newIndex until the section id changes; the first
            // sentence read sets the id and the title.
            for (int i = newIndex; i < main.unitInfo.m_textlist.size(); i++) {
                Sentence sentence = main.unitInfo.m_textlist.get(i);
                sentence.showDetail = main.showDetail;
                sentence.showTextMode = main.showTextMode;

                if (currentsectionid == -1) {
                    currentsectionid = sentence.sectionId;
                    sectionTitleText = sentence.sectionTitle;
                }
                if (currentsectionid == sentence.sectionId) main.sectionSentences.add(sentence);
                else break;
            }

            main.sectionTitle.setText(sectionTitleText);
            main.prevSectionButton.setVisibility(View.VISIBLE);
            // The next button hides when this section reaches the end of the list; with 20
            // sentences, newIndex 9 and 6 new ones, 15 is below 20, so it stays visible.
            if (newIndex + main.sectionSentences.size() >= main.unitInfo.m_textlist.size())
                main.nextSectionButton.setVisibility(View.INVISIBLE);
            else
                main.nextSectionButton.setVisibility(View.VISIBLE);

            // Indexes from the previous section would point at the wrong rows, so the playback
            // selection is cleared.
            main.currentIndex = -1;
            main.audioId = -1;
            main.currentPlayView = null;
            main.sentenceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Fills the pronunciation panel for a sentence: its text, a recording length, the score and
     * shields, and whether a recording of the user's exists.
     */
    public static void showSentenceDetail(TextbookMain main, Sentence sentence) {
        main.pronunText.setText(sentence.pureEnCn);
        main.audioId = sentence.id;

        main.hasScore = sentence.sentenceScore > 0;
        main.recordIcon.setImageLevel(1);
        // Start and end both near 0 mean the whole file, and only the end near 0 means from start
        // to the end of the file; both cases use the player's duration, so the sentence's audio
        // must already be loaded.
        if (sentence.endSec < 0.001 && sentence.startSec < 0.001) {
            main.durationSec = (int) Math.round(main.mediaPlayer.getDuration() / 1000.0 + 0.5);
        } else if (sentence.endSec < 0.001) {
            main.durationSec = (int) Math.round(main.mediaPlayer.getDuration() / 1000.0 - sentence.startSec + 0.5);
        } else {
            // Example: start 1.2 and end 3.5 give round(2.8) = 3 seconds; readTime 1 then makes
            // durationSec 4.
            main.durationSec = (int) Math.round(sentence.endSec - sentence.startSec + 0.5);
        }
        main.durationSec = main.durationSec + main.readTime;
        // The length is kept between 2 and 60 seconds whatever the audio or readTime give.
        if (main.durationSec < 2) main.durationSec = 2;
        else if (main.durationSec > 60) main.durationSec = 60;

        main.scoreProgress.setVisibility(View.INVISIBLE);
        // A sentenceScore of 0 or less marks a sentence that is not scored, and the panel says so.
        if (!main.hasScore) {
            main.resetShieldIcons();
            main.scoreText.setText("本句不打分。");
        } else if (sentence.shieldCount >= 0) {
            String s = "得分：" + sentence.scoreText + " " + sentence.scoreRemark;
            main.scoreText.setText(s);
            main.shieldLayout.setVisibility(View.VISIBLE);
            if (sentence.shieldCount >= 1) main.shieldIcon1.setImageResource(R.drawable.ic_shield_full_d);
            else main.shieldIcon1.setImageResource(R.drawable.ic_shield_full_u);
            if (sentence.shieldCount >= 2) main.shieldIcon2.setImageResource(R.drawable.ic_shield_full_d);
            else main.shieldIcon2.setImageResource(R.drawable.ic_shield_full_u);
            if (sentence.shieldCount >= 3) main.shieldIcon3.setImageResource(R.drawable.ic_shield_full_d);
            else main.shieldIcon3.setImageResource(R.drawable.ic_shield_full_u);
            if (sentence.shieldCount >= 4) main.shieldIcon4.setImageResource(R.drawable.ic_shield_full_d);
            else main.shieldIcon4.setImageResource(R.drawable.ic_shield_full_u);
            if (sentence.shieldCount >= 5) main.shieldIcon5.setImageResource(R.drawable.ic_shield_full_d);
            else main.shieldIcon5.setImageResource(R.drawable.ic_shield_full_u);
        } else {
            main.resetShieldIcons();
            main.scoreText.setText("");
        }
        String audioFile = main.audioBaseDir + MainApp.settings.userId + "_" + main.audioId + ".wav";
        File file = new File(audioFile);
        // Image level 0 marks a missing or empty recording file and level 1 an existing one.
        if (!file.exists() || !file.isFile() || file.length() <= 0) {
            main.playRecordIcon.setImageLevel(0);
        } else {
            main.playRecordIcon.setImageLevel(1);
        }
    }

    /**
     * Sets all five shields to the _u image and makes the shield row visible.
     */
    public final void resetShieldIcons() {
        shieldIcon1.setImageResource(R.drawable.ic_shield_full_u);
        shieldIcon2.setImageResource(R.drawable.ic_shield_full_u);
        shieldIcon3.setImageResource(R.drawable.ic_shield_full_u);
        shieldIcon4.setImageResource(R.drawable.ic_shield_full_u);
        shieldIcon5.setImageResource(R.drawable.ic_shield_full_u);
        shieldLayout.setVisibility(View.VISIBLE);
    }
}

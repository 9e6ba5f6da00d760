/*
 * Runs an online word-dictation screen for the current book unit: it loads the unit's word list
 * (from the server when not cached, downloading missing audio behind a loading popup), filters it
 * by word type, optionally shuffles it, and shows it in a list. Playing a word goes through
 * showWord, which prepares the shared MediaPlayer and starts a PlayCountdown sized to the audio;
 * when that timer finishes it either replays the same word or posts the next word on the Handler
 * after intervalSec seconds. The shared state is currentWord, repeatIndex, countdown and handler.
 * Each entry point that starts or stops playback first cancels the countdown and any pending
 * Handler posts, so only one sequence runs at a time. Letter keys fill a "_ " blank pattern, and
 * the confirm key colours each letter and can advance to the next word. Interval, repeats, order,
 * loop and speed are saved to SharedPreferences whenever they change.
 */
package com.nordetor.mjxgnyytbx.columns.tingxie;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

import auth.model.ResponseInfo;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.ui.DownloadTask;
import app.agreement.dialog.policy.ui.ServerRequest;
import util.ExerciseUtils;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;

// 单词在线默写
public class DtWordOnline extends BaseFragment {
    /**
     * Captured when the fragment is constructed; if it is null, onViewCreated returns before
     * anything is wired up, so mediaPlayer stays null and showWord and stopPlayback return early.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    /**
     * intervalSec is the pause in seconds between plays (seek 0..8); repeatCount is 1..5 plays per
     * word; repeatIndex counts plays of the current word and its parity picks the audio file;
     * speedLevel is playback speed in tenths, where 10 is normal; loadedCount and totalCount track
     * audio downloads.
     */
    public int intervalSec, repeatCount, repeatIndex, speedLevel, loadedCount, totalCount;
    /**
     * shuffle reorders the list when it is built, loopEnabled wraps from the last word back to the
     * first, and showAnswer makes the list rows show the word itself.
     */
    public boolean shuffle, loopEnabled, showAnswer = false;
    /**
     * audioPrefix is prepended directly to every audio file name. blankHint holds one "_ " pair
     * per letter of the current word and is the reset value for the spelling line.
     */
    public String audioPrefix, blankHint;
    /**
     * The word being played or last shown. Its index field equals its position in wordAdapter, and
     * null means no word is selected.
     */
    public ResponseInfo currentWord;
    public PhoneticReadCallback wordAdapter;
    /**
     * Non-null only while a word's play timer is running; onFinish, showWord and stopPlayback all
     * set it back to null.
     */
    public PlayCountdown countdown;
    public ProgressBar loadProgress;
    public MediaPlayer mediaPlayer;
    /**
     * Names of files already in the audio folder, plus every name queued for download, so a name
     * repeated in one response is fetched only once.
     */
    public List<String> loadedFiles;
    public Button playToggle;
    public ListView wordListView;
    public TextView intervalText, repeatText, speedText, wordplayText;
    /**
     * A new Handler is created each time a delayed next step is posted;
     * removeCallbacksAndMessages(null) cancels whatever is still pending.
     */
    public Handler handler;
    public SeekBar intervalSeek, repeatSeek, speedSeek;
    public LinearLayout wordbuttonContainer;
    public Switch orderSwitch,loopSwitch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "DTWordOnline";
        View view = inflater.inflate(R.layout.fragment_dtwordonline, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Returns before super.onViewCreated, leaving every view unbound when there is no current
        // unit.
        if (unitInfo == null) return;
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles("","单词在线听写");
        SharedPreferences.Editor editor = ExerciseUtils.preferencesEditor(activity,"",activity.MODE_PRIVATE);
        // Stores the unit name under a key that has activity.stateCounter appended, so each entry
        // gets its own key.
        editor.putString(ExerciseUtils.newBuilder("ItemStudied").append(activity.stateCounter).toString(), ExerciseUtils.newBuilder("").append(unitInfo.unitname).append("").toString());
        editor.apply();
        // Builds the audio folder path by appending the current book number to a path under
        // MainApp.filesDirPath; file names are later concatenated directly onto it.
        audioPrefix = ExerciseUtils.appendIntAndString(new StringBuilder().append(MainApp.filesDirPath).append("/book"), MainApp.currentBook.curBook, "");
        // A snapshot of the folder contents, used by onResult to skip audio that is already
        // present.
        loadedFiles = AppUtils.listFileNames(audioPrefix);

        TextView txtTitle = rootView.findViewById(R.id.tvTitle);
        intervalText = rootView.findViewById(R.id.tvInterval);
        intervalSeek = rootView.findViewById(R.id.sbInterval);
        repeatText = rootView.findViewById(R.id.tvRepeat);
        repeatSeek = rootView.findViewById(R.id.sbRepeat);
        orderSwitch = rootView.findViewById(R.id.swOrder);
        loopSwitch = rootView.findViewById(R.id.swLoop);
        speedSeek = rootView.findViewById(R.id.sbSpeed);
        speedText = rootView.findViewById(R.id.tvSpeed);
        wordListView = rootView.findViewById(R.id.lvWordlist);
        playToggle = rootView.findViewById(R.id.btAction);
        Button answerToggle = rootView.findViewById(R.id.btSpy);
        wordplayText = rootView.findViewById(R.id.tvWorden);
        wordbuttonContainer = rootView.findViewById(R.id.llLetters);
        Button buttonClear = rootView.findViewById(R.id.btClear);
        Button buttonDel = rootView.findViewById(R.id.btDel);
        Button buttonOk = rootView.findViewById(R.id.btOK);

        buttonClear.setText("");
        buttonOk.setText("");
        buttonDel.setText("");

        SharedPreferences _preference = activity.getApplicationContext().getSharedPreferences("",activity.MODE_PRIVATE);

        // Defaults are a 6 second interval, 3 repeats, list order, no looping and speed 10 (1.0x).
        intervalSec = _preference.getInt("DTWordOnlineInterval",6);
        repeatCount = _preference.getInt("DTWordOnlineRepeat",3);
        shuffle = _preference.getBoolean("DTWordOnlineDisturb",false);
        loopEnabled = _preference.getBoolean("DTWordOnlineLoop",false);
        speedLevel = _preference.getInt("DTWordOnlineSpeed",10);

        // The interval seek value maps one to one onto seconds, so 0 means the next play is posted
        // with no delay.
        intervalSeek.setMax(8);
        intervalSeek.setProgress(intervalSec);
        intervalText.setText(String.format(Locale.getDefault(), "", intervalSec));

        // The seek stores repeatCount minus one, so its range 0..4 means 1..5 plays; the default 3
        // sets progress 2.
        repeatSeek.setMax(4);
        repeatSeek.setProgress(repeatCount-1);
        repeatText.setText(String.format(Locale.getDefault(), "", repeatCount));

        orderSwitch.setChecked(shuffle);
        loopSwitch.setChecked(loopEnabled);

        // The speed seek shows speedLevel minus 3, so progress 0 means 0.3x and the default 10
        // sets progress 7.
        speedSeek.setProgress(speedLevel-3);

        // The label shows speedLevel/10 (10 gives 1.0) plus a suffix chosen by band: below 6, 6–7,
        // 8–9, exactly 10, 11–12, 13–15, and 16 or more.
        String actvText = String.format(Locale.CHINESE, "", (double) speedLevel/10);
        if (speedLevel <6)
                actvText = ExerciseUtils.newBuilder(actvText).append("").toString();
        else if (speedLevel < 8)
            actvText = ExerciseUtils.newBuilder(actvText).append("").toString();
        else if (speedLevel < 10)
            actvText = ExerciseUtils.newBuilder(actvText).append("").toString();
        else if (speedLevel == 10)
            actvText = ExerciseUtils.newBuilder(actvText).append("").toString();
        else if (speedLevel < 13)
            actvText = ExerciseUtils.newBuilder(actvText).append("").toString();
        else if (speedLevel < 16)
            actvText = ExerciseUtils.newBuilder(actvText).append("").toString();
        else actvText = ExerciseUtils.newBuilder(actvText).append("").toString();
        speedText.setText(actvText);

        // A list already cached on unitInfo is reused; otherwise the server request below leads to
        // onResult case 33, which builds and caches it.
        if(unitInfo.m_dtwordlist!=null && unitInfo.m_dtwordlist.size()>0){
            refreshWordList();
        } else {
            // 显示一个加载中提示窗
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            View view2 = View.inflate(activity,R.layout.popwindow_loading, null);
            // loadProgress is assigned only in this branch, and onResult and downloadAudio both
            // update it.
            loadProgress=view2.findViewById(R.id.pbLoading);
            loadProgress.setProgress(0);
            popupWindow.setContentView(view2);
            popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            //从服务器获取单词音频信息
            (new ServerRequest(activity)).requestDictationWord(String.valueOf(33), String.valueOf(MainApp.currentBook.currentUnit._id));
        }
        // Starting at 0 makes the first play use the primary audio file, because showWord picks
        // the file by the parity of repeatIndex.
        repeatIndex = 0;
        txtTitle.setText(String.format(Locale.getDefault(), "", unitInfo.unitname));
        playToggle.setText("");
        // Sets the speed seek and label again with the same bands as above.
        speedSeek.setProgress(speedLevel-3);
        actvText = String.format(Locale.CHINESE, "", (double) speedLevel/10);
        if (speedLevel <6)
            actvText = ExerciseUtils.concatToBuilder(actvText, "").toString();
        else if (speedLevel < 8)
            actvText = ExerciseUtils.concatToBuilder(actvText, "").toString();
        else if (speedLevel < 10)
            actvText = ExerciseUtils.concatToBuilder(actvText, "").toString();
        else if (speedLevel == 10)
            actvText = ExerciseUtils.concatToBuilder(actvText, "").toString();
        else if (speedLevel < 13)
            actvText = ExerciseUtils.concatToBuilder(actvText, "").toString();
        else if (speedLevel < 16)
            actvText = ExerciseUtils.concatToBuilder(actvText, "").toString();
        else actvText = ExerciseUtils.concatToBuilder(actvText, "").toString();
        speedText.setText(actvText);

        // One player is reused for every word: showWord resets it before each file, and
        // onDestroyView releases it.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // destroyed guards against callbacks that arrive after the view has been torn
                // down.
                if (destroyed)
                    return;
                // Completion only clears the playing flag and redraws the list; moving to the next
                // word is driven by PlayCountdown, not by this callback.
                if (currentWord != null) {
                    currentWord.playing = false;
                    wordAdapter.notifyDataSetChanged();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                // An error also clears currentWord, so the next tap on the play button starts
                // again from index 0.
                if (currentWord != null) {
                    currentWord.playing = false;
                    currentWord = null;
                    wordAdapter.notifyDataSetChanged();
                }
                return false;
            }
        });
        playToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button label tells the idle state from the playing state; starting from idle
                // replays from currentWord, or from the first word when nothing is selected.
                if (playToggle.getText().toString().equals("")) {
                    repeatIndex = 0;
                    showWord(DtWordOnline.this, (currentWord != null) ? currentWord.index : 0, true);
                } else stopPlayback(DtWordOnline.this);
            }
        });
        intervalSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // onProgressChanged also fires for the setProgress call during setup; because the
                // value then equals intervalSec, the click sound and the preference write are
                // skipped.
                if (intervalSec != i) {
                    activity.playClickSound();
                    String actvText = String.format(Locale.CHINESE, "", i);
                    intervalText.setText(actvText);
                    intervalSec = i;
                    SharedPreferences.Editor editor = ExerciseUtils.preferencesEditor(activity,"",activity.MODE_PRIVATE);
                    editor.putInt("DTWordOnlineInterval",intervalSec);
                    editor.apply();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        repeatSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Shifts seek progress 0..4 to a repeat count of 1..5 before comparing and saving
                // it.
                i++;
                if (i != repeatCount) {
                    activity.playClickSound();
                    String actvText = String.format(Locale.CHINESE, "", i);
                    repeatText.setText(actvText);
                    repeatCount = i;
                    SharedPreferences.Editor editor = ExerciseUtils.preferencesEditor(activity,"",activity.MODE_PRIVATE);
                    editor.putInt("DTWordOnlineRepeat",repeatCount);
                    editor.apply();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        loopSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (loopEnabled != b) {
                    activity.playClickSound();
                    loopEnabled = b;
                    SharedPreferences.Editor editor = ExerciseUtils.preferencesEditor(activity,"",activity.MODE_PRIVATE);
                    editor.putBoolean("DTWordOnlineLoop",loopEnabled);
                    editor.apply();
                }
            }
        });
        orderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Changing the order stops playback first, because refreshWordList reassigns every
                // index and a running sequence would otherwise point at the wrong row.
                if (shuffle != b) {
                    activity.playClickSound();
                    stopPlayback(DtWordOnline.this);
                    shuffle = b;
                    SharedPreferences.Editor editor = ExerciseUtils.preferencesEditor(activity,"",activity.MODE_PRIVATE);
                    editor.putBoolean("DTWordOnlineDisturb",shuffle);
                    editor.apply();
                    refreshWordList();
                }
            }
        });
        speedSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The new speed is saved on every change, including the setProgress calls during
                // setup; it takes effect on the next showWord, where the playback parameters are
                // applied.
                i = speedLevel = i+3;
                String actvText = String.format(Locale.CHINESE, "", (double)i/10);
                if (speedLevel <6)
                    actvText = ExerciseUtils.newBuilder(actvText).append("").toString();
                else if (speedLevel < 8)
                    actvText = ExerciseUtils.newBuilder(actvText).append("").toString();
                else if (speedLevel < 10)
                    actvText = ExerciseUtils.newBuilder(actvText).append("").toString();
                else if (speedLevel == 10)
                    actvText = ExerciseUtils.newBuilder(actvText).append("").toString();
                else if (speedLevel < 13)
                    actvText = ExerciseUtils.newBuilder(actvText).append("").toString();
                else if (speedLevel < 16)
                    actvText = ExerciseUtils.newBuilder(actvText).append("").toString();
                else actvText = ExerciseUtils.newBuilder(actvText).append("").toString();
                speedText.setText(actvText);
                SharedPreferences.Editor editor = ExerciseUtils.preferencesEditor(activity,"",activity.MODE_PRIVATE);
                editor.putInt("DTWordOnlineSpeed",speedLevel);
                editor.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        answerToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips showAnswer and redraws the rows, since getView decides from showAnswer
                // whether the word is shown.
                if (answerToggle.getText().toString().equals("")) {
                    answerToggle.setText("");
                    showAnswer = true;
                } else {
                    answerToggle.setText("");
                    showAnswer = false;
                }
                if (wordAdapter != null) wordAdapter.notifyDataSetChanged();
            }
        });
        // A single listener serves the clear, delete and confirm keys and tells them apart by
        // their button text.
        View.OnTouchListener keyTouchListener = new KeyTouchListener();
        buttonClear.setOnTouchListener(keyTouchListener);
        buttonDel.setOnTouchListener(keyTouchListener);
        buttonOk.setOnTouchListener(keyTouchListener);
    }

    @Override
    public void onResult(int type, String errorMsg, JSONArray dataArray, String filename, byte[] data) {
        switch (type) {
            case 33:
                // Both counters are reset before downloads are queued, because each downloadAudio
                // call adds one to totalCount.
                totalCount = loadedCount = 0;
                loadProgress.setProgress(loadedCount);
                if (dataArray != null) {
                    unitInfo.m_dtwordlist = new ArrayList<>();
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONArray itemArr = dataArray.optJSONArray(i);
                        String word = itemArr.optString(0, "");
                        String shownText = itemArr.optString(1, "");
                        String cnText = itemArr.optString(2, "");
                        String audioName = itemArr.optString(3, "");
                        String audioUrl = itemArr.optString(4, "");
                        String altAudioName = itemArr.optString(5, "");
                        String altAudioUrl = itemArr.optString(6, "");
                        int category = itemArr.optInt(7, 0);

                        ResponseInfo wordItem = new ResponseInfo();
                        wordItem.word = word;
                        wordItem.meaning = shownText;
                        wordItem.phonetic = cnText;
                        wordItem.audioFile = audioName;
                        wordItem.altAudioFile = altAudioName;
                        wordItem.type = category;
                        unitInfo.m_dtwordlist.add(wordItem);
                        // A file is downloaded only when its URL is longer than two characters,
                        // the name is not already known, and the name resolves inside the audio
                        // folder.
                        if (audioUrl.length() > 2 && !loadedFiles.contains(audioName) && isInAudioFolder(audioPrefix, audioName)) {
                            downloadAudio(audioUrl, audioPrefix + audioName);
                            // The name is recorded as soon as it is queued, so a later row with
                            // the same name does not start a second download.
                            loadedFiles.add(audioName);
                        }
                        if (altAudioUrl.length() > 2 && !loadedFiles.contains(altAudioName) && isInAudioFolder(audioPrefix, altAudioName)) {
                            downloadAudio(altAudioUrl, audioPrefix + altAudioName);
                            loadedFiles.add(altAudioName);
                        }
                    }
                    refreshWordList();
                }
                // The maximum is set once all downloads are queued; if none were needed,
                // totalCount is 0, so 0 >= 0 dismisses the popup at once.
                loadProgress.setMax(totalCount);
                if (loadedCount >= totalCount && popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // Teardown dismisses the popup, cancels the timer and drops pending posts before releasing
        // the player, so no queued step reaches a released player.
        super.onDestroyView();
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        if (countdown != null) {
            countdown.cancel();
            countdown = null;
        }
        if (handler != null) handler.removeCallbacksAndMessages(null);

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * A timer that lasts as long as the current audio at the chosen speed; onTick does nothing,
     * and onFinish decides whether to replay, advance or stop.
     */
    public class PlayCountdown extends CountDownTimer {
        public PlayCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long l) {
        }

        @Override
        public void onFinish() {
            // A null countdown means showWord or stopPlayback has already cleared it, so a late
            // finish is ignored.
            if (destroyed || countdown == null) return;
            countdown = null;
            if (handler != null) handler.removeCallbacksAndMessages(null);
            if (activity.isFinishing() || destroyed || mediaPlayer == null) return;
            if (mediaPlayer.isPlaying()) mediaPlayer.pause();
            if (currentWord == null) return;
            int nextIndex = -1;
            boolean autoPlay = true;
            // Counts completed plays; with repeatCount 3 the word plays at repeatIndex 0, 1 and 2,
            // and the third finish reaches 3, which resets the count and moves on.
            repeatIndex++;
            if (repeatIndex >= repeatCount) {
                repeatIndex = 0;
                currentWord.playing = false;
                View img0 = findItemView(wordListView, currentWord.index);
                if (img0 != null)
                    img0.findViewById(R.id.ivclickplay).setVisibility(View.GONE);
                // After the last word, nextIndex becomes 0 only when looping is on; otherwise it
                // stays -1 and the sequence ends.
                if (currentWord.index >= wordAdapter.items.size() - 1) {
                    if (loopEnabled)
                        nextIndex = 0;
                } else nextIndex = currentWord.index + 1;
            } else {
                // A repeat passes autoPlay false so showWord keeps the letter keys and the typed
                // text; the audio still plays because showWord reassigns autoPlay from the file
                // check.
                autoPlay = false;
                nextIndex = currentWord.index;
            }
            // Both a repeat and an advance wait intervalSec seconds before showWord runs.
            if (nextIndex >= 0) {
                handler = new Handler();
                final int target = nextIndex;
                final boolean replayFlag = autoPlay;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showWord(DtWordOnline.this, target, replayFlag);
                    }
                }, intervalSec * 1000);
            } else {
                // No next word: remove the highlight, clear currentWord and reset the play button
                // label.
                View img0 = findItemView(wordListView, currentWord.index);
                if (img0 != null)
                    ExerciseUtils.setBackgroundAndVisibility(img0, R.drawable.shape_textview, R.id.ivclickplay, View.GONE);
                currentWord.playing = false;
                currentWord = null;
                playToggle.setText("");
            }
        }
    }

    /**
     * Tapping a row plays that position from its first repeat and rebuilds the letter keys.
     */
    public class PreparedListener implements AdapterView.OnItemClickListener {
        public PreparedListener() {
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
            repeatIndex = 0;
            showWord(DtWordOnline.this, position, true);
        }
    }

    /**
     * Checks that the index is within the adapter, then cancels the timer and pending posts and
     * unmarks the previous word before switching currentWord. When autoPlay is true it rebuilds
     * the letter keys and the blank line, then highlights the row, plays the chosen file and
     * starts the timer.
     */
    public static void showWord(DtWordOnline cthis, int index, boolean autoPlay) {
        if (index < 0 || cthis.wordAdapter == null || cthis.wordAdapter.items == null || index > cthis.wordAdapter.items.size() - 1)
            return;
        ResponseInfo wInfo = cthis.wordAdapter.items.get(index);
        if (wInfo == null || cthis.mediaPlayer == null) return;
        if (cthis.countdown != null) {
            cthis.countdown.cancel();
            cthis.countdown = null;
        }
        if (cthis.handler != null) cthis.handler.removeCallbacksAndMessages(null);
        if (cthis.currentWord != null) {
            View img0 = cthis.findItemView(cthis.wordListView, cthis.currentWord.index);
            if (img0 != null)
                ExerciseUtils.setBackgroundAndVisibility(img0, R.drawable.shape_textview, R.id.ivclickplay, View.GONE);
            cthis.currentWord.playing = false;
        }
        cthis.currentWord = wInfo;
        if (autoPlay) {
            // 生成拼写按钮
            cthis.wordbuttonContainer.removeAllViews();
            cthis.blankHint = "";
            // The keys start with the word's distinct characters in first-seen order; "apple"
            // gives a, p, l, e and the blank line "_ _ _ _ _ ".
            int wordLen = cthis.currentWord.word.length();
            if (wordLen > 0) {
                ArrayList<String> tmpGroup = new ArrayList<String>();
                StringBuilder sBuider = new StringBuilder();
                for (int i = 0; i < wordLen; i++) {
                    sBuider.append("_ ");
                    char k = cthis.currentWord.word.charAt(i);
                    String key = String.valueOf(k);
                    if (!tmpGroup.contains(key))
                        tmpGroup.add(key);
                }
                cthis.blankHint = sBuider.toString();
                int groupSize = tmpGroup.size();
                // extraCount is taken from MainApp.currentBook.maxPage. If distinct letters plus
                // extraCount is below 26 minus extraCount, random lowercase letters are added
                // until the target is met; otherwise every letter a–z not already present is
                // added. Example: 4 distinct letters with extraCount 5 gives 9 < 21, so 5 random
                // letters make 9 keys.
                int extraCount = MainApp.currentBook.maxPage;
                int targetSize = groupSize + extraCount;
                if (targetSize < 26 - extraCount) {//加上一些随机按钮
                    // The loop ends because the condition above leaves more than extraCount
                    // lowercase letters unused, so there are always new letters to draw.
                    while (groupSize < targetSize) {
                        char k = (char) (97 + (int) (26 * Math.random()));
                        String key = String.valueOf(k);
                        if (!tmpGroup.contains(key)) {
                            tmpGroup.add(key);
                            groupSize++;
                        }
                    }
                } else {// 全部字母生成按钮
                    for (int i = 0; i < 26; i++) {
                        char k = (char) (97 + i);
                        String key = String.valueOf(k);
                        if (!tmpGroup.contains(key)) {
                            tmpGroup.add(key);
                            groupSize++;
                        }
                    }
                }
                Collections.shuffle(tmpGroup); // 打乱上下排列顺序

                int buttonSizePnorg = cthis.getResources().getDimensionPixelSize(R.dimen.App_size_dp44);
                // The width one key takes up: 44dp plus a 1dp margin on each side.
                int txtBette = buttonSizePnorg + 2 * cthis.getResources().getDimensionPixelSize(R.dimen.App_size_dp1);

                // 计算一行最多能显示多少个按钮
                int maxLength = (MainApp.screenWidth - 2 * cthis.getResources().getDimensionPixelSize(R.dimen.App_size_dp12));
                // The row width is the screen width minus 12dp on each side. The key count is then
                // spread evenly over the fewest rows; for example 9 keys with room for 7 per row
                // gives 2 rows of up to 5, laid out as 5 and 4.
                int colCount = maxLength / txtBette;

                // 计算一个按钮组可以分几行显示
                int llCount = (int) Math.ceil((double) groupSize / (double) colCount);

                // 计算每行显示的按钮数
                int lrCount = (int) Math.ceil((double) groupSize / (double) llCount);

                LinearLayout group = null;
                WordItem itemTouchListener = cthis.new WordItem();
                for (int i = 0; i < groupSize; i++) {
                    // A new centred row is started every lrCount keys.
                    if (i % lrCount == 0) {
                        group = new LinearLayout(cthis.activity);
                        LinearLayout.LayoutParams groupParams = ExerciseUtils.configureLayout(group, 0, Gravity.CENTER, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        groupParams.gravity = Gravity.CENTER;
                        group.setLayoutParams(groupParams);
                        cthis.wordbuttonContainer.addView(group);
                    }
                    TextView itemView = new TextView(cthis.activity);
                    itemView.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(cthis.getResources().getDimensionPixelSize(R.dimen.App_size_dp44), cthis.getResources().getDimensionPixelSize(R.dimen.App_size_dp44));
                    itemParams.gravity = Gravity.CENTER;
                    itemParams.setMargins(cthis.getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                            cthis.getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                            cthis.getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                            cthis.getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                    itemView.setLayoutParams(itemParams);
                    itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    itemView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    itemView.setText(tmpGroup.get(i));
                    itemView.setTextColor(cthis.getResources().getColor(R.color.colorLightBlack));
                    itemView.setBackgroundResource(R.drawable.gradual_blue);
                    itemView.setOnTouchListener(itemTouchListener);
                    group.addView(itemView);
                }
            }

            cthis.wordplayText.setText(cthis.blankHint);
        }
        // The row is styled directly only if it is on screen; rows that scroll in later get the
        // same look from getView through currentWord and playing.
        View img0 = cthis.findItemView(cthis.wordListView, cthis.currentWord.index);
        if (img0 != null)
            ExerciseUtils.setBackgroundAndVisibility(img0, R.drawable.shape_textview_p, R.id.ivclickplay, View.VISIBLE);
        cthis.currentWord.playing = true;
        String path;
        // Even repeatIndex plays the primary file and odd plays the alternate one when it exists;
        // with 3 repeats the order is primary, alternate, primary.
        if (cthis.repeatIndex % 2 == 0)
            path = cthis.audioPrefix + wInfo.audioFile;
        else {
            if (!TextUtils.isEmpty(wInfo.altAudioFile)) {
                path = cthis.audioPrefix + wInfo.altAudioFile;
            } else
                path = cthis.audioPrefix + wInfo.audioFile;
        }
        // From here autoPlay means the file was prepared. When the file is missing or fails to
        // prepare, nothing plays, but the timer below still starts so the sequence keeps going.
        if (ExerciseUtils.fileExists(path)) {
            cthis.mediaPlayer.reset();
            try {
                cthis.mediaPlayer.setDataSource(path);
                cthis.mediaPlayer.prepare();
                autoPlay = true;
            } catch (IOException e) {
                autoPlay = false;
                e.printStackTrace();
            }
        } else autoPlay = false;
        if (autoPlay) {
            // Playback speed can only be set from API 23; on older devices the audio plays at
            // normal speed while the timer is still scaled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PlaybackParams params = cthis.mediaPlayer.getPlaybackParams();
                if (Math.abs(params.getSpeed() - (float) cthis.speedLevel / 10) > 0.01) {
                    params = params.setSpeed((float) cthis.speedLevel / 10);
                    cthis.mediaPlayer.setPlaybackParams(params);
                }
            }
            cthis.mediaPlayer.start();
        }
        // The timer length is the duration in ms times 10 divided by speedLevel, which is the real
        // playing time at that speed; 2000 ms at speed 5 gives 4000 ms.
        cthis.countdown = cthis.new PlayCountdown(cthis.mediaPlayer.getDuration() * 10 / cthis.speedLevel, 17);
        cthis.countdown.start();

        // Scrolls the list only when the current row lies outside the visible range.
        if (cthis.currentWord.index < cthis.wordListView.getFirstVisiblePosition() || cthis.currentWord.index > cthis.wordListView.getLastVisiblePosition()) {
            // 当前单词不在可见范围内时滚动到该行
            cthis.wordListView.requestFocusFromTouch();
            cthis.wordListView.setSelection(cthis.currentWord.index);
        }
        cthis.playToggle.setText("");
    }

    /**
     * Stops the sequence but keeps currentWord, so the next tap on the play button resumes from
     * the same word with repeatIndex reset.
     */
    public static void stopPlayback(DtWordOnline cthis) {
        if (cthis.activity.isFinishing() || cthis.destroyed || cthis.mediaPlayer == null)
            return;
        if (cthis.countdown != null) {
            cthis.countdown.cancel();
            cthis.countdown = null;
        }
        if (cthis.handler != null) cthis.handler.removeCallbacksAndMessages(null);
        if (cthis.currentWord != null) {
            cthis.currentWord.playing = false;
            View img0 = cthis.findItemView(cthis.wordListView, cthis.currentWord.index);
            if (img0 != null)
                img0.findViewById(R.id.ivclickplay).setVisibility(View.GONE);
        }
        if (cthis.mediaPlayer.isPlaying()) cthis.mediaPlayer.pause();
        cthis.playToggle.setText("");
    }

    public class KeyTouchListener implements View.OnTouchListener {
        public KeyTouchListener() {
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Shows the pressed background on down; ACTION_CANCEL restores it and also runs the
            // key action, just like ACTION_UP.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.gradual_yellow_d);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                view.setBackgroundResource(R.drawable.gradual_yellow);
                if (currentWord == null) return false;
                String mKey = ((Button) view).getText().toString();
                switch (mKey) {
                    case "清空":
                        activity.playClickSound();
                        wordplayText.setText(blankHint);
                        break;
                    case "删除":
                        activity.playClickSound();
                        String tmpX = wordplayText.getText().toString();
                        // Delete replaces the letter two characters before the first blank, which
                        // is the last filled letter. "a p _ _ " becomes "a _ _ _ ". With no blank
                        // left, the last pair is replaced, so "a p p l e " becomes "a p p l _ ".
                        int UnderscoreIndex = tmpX.indexOf("_ ");
                        if (UnderscoreIndex >= 2)
                            tmpX = tmpX.substring(0, UnderscoreIndex - 2) + "_ " + tmpX.substring(UnderscoreIndex);
                        else tmpX = tmpX.substring(0, tmpX.length() - 2) + "_ ";
                        wordplayText.setText(tmpX);
                        break;
                    case "确定":
                        activity.playClickSound();
                        // Compares every second character of the line (letters sit at 0, 2, 4, …)
                        // with the word, ignoring case, and colours each letter and its following
                        // space green or red.
                        boolean spyOk = true;
                        String compareTxt = currentWord.word;
                        String inputTxt = wordplayText.getText().toString();
                        int nPos = 0;
                        final SpannableString ss = new SpannableString(inputTxt);

                        for (int i = 0; i < compareTxt.length(); i++) {
                            String compareKey = compareTxt.substring(i, i + 1);
                            String inputKey = inputTxt.substring(nPos, nPos + 1);
                            if (compareKey.toLowerCase().equals(inputKey.toLowerCase())) {
                                ss.setSpan(new ForegroundColorSpan(Color.GREEN), nPos, nPos + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else {
                                ss.setSpan(new ForegroundColorSpan(Color.RED), nPos, nPos + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                spyOk = false;
                            }
                            nPos += 2;
                        }
                        wordplayText.setText(ss);
                        // When every letter matches and this is not the last word, playback stops
                        // and the next word starts 800 ms later from its first repeat.
                        if (spyOk && wordAdapter != null && wordAdapter.items != null && currentWord.index < wordAdapter.items.size() - 1) {
                            stopPlayback(DtWordOnline.this);
                            playToggle.setText("");
                            handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    repeatIndex = 0;
                                    showWord(DtWordOnline.this, currentWord.index + 1, true);
                                }
                            }, 800);
                        }
                        break;
                }
            }
            return true;
        }
    }

    /**
     * A letter key fills the first blank by replacing its underscore and keeping the space after
     * it, so "_ _ " with c gives "c _ "; when no blank is left it plays the wrong sound instead.
     */
    public class WordItem implements View.OnTouchListener {
        public WordItem() {
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                view.setBackgroundResource(R.drawable.gradual_blue);
                String tmpX = wordplayText.getText().toString();
                int UnderscoreIndex = tmpX.indexOf("_ ");
                if (UnderscoreIndex > -1) {
                    activity.playClickSound();
                    String elementStr = ((TextView) view).getText().toString();
                    tmpX = tmpX.substring(0, UnderscoreIndex) + elementStr + tmpX.substring(UnderscoreIndex + 1);
                    wordplayText.setText(tmpX);
                } else activity.playWrongSound();
            }
            return true;
        }
    }

    // -- 下面是工具函数 ---------------------------
    public View findItemView(ListView listView, int index) {
        View ret = null;
        if (listView == null) return ret;
        int firstPostition = listView.getFirstVisiblePosition();
        int lastPostition = listView.getLastVisiblePosition();
        if (index >= firstPostition && index <= lastPostition) {
            ret = listView.getChildAt(index - firstPostition);
        }
        return ret;
    }

    /**
     * Keeps the words whose type is enabled in the m_wordtype bits (type 0 uses bit 1, type 1 bit
     * 2, type 3 bit 4, type 5 bit 8), shuffles them if requested, and renumbers index to list
     * position so that currentWord.index always matches the adapter position.
     */
    public final void refreshWordList() {
        if (unitInfo.m_dtwordlist != null && unitInfo.m_dtwordlist.size() > 0) {
            ArrayList<ResponseInfo> wlist = new ArrayList<ResponseInfo>();
            for (ResponseInfo w : unitInfo.m_dtwordlist) {
                if (w.type == 0 && (unitInfo.m_wordtype & 0x0001) > 0 || w.type == 1 && (unitInfo.m_wordtype & 0x0002) > 0 || w.type == 3 && (unitInfo.m_wordtype & 0x0004) > 0 || w.type == 5 && (unitInfo.m_wordtype & 0x0008) > 0) {
                    wlist.add(w);
                }
            }
            if (wlist.size() > 0) {
                // The previous selection is dropped because its index is no longer valid after the
                // rebuild.
                if (currentWord != null) {
                    currentWord.playing = false;
                    currentWord = null;
                }
                if (shuffle) // 打乱顺序
                    Collections.shuffle(wlist);
                for (int i = 0; i < wlist.size(); i++) {
                    wlist.get(i).index = i;
                    wlist.get(i).playing = false;
                }
                wordAdapter = new PhoneticReadCallback(activity, wlist);
                wordListView.setAdapter(wordAdapter);
                wordListView.setOnItemClickListener(new PreparedListener());
            } else {
                Toast.makeText(activity, "没有符合的单词。", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(activity, "单元没有单词信息。", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The parent of the canonical prefix+"x" is the folder that names are appended into; the
     * target's canonical path must begin with that folder plus a separator, so a name that
     * resolves elsewhere, for example through "..", is rejected, and an IOException also gives
     * false.
     */
    private static boolean isInAudioFolder(String prefix, String name) {
        try {
            File baseDir = new File(prefix + "x").getCanonicalFile().getParentFile();
            File target = new File(prefix + name).getCanonicalFile();
            return baseDir != null && target.getPath().startsWith(baseDir.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Counts each queued download in totalCount; each onPostExecute adds to loadedCount, moves the
     * progress bar and dismisses the popup once loaded catches up with total.
     */
    public final void downloadAudio(String audioUrl, String audioFilePath) {
        totalCount += 1;
        (new DownloadTask(new DownloadTask.ProgressListener() {
            @Override
            public void onProgressUpdate(Integer... integers) {
            }

            @Override
            public void onPostExecute(String message) {
                loadedCount += 1;
                loadProgress.setProgress(loadedCount);
                if (loadedCount >= totalCount && popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
            }
        })).executeOnExecutor(ServerRequest.cachedExecutor, new String[]{audioUrl, audioFilePath});
    }

    /**
     * Each row shows the meaning, shows the word only while showAnswer is on, shows the play icon
     * while that item is playing, and is highlighted when it is currentWord.
     */
    public class PhoneticReadCallback extends BaseAdapter {
        public LayoutInflater inflater;
        public ArrayList<ResponseInfo> items;

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            PhoneticReadCallback.ViewHolder holder;

            // New rows get a ViewHolder stored as their tag; recycled rows reuse it, which avoids
            // repeated findViewById calls.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_dtonline, parent, false);
                holder = new PhoneticReadCallback.ViewHolder();
                holder.playIcon = convertView.findViewById(R.id.ivclickplay);
                holder.showEn = convertView.findViewById(R.id.tvShowen);
                holder.txtCn = convertView.findViewById(R.id.tvTxtcn);
                convertView.setTag(holder);
            } else {
                holder = (PhoneticReadCallback.ViewHolder) convertView.getTag();
            }
            ResponseInfo item = items.get(i);
            // Highlights by comparing index fields, which works because refreshWordList set each
            // index to its list position.
            convertView.setBackgroundResource((currentWord != null && item.index == currentWord.index) ? R.drawable.shape_textview_p : R.drawable.shape_textview);
            holder.showEn.setText(item.meaning);
            if (showAnswer) {
                holder.txtCn.setText(item.word);
                holder.txtCn.setVisibility(View.VISIBLE);
            } else holder.txtCn.setVisibility(View.GONE);

            if (item.playing)
                holder.playIcon.setVisibility(View.VISIBLE);
            else holder.playIcon.setVisibility(View.GONE);
            return convertView;
        }

        /**
         * Keeps the list passed by refreshWordList as the backing list, so positions and index
         * fields stay aligned.
         */
        public PhoneticReadCallback(Context ctx, ArrayList<ResponseInfo> wList) {
            items = wList;
            inflater = LayoutInflater.from(ctx);
        }

        public class ViewHolder {
            public ImageView playIcon;
            public TextView showEn;
            public TextView txtCn;
        }
    }
}

/*
 * Shows the phonetic-symbol home screen, with vowel and consonant tabs over a grid of tappable
 * symbol views, and turns taps into server requests whose replies come back through onResult. A
 * tab tap switches which group is visible, the intro tab sends request type 138 and a symbol tap
 * sends type 137 for the unit id stored in the view's tag. When access is not granted (neither
 * MainApp.currentBook.isLoaded nor MainApp.autoNextPaused), most symbol taps open a purchase
 * dialog instead. Replies fill static GameState fields before navigating, so the next screen reads
 * its data from there. Reply 137 also starts background downloads of that unit's audio and image
 * into the book's cache folder.
 */
package com.nordetor.mjxgnyytbx.columns.phonetic;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;

import app.agreement.dialog.policy.PurchaseDialog;
import auth.model.GameState;
import auth.model.PlaybackState;
import auth.model.WordItem2;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.ui.DownloadTask;
import app.agreement.dialog.policy.ui.ServerRequest;
import util.ExerciseUtils;

/**
 * Fragment whose views are found in onViewCreated. Its replies arrive through the onResult
 * override, which depends on selectedUnitId having been set by the tap that sent the request.
 */
public class PhoneticHome extends BaseFragment {

    public LinearLayout consonantLayout;
    public LinearLayout vowelLayout;
    public TextView vowelButton;
    public TextView consonantButton;
    public TextView introButton;
    /**
     * Id part of the last tapped symbol view's tag. It is kept here because the type-137 reply
     * carries no id of its own and onResult parses this value into the word item.
     */
    public String selectedUnitId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Sets the inherited text field to this screen's name before the layout is inflated.
        text = "PhoneticHome";
        return inflater.inflate(R.layout.fragment_phonetichome,
                container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Clears the activity's titles; the first argument is null and the second is an empty
        // string.
        activity.setTitles(null, "");

        vowelButton = (TextView) rootView.findViewById(R.id.yuanyin_bt);
        consonantButton = (TextView) rootView.findViewById(R.id.fuyin_bt);
        introButton = (TextView) rootView.findViewById(R.id.jieshao_bt);

        consonantLayout = (LinearLayout) rootView.findViewById(R.id.fuyin_ll);
        vowelLayout = (LinearLayout) rootView.findViewById(R.id.yuanyin_ll);

        // Twenty-one container rows. They are only referenced so that all of them can be hidden
        // together below.
        LinearLayout ll1 = (LinearLayout) rootView.findViewById(R.id.ll1);
        LinearLayout ll2 = (LinearLayout) rootView.findViewById(R.id.ll2);
        LinearLayout ll3 = (LinearLayout) rootView.findViewById(R.id.ll3);
        LinearLayout ll4 = (LinearLayout) rootView.findViewById(R.id.ll4);
        LinearLayout ll5 = (LinearLayout) rootView.findViewById(R.id.ll5);
        LinearLayout ll6 = (LinearLayout) rootView.findViewById(R.id.ll6);
        LinearLayout ll7 = (LinearLayout) rootView.findViewById(R.id.ll7);
        LinearLayout ll8 = (LinearLayout) rootView.findViewById(R.id.ll8);
        LinearLayout ll9 = (LinearLayout) rootView.findViewById(R.id.ll9);
        LinearLayout ll10 = (LinearLayout) rootView.findViewById(R.id.ll10);
        LinearLayout ll11 = (LinearLayout) rootView.findViewById(R.id.ll11);
        LinearLayout ll12 = (LinearLayout) rootView.findViewById(R.id.ll12);
        LinearLayout ll13 = (LinearLayout) rootView.findViewById(R.id.ll13);
        LinearLayout ll14 = (LinearLayout) rootView.findViewById(R.id.ll14);
        LinearLayout ll15 = (LinearLayout) rootView.findViewById(R.id.ll15);
        LinearLayout ll16 = (LinearLayout) rootView.findViewById(R.id.ll16);
        LinearLayout ll17 = (LinearLayout) rootView.findViewById(R.id.ll17);
        LinearLayout ll18 = (LinearLayout) rootView.findViewById(R.id.ll18);
        LinearLayout ll19 = (LinearLayout) rootView.findViewById(R.id.ll19);
        LinearLayout ll20 = (LinearLayout) rootView.findViewById(R.id.ll20);
        LinearLayout ll21 = (LinearLayout) rootView.findViewById(R.id.ll21);

        // All 21 rows are hidden when either flag is set. The click handler uses the same two
        // flags to decide whether a symbol tap is allowed.
        if(MainApp.currentBook.isLoaded || MainApp.autoNextPaused) {
            ll1.setVisibility(View.GONE);
            ll2.setVisibility(View.GONE);
            ll3.setVisibility(View.GONE);
            ll4.setVisibility(View.GONE);
            ll5.setVisibility(View.GONE);
            ll6.setVisibility(View.GONE);
            ll7.setVisibility(View.GONE);
            ll8.setVisibility(View.GONE);
            ll9.setVisibility(View.GONE);
            ll10.setVisibility(View.GONE);
            ll11.setVisibility(View.GONE);
            ll12.setVisibility(View.GONE);
            ll13.setVisibility(View.GONE);
            ll14.setVisibility(View.GONE);
            ll15.setVisibility(View.GONE);
            ll16.setVisibility(View.GONE);
            ll17.setVisibility(View.GONE);
            ll18.setVisibility(View.GONE);
            ll19.setVisibility(View.GONE);
            ll20.setVisibility(View.GONE);
            ll21.setVisibility(View.GONE);
        }

        // A single listener instance serves the three tabs and every symbol view. onClick tells
        // them apart by view id, so each new symbol view needs both a tag and a registration here.
        TabClickListener listener = new TabClickListener();
        vowelButton.setOnClickListener(listener);
        consonantButton.setOnClickListener(listener);
        introButton.setOnClickListener(listener);

        // Symbol views handled by the tag branch of onClick. Each must carry a String tag of the
        // form "prefix_id", or the split in onClick fails.
        rootView.findViewById(R.id.tv_50435).setOnClickListener(listener);
        rootView.findViewById(R.id.tv_50436).setOnClickListener(listener);
        rootView.findViewById(R.id.tv_50437).setOnClickListener(listener);
        rootView.findViewById(R.id.tv_50438).setOnClickListener(listener);
        rootView.findViewById(R.id.tv_50439).setOnClickListener(listener);
        rootView.findViewById(R.id.tv_50440).setOnClickListener(listener);
        rootView.findViewById(R.id.tv_50441).setOnClickListener(listener);
        rootView.findViewById(R.id.tv_50442).setOnClickListener(listener);
        rootView.findViewById(R.id.tv_50443).setOnClickListener(listener);
        rootView.findViewById(R.id.tv_50444).setOnClickListener(listener);
        rootView.findViewById(R.id.tv_50445).setOnClickListener(listener);
        rootView.findViewById(R.id.tv_50446).setOnClickListener(listener);

        rootView.findViewById(R.id.tv_50447).setOnClickListener(listener);
        rootView.findViewById(R.id.tv_50448).setOnClickListener(listener);
        rootView.findViewById(R.id.tv_50449).setOnClickListener(listener);
        rootView.findViewById(R.id.tv_50450).setOnClickListener(listener);
        rootView.findViewById(R.id.tv_50451).setOnClickListener(listener);
        rootView.findViewById(R.id.tv_50452).setOnClickListener(listener);
        rootView.findViewById(R.id.tv_50453).setOnClickListener(listener);

        rootView.findViewById(R.id.tv_50460).setOnClickListener(listener);
        rootView.findViewById(R.id.tv_50461).setOnClickListener(listener);
        rootView.findViewById(R.id.tv_50462).setOnClickListener(listener);
        rootView.findViewById(R.id.tv_50463).setOnClickListener(listener);
        rootView.findViewById(R.id.tv_50464).setOnClickListener(listener);
        rootView.findViewById(R.id.tv_50465).setOnClickListener(listener);
        rootView.findViewById(R.id.tv_50466).setOnClickListener(listener);
        rootView.findViewById(R.id.tv_50467).setOnClickListener(listener);

    }

    // Downloads the given resource into the local cache path in the background
    public final void loadExerInfo(String fName, String fPath) {
        // Both progress callbacks are empty, so nothing reports back when the download finishes or
        // fails.
        DownloadTask task = new DownloadTask(new DownloadTask.ProgressListener() {
            @Override
            public void onPostExecute(String result) {
            }

            @Override
            public void onProgressUpdate(Integer... progress) {
            }
        });
        // The callers pass the remote URL first and the local cache path second. The task runs on
        // the shared cached executor, not the default serial executor, so several downloads can
        // run at once.
        task.executeOnExecutor(ServerRequest.cachedExecutor, fName, fPath);
    }

    // Whether the given path resolves to a location inside the cache folder
    private static boolean isInCacheDir(String path) {
        try {
            // Builds the book-specific prefix (cache dir + book + "_") and takes its parent. For
            // example, "/c/videos/" with book 5 gives "/c/videos/5_", whose parent is "/c/videos".
            File dir = new File(new StringBuilder().append(MainApp.videoCacheDir)
                    .append(MainApp.currentBook.curBook).append("_").toString()).getAbsoluteFile().getParentFile();
            // A prefix with no parent folder cannot contain anything, so every path is rejected.
            if (dir == null) {
                return false;
            }
            String base = dir.getCanonicalPath();
            // The trailing separator keeps a sibling folder such as "/c/videos2" from matching the
            // base "/c/videos".
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            // Canonical paths resolve ".." segments and symbolic links. A file name such as "../x"
            // therefore resolves outside the base and is rejected.
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside the folder.
            return false;
        }
    }

    //点击事件监听接口
    public class TabClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The three tab ids are checked first; any other view id falls through to the
            // symbol-tag branch.
            if(v.getId() == R.id.yuanyin_bt || v.getId() == R.id.fuyin_bt || v.getId() == R.id.jieshao_bt) {
                if(v.getId() == R.id.yuanyin_bt) {
                    vowelLayout.setVisibility(View.VISIBLE);
                    consonantLayout.setVisibility(View.GONE);
                    // The selected tab gets colorPrimary and the other two get colorPrimaryDark.
                    // The vowel and consonant branches mirror each other.
                    consonantButton.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                    introButton.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                    vowelButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                }else if(v.getId() == R.id.fuyin_bt){
                    consonantLayout.setVisibility(View.VISIBLE);
                    vowelLayout.setVisibility(View.GONE);
                    vowelButton.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                    introButton.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                    consonantButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                }else if(v.getId() == R.id.jieshao_bt) {
                    // The intro tab changes no layout; its reply (type 138) navigates to the
                    // preview screen.
                    new ServerRequest(activity).requestSmallUnit("138", "58480");
                }
            }else {
                // For a tag "x_42", sp[1] is "42". A null tag or a tag without "_" throws here
                // before anything else runs.
                String[]sp = ((String)v.getTag()).split("_");
                selectedUnitId = sp[1];
                // Without access, six symbol views still go through: tv_50435 to tv_50437 and
                // tv_50444 to tv_50446. Every other symbol view opens the purchase dialog and
                // sends no request.
                if(!MainApp.currentBook.isLoaded && !MainApp.autoNextPaused && v.getId() != R.id.tv_50435 && v.getId() != R.id.tv_50436 && v.getId() != R.id.tv_50437
                        && v.getId() != R.id.tv_50444 && v.getId() != R.id.tv_50445 && v.getId() != R.id.tv_50446 ) {
                    PurchaseDialog dialog = new PurchaseDialog(activity);
                    dialog.show();
                }else {
                    new ServerRequest(activity).requestSmallUnit("137", selectedUnitId);

                    // Records the tapped symbol's text under a key ending in the activity's
                    // stateCounter. A repeated counter value overwrites the earlier entry.
                    SharedPreferences.Editor editor = ExerciseUtils.preferencesEditor(activity, "", Context.MODE_PRIVATE);
                    TextView textView = (TextView)v;
                    String textView_text = textView.getText().toString();
                    // The key is "ItemStudied" followed by the counter, and the value is a fixed
                    // message prefix followed by the view's text.
                    editor.putString(ExerciseUtils.newBuilder("ItemStudied").append(activity.stateCounter).toString(), ExerciseUtils.newBuilder("您学习了音标“").append(textView_text).append("").toString());
                    editor.apply();
                }
            }
        }
    }

    @Override
    public void onResult(int requestType, String responseType, JSONArray dataArray, String msg, byte[] errorBody) {
        // Only request types 138 and 137 are handled; any other reply is ignored.
        if(requestType == 138) {
            if(dataArray != null && dataArray.length() > 0) {
                // Only the first row is read; column 7 holds the audio file name and column 8 its
                // remote path.
                JSONArray jd = dataArray.optJSONArray(0);

                String audioName = jd.optString(7, "");
                String audioPath = jd.optString(8, "");

                if(!TextUtils.isEmpty(audioName)) {

                    String savePath = ExerciseUtils.appendIntAndTwo(new StringBuilder().append(MainApp.videoCacheDir),
                            MainApp.currentBook.curBook, "_", audioName);

                    // The cached copy is used only if it resolves inside the cache folder and is
                    // an existing, non-empty regular file. An empty or partly created file falls
                    // back to streaming.
                    if(isInCacheDir(savePath) && new File(savePath).exists() && new File(savePath).isFile() && new File(savePath).length() > 0) {
                        GameState.audioPath = savePath;
                    } else {
                        // Streams through the app's proxy server, passing the file name as an
                        // extra query parameter appended to the remote path.
                        GameState.audioPath = MainApp.getProxyServer().getProxyUrl(audioPath + "&filename=" + audioName);
                    }
                    // The preview screen reads GameState.audioPath, so that field must be set
                    // before this navigation.
                    activity.navController.navigate(R.id.id_phoneticyulan, null, null);
                }
            }
        } else if(requestType == 137) {
            if(dataArray != null && dataArray.length() > 0) {
                ArrayList<WordItem2> words = new ArrayList<>();

                JSONArray jd = dataArray.optJSONArray(0);

                // Fixed column positions in the first reply row. Columns 10, 13 to 16 and 20 are
                // not read, and a missing column yields an empty string.
                String name = jd.optString(0, "");
                String symbol = jd.optString(1, "");
                String meaning = jd.optString(2, "");
                String audioFile = jd.optString(3, "");
                String audioUrl = jd.optString(4, "");
                String imageFile = jd.optString(5, "");
                String imageUrl = jd.optString(6, "");
                String remark = jd.optString(7, "");
                String example = jd.optString(8, "");
                String translation = jd.optString(9, "");
                String note = jd.optString(11, "");
                String tip = jd.optString(12, "");
                String playbackWords = jd.optString(17, "");
                String playbackTimes = jd.optString(18, "");
                String playbackDurations = jd.optString(19, "");
                String sentences = jd.optString(21, "");
                String sentenceTimes = jd.optString(22, "");
                String sentenceDurations = jd.optString(23, "");

                WordItem2 item = new WordItem2();
                // The id comes from the last tap, not from the reply. A tag id that is not a
                // decimal integer throws NumberFormatException here.
                item.wordId = Integer.parseInt(selectedUnitId);
                item.word = name;
                item.symbol = symbol;
                item.meaning = meaning;
                item.audioFile = audioFile;
                item.audioUrl = audioUrl;
                // The image file name is stored both as videoFile and as audioFile2.
                item.videoFile = imageFile;
                item.audioFile2 = imageFile;
                item.videoUrl = imageUrl;
                item.example = example;
                item.exampleTranslation = translation;
                item.note = note;
                item.content = tip;
                item.remark = remark;

                String audioPath = ExerciseUtils.appendIntAndTwo(new StringBuilder().append(MainApp.videoCacheDir),
                        MainApp.currentBook.curBook, "_", audioFile);
                // Downloads start only when the target path resolves inside the cache folder;
                // otherwise the file is simply not fetched.
                if(isInCacheDir(audioPath)) {
                    loadExerInfo(audioUrl, audioPath);
                }

                String imagePath = ExerciseUtils.appendIntAndTwo(new StringBuilder().append(MainApp.videoCacheDir),
                        MainApp.currentBook.curBook, "_", imageFile);
                if(isInCacheDir(imagePath)) {
                    loadExerInfo(imageUrl, imagePath);
                }

                ArrayList<PlaybackState> playbackList = new ArrayList<>();
                // Playback entries are built only when both the words and the timing columns are
                // longer than 3 characters. The words are split by CRLF lines, and the times and
                // durations by "##".
                if(playbackWords.length() > 3 && playbackTimes.length() > 3) {
                    String[] playback = playbackWords.split("\r\n");
                    String[] times = playbackTimes.split("##");
                    String[] durations = playbackDurations.split("##");
                    for(int i = 0; i < playback.length; i++) {
                        PlaybackState playbackState = new PlaybackState();
                        // A line "cat##kat" yields title "cat" and subtitle "kat". A line with no
                        // "##", or one starting with "##" (sIdx 0), is kept whole as the title.
                        int sIdx = playback[i].indexOf("##");
                        if(sIdx > 0) {
                            playbackState.title = playback[i].substring(0, sIdx);
                            playbackState.subtitle = playback[i].substring(sIdx+2);
                        } else {
                            playbackState.title = playback[i];
                        }
                        // Times and durations are matched to lines by index. When they are shorter
                        // than the line list, the later entries keep the defaults of
                        // PlaybackState.
                        if(i < times.length) {
                            playbackState.fileName = times[i];
                        }
                        if(i < durations.length) {
                            playbackState.url = durations[i];
                        }
                        playbackList.add(playbackState);
                    }
                }
                // The playback list is set even when it is empty.
                item.playbackList = playbackList;

                int cid = words.size();
                words.add(item);

                // Sentences come in pairs of lines: even lines are the text, odd lines the meaning
                if(sentences.length() > 3 && sentenceTimes.length() > 3) {
                    String[] sPlayback = sentences.split("\r\n");
                    String[] sTimes = sentenceTimes.split("##");
                    String[] sDurations = sentenceDurations.split("##");
                    WordItem2 sentence = null;
                    for(int i = 0; i < sPlayback.length; i++) {
                        // Index 0 is even, so a sentence item always exists before the first odd
                        // line fills in its meaning. A trailing unpaired line leaves that
                        // sentence's meaning unset.
                        if(i % 2 == 0) {
                            sentence = new WordItem2();
                            sentence.word = sPlayback[i];
                            if(i < sTimes.length) {
                                sentence.audioFile = sTimes[i];
                            }
                            if(i < sDurations.length) {
                                sentence.audioUrl = sDurations[i];
                            }
                            words.add(sentence);
                        } else {
                            sentence.meaning = sPlayback[i];
                            if(i < sTimes.length) {
                                // For the meaning line, the time and duration at the same index go
                                // into audioFile2 and empAudioUrl.
                                sentence.audioFile2 = sTimes[i];
                            }
                            if(i < sDurations.length) {
                                sentence.empAudioUrl = sDurations[i];
                            }
                        }
                    }
                }

                int tmpLen = words.size();

                if(tmpLen > 0) {
                    // The word list, with the unit item first and then its sentences, is handed to
                    // the next screen through the static GameState.wordItems before navigating.
                    GameState.wordItems = words;
                    activity.navController.navigate(R.id.id_phoneticmain, null, null);
                }
            }
        }
    }
    
}

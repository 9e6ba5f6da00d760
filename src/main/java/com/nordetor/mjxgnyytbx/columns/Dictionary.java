/*
 * Looks up a typed word and renders the result as grouped sections under a headword with optional
 * audio, image and video. The query button sends request 78; onResult either builds sections from
 * the entry array in that reply, or starts a translator dictionary lookup whose TranslateCallback
 * builds sections and spawns ExampleCallback requests. When the lookup is empty or fails, request
 * 104 is sent and its reply is parsed in onResult as well. Every path fills the shared
 * MainApp.currentBook.dictionary entry and redraws it with showEntry. The keys and region used for
 * translator and speech calls come from the latest 78 reply, so lookups only work after one
 * arrives.
 */
package com.nordetor.mjxgnyytbx.columns;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;
import com.nordetor.mjxgnyytbx.utilitis.CustomVideoView;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.agreement.dialog.policy.ui.WordItem;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.BitmapLoadTask;
import app.agreement.dialog.policy.ui.DownloadTask;
import app.agreement.dialog.ui.HttpRequestTask;
import app.agreement.dialog.policy.ui.ServerRequest;
import app.agreement.dialog.policy.ui.VideoTouchListener;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;

/**
 * Fragment state is shared between the click handlers, the asynchronous callbacks and showEntry,
 * so callbacks read currentWord, isChinese and the keys as they are when the reply arrives, not as
 * they were when the request was sent.
 */
public class Dictionary extends BaseFragment {
    public static final int ZERO = 0;
    public LinearLayout definitionContainer;
    public ImageView wordImage;
    public TextView wordText, playVideoView;
    public EditText inputEdit;
    public Button clearButton, addWordButton;
    public View splitView;
    public ScrollView queryScroll;
    public FrameLayout videoContainer;
    public ProgressBar loadingBar;
    public CustomVideoView wordVideo;
    /**
     * Playback position saved in onPause; onResume seeks back to it and restarts only when it is
     * non-zero.
     */
    public int videoPosition;
    public MediaPlayer mediaPlayer;
    public AnimationDrawable currentAnimation;
    /**
     * audioDir is the per-book folder where downloaded audio, generated speech and images are
     * stored; showEntry and isInsideDir resolve every local file name against it.
     */
    public String currentWord, audioDir;
    /**
     * A single listener instance is attached to every audio icon, so all icons share one
     * MediaPlayer and one currentAnimation.
     */
    public AudioClickListener audioClickListener;
    /**
     * The first four values are copied from elements 0 to 3 of the request 78 reply;
     * pendingRequest holds the order number of the latest query or add request so stale 78 replies
     * can be dropped.
     */
    public String ttsKey, ttsSecret, subscriptionKey, region, pendingRequest;
    /**
     * Set on each query; it picks the translation direction, which side of an example gets speech,
     * and the language flag of requests 78 and 104.
     */
    public boolean isChinese;
    /**
     * Raised by each query and cleared by showWordAudio after it plays once, so only the first
     * headword audio shown after a query starts by itself.
     */
    public boolean autoPlay;
    /**
     * Counts example requests sent and finished; ExampleCallback redraws the entry only when the
     * finished count catches up with the sent count.
     */
    public int pendingExamples, loadedExamples;

    /**
     * Handles the reply of the translator dictionary lookup started from case 78, turning each
     * translation into a definition section plus optional synonym and example sections keyed by
     * the translation's index.
     */
    public class TranslateCallback implements HttpRequestTask.TaskListener
    {
        @Override public void onStart(URL url) {
        }
        @Override
        public void onFinished(HttpRequestTask task, HttpRequestTask.Result resultObj) {
            // Replies may arrive after the fragment is gone; touching views or the activity then
            // is skipped.
            if (destroyed) return;
            WordEntry word;
            // The entry is reused and cleared rather than replaced, so anything that still holds
            // MainApp.currentBook.dictionary sees the new result.
            if (MainApp.currentBook.dictionary == null)
                MainApp.currentBook.dictionary = new WordEntry();
            else
                MainApp.currentBook.dictionary.clear();
            MainApp.currentBook.dictionary.word = currentWord;
            // An empty reply falls back to request 104 with the language code that matches the
            // query; that reply is drawn from onResult case 104, so nothing is shown here.
            if (resultObj == null || TextUtils.isEmpty(resultObj.body)) {
                if (isChinese)
                    new ServerRequest(activity).translatePicture(String.valueOf(104), currentWord,"zh");
                else
                    new ServerRequest(activity).translatePicture(String.valueOf(104), currentWord,"en");
                return;
            }
            JSONArray wordArr, transArr;
            JSONObject wordObj, transObj;
            try {
                // A body that is not a JSON array shows an error line as the display text, with no
                // sections, instead of the fallback request.
                wordArr = new JSONArray(resultObj.body);
            } catch (JSONException e) {
                word = MainApp.currentBook.dictionary;
                word.display = "解析数据错误，请重试。"; showEntry(word); return;
            }
            // Only the first result object is read, which matches the single Text item sent in the
            // request body.
            wordObj = wordArr.optJSONObject(0);
            // The normalized source is compared later with each back translation to tell the
            // queried word apart from synonyms; it falls back to the raw query when the field is
            // missing.
            String normalizedSource = wordObj.optString("normalizedSource", currentWord);
            word = MainApp.currentBook.dictionary;
            word.display = wordObj.optString("displaySource", currentWord);
            // For English queries the headword gets generated speech under a random
            // eight-character name. Because audioUrl is empty here, showEntry shows the icon only
            // once that file already exists with nonzero length, which is normally on a later
            // redraw.
            if (!isChinese) {
                word.audioFileName = AppUtils.randomString(8) + ".mp3";
                fetchAudio(Dictionary.this, ttsKey, ttsSecret, audioDir + word.audioFileName, word.display);
            }
            transArr = wordObj.optJSONArray("translations");
            // A reply with no translations uses the same request 104 fallback as an empty body.
            if (transArr == null || transArr.length() == 0) {
                if (isChinese)
                    new ServerRequest(activity).translatePicture(String.valueOf(104), currentWord,"zh");
                else
                    new ServerRequest(activity).translatePicture(String.valueOf(104), currentWord,"en");
                return;
            }
            // Each translation j becomes its own group: the definition, synonym and example
            // sections of that translation all carry type j, so showEntry draws them in one box.
            for(int j=0;j<transArr.length();j++) {
                String posTag, deXiu = "";
                transObj = transArr.optJSONObject(j);
                String normalizedTarget = transObj.optString("normalizedTarget");
                String displayTarget = transObj.optString("displayTarget");
                posTag = transObj.optString("posTag");
                // Unknown or missing tags leave the prefix empty, so the line shows just the
                // translated text. For example, tag NOUN with target 猫 becomes the line "n. 猫".
                switch (posTag) {
                    case "ADJ":
                    deXiu = "adj. ";
                    break;
                    case "ADV":
                    deXiu = "adv. ";
                    break;
                    case "DET":
                    deXiu = "det. ";
                    break;
                    case "CONJ":
                    deXiu = "conj. ";
                    break;
                    case "NOUN":
                    deXiu = "n. ";
                    break;
                    case "PREP":
                    deXiu = "prep. ";
                    break;
                    case "PRON":
                    deXiu = "pron. ";
                    break;
                    case "VERB":
                    deXiu = "v. ";
                    break;
                    case "MODAL":
                    deXiu = "modal v. ";
                    break;
                    }

                Section section = new Section("【释义】", false);
                section.type = j;
                MainApp.currentBook.dictionary.sections.add(section);

                // 显示中文或英文内容
                section.addLine(deXiu + displayTarget);
                // For Chinese queries each translation is English, so speech is generated for it
                // and a "##name" marker line follows the text; showEntry attaches the audio icon
                // to the text line just before such a marker.
                if (isChinese) {
                    String outFileName = AppUtils.randomString(8)
                            + ".mp3";
                    section.addLine("##"+outFileName);
                    fetchAudio(Dictionary.this, ttsKey, ttsSecret, audioDir + outFileName, displayTarget);
                }

                StringBuilder synonymBuilder = new StringBuilder();
                JSONArray backTranslations = transObj.optJSONArray("backTranslations");
                if (backTranslations != null) {
                    // Both counters restart for every translation that has back translations,
                    // before its example requests are counted.
                    pendingExamples = loadedExamples = 0;
                    for (int k = 0; k < backTranslations.length(); k++) {
                        String url;
                        HashMap<String, String> headers;
                        HttpRequestTask task_;
                        JSONArray dataArray;
                        JSONObject dataItem, backObj = backTranslations.optJSONObject(k);
                        String normalizedText = backObj.optString("normalizedText");
                        // The back translation equal to the normalized source is the queried
                        // word's own pair, so it is sent to the examples endpoint with the
                        // matching Text and Translation; every other back translation is collected
                        // as a synonym, each followed by ";".
                        if (normalizedSource.equals(normalizedText)) {
                            if (isChinese)
                                url = "https://api.cognitive.microsofttranslator.com/dictionary/examples?api-version=3.0&from=zh-Hans&to=en";
                            else
                                url = "https://api.cognitive.microsofttranslator.com/dictionary/examples?api-version=3.0&from=en&to=zh-Hans";
                            headers = new HashMap<>();
                            headers.put("Content-Encoding", "gzip");
                            headers.put("Content-Type", "application/json");
                            headers.put("Ocp-Apim-Subscription-Key", subscriptionKey);
                            headers.put("Ocp-Apim-Subscription-Region", region);

                            dataArray = new JSONArray();
                            dataItem = new JSONObject();
                            try {
                                dataItem.put("Text", normalizedText);
                                dataItem.put("Translation", normalizedTarget);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            dataArray.put(dataItem);
                            // ExampleCallback gets the translation index so the example section it
                            // builds can be placed right after that translation's group.
                            task_ = new HttpRequestTask(url, 4, headers
                                    , dataArray.toString(), new ExampleCallback(j));
                            task_.execute();
                            pendingExamples++;
                        } else
                            synonymBuilder.append(backObj.optString("displayText")).append(";");
                    }
                }
                // The synonym section is added only when at least one non-blank synonym was
                // collected, so a translation whose only back translation is the source word gets
                // none.
                if (synonymBuilder.toString().trim().length() > 0) {
                    section = new Section("【近义词】", false);
                    section.type = j;
                    MainApp.currentBook.dictionary.sections.add(section);
                    section.addLine(synonymBuilder.toString());
                }
            }
            // The entry is drawn right away with definitions and synonyms; example sections are
            // inserted and drawn later by ExampleCallback.
            showEntry(MainApp.currentBook.dictionary);
        }

        @Override
        public void onProgress(URL url, int currentRetry, int maxRetries) {

        }

        @Override
        public void onAuthFailed(String errorMessage) {

        }
    }

    /**
     * Builds one example section from an examples reply and inserts it into the shared entry
     * beside the sections of the translation index it was created with.
     */
    public class ExampleCallback implements HttpRequestTask.TaskListener
    {
        public final int type;
        public ExampleCallback(int type) {
            this.type = type;
        }

        @Override
        public void onStart(URL url) {
        }

        @Override
        public void onFinished(HttpRequestTask task, HttpRequestTask.Result resultObj) {
            if (destroyed) return;
            // The count goes up before any early return, so failed or empty replies still count
            // toward the redraw condition.
            loadedExamples++;
            JSONArray exampleArr;
            JSONObject exampleItem;
            if (MainApp.currentBook.dictionary == null)
                return;
            // An empty reply shows a toast and adds nothing, so a redraw depends on another
            // example reply.
            if (resultObj == null || TextUtils.isEmpty(resultObj.body)) {
                Toast.makeText(activity, "没有例句。", Toast.LENGTH_LONG).show();
                return;
            }
            try {
                JSONArray wordArr = new JSONArray(resultObj.body);
                exampleItem = wordArr.optJSONObject(0);
                exampleArr = exampleItem.optJSONArray("examples");
                if (exampleArr == null) return;
                int length = exampleArr.length();
                if (length <= 0) return;
                Section section = new Section("【例句】", true);
                section.type = this.type;
                // At most five examples are kept. Each side is rebuilt with its term wrapped in
                // <u> tags, which showEntry recolors and renders because this section is flagged
                // as HTML.
                for (int i = 0; i < Math.min(length, 5); i++) {
                    String outFileName;
                    exampleItem = exampleArr.optJSONObject(i);
                    String sourcePrefix = exampleItem.optString("sourcePrefix")
                            , sourceTerm = exampleItem.optString("sourceTerm")
                            , sourceSuffix = exampleItem.optString("sourceSuffix")
                            , targetPrefix = exampleItem.optString("targetPrefix")
                            , targetTerm = exampleItem.optString("targetTerm")
                            , targetSuffix = exampleItem.optString("targetSuffix")
                            , sourceExample = sourcePrefix + "<u>" + sourceTerm+"</u>" + sourceSuffix
                            , targetExample = targetPrefix +"<u>" + targetTerm+"</u>" + targetSuffix;
                    // A name is drawn for every example, but only the first example uses it.
                    outFileName = AppUtils.randomString(8) + ".mp3";
                    section.addLine(sourceExample);
                    // Only the first example gets speech, and always for its English side: the
                    // source text for English queries, the target text for Chinese ones. The
                    // marker goes after that side so the icon lands on it.
                    if (i == 0 && !isChinese) {
                        section.addLine("##"+outFileName);
                        fetchAudio(Dictionary.this, ttsKey, ttsSecret, audioDir + outFileName
                                , sourcePrefix + sourceTerm + sourceSuffix);
                    }
                    section.addLine(targetExample);
                    if (i == 0 && isChinese) {
                        section.addLine("##"+outFileName);
                        fetchAudio(Dictionary.this, ttsKey, ttsSecret, audioDir + outFileName
                                , targetPrefix + targetTerm + targetSuffix);
                    }
                }
                // Finds the first section of the same type and inserts after it. For types
                // [0,0,1,1] and type 1, i becomes 2 and the section goes in at index 3. For types
                // [0,0,1] and type 1, i becomes 2, which is not below 2, so it is appended. If no
                // type matches, i equals the size and it is appended too.
                length = MainApp.currentBook.dictionary.sections.size();
                int i = 0;
                for (; i < length; i++) {
                    Section entry = MainApp.currentBook.dictionary.sections.get(i);
                    if (this.type == entry.type) break;
                }
                if (i < length - 1)
                    MainApp.currentBook.dictionary.sections.add(i + 1, section);
                else
                    MainApp.currentBook.dictionary.sections.add(section);
                // Redraws only once every example request counted for the current lookup has
                // finished, so the list is not rebuilt after each reply.
                if (loadedExamples >= pendingExamples)
                    showEntry(MainApp.currentBook.dictionary);
            } catch (JSONException e) {
                Toast.makeText(activity, "解析数据错误。", Toast.LENGTH_LONG).show();
                return;
            }
        }

        @Override
        public void onProgress(URL url, int currentRetry, int maxRetries) {
        }

        @Override
        public void onAuthFailed(String errorMessage) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stores the class's simple name in the inherited text field before inflating the layout.
        text = Dictionary.class.getSimpleName();
        return inflater.inflate(R.layout.fragment_dictionary, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(MainApp.currentBook.hintSelectBook, "词典查询");
        videoPosition = 0;
        FrameLayout.LayoutParams lp;

        autoPlay = false;
        // Audio and images are kept per book. If the folder can't be created the method returns
        // before any view is looked up or any listener is set, so the fragment shows its bare
        // layout.
        audioDir = MainApp.filesDirPath + "/book" + MainApp.currentBook.curBook + "/audio/";
        File audioDirFile = new File(audioDir);
        if (!audioDirFile.exists()) {
            if (!audioDirFile.mkdirs())
                return;
        }

        clearButton = rootView.findViewById(R.id.btClear);
        splitView = rootView.findViewById(R.id.vvSplit);
        inputEdit = rootView.findViewById(R.id.edInput);
        Button queryButton = rootView.findViewById(R.id.btQuery);
        wordText = rootView.findViewById(R.id.tvWord);
        wordImage = rootView.findViewById(R.id.ivWord);
        playVideoView = rootView.findViewById(R.id.tvPlayvideo);
        wordVideo = rootView.findViewById(R.id.vvWord);
        queryScroll =  rootView.findViewById(R.id.svQuery);
        definitionContainer =  rootView.findViewById(R.id.llDef);
        videoContainer =  rootView.findViewById(R.id.flVideo);
        addWordButton =  rootView.findViewById(R.id.btAddword);
        loadingBar = rootView.findViewById(R.id.pbLoading);

        queryScroll.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);

        // The video view and the still image get the same layout params taken from the video's
        // layout, so the image covers exactly the video's area. The width and height are also
        // copied into the video view's own fields.
        wordVideo.init();
        lp = (FrameLayout.LayoutParams) wordVideo.getLayoutParams();
        wordVideo.videoWidth = lp.width;
        wordVideo.videoHeight = lp.height;
        wordVideo.setOnTouchListener(new VideoTouchListener(wordVideo));
        wordVideo.setLayoutParams(lp);
        wordImage.setLayoutParams(lp);

        wordVideo.setVisibility(View.GONE);
        wordImage.setVisibility(View.GONE);
        clearButton.setVisibility(View.GONE);
        splitView.setVisibility(View.GONE);
        playVideoView.setVisibility(View.GONE);

        // One MediaPlayer serves every audio icon on the page; onDestroy releases it, and
        // AudioClickListener returns early once it is null.
        mediaPlayer = new MediaPlayer();
        audioClickListener= new AudioClickListener();
        queryButton .setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // A blank or all-whitespace input sends nothing and leaves the current result
                // shown.
                currentWord = inputEdit.getText().toString().trim();
                if (currentWord.length() <= 0)
                    return;

                // Any audio or video from the previous word is paused, and its media hidden,
                // before the new query goes out.
                if (mediaPlayer != null) mediaPlayer.pause();
                wordVideo.setVisibility(View.GONE);
                wordImage.setVisibility(View.GONE);
                wordVideo.pause();
                autoPlay = true;
                // Any single character in the CJK range marks the query as Chinese. For example
                // "apple" gives false, while "苹果" or a mix such as "a苹" gives true.
                Pattern pattern = Pattern.compile("[\u4e00-\u9fa5]");
                isChinese = pattern.matcher(currentWord).find();
                // The returned order number is kept so case 78 in onResult can drop replies to
                // earlier queries.
                if (isChinese)
                    pendingRequest = new ServerRequest(activity).queryDictionary(String.valueOf(78), currentWord,"1");
                else
                    pendingRequest = new ServerRequest(activity).queryDictionary(String.valueOf(78), currentWord,"0");

                //隐藏键盘
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        if (activity.getCurrentFocus() != null)
                            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
                clearButton.setVisibility(View.VISIBLE);
                splitView.setVisibility(View.VISIBLE);
                MainApp.instance.maybeShowInterstitial(activity, 5);
            }});
        clearButton.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    inputEdit.setText("");
                    clearButton.setVisibility(View.GONE);
                    splitView.setVisibility(View.GONE);
                }});

        playVideoView .setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Tapping the play label hides the label and the still image, shows the video view
                // and starts the path set by showEntry.
                wordVideo.setLoadingView(loadingBar, ZERO);
                playVideoView .setVisibility(View.GONE);

                wordImage.setVisibility(View.GONE);
                wordVideo.setVisibility(View.VISIBLE);

                // Starting video
                wordVideo.start();
            }});
            
        // When the video ends, the still image and the play label come back so it can be replayed.
        wordVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (destroyed) return;
                wordImage.setVisibility(View.VISIBLE);
                wordVideo.setVisibility(View.GONE);
                playVideoView.setVisibility(View.VISIBLE);
                }
            });
        // Each time a video is prepared it is set to play once and scale to fit. The still image
        // is hidden only when the first frame renders, so it stays up while the video buffers.
        wordVideo.setMyPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (destroyed) return;
                    mp.setLooping(false);

                    // Resize your MediaPlayer here
                    mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                    mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                        @Override
                        public boolean onInfo(MediaPlayer mp, int what, int extra) {
                            if (destroyed) return false;
                            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {

                                // video started
                                wordImage.setVisibility(View.GONE);
                                return true;
                            }
                            return false;
                        }
                    });
                }
            });
        // On a playback error the file at the video's path is deleted if it is a local file, so a
        // broken cache file is not reused on the next showEntry; the player is then reset.
        wordVideo.setOnErrorListener(new MediaPlayer.OnErrorListener(){
                  @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    if (destroyed) return false;
                      File videoFile = new File(wordVideo.videoPath);
                      if (videoFile.isFile() && videoFile.exists())
                          videoFile.delete();
                      mp.reset();
                      return false;
                }
            });
        addWordButton.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    // Sends request 72 only when there is an entry with a wordState above zero,
                    // passing that state and the current book number; the same check controls
                    // whether showEntry shows this button.
                    if (MainApp.currentBook.dictionary == null || MainApp.currentBook.dictionary.wordState <=0)return;

                    pendingRequest = new ServerRequest(activity).addWord(String.valueOf(72)
                            ,"1", String.valueOf(MainApp.currentBook.dictionary.wordState),"0"
                            , String.valueOf(MainApp.currentBook.curBook));
                }

        });

        // When the view is recreated, the last looked-up entry of the current book is drawn again
        // without a new request.
        if (MainApp.currentBook.dictionary != null)
            showEntry(MainApp.currentBook.dictionary);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the video from the position saved in onPause; a saved position of 0 leaves the
        // video stopped.
        if (videoPosition != 0 ) {
            wordVideo.seekTo(videoPosition);
            wordVideo.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The position is read after pausing so onResume can continue from the same frame.
        wordVideo.pause();
        videoPosition = wordVideo.getCurrentPosition();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The shared player is released and nulled so audio icons stop working after destruction
        // instead of using a released player.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Replies to this fragment's server requests arrive here, dispatched on the request id that
     * was passed when the request was made.
     */
    @Override
    public void onResult(int orderID, String orderNO, JSONArray jsonArray, String resultCode, byte[] buffer) {
        BookInfo book = MainApp.currentBook;
        switch (orderID) {
            case 78:
            // Only the reply whose order number matches the latest query is used; an earlier
            // query's late reply is ignored.
            if (!orderNO.equals(pendingRequest)) return;
            if (book.dictionary == null)
                book.dictionary = new WordEntry();
            else
                book.dictionary.clear();
            book.dictionary.word = currentWord;
            // The speech key and secret (0, 1) and the translator key and region (2, 3) are stored
            // on every reply, even when element 4 carries a full entry.
            ttsKey = jsonArray.optString(0, "");
            ttsSecret = jsonArray.optString(1, "");

            subscriptionKey = jsonArray.optString(2, "");
            region = jsonArray.optString(3, "");
            jsonArray = jsonArray.optJSONArray(4);
            // Without an entry array at element 4, the word is looked up through the translator
            // dictionary endpoint with the keys just received, and TranslateCallback draws the
            // result.
            if (jsonArray == null) {
                String url, HttpRequestData;
                HashMap<String, String> headers;
                HttpRequestTask task_;
                JSONArray dataArray;
                JSONObject dataItem;

                if (isChinese)
                    url = "https://api.cognitive.microsofttranslator.com/dictionary/lookup?api-version=3.0&from=zh-Hans&to=en";
                else
                    url = "https://api.cognitive.microsofttranslator.com/dictionary/lookup?api-version=3.0&from=en&to=zh-Hans";
                headers = new HashMap<>();
                headers.put("Content-Encoding", "gzip");
                headers.put("Content-Type", "application/json");
                headers.put("Ocp-Apim-Subscription-Key", subscriptionKey);
                headers.put("Ocp-Apim-Subscription-Region", region);

                dataArray = new JSONArray();
                dataItem = new JSONObject();
                try {
                    dataItem.put("Text", currentWord);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dataArray.put(dataItem);
                HttpRequestData = dataArray.toString();
                task_ = new HttpRequestTask(url, 4, headers
                        , HttpRequestData, new TranslateCallback());
                task_.executeOnExecutor(ServerRequest.cachedExecutor);
                break;
            }

            String audioUrl0, audioUrl1;
            // Elements 0 and 1 are only appended to the display text. With both present and values
            // a and b, the word cat shows as "cat 美: a  英:b"; with one present it shows as "cat
            // a".
            audioUrl0 = jsonArray.optString(0, "");
            audioUrl1 = jsonArray.optString(1, "");
            book.dictionary.audioFileName = jsonArray.optString(2, "");
            book.dictionary.audioUrl = jsonArray.optString(3, "");
            book.dictionary.imageFileName = jsonArray.optString(4, "");
            book.dictionary.imageUrl = jsonArray.optString(5, "");
            book.dictionary.videoFileName = jsonArray.optString(6, "");
            book.dictionary.videoUrl = jsonArray.optString(7, "");

            if (audioUrl0.length() > 0 && audioUrl1.length() > 0)
                book.dictionary.display = currentWord + " 美: " + audioUrl0 + "  英:" + audioUrl1;
            else if (audioUrl0.length() > 0)
                book.dictionary.display = currentWord + " " + audioUrl0;
            else if (audioUrl1.length() > 0)
                book.dictionary.display =  currentWord + " " + audioUrl1;
            else
                book.dictionary.display = currentWord;
            String explains = jsonArray.optString(9, "");
            String examples = jsonArray.optString(10, "");
            String exampleAudios = jsonArray.optString(11, "");
            String exampleAudioTexts = jsonArray.optString(12, "");
            String syllable = jsonArray.optString(13, "");
            String transform = jsonArray.optString(14, "");
            String synonymes = jsonArray.optString(15, "");
            String antonymes = jsonArray.optString(16, "");
            String homophone = jsonArray.optString(17, "");
            String wordDerive = jsonArray.optString(18, "");
            String wordRoot = jsonArray.optString(19, "");
            String wordPrefix = jsonArray.optString(20, "");
            String wordSuffix = jsonArray.optString(21, "");
            String wordCollocation = jsonArray.optString(22, "");
            String wordMemoryAid = jsonArray.optString(23, "");
            String wordDistinction = jsonArray.optString(24, "");
            String wordSpell = jsonArray.optString(25, "");
            String wordLook = jsonArray.optString(26, "");
            // A positive state shows the add-word button in showEntry; a missing value counts as 0
            // and hides it.
            book.dictionary.wordState = jsonArray.optInt(27, 0);

            // Definitions are separated by ^; for example "n. 猫^v. 抓" becomes two lines of one
            // section.
            if (explains.trim().length() > 0) {
                Section section = new Section("【释义】", false);
                section.type = 0;
                book.dictionary.sections.add(section);
                String[] lines = explains.split("\\^");
                for (String line : lines) {
                    section.addLine(line);
                }
            }
            // Example text of five characters or fewer is ignored. Each CRLF-separated line holds
            // "source##target", and the audio names and audio texts are matched to lines by
            // position in their "##"-separated lists, with missing ones left empty.
            if (examples.trim().length() > 5) {
                Section section = new Section("【例句】", true);
                section.type = 0;
                book.dictionary.sections.add(section);
                String[] lines = examples.split("\r\n");

                String[] audioFiles = exampleAudios.split("##");
                String[] audioTexts = exampleAudioTexts.split("##");
                for (int i = 0; i < lines.length; i++) {
                    String sourceExample = lines[i],  targetExample, outFileName, audioText;
                    if ( i < audioFiles.length)
                        outFileName = audioFiles[i];
                    else
                        outFileName = "";
                    if ( i < audioTexts.length)
                        audioText = audioTexts[i];
                    else
                        audioText = "";
                    int pos = sourceExample.indexOf("##");
                    if (pos >= 0) {
                        targetExample = sourceExample.substring(pos + 2);
                        sourceExample = sourceExample.substring(0, pos);
                    }
                    else
                        targetExample = "";
                    section.addLine(sourceExample);
                    // The marker carries the local file name and, after the second ##, the value
                    // showEntry passes to DownloadTask as the download source when the file is
                    // missing.
                    section.addLine("##" + outFileName + "##" + audioText);
                    section.addLine(targetExample);
                }
            }
            // The remaining fields each become a one-line section when non-empty. Their type
            // numbers decide boxing in showEntry: synonyms, antonyms and homophones share type 3,
            // and root, prefix and suffix share type 5, so each of those groups draws in one box.
            if (syllable.length() > 0) {
                Section section = new Section("【音节】", false);
                section.type = 1;
                book.dictionary.sections.add(section);
                section.addLine(syllable);
            }

            if (transform.length() > 0) {
                Section section = new Section("【变化】", false);
                section.type = 2;
                book.dictionary.sections.add(section);
                section.addLine(transform);
            }
            if (synonymes.length() > 0) {
                Section section = new Section("【近义词】", false);
                section.type = 3;
                book.dictionary.sections.add(section);
                // Entries separated by ## are shown separated by ". " instead.
                section.addLine(synonymes.replace("##", ". "));
            }
            if (antonymes.length() > 0) {
                Section section = new Section("【反义词】", false);
                section.type = 3;
                book.dictionary.sections.add(section);
                section.addLine(antonymes.replace("##", ". "));
            }
            if (homophone.length() > 0) {
                Section section = new Section("【同音词】", false);
                section.type = 3;
                book.dictionary.sections.add(section);
                section.addLine(homophone.replace("##", ". "));
            }
            if (wordDerive.length() > 0) {
                Section section = new Section("【词义推导】", false);
                section.type = 4;
                book.dictionary.sections.add(section);
                section.addLine(wordDerive);
            }
            if (wordRoot.length() > 0) {
                Section section = new Section("【词根】", false);
                section.type = 5;
                book.dictionary.sections.add(section);
                section.addLine(wordRoot);
            }
            if (wordPrefix.length() > 0) {
                Section section = new Section("【前缀】", false);
                section.type = 5;
                book.dictionary.sections.add(section);
                section.addLine(wordPrefix);
            }
            if (wordSuffix.length() > 0) {
                Section section = new Section("【后缀】", false);
                section.type = 5;
                book.dictionary.sections.add(section);
                section.addLine(wordSuffix);
            }
            if (wordCollocation.length() > 0) {
                Section section = new Section("【搭配】", false);
                section.type = 6;
                book.dictionary.sections.add(section);
                section.addLine(wordCollocation);
            }
            if (wordMemoryAid.length() > 0) {
                Section section = new Section("【助记】", false);
                section.type = 7;
                book.dictionary.sections.add(section);
                section.addLine(wordMemoryAid);
            }
            if (wordDistinction.length() > 0) {
                Section section = new Section("【辨析】", false);
                section.type = 8;
                book.dictionary.sections.add(section);
                section.addLine(wordDistinction);
            }
            if (wordSpell.length() > 0) {
                Section section = new Section("【拼读】", false);
                section.type = 9;
                book.dictionary.sections.add(section);
                section.addLine(wordSpell);
            }
            if (wordLook.length() > 0) {
                Section section = new Section("【趣记】", false);
                section.type = 10;
                book.dictionary.sections.add(section);
                section.addLine(wordLook);
            }
            showEntry(book.dictionary);
            break;
            // A reply coded OK marks the book as studyable and shows a success toast; any other
            // code shows a failure toast naming the word.
            case 72:
            if (book.dictionary == null) break;
            String message = currentWord;
            if (resultCode.equals("OK")) {
                book.canStudy = true;
                message = "添加" + "单词“" + currentWord + "”成功。";
            }
            else
                message = "未能正确"+ "添加" + "单词“"+message+"，请稍后再试。";
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                break;
            // Fallback reply used when the translator lookup has nothing. Element 0 selects
            // Chinese (0) or English (1) parsing, element 1 holds the audio URLs and a translated
            // text, and the rest depend on the type.
            case 104:
            if (book.dictionary == null) break;
            if (jsonArray != null && jsonArray.length() > 0) {
                //查询类型，0表示中文，1表示英文。
                int queryType = jsonArray.optInt(0, 0);
                JSONArray infoArray = jsonArray.optJSONArray(1);
                String englishAudioUrl = infoArray.optString(1, ""), whois = infoArray.optString(2, "")
                        , chineseAudioUrl = infoArray.optString(3, "");
                // The file name is cleared so showEntry streams audioUrl directly instead of
                // looking for a local file.
                book.dictionary.audioFileName = "";

                if (whois.length() > 0) {
                    Section section = new Section("【译文】", false);
                    section.type = 0;
                    book.dictionary.sections.add(section);
                    section.addLine(whois);
                }
                // For Chinese, elements 2 to 5 hold pronunciations, reference meanings,
                // explanations and an idiom object.
                if (queryType == 0) {
                    book.dictionary.audioUrl = chineseAudioUrl;
                    JSONArray pronunciationArray = jsonArray.optJSONArray(2);
                    JSONArray referenceArray = jsonArray.optJSONArray(3);
                    JSONArray explainArray = jsonArray.optJSONArray(4);
                    JSONObject phraseObj = jsonArray.optJSONObject(5);
                    StringBuilder html = new StringBuilder();
                    // Literal "null" and "NULL" strings are skipped, and the trailing full-width
                    // separator is removed. For example ["hǎo","null","hào"] gives "hǎo；hào", so
                    // the display becomes "好 [hǎo；hào]".
                    if (pronunciationArray != null && pronunciationArray.length() > 0) {
                        for (int j = 0; j < pronunciationArray.length(); j++) {
                            String item = pronunciationArray.optString(j, "");
                            if (item != null && !item.equals("null") && !item.equals("NULL"))
                                html.append(item).append("；");
                        }
                    }
                    if (html.length() > 0) {
                        html.deleteCharAt(html.length() - 1);
                        book.dictionary.display = currentWord + " [" + html + "]";
                    }
                    else
                        book.dictionary.display = currentWord;
                    // References and explanations are joined into one HTML line each with <br>
                    // breaks, since addLine would drop nothing from them but keeps them as single
                    // strings.
                    if (referenceArray != null && referenceArray.length() > 0) {
                        StringBuilder html_str = new StringBuilder();
                        for (int j = 0; j < referenceArray.length(); j++)
                            html_str.append(referenceArray.optString(j, "")).append("；<br>");
                        Section section = new Section("【参考释义】", true);
                        section.type = 0;
                        book.dictionary.sections.add(section);
                        section.addLine(html_str.toString());
                    }
                    if (explainArray != null && explainArray.length() > 0) {
                        StringBuilder html_str = new StringBuilder();
                        for (int j = 0; j < explainArray.length(); j++)
                            html_str.append(explainArray.optString(j, "")).append("<br>");
                        Section section = new Section("【解释】", true);
                        section.type = 0;
                        book.dictionary.sections.add(section);
                        section.addLine(html_str.toString());
                    }
                    // Each idiom field that is present adds one indented labelled HTML line; the
                    // keys, including grammer, are read as they stand. With no field set, the line
                    // is empty and addLine drops it, leaving only the title.
                    if (phraseObj != null) {
                        String phrase;
                        if (phraseObj.optString("from", "").length() > 0)
                            phrase = "&nbsp;&nbsp;" + "来源：" + phraseObj.optString("from", "") + "<br>";
                        else
                            phrase = "";
                        if (phraseObj.optString("grammer", "").length() > 0)
                            phrase = phrase + "&nbsp;&nbsp;" + "用法：" + phraseObj.optString("grammer", "") + "<br>";
                        if (phraseObj.optString("pinyin", "").length() > 0)
                            phrase = phrase + "&nbsp;&nbsp;" + "拼音：" + phraseObj.optString("pinyin", "") + "<br>";
                        if (phraseObj.optString("explain", "").length() > 0)
                            phrase = phrase + "&nbsp;&nbsp;" + "含义：" + phraseObj.optString("explain", "") + "<br>";
                        if (phraseObj.optString("example", "").length() > 0)
                            phrase = phrase + "&nbsp;&nbsp;" + "例句：" + phraseObj.optString("example", "") + "<br>";
                        if (phraseObj.optString("synonyms", "").length() > 0)
                            phrase = phrase + "&nbsp;&nbsp;" + "同义：" + phraseObj.optString("synonyms", "") + "<br>";
                        if (phraseObj.optString("antonym", "").length() > 0)
                            phrase = phrase + "&nbsp;&nbsp;" + "反义：" + phraseObj.optString("antonym", "") + "<br>";
                        Section section = new Section("【成语】", true);
                        section.type = 0;
                        book.dictionary.sections.add(section);
                        section.addLine(phrase);
                    }
                }
                else if (queryType != 1)
                    book.dictionary.display = currentWord + "  抱歉，没有查到这个单词。";
                else {
                    // For English, element 2 lists word arrays of [phonetics object,
                    // part-of-speech array, explanation arrays], element 3 holds inflection lists,
                    // and element 4 holds related words.
                    book.dictionary.audioUrl = englishAudioUrl;
                    JSONArray enarray = jsonArray.optJSONArray(2);
                    JSONObject formObj = jsonArray.optJSONObject(3);
                    JSONArray nearArray = jsonArray.optJSONArray(4);
                    String message1;
                    if (enarray != null && enarray.length() > 0) {
                        StringBuilder html = new StringBuilder();
                        message1 = "";
                        for (int j = 0; j < enarray.length(); j++) {
                            JSONArray wordArray = enarray.optJSONArray(j);
                            if (wordArray != null) {
                                JSONObject wobj = wordArray.optJSONObject(0);//音标
                                JSONArray pos_tag = wordArray.optJSONArray(1);//词性
                                JSONArray explanationArray = wordArray.optJSONArray(2);//翻译
                                // Phonetics are joined as "(英音)[x]/(美音)[y]" with the final slash
                                // removed, and every word array adds a full-width separator to the
                                // display suffix.
                                if (wobj != null) {
                                    if (wobj.optString("uk", "").length() > 0)
                                        message1 = message1 + "(英音)[" + wobj.optString("uk", "") + "]/";
                                    if (wobj.optString("us", "").length() > 0)
                                        message1 = message1 + "(美音)[" + wobj.optString("us", "") + "]/";
                                    if (message1.length() > 0)
                                        message1 = message1.substring(0, message1.length() - 1);
                                }
                                // Explanation row k gets part-of-speech k as a prefix when one
                                // exists. For example tags ["n.","v."] with rows
                                // [["猫"],["抓"],["x"]] give "n.&nbsp;猫；", "v.&nbsp;抓；" and "x；",
                                // each ending in <br>.
                                int doc_len = explanationArray.length();
                                int pos_len = pos_tag.length();
                                for (int k = 0; k < doc_len; k++) {
                                    StringBuilder html_str = new StringBuilder();
                                    JSONArray heardArray = explanationArray.optJSONArray(k);
                                    for (int io = 0; io < heardArray.length(); io++) {
                                        html_str.append(heardArray.optString(io, "")).append("；");
                                    }
                                    if (k < pos_len)
                                        html_str.insert(0, pos_tag.optString(k,"") + "&nbsp;");
                                    html.append(html_str).append("<br>");
                                }
                            }
                            message1 = message1 + "；";
                        }
                        Section section = new Section("【词义】", true);
                        section.type = 0;
                        book.dictionary.sections.add(section);
                        section.addLine(html.toString());
                    }
                    else
                        message1 = "";
                    book.dictionary.display =  currentWord + " " + message1;
                    //复数、第三人称单数、现在分词、过去式、完成式、比较级、最高级
                    if (formObj != null) {
                        StringBuilder html = new StringBuilder();
                        JSONArray formArray = formObj.optJSONArray("pl");
                        if (formArray != null) {
                            html.append("&nbsp;&nbsp;复数：");
                            StringBuilder forms = new StringBuilder();
                            for (int j = 0; j < formArray.length(); j++)
                                forms.append(formArray.optString(j, "")).append("/");
                            html.append(forms.substring(0, Math.max(forms.length() - 1, 0)));
                            html.append("<br>");
                        }
                        formArray = formObj.optJSONArray("third");
                        if (formArray != null) {
                            html.append("&nbsp;&nbsp;第三人称单数：");
                            StringBuilder forms = new StringBuilder();
                            for (int j = 0; j < formArray.length(); j++)
                                forms.append(formArray.optString(j, "")).append("/");
                            html.append(forms.substring(0, Math.max(forms.length() - 1, 0)));
                            html.append("<br>");
                        }
                        formArray = formObj.optJSONArray("ing");
                        if (formArray != null) {
                            html.append("&nbsp;&nbsp;进行时：");
                            StringBuilder forms = new StringBuilder();
                            for (int j = 0; j < formArray.length(); j++)
                                forms.append(formArray.optString(j, "")).append("/");
                            html.append(forms.substring(0, Math.max(forms.length() - 1, 0)));
                            html.append("<br>");
                        }
                        formArray = formObj.optJSONArray("past");
                        if (formArray != null) {
                            html.append("&nbsp;&nbsp;过去时：");
                            StringBuilder forms = new StringBuilder();
                            for (int j = 0; j < formArray.length(); j++)
                                forms.append(formArray.optString(j, "")).append("/");
                            html.append(forms.substring(0, Math.max(forms.length() - 1, 0)));
                            html.append("<br>");
                        }
                        formArray = formObj.optJSONArray("done");
                        if (formArray != null) {
                            html.append("&nbsp;&nbsp;完成时：");
                            StringBuilder forms = new StringBuilder();
                            for (int j = 0; j < formArray.length(); j++)
                                forms.append(formArray.optString(j, "")).append("/");
                            html.append(forms.substring(0, Math.max(forms.length() - 1, 0)));
                            html.append("<br>");
                        }
                        formArray = formObj.optJSONArray("er");
                        if (formArray != null) {
                            html.append("&nbsp;&nbsp;比较级：");
                            StringBuilder forms = new StringBuilder();
                            for (int j = 0; j < formArray.length(); j++)
                                forms.append(formArray.optString(j, "")).append("/");
                            html.append(forms.substring(0, Math.max(forms.length() - 1, 0)));
                            html.append("<br>");
                        }
                        formArray = formObj.optJSONArray("est");
                        if (formArray != null) {
                            html.append("&nbsp;&nbsp;最高级：");
                            StringBuilder forms = new StringBuilder();
                            for (int j = 0; j < formArray.length(); j++)
                                forms.append(formArray.optString(j, "")).append("/");
                            html.append(forms.substring(0, Math.max(forms.length() - 1, 0)));
                            html.append("<br>");
                        }
                        Section section = new Section("【词形变化】", true);
                        section.type = 1;
                        book.dictionary.sections.add(section);
                        section.addLine(html.toString());
                    }
                    // Related words are joined with "/"; unlike the inflections, the trailing
                    // slash is kept.
                    if (nearArray != null && nearArray.length() > 0) {
                        StringBuilder html = new StringBuilder();
                        for (int i = 0; i < nearArray.length(); i++) {
                            html.append(nearArray.optString(i, "")).append("/");
                        }
                        Section section = new Section("【近义词】", false);
                        section.type = 2;
                        book.dictionary.sections.add(section);
                        section.addLine(html.toString());
                    }
                }
            }
            else
                book.dictionary.display = currentWord + "  抱歉，没有查到这个单词。";
            showEntry(book.dictionary);
            break;
        }
    }

    /**
     * Redraws the whole result from an entry: it resets the input and headword text, resolves
     * audio, image and video sources, then rebuilds the section boxes. Callbacks call it
     * repeatedly as parts of the entry arrive.
     */
    public final void showEntry(WordEntry word){
        Section section;
        currentWord = word.word;
        inputEdit.setText(currentWord);
        wordText.setText(word.display);
        if (word.wordState > 0)
            addWordButton.setVisibility(View.VISIBLE);
        else
            addWordButton.setVisibility(View.GONE);

        // The video area is shown whenever the entry names a video file or URL, even if no
        // playable source is set below.
        if (word.videoFileName.length() > 0|| word.videoUrl.length() > 0)
            videoContainer.setVisibility(View.VISIBLE);
        else
            videoContainer.setVisibility(View.GONE);
        // A named audio file is reused when it exists with nonzero length. Otherwise it is
        // downloaded from audioUrl, but only if the URL is longer than 3 characters and the target
        // resolves inside audioDir; a reply filename equal to the target means success.
        if (word.audioFileName.length() > 0) {
            boolean download = true;
            String audioFile = audioDir + word.audioFileName;
            File file = new File(audioFile);
            if (file.exists() && file.isFile()) {
                if (file.length() > 0)
                    download = false;
            }
            if (download) {
                if (word.audioUrl.length() > 3 && isInsideDir(audioDir, audioFile)) {

                    new DownloadTask(new DownloadTask.ProgressListener() {
                        @Override
                        public void onPostExecute(String filename) {
                            if (!filename.equals(audioFile))
                                Toast.makeText(activity, "Download error: " + filename, Toast.LENGTH_LONG).show();
                            else
                                showWordAudio(audioFile);
                        }

                        @Override
                        public void onProgressUpdate(Integer... values) {
                        }
                    }).executeOnExecutor(ServerRequest.cachedExecutor, word.audioUrl, audioFile);
                }
            }
            else
                showWordAudio(audioFile);
        }
        else {
            // Without a file name, an audioUrl longer than 3 characters is handed to the player as
            // a stream; otherwise the headword loses its icon and click handler so a previous
            // word's audio can't be played.
            if (word.audioUrl.length() > 3) {
                showWordAudio(word.audioUrl);
            }
            else {
                wordText.setCompoundDrawables(null, null, null, null);
                wordText.setOnClickListener(null);
            }
        }
        // Images are cached in the same folder as audio. The image view is shown before any
        // download completes, so it may be empty until BitmapLoadTask delivers the bitmap.
        if (word.imageFileName.length() > 0) {
            boolean download = true;
            File file = new File(audioDir + word.imageFileName);
            if (file.exists() && file.isFile()) {
                if (file.length() > 0)
                    download = false;
            }
            wordImage.setVisibility(View.VISIBLE);
            if (download) {
                if (isInsideDir(audioDir, audioDir + word.imageFileName))
                    new BitmapLoadTask(new BitmapLoadTask.BitmapLoadCallback() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap) {
                                wordImage.setImageBitmap(bitmap);
                            }
                        }, true).executeOnExecutor(ServerRequest.cachedExecutor
                                , word.imageUrl, audioDir + word.imageFileName);
            }
            else
                wordImage.setImageBitmap(BitmapFactory.decodeFile(audioDir + word.imageFileName));
        }
        else
            wordImage.setVisibility(View.GONE);
        // Video is offered only when auto-next is not paused and the file name has more than two
        // characters. A cached copy named bookNumber_fileName is preferred; otherwise the URL plus
        // a filename parameter goes through the app's proxy. Playback waits for a tap on the play
        // label.
        if (!MainApp.autoNextPaused && word.videoFileName != null && word.videoFileName.length() > 2) {
            File file;
            String videoFile = MainApp.videoCacheDir + MainApp.currentBook.curBook
                    + "_" + word.videoFileName;

            file = new File(videoFile);
            if (file.exists() && file.isFile() && file.length() > 0) {
                wordVideo.setVideoPath(videoFile);
                playVideoView.setVisibility(View.VISIBLE);
            }
            else if (!TextUtils.isEmpty(word.videoUrl) && !TextUtils.isEmpty(word.videoFileName)) {
                StringBuilder sb = new StringBuilder(word.videoUrl);
                sb.append("&filename=").append(word.videoFileName);
                videoFile = MainApp.getProxyServer().getProxyUrl(sb.toString());
                wordVideo.setVideoPath(videoFile);
                playVideoView.setVisibility(View.VISIBLE);
            }
        }
        else
            playVideoView.setVisibility(View.GONE);
        //显示文字部分
        LinearLayout layout = null;
        int type = -1;
        String explain;
        // The inner boxes are emptied before the container itself is cleared.
        for (int i = 0; i < definitionContainer.getChildCount(); i++) {
            layout = (LinearLayout)definitionContainer.getChildAt(i);
            if (layout != null)
                layout.removeAllViews();
        }
        definitionContainer.removeAllViews();
        // A new box starts whenever the type differs from the previous section's type, so only
        // consecutive sections of one type share a box. Types [0,0,3,3,5] give three boxes, while
        // [0,3,0] gives three as well.
        for (int i = 0; i < word.sections.size(); i++) {
            section = word.sections.get(i);
            if (type != section.type) {
                layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setBackgroundResource(R.drawable.shape_item_view);
                layout.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp1)
                        , getResources().getDimensionPixelSize(R.dimen.App_size_dp1)
                        , getResources().getDimensionPixelSize(R.dimen.App_size_dp1)
                        , getResources().getDimensionPixelSize(R.dimen.App_size_dp1));

                LinearLayout.LayoutParams lay = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                lay.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp1)
                        , getResources().getDimensionPixelSize(R.dimen.App_size_dp1)
                        , getResources().getDimensionPixelSize(R.dimen.App_size_dp1)
                        , getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                layout.setLayoutParams(lay);
                definitionContainer.addView(layout);
            }
            type = section.type;
            if (layout != null) {
                TextView title = new TextView(activity);
                title.setPadding(0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, 0);
                title.setTextColor(Color.BLACK);
                title.setText(section.title);
                layout.addView(title);
                // textView is reset for each section, so a marker line attaches audio only to a
                // text line of the same section; a marker before any text is ignored.
                TextView textView = null;
                for (int j = 0; j < section.lines.size(); j++) {
                    explain = section.lines.get(j).trim();
                    if (!explain.equals("")) {
                        if (explain.length() > 2 && explain.startsWith("##")) {
                            if (textView != null) {
                                // The marker "##name##source" splits into a local name and a
                                // download source; with no second ## the whole remainder is the
                                // name and nothing can be downloaded.
                                String outFileName = explain.substring(2);
                                int pos = outFileName.indexOf("##");
                                String oldFileName =  "";
                                if (pos > 0) {
                                    oldFileName = outFileName.substring(pos+2);
                                    outFileName = outFileName.substring(0, pos);
                                }
                                final String path = audioDir + outFileName;

                                File file = new File(path);
                                // A missing or empty file is downloaded only when a source is
                                // known and the path resolves inside audioDir. The icon is set
                                // after a successful download, or right away when the file is
                                // already there.
                                if (!file.exists() || !file.isFile() || file.length() <= 0) {
                                    if (oldFileName.length() > 0 && isInsideDir(audioDir, path)) {
                                        final TextView target = textView;
                                        new DownloadTask(new DownloadTask.ProgressListener() {
                                            @Override
                                            public void onPostExecute(String filename) {
                                                if (!filename.equals(path))
                                                    Toast.makeText(activity, "Download error: " + filename, Toast.LENGTH_LONG).show();
                                                else
                                                    setAudioIcon(path, target);
                                            }

                                            @Override
                                            public void onProgressUpdate(Integer... values) {
                                            }
                                        }).executeOnExecutor(ServerRequest.cachedExecutor, oldFileName, path);
                                    }
                                }
                                else
                                    setAudioIcon(path, textView);
                            }
                        }
                        else {
                            CharSequence sequence;
                            // Underlined terms from examples are recolored. Only sections flagged
                            // as HTML are parsed; others show their text as typed.
                            explain = explain.replace("<u>", "<u><font color=\"#F96037\">").replace("</u>", "</font></u>");
                            sequence = explain;
                            textView = new TextView(activity);
                            textView.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8)
                                    , getResources().getDimensionPixelSize(R.dimen.App_size_dp1)
                                    , getResources().getDimensionPixelSize(R.dimen.App_size_dp2)
                                    , getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                            textView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                            if (section.html) sequence = Html.fromHtml(explain);
                            textView.setText(sequence);
                            layout.addView(textView);
                        }
                    }
                }
            }
        }
        queryScroll.setVisibility(View.VISIBLE);

        // After layout, the headword font is shrunk in 2px steps until the text fits the parent's
        // inner width or the size would drop to 2px or below. For example, at 40px text that is
        // too wide is measured again at 38px, then 36px, and so on.
        wordText.post(new Runnable() {
            @Override
            public void run() {
                final float defaultTextSize = wordText.getTextSize();
                final TextView textView = wordText;
                LinearLayout ll = (LinearLayout) textView.getParent();
                int llw = ll.getWidth() - ll.getPaddingLeft() - ll.getPaddingRight();
                float maxWidth = llw - textView.getPaddingLeft() - textView.getPaddingRight() - 0;

                CharSequence originText = textView.getText();
                float textSize = defaultTextSize;
                do {
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    textSize -= 2.0f;
                } while (textSize > 2.0f && textView.getPaint().measureText(originText.toString()) > maxWidth);
            }
        });
    }
    /**
     * Puts a 16dp animated speaker icon on the headword and stores the path or URL in its tag for
     * AudioClickListener; with autoPlay raised it plays once immediately and lowers the flag.
     */
    public final void showWordAudio(String outFileName){
        Drawable drawable = getResources().getDrawable(R.drawable.animation_playaudio);
        drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp16)
                , getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
        wordText.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
        wordText.setCompoundDrawables(drawable, null, null, null);
        wordText.setTag(outFileName);
        wordText.setOnClickListener(audioClickListener);
        if (autoPlay) {
            audioClickListener.onClick(wordText);
            autoPlay = false;
        }
    }

    /**
     * Plays the file or URL stored in the clicked view's tag on the shared player, animating that
     * view's left icon until completion or error.
     */
    public class AudioClickListener implements View.OnClickListener{
            @Override
            public void onClick(final View v) {
                String file = (String) v.getTag();
                TextView textView = (TextView)v;

                if (mediaPlayer == null) return;
                // Stopping the current sound first also rewinds the previous icon's animation to
                // its first frame, so only one icon animates at a time.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    if (currentAnimation != null) {
                        currentAnimation.selectDrawable(0);
                        currentAnimation.stop();
                    }
                }
                // The left compound drawable must be the animation-list set by showWordAudio or
                // setAudioIcon; the cast relies on that.
                currentAnimation = (AnimationDrawable) textView.getCompoundDrawables()[0];
                if (currentAnimation != null) currentAnimation.start();
                // reset lets a new data source be set whatever state the previous playback left
                // the player in; the listeners are set again on each click.
                mediaPlayer.reset();
                try {
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            if (destroyed)return;
                            if (currentAnimation != null) {
                                currentAnimation.selectDrawable(0);
                                currentAnimation.stop();
                            }
                        }
                    });
                    mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            if (destroyed)return false;
                            if (currentAnimation != null) {
                                currentAnimation.selectDrawable(0);
                                currentAnimation.stop();
                            }
                            mediaPlayer.reset();
                            return false;
                        }
                    });
                    // prepare runs synchronously, so start follows only once the source is ready;
                    // an IOException from either step rewinds the icon and resets the player.
                    mediaPlayer.setDataSource(file);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (IOException e) {
                    if (currentAnimation != null) {
                        currentAnimation.selectDrawable(0);
                        currentAnimation.stop();
                    }
                    mediaPlayer.reset();
                }
            }
        }

    /**
     * Compares canonical paths, so ".." segments and links are resolved first. The separator is
     * appended so that a base of /a/audio does not accept /a/audio2/x, while /a/audio/x passes.
     * Any IOException counts as outside.
     */
    private static boolean isInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Same as showWordAudio but for an example or translation line: a 14dp icon without padding,
     * and it never autoplays.
     */
    public final void setAudioIcon(String outFileName, TextView target){
        Drawable drawable = getResources().getDrawable(R.drawable.animation_playaudio);
        drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp14)
                , getResources().getDimensionPixelSize(R.dimen.App_size_dp14));
        target.setCompoundDrawablePadding(0);
        target.setCompoundDrawables(drawable, null, null, null);
        target.setTag(outFileName);
        target.setOnClickListener(audioClickListener);
    }

    /**
     * One titled block of lines. The html flag decides whether lines are parsed as HTML when
     * drawn, and type groups consecutive sections into one box and places example sections.
     */
    public static class Section {
        public String title;
        public boolean html;
        public ArrayList<String> lines;
        public int type;//Synonyms ＝3；wordDerive＝4；word components=5，collocation=6，associated memory＝7，distinction＝8，spelling＝9，
        public Section(String title, boolean html) {
            this.title = title;
            this.html = html;
            lines = new ArrayList<>();
        }
        /**
         * Lines are stored trimmed, and blank lines are dropped, so callers can pass possibly
         * empty values without checks.
         */
        public void addLine(String line) {
            if (line.trim().length() > 0)
                lines.add(line.trim());
        }
    }

    /**
     * Holds one looked-up word. Every string starts empty, so showEntry can test lengths without
     * null checks.
     */
    public static class WordEntry {

        public int wordState = 0; //0表示已加，1表示未加
        public String word = "", display = "", audioFileName = "", audioUrl = ""; //word记录查到的单词，display记录附加音标的提示信息。
        public String imageFileName = "", imageUrl = "", videoFileName = "", videoUrl = "";
        public ArrayList<Section> sections = new ArrayList<>();

        /**
         * Resets the entry in place so holders of the same instance see the new lookup; trimToSize
         * also frees the old list's capacity.
         */
        public void clear() {
            wordState =0; word =""; display = ""; audioFileName = ""; audioUrl = "";
            imageFileName = ""; imageUrl = ""; videoFileName = ""; videoUrl = "";
            sections.clear();
            sections.trimToSize();
        }
    }

    /**
     * Starts speech generation for sourceText into the target path on the shared executor, and
     * does nothing when either the key or the secret is empty. The listener is empty, so no redraw
     * follows; the file is only noticed when a later showEntry finds it on disk.
     */
    public static void fetchAudio(Dictionary dictionary, String ttsKey, String ttsSecret, final String target, String sourceText) {

        if (TextUtils.isEmpty(ttsKey)|| TextUtils.isEmpty(ttsSecret))
            return;

        WordItem task = new WordItem(new DownloadTask.ProgressListener() {
            @Override
            public void onProgressUpdate(Integer... values) {

            }

            @Override
            public void onPostExecute(String filename) {

            }
        });
        task.executeOnExecutor(ServerRequest.cachedExecutor, ttsKey, ttsSecret, target, sourceText);
    }

}

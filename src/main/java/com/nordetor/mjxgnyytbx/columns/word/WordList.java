/*
 * Shows the word list for the current unit of the current book, using the list already held on the
 * unit or, when that list is missing or empty, requesting it from the server and parsing each JSON
 * row into a WordItem2. While the request runs, a non-touchable loading popup is shown. Every
 * media file not yet on disk is queued through enqueueDownload, which raises totalCount, and each
 * finished download raises loadedCount; the popup closes when the two meet. The popupWindow field
 * also acts as a lock: back, menu and item clicks do nothing while it is non-null. Four mode
 * buttons share one listener that writes MainApp.settings.mode, which startStudy reads to choose
 * the next screen, and one MediaPlayer plays each row's audio.
 */
package com.nordetor.mjxgnyytbx.columns.word;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;

import app.dictation.playback.EnableModeClickListener;
import util.ExerciseUtils;
import auth.model.AdvData;
import auth.model.QueryState;
import auth.model.WordItem2;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.BitmapLoadTask;
import app.agreement.dialog.policy.ui.DownloadTask;
import app.agreement.dialog.policy.ui.ServerRequest;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class WordList extends BaseFragment {
    public LayoutInflater inflater;
    public WordAdapter adapter;
    public PlayClickListener playClickListener;
    public ListView listView;
    public TextView titleView;
    public ProgressBar progressBar;
    public MediaPlayer mediaPlayer;

    /**
     * The play button of the row whose audio was last started; the player's prepared and
     * completion listeners change this view's image level.
     */
    public ImageView playingImage;
    /**
     * Per-book folders built in onViewCreated from MainApp.filesDirPath, "/book", the current book
     * and "/img/" or "/audio/"; every download target must resolve inside one of them.
     */
    public String imagePath, audioPath;

    /**
     * totalCount is the number of downloads queued and loadedCount the number that have called
     * back; both are reset at the start of onResult, and the loading popup closes once loadedCount
     * reaches totalCount.
     */
    public int totalCount;
    public int loadedCount;

    /**
     * File names already present in the two folders, read once in onViewCreated; onResult adds
     * each name as it queues it, so a file shared by several words or pages is fetched only once.
     */
    public List<String> imageFiles, audioFiles;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for WordAdapter.getView, which inflates each row from it.
        this.inflater = inflater;
        text = "WordList";

        return inflater.inflate(R.layout.fragment_wordlist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no unit selected there is nothing to list, so the fragment goes back to the unit
        // screen and skips all setup below, leaving the player, list and popup unset.
        BookInfo.UnitInfo unit = MainApp.currentBook.currentUnit;
        if (unit == null) {
            activity.navController.navigate(R.id.id_wordunit, null, null);
            return;
        }
        activity.setTitles("单词学习", unit.unitname);
        // The mode is reset on every view creation so it matches the Study button, which is the
        // one highlighted on the next steps.
        MainApp.settings.mode = 0;

        imagePath = ExerciseUtils.appendIntAndString(new StringBuilder().append(MainApp.filesDirPath).append("/book"), MainApp.currentBook.curBook, "/img/");
        audioPath = ExerciseUtils.appendIntAndString(new StringBuilder().append(MainApp.filesDirPath).append("/book"), MainApp.currentBook.curBook, "/audio/");
        imageFiles = AppUtils.listFileNames(imagePath);
        audioFiles = AppUtils.listFileNames(audioPath);

        playClickListener = new PlayClickListener();
        mediaPlayer = new MediaPlayer();
        // Playback start sets the playing button's level to 0; completion hands it to
        // updateImageLevel, the same call getView makes when a row is bound.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                if (playingImage != null) {
                    playingImage.setImageLevel(0);
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // destroyed comes from BaseFragment; once it is set, the completion callback
                // leaves the views alone.
                if (destroyed) return;
                if (playingImage != null) {
                    updateImageLevel(playingImage);
                }
            }
        });
        listView = (ListView) rootView.findViewById(R.id.lvWords);
        titleView = (TextView) rootView.findViewById(R.id.tvTitle);
        titleView.setText(MainApp.currentBook.currentUnit.unitname);

        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back is ignored while the loading popup is up.
                if (popupWindow != null) return;
                activity.closeOpenWindows();
                activity.navController.navigate(R.id.id_wordunit, null, null);
            }
        });
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());

        Button btnStudy = (Button) rootView.findViewById(R.id.btStudy);
        Button btnFollow = (Button) rootView.findViewById(R.id.btFollow);
        Button btnDictation = (Button) rootView.findViewById(R.id.btDictation);
        Button btnRead = (Button) rootView.findViewById(R.id.btRead);

        btnStudy.setBackgroundResource(R.drawable.ic_button_primary);

        // First tap selects a mode, a second tap on the selected mode starts studying
        View.OnClickListener btnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdvData adv = MainApp.settings;
                int id = v.getId();
                if (id == R.id.btStudy) {
                    if (adv.mode == 0) {
                        startStudy(WordList.this, 0);
                    } else {
                        adv.mode = 0;
                        btnStudy.setBackgroundResource(R.drawable.ic_button_primary);
                        btnFollow.setBackgroundResource(R.drawable.ic_button_accent);
                        btnDictation.setBackgroundResource(R.drawable.ic_button_accent);
                        btnRead.setBackgroundResource(R.drawable.ic_button_accent);
                    }
                } else if (id == R.id.btFollow) {
                    if (adv.mode == 1) {
                        startStudy(WordList.this, 0);
                    } else {
                        adv.mode = 1;
                        btnStudy.setBackgroundResource(R.drawable.ic_button_accent);
                        btnFollow.setBackgroundResource(R.drawable.ic_button_primary);
                        btnDictation.setBackgroundResource(R.drawable.ic_button_accent);
                        btnRead.setBackgroundResource(R.drawable.ic_button_accent);
                    }
                } else if (id == R.id.btDictation) {
                    if (adv.mode == 2) {
                        startStudy(WordList.this, 0);
                    } else {
                        adv.mode = 2;
                        btnStudy.setBackgroundResource(R.drawable.ic_button_accent);
                        btnFollow.setBackgroundResource(R.drawable.ic_button_accent);
                        btnDictation.setBackgroundResource(R.drawable.ic_button_primary);
                        btnRead.setBackgroundResource(R.drawable.ic_button_accent);
                    }
                } else if (id == R.id.btRead) {
                    if (adv.mode == 3) {
                        startStudy(WordList.this, 0);
                    } else {
                        adv.mode = 3;
                        btnStudy.setBackgroundResource(R.drawable.ic_button_accent);
                        btnFollow.setBackgroundResource(R.drawable.ic_button_accent);
                        btnDictation.setBackgroundResource(R.drawable.ic_button_accent);
                        btnRead.setBackgroundResource(R.drawable.ic_button_primary);
                    }
                }
            }
        };
        btnStudy.setOnClickListener(btnClickListener);
        btnFollow.setOnClickListener(btnClickListener);
        btnDictation.setOnClickListener(btnClickListener);
        btnRead.setOnClickListener(btnClickListener);

        // Only a missing or empty list triggers the server request; a list kept on the unit from
        // an earlier visit is shown at once, with no popup and no downloads.
        if (MainApp.currentBook.currentUnit.m_wordlist == null || MainApp.currentBook.currentUnit.m_wordlist.size() == 0) {
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            // The popup takes no input. Navigation is blocked instead by the popupWindow checks
            // in the click handlers.
            popupWindow.setFocusable(false);
            popupWindow.setOutsideTouchable(false);
            popupWindow.setTouchable(false);
            View contentView = View.inflate(requireContext(), R.layout.popwindow_loading, null);
            progressBar = contentView.findViewById(R.id.pbLoading);
            progressBar.setProgress(0);
            popupWindow.setContentView(contentView);
            // Centred over the activity's decor view; the progress bar inside it is the one
            // onResult and the download callbacks update.
            popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            ServerRequest r = new ServerRequest(activity);

            // funcid 110 is the value onResult checks to recognise the reply to this request.
            String funcid = String.valueOf(110);
            String bookunitid = String.valueOf(MainApp.currentBook.currentUnit._id);
            HashMap<String, String> params = ExerciseUtils.singleEntryMap("funcid", funcid);
            ExerciseUtils.putIntAndPair(MainApp.currentBook.curBook, params, "bookid", "unitid", bookunitid);
            params.put("exercise", "1");
            params.put("type", "(1,2)");
            params.put("count", "2");
            params.put("random", "1");
            // signParams is called only after every parameter has been put into the map.
            r.signParams(params);

            r.mode = 1;
            r.url = "https://app.server.example/v3/bookdata/wordlist3";
            // Runs on cachedExecutor, the same executor used by the file downloads and bitmap
            // loads.
            r.executeOnExecutor(ServerRequest.cachedExecutor);
        } else {
            adapter = new WordAdapter(MainApp.currentBook.currentUnit.m_wordlist);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new ItemClickListener());
        }
    }

    @Override
    public void onResult(int funcid, String msg, JSONArray ar, String str, byte[] buff) {
        if (funcid == 110) {
            totalCount = 0;
            loadedCount = 0;
            progressBar.setProgress(0);
            JSONArray jaPages, jaAudios;
            String[] names, urls;
            int questionCount = 0;
            // The old list is cleared and dropped before a new empty one is made, so the unit
            // never holds words from two replies.
            if (MainApp.currentBook.currentUnit.m_wordlist != null) {
                MainApp.currentBook.currentUnit.m_wordlist.clear();
                MainApp.currentBook.currentUnit.m_wordlist.trimToSize();
                MainApp.currentBook.currentUnit.m_wordlist = null;
            }
            MainApp.currentBook.currentUnit.m_wordlist = new ArrayList<>();
            // A null ar leaves the new list empty, which later shows the placeholder title instead
            // of setting an adapter.
            if (ar != null) {
                JSONArray jr;
                WordItem2 w;
                ArrayList<QueryState> queries;
                QueryState query;
                for (int i = 0; i < ar.length(); i++) {
                    jr = ar.optJSONArray(i);
                    // Each word adds 2 questions and each of its pages 1 more; for example three
                    // words with 2, 0 and 1 pages give 6 + 3 = 9, stored in m_questionCount below.
                    questionCount += 2;
                    w = new WordItem2();
                    int wordid = jr.optInt(0, 0);
                    String word1 = jr.optString(1, "");
                    String meaning = jr.optString(2, "");
                    String meaning2 = jr.optString(3, "");
                    String audiofile = jr.optString(4, "");
                    String audiourl = jr.optString(5, "");
                    String audiofile2 = jr.optString(6, "");
                    String audiourl2 = jr.optString(7, "");
                    String freeflag = jr.optString(8, "");
                    String key = jr.optString(9, "");
                    String imagefile = jr.optString(10, "");
                    String imageurl = jr.optString(11, "");
                    String other = jr.optString(14, "");
                    String others = jr.optString(15, "");
                    String othercn = jr.optString(16, "");
                    String word2 = jr.optString(17, "");
                    String word3 = jr.optString(18, "");
                    String audionamesCh = jr.optString(19, "");
                    String audiourlsCh = jr.optString(20, "");
                    String word4 = jr.optString(21, "");
                    String meaningsText = jr.optString(22, "");
                    String audionamesText = jr.optString(23, "");
                    String audiourlsText = jr.optString(24, "");
                    String word5 = jr.optString(25, "");
                    String letters = jr.optString(26, "");
                    String calie = jr.optString(27, "");
                    String word6 = jr.optString(28, "");
                    int review = jr.optInt(29, 0);
                    int master = jr.optInt(30, 0);
                    jr.optInt(31, 0);
                    int mythindex2 = jr.optInt(33, 0);
                    int star1a = jr.optInt(34, 0);
                    int mythindex3 = jr.optInt(35, 0);
                    int star2b = jr.optInt(36, 0);
                    int star3c = jr.optInt(37, 0);
                    int star4d = jr.optInt(38, 0);
                    int star5e = jr.optInt(39, 0);
                    int star6 = jr.optInt(40, 0);
                    jr.optInt(41, 0);
                    // Position 42 holds the word's pages, each itself a JSON array read by
                    // position below.
                    jaPages = jr.optJSONArray(42);
                    jr.optString(43, "");

                    queries = new ArrayList<>();
                    for (int j = 0; j < jaPages.length(); j++) {
                        questionCount++;
                        jaAudios = jaPages.optJSONArray(j);
                        // The page type decides which media it carries: type 2 lists images as
                        // names in pageext3 and urls in pageext4, separated by CRLF, plus one
                        // audio named pageext6 at url pageext7; type 1 has one image named
                        // pageext6 at url pageext7.
                        int pagenum = jaAudios.optInt(1, 0);
                        String pageext1 = jaAudios.optString(2, "");
                        String pageext2 = jaAudios.optString(3, "");
                        String pageext3 = jaAudios.optString(4, "");
                        String pageext4 = jaAudios.optString(5, "");
                        String pageext5 = jaAudios.optString(6, "");
                        String pageext6 = jaAudios.optString(7, "");
                        String pageext7 = jaAudios.optString(8, "");
                        String pageext8 = jaAudios.optString(9, "");
                        String pageext9 = jaAudios.optString(10, "");

                        if (pagenum == 2) {
                            if (pageext3 != null && pageext3.trim().length() > 0 && pageext4 != null && pageext4.trim().length() > 0) {
                                names = pageext3.split("\r\n");
                                urls = pageext4.split("\r\n");
                                // Names and urls are paired by position, and the loop runs over
                                // the urls, so url k is saved under name k.
                                for (int k = 0; k < urls.length; k++) {
                                    // A url of two characters or fewer counts as absent, so an
                                    // empty field starts no download.
                                    if (urls[k].length() > 2 && !imageFiles.contains(names[k])) {
                                        enqueueDownload(urls[k], imagePath + names[k]);
                                        imageFiles.add(names[k]);
                                    }
                                }
                            }

                            if (pageext7.length() > 2 && !audioFiles.contains(pageext6)) {
                                enqueueDownload(pageext7, audioPath + pageext6);
                                audioFiles.add(pageext6);
                            }
                        } else if (pagenum == 1 && pageext7.length() > 2 && !imageFiles.contains(pageext6)) {
                            enqueueDownload(pageext7, imagePath + pageext6);
                            imageFiles.add(pageext6);
                        }
                        // Each page becomes a QueryState holding its fields; the url fields
                        // pageext4 and pageext7 are not kept on it.
                        query = new QueryState();
                        query.pageNumber = pagenum;
                        query.token = pageext1;
                        query.contentType = pageext2;
                        query.filter = pageext3;
                        query.query = pageext5;
                        query.sortOrder = pageext6;
                        query.text = pageext8;
                        query.locale = pageext9;

                        queries.add(query);
                    }
                    w.queries = queries;

                    // CRLF and "^" both become <br>, then one pass collapses doubled breaks:
                    // "a\r\n^b" becomes "a<br><br>b" and then "a<br>b", while three breaks in a
                    // row end as two, since replace does not rescan its own output.
                    meaning = meaning.replace("\r\n", "<br>");
                    meaning = meaning.replace("^", "<br>");
                    meaning = meaning.replace("<br><br>", "<br>");
                    w.wordId = wordid;
                    w.word = word1;
                    w.meaning = meaning;
                    w.phonetic = meaning2;
                    w.audioFile = audiofile;
                    w.freeFlag = freeflag;
                    w.sentence = key;
                    w.imageName = imagefile;
                    w.imageUrl = imageurl;
                    w.exampleText = other;
                    w.exampleTranslation = others;
                    w.numberFlag = othercn;
                    w.category = word2;
                    w.sentenceIds = audionamesCh;
                    w.exampleSentences = word3;
                    w.usage = word4;
                    w.exampleTranslations = meaningsText;
                    w.exampleIds = audionamesText;
                    w.readScore = mythindex2;
                    w.readLevel = star1a;
                    w.writeScore = mythindex3;
                    w.writeLevel = star2b;
                    // The use scores depend on how many pages the word has: none gives -1 for all
                    // four, one page fills only the first pair, two or more fill both; getView
                    // reads the -1 marker for the third star.
                    if (queries.size() == 0) {
                        w.useScore1 = w.useLevel1 = w.useScore2 = w.useLevel2 = -1;
                    } else if (queries.size() == 1) {
                        w.useScore1 = star3c;
                        w.useLevel1 = star4d;
                        w.useScore2 = w.useLevel2 = -1;
                    } else {
                        w.useScore1 = star3c;
                        w.useLevel1 = star4d;
                        w.useScore2 = star5e;
                        w.useLevel2 = star6;
                    }
                    w.extra1 = word5;
                    w.extra2 = letters;
                    w.extra3 = calie;
                    w.extra4 = word6;
                    w.note1 = "";
                    w.note2 = "";
                    w.note3 = "";
                    w.note4 = "";
                    w.studyPages = review;
                    w.studyCount = master;
                    w.audioFile2 = audiofile2;

                    // The word's two audio files follow the same rule as page media: a url longer
                    // than two characters and a name not already listed.
                    if (audiourl.length() > 2 && !audioFiles.contains(audiofile)) {
                        enqueueDownload(audiourl, audioPath + audiofile);
                        audioFiles.add(audiofile);
                    }
                    if (audiourl2.length() > 2 && !audioFiles.contains(audiofile2)) {
                        enqueueDownload(audiourl2, audioPath + audiofile2);
                        audioFiles.add(audiofile2);
                    }

                    // These name and url lists are separated by "##" rather than CRLF, again
                    // paired by position.
                    if (audionamesCh != null && audionamesCh.trim().length() > 0 && audiourlsCh != null && audiourlsCh.trim().length() > 0) {
                        names = audionamesCh.split("##");
                        urls = audiourlsCh.split("##");
                        for (int j = 0; j < urls.length; j++) {
                            if (urls[j].length() > 2 && !audioFiles.contains(names[j])) {
                                enqueueDownload(urls[j], audioPath + names[j]);
                                audioFiles.add(names[j]);
                            }
                        }
                    }
                    if (audionamesText != null && audionamesText.trim().length() > 0 && audiourlsText != null && audiourlsText.trim().length() > 0) {
                        names = audionamesText.split("##");
                        urls = audiourlsText.split("##");
                        for (int j = 0; j < urls.length; j++) {
                            if (urls[j].length() > 2 && !audioFiles.contains(names[j])) {
                                enqueueDownload(urls[j], audioPath + names[j]);
                                audioFiles.add(names[j]);
                            }
                        }
                    }
                    MainApp.currentBook.currentUnit.m_wordlist.add(w);
                }
            }
            // The maximum is set only after the loop, once totalCount holds every download queued
            // for this reply.
            progressBar.setMax(totalCount);
            if (MainApp.currentBook.currentUnit.m_wordlist.size() > 0) {
                adapter = new WordAdapter(MainApp.currentBook.currentUnit.m_wordlist);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new ItemClickListener());
            } else {
                // With no words the title shows a placeholder text and no adapter or item listener
                // is set.
                titleView.setText("数据整理中...");
            }
            MainApp.currentBook.currentUnit.m_questionCount = questionCount;
            // When nothing was queued (totalCount 0) no download callback will ever arrive, so the
            // popup is closed here; otherwise the last download callback closes it.
            if (loadedCount >= totalCount) {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
            }
        }
    }

    // Downloads a file and closes the loading popup once every queued download has finished
    public final void enqueueDownload(String url, String filename) {
        // A target that canonicalises outside both folders, such as a name with "../" in it, is
        // skipped before it is counted, so it can never keep the popup open.
        if (!isInsideFolder(imagePath, filename) && !isInsideFolder(audioPath, filename)) {
            return;
        }
        // The count is raised before the task starts, so the total already includes this download
        // when any callback compares the two counters.
        totalCount++;
        new DownloadTask(new DownloadTask.ProgressListener() {
            @Override
            public void onPostExecute(String filename) {
                // Every callback advances the bar and loadedCount, whatever file it reports; only
                // the callback that brings loadedCount up to totalCount while the popup is still
                // open dismisses it and refreshes the list so rows pick up downloaded images.
                progressBar.setProgress(++loadedCount);
                if (loadedCount >= totalCount) {
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                        popupWindow = null;
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onProgressUpdate(Integer... progress) {
            }
        }).executeOnExecutor(ServerRequest.cachedExecutor, url, filename);
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first, and requires the
     * target to begin with the folder plus a separator: the folder itself or a sibling such as
     * ".../img2/a" for base ".../img" is rejected, and an IOException counts as outside.
     */
    private static boolean isInsideFolder(String folder, String path) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Stores the chosen index on the unit for the next screen, then picks the destination from the
     * mode: 1 goes to the read screen, 2 to the write screen, and 0 or any other value, including
     * 3 from the Read button, to the main word screen; the mode buttons pass 0 and a list tap
     * passes the row position.
     */
    public static void startStudy(WordList fragment, int wordIndex) {
        fragment.activity.closeOpenWindows();
        MainApp.currentBook.currentUnit.StudyingIndex = wordIndex;
        int next;
        switch (MainApp.settings.mode) {
            default:
            case 0:
                next = R.id.id_wordmain;
                break;
            case 1:
                next = R.id.id_wordread;
                break;
            case 2:
                next = R.id.id_wordwrite;
                break;
        }
        fragment.activity.navController.navigate(next, null, null);
    }

    /**
     * Adapts the list reference passed in, which is the unit's own m_wordlist, so
     * notifyDataSetChanged shows the current contents; a null list gives a count of 0.
     */
    public class WordAdapter extends BaseAdapter {
        public final ArrayList<WordItem2> items;

        public WordAdapter(ArrayList<WordItem2> list) {
            items = list;
        }

        @Override
        public int getCount() {
            if (items != null) return items.size();
            return 0;
        }

        @Override
        public Object getItem(int index) {
            return items.get(index);
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        /**
         * Caches a row's child views in the row's tag so recycled rows skip the findViewById
         * calls.
         */
        public class ViewHolder {
            public ImageView playButton, star1, star2, star3, wordImage;
            public TextView wordText, meaningText;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated and its holder built only when there is no recycled view to
            // reuse.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_wordlist, parent, false);
                holder = new ViewHolder();
                holder.playButton = convertView.findViewById(R.id.ivclickplay);
                holder.wordText = convertView.findViewById(R.id.tvWord);
                holder.meaningText = convertView.findViewById(R.id.tvWordcn);
                holder.star1 = convertView.findViewById(R.id.ivStar1);
                holder.star2 = convertView.findViewById(R.id.ivStar2);
                holder.star3 = convertView.findViewById(R.id.ivStar3);
                holder.wordImage = convertView.findViewById(R.id.ivWord);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            WordItem2 item = items.get(position);
            holder.wordText.setText(item.word);

            String meaning;
            // Pipes and <br> breaks become spaces and the phonetic is put in front before HTML
            // parsing; phonetic "[a]" with meaning "x|y<br>z" shows as "[a]x y z".
            meaning = item.meaning.replace("|", " ");
            meaning = item.phonetic + meaning.replace("<br>", " ");
            holder.meaningText.setText(Html.fromHtml(meaning));

            // Cleared first so a recycled row never keeps the previous row's picture while loading
            // or when this word has no image.
            holder.wordImage.setImageDrawable(null);
            if (!TextUtils.isEmpty(item.imageName) && !TextUtils.isEmpty(item.imageUrl)
                    && isInsideFolder(imagePath, imagePath + item.imageName)) {
                String filename = imagePath + item.imageName;
                File file = new File(filename);
                // A missing path, a non-file or a zero-length file is fetched again by
                // BitmapLoadTask from the word's image url into the same file name, and the
                // callback sets the bitmap on the captured view.
                boolean dl = !file.exists() || !file.isFile() || file.length() <= 0;
                if (dl) {
                    final ImageView wordImage = holder.wordImage;
                    new BitmapLoadTask(new BitmapLoadTask.BitmapLoadCallback() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap) {
                            wordImage.setImageBitmap(bitmap);
                        }
                    }, true).executeOnExecutor(ServerRequest.cachedExecutor, item.imageUrl, filename);
                } else {
                    // An existing file is decoded directly on the calling thread.
                    holder.wordImage.setImageBitmap(BitmapFactory.decodeFile(filename));
                }
            }

            // The first two stars light at a read or write level of 3 or more.
            if (item.readLevel >= 3) {
                holder.star1.setImageResource(R.drawable.ic_star_on);
            } else {
                holder.star1.setImageResource(R.drawable.ic_star_off);
            }
            if (item.writeLevel >= 3) {
                holder.star2.setImageResource(R.drawable.ic_star_on);
            } else {
                holder.star2.setImageResource(R.drawable.ic_star_off);
            }
            // A level of -1 means there was no page for it; without pages the third star follows the first two
            if (item.useScore1 != -1 || item.useScore2 != -1) {
                if (item.useScore1 < 0 || item.useScore1 >= 3) {
                    if (item.useScore2 < 0 || item.useScore2 >= 3) {
                        holder.star3.setImageResource(R.drawable.ic_star_on);
                    } else holder.star3.setImageResource(R.drawable.ic_star_off);
                } else holder.star3.setImageResource(R.drawable.ic_star_off);
            } else {
                if (item.readLevel < 3 || item.writeLevel < 3)
                    holder.star3.setImageResource(R.drawable.ic_star_off);
                else
                    holder.star3.setImageResource(R.drawable.ic_star_on);
            }

            // The tag carries the full audio path, which the shared listener reads back on a tap.
            holder.playButton.setOnClickListener(playClickListener);
            holder.playButton.setTag(audioPath + item.audioFile);
            updateImageLevel(holder.playButton);
            return convertView;
        }
    }

    public class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // mediaPlayer is null after onDestroyView, so taps then do nothing.
            if (mediaPlayer == null) return;
            String filename = (String) v.getTag();
            File f = new File(filename);
            // A missing or empty audio file makes the tap do nothing, leaving any current playback
            // running.
            if (f.exists() && f.length() > 0) {
                // The button of the audio being interrupted gets its level updated before the
                // player is paused and switched to the new file.
                if (mediaPlayer.isPlaying()) {
                    updateImageLevel(playingImage);
                    mediaPlayer.pause();
                }
                playingImage = (ImageView) v;
                // reset is needed before setDataSource can be called on a player that was already
                // used; prepare runs synchronously before start.
                mediaPlayer.reset();
                try {
                    mediaPlayer.setDataSource(filename);
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                mediaPlayer.start();
            }
        }
    }

    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The menu is ignored while loading and when the book has no units list.
            if (popupWindow != null) {
                return;
            }
            if (MainApp.currentBook.units == null) {
                return;
            }
            activity.closeOpenWindows();
            new EnableModeClickListener(activity).show();
        }
    }

    public class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Taps are ignored while loading; otherwise the tapped row's position becomes the
            // studying index.
            if (popupWindow != null) {
                return;
            }
            startStudy(WordList.this, position);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The popup is dismissed so it does not stay over the activity after the view is gone.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        // The player is stopped if playing, released and nulled, so later taps on recycled rows
        // return early in PlayClickListener.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}

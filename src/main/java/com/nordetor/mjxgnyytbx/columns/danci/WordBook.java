/*
 * Shows one page of 20 words from the current unit's word book and lets the user play each word's
 * audio or open a study, follow-along or dictation screen. onViewCreated sets up the book's audio
 * and image folders, the shared MediaPlayer and the buttons, then calls loadWordPage. loadWordPage
 * either slices the page from the cached MainApp.currentBook.currentUnit.m_wordlist or shows a
 * loading popup and sends request 103. onResult parses the reply, appends the words to that list,
 * queues audio downloads and shows the page. The popup stays up until every queued download
 * finishes, and item clicks are ignored while it is up; the chosen page, index and mode reach
 * later screens through fields on MainApp.
 */
package com.nordetor.mjxgnyytbx.columns.danci;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;

import auth.model.WordItem2;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.BitmapLoadTask;
import app.agreement.dialog.policy.ui.DownloadTask;
import app.agreement.dialog.policy.ui.ServerRequest;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;
import util.ExerciseUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Paging state lives on MainApp.currentBook.currentUnit rather than here: StudyingPage is 1-based,
 * wordcount is the server's total and m_wordlist caches every page fetched so far, in order from
 * page 1.
 */
public class WordBook extends BaseFragment{
    public ListView wordListView;
    public LayoutInflater inflater;
    public WordAdapter wordAdapter;
    public MediaPlayer mediaPlayer;
    public ImageView playingIcon;
    public String audioDir, imageDir;
    /**
     * Holds the file names already present in audioDir plus every name queued for download since
     * then, so each audio file is fetched at most once per view.
     */
    public List<String> loadedKeys;
    public TextView titleText, prevPageView, nextPageView;
    public AudioClickListener playClickListener;
    /**
     * Incremented by downloadFile when a download is queued, while loadedCount is incremented when
     * one finishes; onResult resets both to 0 before parsing a reply.
     */
    public int pendingCount=0;
    public int loadedCount=0;
    public ProgressBar loadingBar;
    public static final int NONE = 0;

    /**
     * Turns a page-relative row into an index into the whole word list, using 20 rows per page;
     * for example, row 5 on page 3 gives (3-1)*20+5 = 45.
     */
    public static void startWordMain(WordBook fragment, int i)
    {
        fragment.activity.closeOpenWindows();
        BookInfo.UnitInfo unit = MainApp.currentBook.currentUnit;
        unit.StudyingIndex = (unit.StudyingPage-1)*20 + i;
        fragment.activity.navController.navigate(R.id.id_wordmain, null, null);
    }

    @Override
    public void onDestroyView() {
        // Both objects are nulled after release, and other code tests for that: AudioClickListener
        // returns early without a player, and download callbacks only dismiss a popup that is
        // still non-null.
        super.onDestroyView();
        if(popupWindow!=null){
            popupWindow.dismiss();
            popupWindow=null;
        }
        if(mediaPlayer!=null){
            mediaPlayer.release();
            mediaPlayer=null;
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept because WordAdapter.getView inflates its rows with it.
        this.inflater = inflater;
        this.text = "WordBook";
        return inflater.inflate(R.layout.fragment_wordbook, container, false);
    }

    /**
     * Either serves the current page from the cache or requests it from the server. The cache is
     * used only when canStudy is false, a list exists and the page lies within the pages the list
     * already covers; for example, 45 cached words give pageCount 3, so pages 1 to 3 come from
     * memory and page 4 is fetched and appended. In every other case the list is replaced with an
     * empty one and the page resets to 1.
     */
    public final void loadWordPage(){
        boolean loadData = true;
        // 当前页已缓存时直接显示，否则重新从服务器加载
        if(!MainApp.currentBook.canStudy && MainApp.currentBook.currentUnit.m_wordlist!=null)
        {
            if(MainApp.currentBook.currentUnit.StudyingPage
                    <=pageCount(MainApp.currentBook.currentUnit.m_wordlist.size(), 20)){
                loadData = false;
            }
        }else{
            // Cleared before it is dropped, so a stale list cannot supply rows to the fresh load.
            if(MainApp.currentBook.currentUnit.m_wordlist!=null){
                MainApp.currentBook.currentUnit.m_wordlist.clear();
                MainApp.currentBook.currentUnit.m_wordlist.trimToSize();
                MainApp.currentBook.currentUnit.m_wordlist = null;
            }
            MainApp.currentBook.currentUnit.m_wordlist = new ArrayList<>();
            MainApp.currentBook.currentUnit.StudyingPage = 1;
        }
        if(loadData) {
            // Any earlier popup is closed first so only one is on screen; a non-null popupWindow
            // also makes ItemClickListener ignore row clicks until loading ends.
            if(popupWindow!=null){
                popupWindow.dismiss();
            }
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(false);
            popupWindow.setOutsideTouchable(false);
            // The popup takes no touches, so it only displays progress and never blocks or
            // captures input.
            popupWindow.setTouchable(false);
            View inflate = View.inflate(this.getContext(), R.layout.popwindow_loading, null);
            loadingBar = inflate.findViewById(R.id.pbLoading);
            // Starts empty; onResult sets its maximum to the number of queued downloads, and each
            // finished download advances it by one.
            loadingBar.setProgress(0);
            popupWindow.setContentView(inflate);
            popupWindow.showAtLocation(this.getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

            ServerRequest serverRequest = new ServerRequest(this.activity);
            String funcid = String.valueOf(103);
            String pageindex = String.valueOf(MainApp.currentBook.currentUnit.StudyingPage);
            String pagesize = String.valueOf(20);
            // The request carries the function id, the current page and a page size of 20, and
            // signParams is called only after all three are in the map. The reply is handled in
            // onResult under id 103.
            HashMap<String,String> params = ExerciseUtils.pairMap("funcid",funcid,"pageindex",pageindex);
            params.put("pagesize", pagesize);
            serverRequest.signParams(params);
            serverRequest.mode=1;
            serverRequest.url="https://app.vendor.example/v3/wordbook/getwordbook";
            serverRequest.executeOnExecutor(ServerRequest.cachedExecutor);
        } else{
            // Copies just this page's slice of the cache; for example, page 2 of a 33-word list
            // covers indices 20 to 32, so 13 rows.
            if(MainApp.currentBook.currentUnit.m_wordlist.size()!=0) {
                ArrayList<WordItem2> items = new ArrayList<>();
                for (int i = (MainApp.currentBook.currentUnit.StudyingPage - 1) * 20;
                     i < Math.min(MainApp.currentBook.currentUnit.StudyingPage * 20, MainApp.currentBook.currentUnit.m_wordlist.size());
                     i++) {
                    items.add(MainApp.currentBook.currentUnit.m_wordlist.get(i));
                }
                showWords(items);
            }else{
                // Reached when the cache is in use but holds no words, so both page links are
                // hidden.
                titleText.setText("您尚未添加单词到单词本。");
                prevPageView.setVisibility(View.INVISIBLE);
                nextPageView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onResult(int id, String message, JSONArray joResult, String img,byte[] filedata) {
        if(id== 103){
            // Counters and the bar are reset before any download can be queued for this page.
            this.pendingCount = 0;
            this.loadedCount = 0;
            loadingBar.setProgress(0);
            ArrayList<WordItem2> loadedUnits = new ArrayList<>();
            if(joResult!=null){
                int page = joResult.optInt(0,0);
                int pagesize = joResult.optInt(1,20);
                MainApp.currentBook.currentUnit.wordcount = joResult.optInt(2,0);
                int num_one_page = joResult.optInt(3,0);
                JSONArray words = joResult.optJSONArray(4);
                // Rows are appended only when the reply is for the page now shown and the list has
                // not yet reached that page's end. For example, with page 2, page size 20 and 13
                // rows, rows are added only while the list is shorter than 33, so a repeated reply
                // for the same page adds nothing.
                if(words!=null && MainApp.currentBook.currentUnit.wordcount >0 && num_one_page>0 &&
                        MainApp.currentBook.currentUnit.StudyingPage == page && MainApp.currentBook.currentUnit.m_wordlist.size()<((MainApp.currentBook.currentUnit.StudyingPage-1)*pagesize +num_one_page)){
                    // Each row is a positional array; missing fields fall back to 0 or an empty
                    // string.
                    for(int i=0;i<words.length();i++){
                        JSONArray one = words.optJSONArray(i);
                        int wordid = one.optInt(0,0);
                        String word = one.optString(2,"");
                        String wordcn = one.optString(3,"");
                        String partOfSpeech = one.optString(4,"");
                        String audio = one.optString(5, "");
                        String audioUrl = one.optString(6, "");
                        String word_audio = one.optString(7, "");
                        String word_audioUrl = one.optString(8, "");
                        String audio_uk = one.optString(9, "");
                        String audioUrl_uk = one.optString(10, "");
                        String word_image = one.optString(11, "");
                        String wordImageUrl = one.optString(12, "");
                        String imageFileName = one.optString(15, "");
                        String phonetic = one.optString(16, "");
                        String audioName = one.optString(17, "");
                        String phoneticUs = one.optString(18, "");
                        String phoneticUk = one.optString(19, "");
                        String sentences = one.optString(20, "");
                        String sentenceTranslations = one.optString(21, "");
                        String sentenceCn = one.optString(22, "");
                        String extraCn = one.optString(23, "");
                        String examples = one.optString(24, "");
                        String examplesTrans = one.optString(25, "");
                        String sentenceAudio = one.optString(26, "");
                        String sentenceAudioName = one.optString(27, "");
                        String sentenceImage = one.optString(28, "");
                        String sentenceExtra = one.optString(29, "");
                        int level = one.optInt(30, 0);
                        int flag = one.optInt(31, 0);
                        String combine = one.optString(32, "");
                        String exampleAudio = one.optString(36, "");
                        String exampleImage = one.optString(37, "");
                        String exampleExtra = one.optString(38, "");
                        String exampleTrans = one.optString(39, "");
                        String exampleNote = one.optString(40, "");
                        // The meaning is turned into HTML line breaks: CRLF and "^" both become
                        // "<br>", and doubled breaks then merge, so "a\r\n^b" becomes "a<br><br>b"
                        // and then "a<br>b".
                        wordcn = wordcn.replace("\r\n","<br>");
                        wordcn = wordcn.replace("^","<br>");
                        wordcn = wordcn.replace("<br><br>","<br>");
                        WordItem2 loadedUnit = new WordItem2();
                        loadedUnit.wordId=wordid;
                        loadedUnit.word=word;
                        loadedUnit.meaning=wordcn;
                        loadedUnit.partOfSpeech=partOfSpeech;
                        loadedUnit.imageFileName=imageFileName;
                        loadedUnit.phonetic=phonetic;
                        loadedUnit.audioName=audioName;
                        loadedUnit.extraCn=extraCn;
                        loadedUnit.examples=examples;
                        loadedUnit.phoneticUs=phoneticUs;
                        loadedUnit.phoneticUk=phoneticUk;
                        loadedUnit.sentences =sentences;
                        loadedUnit.sentenceCn =sentenceCn;
                        loadedUnit.sentenceAudio = sentenceAudio;
                        loadedUnit.sentenceAudioName = sentenceAudioName;
                        loadedUnit.sentenceImage = sentenceImage;
                        loadedUnit.sentenceExtra = sentenceExtra;
                        loadedUnit.level = level;
                        loadedUnit.flag = flag;
                        loadedUnit.exampleAudio = exampleAudio;
                        loadedUnit.exampleImage = exampleImage;
                        loadedUnit.exampleExtra = exampleExtra;
                        loadedUnit.exampleTrans = exampleTrans;
                        loadedUnit.exampleNote = exampleNote;
                        loadedUnit.audioFile = audio;
                        loadedUnit.audioFile2 = word_audio;
                        loadedUnit.unitCode = audio_uk;
                        loadedUnit.unitTitle = audioUrl_uk;
                        loadedUnit.imageName = word_image;
                        loadedUnit.imageUrl = wordImageUrl;
                        // A file is queued only if its URL is longer than 2 characters, its name
                        // is not already known, and it resolves inside audioDir. The name is
                        // recorded at once, so later rows that share the file do not queue it
                        // again.
                        if (audioUrl.length() > 2 && !loadedKeys.contains(audio) && isInsideDir(audioDir, audio)) {
                            downloadFile(audioUrl, audioDir+ audio);
                            loadedKeys.add(audio);
                        }
                        if (word_audioUrl.length() > 2 && !loadedKeys.contains(word_audio) && isInsideDir(audioDir, word_audio)) {
                            downloadFile(word_audioUrl, audioDir+ word_audio);
                            loadedKeys.add(word_audio);
                        }
                        //下载以##分隔的语句音频
                        if(sentences!=null && sentences.trim().length()>0 && sentenceTranslations!=null &&
                                sentenceTranslations.trim().length()>0){
                            // After splitting on "##", file names and URLs pair up by position;
                            // for example, "a.mp3##b.mp3" with "u1##u2" queues two downloads. The
                            // loop runs over the URL list.
                            String[] sentenceArr = sentences.split("##");
                            String[] sentenceTransArr = sentenceTranslations.split("##");
                            for(int j=0;j<sentenceTransArr.length;j++){
                                if (sentenceTransArr[j].length() > 2 && !loadedKeys.contains(sentenceArr[j]) && isInsideDir(audioDir, sentenceArr[j])) {
                                    downloadFile(sentenceTransArr[j], audioDir+ sentenceArr[j]);
                                    loadedKeys.add(sentenceArr[j]);
                                }
                            }
                        }
                        //下载以##分隔的句型音频
                        if(examples!=null && examples.trim().length()>0 && examplesTrans!=null &&
                                examplesTrans.trim().length()>0){
                            String[] examplesArr = examples.split("##");
                            String[] examplesTransArr = examplesTrans.split("##");
                            // Example audio follows the same scheme as sentence audio: names are
                            // in examples, URLs in examplesTrans, matched by position after the
                            // "##" split.
                            for(int j=0;j<examplesTransArr.length;j++){
                                if (examplesTransArr[j].length() > 2 && !loadedKeys.contains(examplesArr[j]) && isInsideDir(audioDir, examplesArr[j])) {
                                    downloadFile(examplesTransArr[j], audioDir+ examplesArr[j]);
                                    loadedKeys.add(examplesArr[j]);
                                }
                            }
                        }
                        loadedUnit.relatedWords=new ArrayList<>();
                        // Appending to the unit's cache is what lets later loadWordPage calls show
                        // this page without another request.
                        MainApp.currentBook.currentUnit.m_wordlist.add(loadedUnit);

                        loadedUnits.add(loadedUnit);
                    }
                }
            }
            // With canStudy false, the next loadWordPage call for a page the list already covers
            // uses the cache.
            MainApp.currentBook.canStudy = false;
            showWords(loadedUnits);
            // The maximum can only be set after parsing, because only then does pendingCount hold
            // every download queued for this page.
            loadingBar.setMax(pendingCount);
            // When nothing was queued, both counts are 0 and the popup closes here; otherwise the
            // last download callback closes it.
            if(loadedCount >= pendingCount && this.popupWindow!=null){
                popupWindow.dismiss();
                popupWindow=null;
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.activity.setTitles(MainApp.currentBook.hintSelectBook, "单词本");
        // The mode is reset to 0 on every view creation; the follow and dictation buttons set it
        // again before navigating.
        MainApp.settings.mode=0;
        // The audio path is built from MainApp.filesDirPath, "/book", the current book and
        // "/audio/", and the image path is built the same way with "/img/".
        audioDir = ExerciseUtils.appendIntAndString(new StringBuilder().append(MainApp.filesDirPath).append("/book"), MainApp.currentBook.curBook, "/audio/");
        // Seeding loadedKeys with the names already on disk keeps onResult from downloading them
        // again.
        loadedKeys = AppUtils.listFileNames(audioDir);
        imageDir = ExerciseUtils.appendIntAndString(new StringBuilder().append(MainApp.filesDirPath).append("/book"), MainApp.currentBook.curBook, "/img/");
        File file = new File(imageDir);
        if (!file.exists()) {
            // If the image folder cannot be created, setup stops here: no player, no button
            // listeners and no page load.
            if(!file.mkdirs()) {
                return;
            }
        }
        playClickListener = new AudioClickListener();
        // One player is shared by every row; playingIcon points at the play button of the row
        // being played.
        mediaPlayer = new MediaPlayer();
        // 设置 MediaPlayer 的相关监听
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // 判断 ImageView 是否为空
                if (playingIcon != null) {
                    // 播放准备完成后，将播放状态的 ImageView 图标等级置为 0
                    playingIcon.setImageLevel(0);
                }
            }});

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // 判断播放状态的 ImageView 是否为空
                if(playingIcon != null) {
                    // 播放完成后，更新播放状态的 ImageView 图标
                    updateImageLevel(playingIcon);
                }
            }});
        // These views come from rootView, so they must be looked up before loadWordPage and
        // showWords write to them.
        wordListView = rootView.findViewById(R.id.lvWords);
        titleText = rootView.findViewById(R.id.tvTitle);
        prevPageView = rootView.findViewById(R.id.tvPrepage);
        nextPageView = rootView.findViewById(R.id.tvNxtpage);
        titleText.setText("单词本");
        rootView.findViewById(R.id.btStudy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Study starts at row 0 of the current page, so StudyingIndex points at that
                // page's first word.
                if (MainApp.currentBook.currentUnit.m_wordlist != null && MainApp.currentBook.currentUnit.m_wordlist.size() > 0)
                {
                    startWordMain(WordBook.this,0);
                }
            }});
        rootView.findViewById(R.id.btFollow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainApp.currentBook.currentUnit.m_wordlist != null && MainApp.currentBook.currentUnit.m_wordlist.size() > 0)
                {
                    // settings.mode tells the next screen which mode to use. It was set back to 0
                    // when this view was created.
                    MainApp.settings.mode = 1;
                    activity.closeOpenWindows();
                    // Follow-along starts at the first word of the current page, the same index
                    // startWordMain gives for row 0.
                    MainApp.currentBook.currentUnit.StudyingIndex = (MainApp.currentBook.currentUnit.StudyingPage-1)*20;
                    activity.navController.navigate(R.id.id_wordread, null, null);
                }
            }});
        rootView.findViewById(R.id.btDictation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainApp.currentBook.currentUnit.m_wordlist != null && MainApp.currentBook.currentUnit.m_wordlist.size() > 0)
                {
                    // Dictation uses mode 2 and otherwise mirrors the follow-along button.
                    MainApp.settings.mode = 2;
                    activity.closeOpenWindows();
                    MainApp.currentBook.currentUnit.StudyingIndex = (MainApp.currentBook.currentUnit.StudyingPage-1)*20;
                    activity.navController.navigate(R.id.id_wordwrite, null, null);
                }
            }});
        // Called last, because loading writes to the title, page links and list found above.
        loadWordPage();
    }

    /**
     * A new adapter is built for each page. The page count comes from the server's total
     * wordcount, not from the cache; for example, 45 words give 3 pages, so page 3 hides the next
     * link and page 1 hides the previous link. An empty page shows the empty-book message instead.
     */
    public final void showWords(ArrayList<WordItem2> loadedUnits){
        if(loadedUnits.size()> 0){
            wordAdapter = new WordAdapter(loadedUnits);
            wordListView.setAdapter(wordAdapter);
            wordListView.setOnItemClickListener(new ItemClickListener());
            int pagecount = pageCount(MainApp.currentBook.currentUnit.wordcount, 20);
            titleText.setText(String.format(Locale.getDefault(),"单词本（%d/%d页）",
                    MainApp.currentBook.currentUnit.StudyingPage, pagecount));
            if(MainApp.currentBook.currentUnit.StudyingPage < pagecount){
                nextPageView.setVisibility(View.VISIBLE);
                nextPageView.setOnClickListener(new NextPageListener());
            }else{
                nextPageView.setVisibility(View.INVISIBLE);
            }
            if(MainApp.currentBook.currentUnit.StudyingPage> 1){
                prevPageView.setVisibility(View.VISIBLE);
                prevPageView.setOnClickListener(new PrevPageListener());
            }else{
                prevPageView.setVisibility(View.INVISIBLE);
            }
        } else{
            titleText.setText("您尚未添加单词到单词本。");
            prevPageView.setVisibility(View.INVISIBLE);
            nextPageView.setVisibility(View.INVISIBLE);
        }
    }

    public final void downloadFile(String url, String localPath){
        // Counted before the task starts, so by the time onResult sets the bar's maximum, every
        // download queued for this page is included.
        pendingCount++;
        DownloadTask downloadTask = new DownloadTask(new DownloadTask.ProgressListener() {
            @Override
            public void onProgressUpdate(Integer... progress) {

            }
            @Override
            public void onPostExecute(String result) {
                // Every finished task counts, whatever its result string. When the count reaches
                // pendingCount, the popup closes and the list is redrawn so rows can pick up the
                // new files; for example, with 3 queued, this happens on the third completion.
                loadedCount++;
                loadingBar.setProgress(loadedCount);
                if(loadedCount >= pendingCount && popupWindow!=null){
                    popupWindow.dismiss();
                    popupWindow=null;
                    wordAdapter.notifyDataSetChanged();
                }
            }
        });
        downloadTask.executeOnExecutor(ServerRequest.cachedExecutor, url, localPath);
    }

    /**
     * Wraps one page of words. getItem returns null, so click handling works from the row position
     * alone.
     */
    public class WordAdapter extends BaseAdapter{
        public final ArrayList<WordItem2> items;//词汇数据
        public WordAdapter(ArrayList<WordItem2> list) {
            items=list;
        }
        public class ViewHolder {
            public TextView wordText, chineseText;//英文和中文
            public LinearLayout starLayout;//词汇等级（几颗星）
            public ImageView playButton, wordImage;//播放按钮、图片
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }
        @Override
        public Object getItem(int position) {
            return null;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            //ViewHolder 保存在列表项 View 的 tag 中以便复用
            ViewHolder holder;
            // Rows are recycled: a new row is inflated only when there is none to reuse, and its
            // ViewHolder is kept in the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_wordlist, parent, false);
                holder = new ViewHolder();
                holder.playButton = convertView.findViewById(R.id.ivclickplay);
                holder.wordText = convertView.findViewById(R.id.tvWord);
                holder.chineseText = convertView.findViewById(R.id.tvWordcn);
                holder.starLayout = convertView.findViewById(R.id.llStar);
                holder.wordImage = convertView.findViewById(R.id.ivWord);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            //设置列表项数据
            WordItem2 item = items.get(position);
            holder.wordText.setText(item.word);
            // "|" and "<br>" both become spaces so the meaning fits on one line, prefixed by the
            // part of speech and rendered as HTML.
            String wordcn = item.meaning.replace("|"," ");
            holder.chineseText.setText(Html.fromHtml(item.partOfSpeech
                    + wordcn.replace("<br>"," ")));
            // The image and tag are cleared first, so a recycled row never keeps the previous
            // word's picture.
            holder.wordImage.setImageDrawable(null);
            holder.wordImage.setTag(null);
            if(!TextUtils.isEmpty(item.imageName) && !TextUtils.isEmpty(item.imageUrl)
                    && isInsideDir(imageDir, item.imageName)){
                String imageFilePath = imageDir+item.imageName;
                // The tag records which file this row is waiting for; the loader callback below
                // checks it so a result that arrives after the row has been reused for another
                // word is dropped.
                holder.wordImage.setTag(imageFilePath);
                File file = new File(imageFilePath);
                boolean needLoad = true;
                // A non-empty file already on disk is decoded directly; otherwise BitmapLoadTask
                // is given the URL and the local path.
                if(file.exists() && file.isFile() && file.length()>0){
                    needLoad = false;
                }
                if(needLoad){
                    ImageView imageView = holder.wordImage;
                    BitmapLoadTask imageLoadTask = new BitmapLoadTask(new BitmapLoadTask.BitmapLoadCallback() {
                        @Override
                        public void onBitmapLoaded(Bitmap result) {
                            if(imageFilePath.equals(imageView.getTag())) {
                                imageView.setImageBitmap(result);
                            }
                        }
                    },true);
                    imageLoadTask.executeOnExecutor(ServerRequest.cachedExecutor, item.imageUrl, imageFilePath);
                }else{
                    holder.wordImage.setImageBitmap(BitmapFactory.decodeFile(imageDir+item.imageName));
                }
            }
            // The star row is hidden for the unit whose _id is -100.
            if (MainApp.currentBook.currentUnit._id == -100) {
                holder.starLayout.setVisibility(View.GONE);
            }
            holder.playButton.setOnClickListener(playClickListener);
            // The play button's tag holds the full path of the word's audioFile;
            // AudioClickListener reads it back to choose what to play.
            holder.playButton.setTag(audioDir+item.audioFile);
            updateImageLevel(holder.playButton);
            return convertView;
        }
    }

    /**
     * Keeps a file name from pointing outside its folder. Canonical paths resolve ".." and links,
     * and the target must lie below the base plus a separator. For example, dir "/f/book1/audio/"
     * with name "../img/a.png" gives "/f/book1/img/a.png", which is not under "/f/book1/audio/",
     * so the answer is false. An IOException also gives false, so that file is skipped.
     */
    private static boolean isInsideDir(String dir, String name) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(dir + name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Rounds up the division of total by pmax: 45 and 20 give 2 plus 1 = 3, 40 gives exactly 2,
     * and 0 gives 0.
     */
    public final int pageCount(int total, int pmax){
        int count = 0;
        if(total == 0){
            count = 0;
        } else{
            int mod = total%pmax;
            if(mod==0){
                count= total/pmax;
            } else{
                count= total/pmax +1;
            }
        }
        return count;
    }

    public class ItemClickListener implements AdapterView.OnItemClickListener{
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long itemid) {
            // Clicks are ignored while the loading popup is up. The position is relative to the
            // page, and startWordMain adds the page offset.
            if (popupWindow == null)
            {
                startWordMain(WordBook.this, position);
            }
        }
    }

    public class NextPageListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            // The page is advanced first and the next page loaded only if it is still within the
            // total page count from wordcount.
            MainApp.currentBook.currentUnit.StudyingPage++;
            if(MainApp.currentBook.currentUnit.StudyingPage <=
                    pageCount(MainApp.currentBook.currentUnit.wordcount, 20)){
                loadWordPage();
            }
        }
    }

    public class PrevPageListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            // The page is moved back first and the previous page loaded only if it is still at
            // least 1.
            MainApp.currentBook.currentUnit.StudyingPage--;
            if(MainApp.currentBook.currentUnit.StudyingPage >0){
                loadWordPage();
            }
        }
    }

    public class AudioClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            // The player is released and nulled in onDestroyView, so a late click then does
            // nothing.
            if(mediaPlayer == null) {
                return;
            }
            // 获取需要播放的Path
            String filePath = (String) view.getTag();
            // 获取音频文件
            File file = new File(filePath);
            // 判断文件是否存在且不为空
            if(file.exists() && file.length()>0) {
                // 判断播放器是否已经启动
                if(mediaPlayer.isPlaying()) {
                    // 如果有上一条音频正在播放，则将上一条播放暂停,并更新播放图标
                    updateImageLevel(playingIcon);
                    mediaPlayer.pause();
                }
                // 播放所点击的音频
                playingIcon = (ImageView) view;
                // reset returns the player to its idle state, where setDataSource can be called
                // again. prepare runs synchronously, and the OnPreparedListener then sets the icon
                // level to 0; on completion, updateImageLevel is applied to the same icon. If
                // loading fails, the error is only printed and playingIcon still points at the
                // clicked button.
                mediaPlayer.reset();
                try {
                    mediaPlayer.setDataSource(filePath);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


}

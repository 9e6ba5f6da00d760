/*
 * Runs a spelling exercise for the current word of the current unit: it shows the word as blanks
 * together with its meaning, phonetic and a shuffled grid of letter tiles. Tapping a tile fills
 * the first blank, and the clear and delete buttons edit the text. The OK button, or leaving
 * through the next button, calls checkAnswer, which scores the word. The display string in
 * wordText, attemptCount and answerChecked are shared by every listener. checkAnswer keeps a
 * better score on the word, may submit it to the server and calls refreshStats to update the unit
 * totals and stars. Moving to another word changes unit.StudyingIndex and navigates, so each word
 * gets a fresh view of this fragment.
 */
package com.nordetor.mjxgnyytbx.columns.word;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.navigation.NavController;

import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.ui.ServerRequest;
import app.dictation.playback.EnableModeClickListener;
import auth.model.WordItem2;
import util.ExerciseUtils;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;
import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;

/**
 * One instance serves one word; the unit and its list are captured at construction and the word is
 * picked by unit.StudyingIndex when the view is built.
 */
public class WordWrite extends BaseFragment {

    // 当前单元
    public final BookInfo.UnitInfo unit;
    // 输入次数
    public int attemptCount;

    // 单元词汇列表
    public final ArrayList<WordItem2> wordList;
    // 当前学习的词汇
    public WordItem2 currentWord;
    // 词汇显示
    public TextView wordText;
    // 音频播放器
    public MediaPlayer mediaPlayer;
    // 正在播放的音频关联的ImageView ID
    public int playingViewId;
    /**
     * Hidden on the first word; each tap steps StudyingIndex back by one.
     */
    public Button prevButton;
    /**
     * Its label, chosen in onViewCreated, decides what NavClickListener does on tap.
     */
    public Button nextButton;
    // 盾牌区
    public LinearLayout shieldLayout;
    /**
     * Hidden until checkAnswer fills in the score and comment and shows it.
     */
    public LinearLayout scoreLayout;
    public TextView scoreText;   // 大大的得分
    public TextView commentText; // 得分评语
    /**
     * The five shields are drawn filled up to the star level of the last checked score.
     */
    public ImageView shieldView1;
    public ImageView shieldView2;
    public ImageView shieldView3;
    public ImageView shieldView4;
    public ImageView shieldView5;
    /**
     * Shows the best stored writeScore divided by 10, for example 625 shows as 62.5.
     */
    public LinearLayout hisScoreLayout;
    public TextView hisScoreText;
    /**
     * Two characters per letter, "_ " each, so "cat" gives "_ _ _ " of length 6. Letter i always
     * sits at index 2i with a space after it; the tile, delete and check code all rely on this
     * layout.
     */
    public String blankTemplate;
    // 用于服务器请求的 ID
    public String pendingRequestId;
    // 答案已检查
    public boolean answerChecked;
    // 星星
    public ImageView starView1;
    /**
     * starView2 follows writeLevel and starView3 follows the usage levels, both set in
     * refreshStats.
     */
    public ImageView starView2;
    public ImageView starView3;

    /**
     * Its text doubles as state: a tap reveals the word only while it reads "点此偷看", and
     * RevealTimer puts that text back.
     */
    public TextView spyText;
    /**
     * Built with a 3000 ms span and a 3000 ms interval, so only onFinish does any work.
     */
    public RevealTimer revealTimer;

    /**
     * Reads MainApp.currentBook.currentUnit when the fragment is created, so the current unit must
     * be set before navigating here.
     */
    public WordWrite() {
        unit = MainApp.currentBook.currentUnit;
        wordList = unit.m_wordlist;
    }

    /**
     * Stops and releases the player and nulls the field, so AudioClickListener returns early
     * afterwards. It also cancels the peek timer so onFinish does not write to a discarded view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (revealTimer!=null) revealTimer.cancel();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Sets the inherited text field to "WordWrite"; all view wiring is done later in
        // onViewCreated through rootView.
        text = "WordWrite";
        return inflater.inflate(R.layout.fragment_wordwrite, container, false);
    }

    /**
     * Builds the whole screen in order: it fixes the word index, sets up audio, the title and nav
     * labels, the letter tiles, meaning and phonetic, the word-book button, stars and best score,
     * the audio icons, the edit buttons and the peek label.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Temporary titles; they are replaced below by the unit name and the word once currentWord
        // is known.
        activity.setTitles(MainApp.currentBook.hintSelectBook, MainApp.currentBook.noBookHint);

        // An index past the end, for example after 下一个 on the last word, wraps back to the first
        // word.
        if (unit.StudyingIndex >= wordList.size()) {
            unit.StudyingIndex = 0;
        }

        // One player per view, released in onDestroyView. The icon tied to playingViewId has its
        // image level changed on prepare and on completion.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                ((ImageView) rootView.findViewById(playingViewId)).setImageLevel(0);
            }
        });
        // set listener to know when the audio finishes
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Completion can arrive after the view is destroyed; the destroyed flag stops it
                // from touching the views.
                if(destroyed) return;
                if (rootView != null) {
                    final ImageView imageView = rootView.findViewById(playingViewId);
                    if (imageView != null) {
                        updateImageLevel(imageView);
                    }
                }
            }
        });

        TextView wordTitle = rootView.findViewById(R.id.tvTitle);
        wordText = rootView.findViewById(R.id.tvWorden);
        TextView meaningText = rootView.findViewById(R.id.tvWordcn);
        TextView phoneticText = rootView.findViewById(R.id.tvPhonetic);
        final ImageView audioIcon0 = rootView.findViewById(R.id.ivAudio0);
        final ImageView audioIcon1 = rootView.findViewById(R.id.ivAudio1);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);

        // 盾牌区
        shieldLayout = rootView.findViewById(R.id.llShield);
        scoreLayout = rootView.findViewById(R.id.llScore);
        scoreText = rootView.findViewById(R.id.tvScore);
        commentText = rootView.findViewById(R.id.tvComment);
        shieldView1 = rootView.findViewById(R.id.ivShield1);
        shieldView2 = rootView.findViewById(R.id.ivShield2);
        shieldView3 = rootView.findViewById(R.id.ivShield3);
        shieldView4 = rootView.findViewById(R.id.ivShield4);
        shieldView5 = rootView.findViewById(R.id.ivShield5);

        hisScoreLayout = rootView.findViewById(R.id.llHisScore);
        hisScoreText = rootView.findViewById(R.id.tvHisScore);
        final LinearLayout letterLayout = rootView.findViewById(R.id.llLetters);
        TextView wordghTxt = rootView.findViewById(R.id.tvWordfrom);
        LinearLayout llStar = rootView.findViewById(R.id.llStar);

        starView1 = rootView.findViewById(R.id.ivStar1);
        starView2 = rootView.findViewById(R.id.ivStar2);
        starView3 = rootView.findViewById(R.id.ivStar3);

        // Each tile tap, delete and peek adds one attempt; checkAnswer lowers the score once
        // attempts reach the word length.
        attemptCount = 0; // 输入次数
        // Starts as already checked, so checkAnswer does nothing until the answer is edited. For
        // example, tapping 下一个 on an untouched word neither scores it nor overwrites its best
        // score.
        answerChecked = true;

        currentWord = wordList.get(unit.StudyingIndex);

        activity.setTitles(unit.unitname, currentWord.word);

        final AudioClickListener audioClickListener = new AudioClickListener();
        final NavClickListener navClickListener = new NavClickListener();

        // 顶部工具条
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                activity.navController.navigate(R.id.id_wordread, null, null);
            }
        });
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());

        // 标题中显示 当前单词的位置/总单词个数
        int cnt = unit.wordcount;
        String fmt;
        // A unit id of -100 is handled throughout as the word-book list: different title,
        // remove-button label, hidden stars and a different finish target.
        if (unit._id == -100)
            fmt = "单词本-拼写（第%d/%d个）";
        else
            fmt = "拼写（第%d/%d个）";
        // Shown as 1-based, for example index 0 of 20 gives "拼写（第1/20个）".
        wordTitle.setText(String.format(Locale.CHINESE, fmt, unit.StudyingIndex + 1, cnt));
        prevButton.setVisibility(unit.StudyingIndex == 0 ? View.INVISIBLE : View.VISIBLE);
        // 结束 or 下一个 appears in mode 2, for unit id 100, or when the word has no follow-up queries;
        // 结束 only on the last word. Otherwise 继续 leads on to the word's exercises.
        if (currentWord.queries != null) {
            nextButton.setText((MainApp.settings.mode == 2 || unit._id == 100 || currentWord.queries.size() <= 0) ?
                    (unit.StudyingIndex == cnt - 1 ? "结束" : "下一个") : "继续");
        }
        prevButton.setOnClickListener(navClickListener);
        nextButton.setOnClickListener(navClickListener);

        // Builds the blank template and the distinct letters of the word in order of first use.
        // For example "book" gives "_ _ _ _ " and [b, o, k]. An empty word gives an empty template
        // and no tiles.
        blankTemplate = "";
        int len = currentWord.word.length();
        String letter;
        if (len > 0) {
            StringBuilder blank = new StringBuilder();
            ArrayList<String> letters = new ArrayList<>();
            for (int i = 0; i < len; i++) {
                blank.append("_ ");
                // Letters keep their case, so a capital in the word shows up as a capital tile,
                // while the extra letters below are always lowercase.
                letter = currentWord.word.substring(i, i + 1);
                if (!letters.contains(letter))
                    letters.add(letter);
            }
            blankTemplate = blank.toString();

            // Adds maxPage random extra letters only when letters + 2 * maxPage is below 26. For
            // example 3 letters with maxPage 4 gives 3 + 4 < 22, so 4 random letters are added for
            // 7 tiles. Otherwise every missing lowercase letter is added. The condition leaves
            // more unused lowercase letters than needed, so the loop can finish.
            if (letters.size() + MainApp.currentBook.maxPage < 26 - MainApp.currentBook.maxPage) {
                int maxSize = letters.size() + MainApp.currentBook.maxPage;
                // 增加一些随机字母
                while (letters.size() < maxSize) {
                    // 97 + random * 26 truncates to a char from 'a' to 'z'; duplicates are skipped
                    // and drawn again.
                    letter = String.valueOf((char) (97 + Math.random() * 26));
                    if (!letters.contains(letter))
                        letters.add(letter);
                }
            } else {
                // 补充所有字母
                for (int i = 0; i < 26; ++i) {
                    letter = String.valueOf((char) (97 + i));
                    if (!letters.contains(letter))
                        letters.add(letter);
                }
            }
            // 随机排序
            Collections.shuffle(letters);

            // Each tile is 44dp plus a 1dp margin on each side. Capacity is how many fit in the
            // screen width minus 12dp on each side. Rows come from capacity, and columns are then
            // spread evenly over those rows: 10 tiles with capacity 7 give 2 rows and 5 columns,
            // not 7 and 3.
            final int blockSize = getResources().getDimensionPixelSize(R.dimen.App_size_dp44);
            final int pageBlock = getResources().getDimensionPixelSize(R.dimen.App_size_dp1) * 2 + blockSize; // 44dp, margin=1
            // 根据 pageBlock 计算出一行可以容纳几个
            int capacity = (MainApp.screenWidth - getResources().getDimensionPixelSize(R.dimen.App_size_dp12) * 2) / pageBlock;
            // 计算需要几行|每行几个
            int rows = (int) Math.ceil((double) letters.size() / capacity);
            int cols = (int) Math.ceil((double) letters.size() / rows);

            LinearLayout row = null;
            TextView label;
            View.OnTouchListener letterTouchListener = new LetterTouchListener();
            for (int i = 0; i < letters.size(); i++) {
                // Starts a new centered row every cols tiles; the first tile always starts one, so
                // row is set before it is used.
                if (i % cols == 0) {
                    row = new LinearLayout(activity);
                    LinearLayout.LayoutParams params = ExerciseUtils.configureLayout(row, 0,
                            Gravity.CENTER, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.CENTER;
                    row.setLayoutParams(params);
                    letterLayout.addView(row);
                }

                // Each tile is a 44dp square with bold 18sp text and the shared touch listener,
                // which does the filling on release.
                label = new TextView(activity);
                label.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp44),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp44));
                params.gravity = Gravity.CENTER;
                params.setMargins(
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                label.setLayoutParams(params);
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                label.setText(letters.get(i));
                label.setTextColor(getResources().getColor(R.color.colorLightBlack));
                label.setBackgroundResource(R.drawable.gradual_blue);
                label.setOnTouchListener(letterTouchListener);
                row.addView(label);
            }
        }
        wordText.setText(blankTemplate);

        // A '|' in the stored meaning becomes an HTML line break, so each sense shows on its own
        // line.
        meaningText.setText(Html.fromHtml(currentWord.meaning.replace("|", "<br>")));

        phoneticText.setText(currentWord.phonetic);

        // The label and icon depend on the unit: remove for the word-book unit, add for any other.
        Button wordBookBtn = rootView.findViewById(R.id.btAddword);
        if (unit._id == -100) {
            // 显示 移出单词本按钮
            wordBookBtn.setText("移出单词本");
            Drawable topDrawable = getResources().getDrawable(R.drawable.ic_remove_word);
            topDrawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            wordBookBtn.setCompoundDrawables(null, topDrawable, null, null);
        } else {
            // 显示 加入单词本按钮
            wordBookBtn.setText("加入单词本");
            Drawable topDrawable = getResources().getDrawable(R.drawable.ic_add_word);
            topDrawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            wordBookBtn.setCompoundDrawables(null, topDrawable, null, null);
        }
        wordBookBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Words with an id of 0 or less send nothing. The request id is kept so onResult
                // ignores replies to older requests.
                if (currentWord.wordId > 0)
                    pendingRequestId = new ServerRequest(activity).addWord(String.valueOf(72), "0", String.valueOf(currentWord.wordId),
                            String.valueOf(unit._id), String.valueOf(MainApp.currentBook.curBook));
            }
        });

        // The word-book unit hides the stars and the best score. Other units show the best score
        // only once the word has a write level, then recount the unit stats.
        if (unit._id == -100) {
            // 隐藏星星，不显示本人最高得分
            llStar.setVisibility(View.GONE);
            hisScoreLayout.setVisibility(View.GONE);
            wordghTxt.setVisibility(View.INVISIBLE);
        } else {
            llStar.setVisibility(View.VISIBLE);
            wordghTxt.setVisibility(View.GONE);
            if (currentWord.writeLevel > 0) {
                DecimalFormat decimalFormat = new DecimalFormat("0.0");
                String hisScore = decimalFormat.format(currentWord.writeScore / 10f);
                String scoreStr = String.format(Locale.CHINESE, "本人最高得分：%s", hisScore);
                hisScoreText.setText(scoreStr);
                hisScoreLayout.setVisibility(View.VISIBLE);
            } else {
                hisScoreLayout.setVisibility(View.GONE);
            }
            refreshStats();
        }
        boolean exists;
        // 检查第一个发音音频文件是否存在
        String wordMp3 = MainApp.filesDirPath + "/book" + MainApp.currentBook.curBook + "/audio/" + currentWord.audioFile;
        File wordMp3File = new File(wordMp3);
        exists = wordMp3File.exists() && wordMp3File.isFile() && wordMp3File.length() > 0;
        if (exists) {
            // 文件存在，将文件路径保存在图标中
            audioIcon0.setTag(wordMp3);
            audioIcon0.setImageLevel(1);
            audioIcon0.setOnClickListener(audioClickListener);
        } else
            audioIcon0.setImageLevel(0);
        audioIcon0.setEnabled(exists);

        // 检查第二个发音音频文件是否存在
        String sentenceMp3 = MainApp.filesDirPath + "/book" + MainApp.currentBook.curBook + "/audio/" + currentWord.audioFile2;
        File sentenceMp3File = new File(sentenceMp3);
        exists = sentenceMp3File.exists() && sentenceMp3File.isFile() && sentenceMp3File.length() > 0;
        if (exists) {
            // 文件存在，将文件路径保存在图标中
            audioIcon1.setTag(sentenceMp3);
            audioIcon1.setImageLevel(1);
            audioIcon1.setOnClickListener(audioClickListener);
        } else
            audioIcon1.setImageLevel(0);
        audioIcon1.setEnabled(exists);

        // The score and shield areas stay invisible, keeping their space, until checkAnswer shows
        // them.
        shieldLayout.setVisibility(View.INVISIBLE);
        scoreLayout.setVisibility(View.INVISIBLE);

        // ActionTouchListener dispatches on the button text, so these three labels must match its
        // switch cases exactly.
        ActionTouchListener actionTouchListener = new ActionTouchListener();
        Button clearButton = rootView.findViewById(R.id.btClear);
        Button delButton = rootView.findViewById(R.id.btDel);
        Button okButton = rootView.findViewById(R.id.btOK);
        clearButton.setText("清空");
        okButton.setText("确定");
        delButton.setText("删除");
        clearButton.setOnTouchListener(actionTouchListener);
        delButton.setOnTouchListener(actionTouchListener);
        okButton.setOnTouchListener(actionTouchListener);

        spyText = rootView.findViewById(R.id.tvSpy);
        final RevealClickListener revealClickListener = new RevealClickListener();
        spyText.setOnClickListener(revealClickListener);
        // Created here but started only by a peek; restarting it on each peek keeps the word
        // visible for a full 3 seconds after the last tap.
        revealTimer = new RevealTimer(3000, 3000);
    }

    /**
     * Ignores taps when there is no word list; otherwise it plays the click sound and opens the
     * mode dialog.
     */
    public class MenuClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (wordList == null) return;
            activity.playClickSound();
            EnableModeClickListener dialog = new EnableModeClickListener(activity);
            dialog.show();
        }
    }

    /**
     * Counts down the peek window and then restores the peek label.
     */
    public class RevealTimer extends CountDownTimer {

        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()}
         *                          until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public RevealTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // The timer can fire after the view is gone; the destroyed flag and the null checks
            // keep it off the discarded views.
            if(destroyed) return;
            if (rootView != null && spyText!=null)
                spyText.setText("点此偷看");
        }
    }

    /**
     * Each peek counts as one attempt, so peeking lowers the score once attempts reach the word
     * length. Taps while the word is shown do nothing.
     */
    public class RevealClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (spyText.getText().equals("点此偷看")) {
                ++attemptCount;
                spyText.setText(currentWord.word);
                revealTimer.cancel();
                revealTimer.start();
            }
        }
    }

    /**
     * Ignores taps while something is playing. Otherwise it resets the player, loads the file path
     * from the icon's tag and prepares it synchronously. On IOException it logs and returns
     * without playing. The icon's id is stored so the completion listener can find it.
     */
    public class AudioClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (mediaPlayer == null || mediaPlayer.isPlaying()) return;

            String filePath = (String) v.getTag();
            if (filePath == null) return;

            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(filePath);
                mediaPlayer.prepare(); // might take long! (for buffering, etc)
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            mediaPlayer.start();
            playingViewId = v.getId();
        }
    }

    /**
     * Prev steps the index back, never below 0. It goes to id_wordmain, or in mode 2 reopens this
     * screen for the earlier word. Next acts on its current label.
     */
    public class NavClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            NavController navController;
            if (view == prevButton) {
                activity.playClickSound();
                if (unit.StudyingIndex > 0)
                    unit.StudyingIndex--;
                navController = activity.navController;
                navController.navigate(MainApp.settings.mode != 2 ? R.id.id_wordmain : R.id.id_wordwrite, null, null);
                return;
            } else if (view == nextButton) {
                activity.playClickSound();
                // Dispatches on the label chosen in initView. When currentWord.queries is null,
                // this code sets no label.
                switch (nextButton.getText().toString()) {
                    // Scores any unchecked edit, then goes to the word-book list for unit -100 or
                    // to the finish screen for other units.
                    case "结束":
                        checkAnswer(WordWrite.this);
                        if (unit._id == -100)
                            navController = activity.navController;
                        else
                            navController = activity.navController;
                        navController.navigate(unit._id == -100 ? R.id.id_wordbook : R.id.id_wordfinish, null, null);
                        break;
                    // Scores, then moves on; in mode 2 this same screen reopens for the next word.
                    case "下一个":
                        checkAnswer(WordWrite.this);
                        unit.StudyingIndex++;
                        navController = activity.navController;
                        navController.navigate(MainApp.settings.mode != 2 ? R.id.id_wordmain : R.id.id_wordwrite, null, null);
                        break;
                    // Scores, resets the word's query index and opens exercise screen 1 or 2 from
                    // the first query's page number. Any other page number stays on this screen.
                    case "继续":
                        checkAnswer(WordWrite.this);
                        if (currentWord.queries.size() > 0) {
                            currentWord.queryIndex = 0;
                            int pageNo = currentWord.queries.get(0).pageNumber;
                            if (pageNo == 1)
                                navController = activity.navController;
                            else if (pageNo == 2)
                                navController = activity.navController;
                            else
                                return;
                            navController.navigate(pageNo == 1 ? R.id.id_wordexercise1 : R.id.id_wordexercise2, null, null);
                        }
                        break;
                    default:
                }
            }
        }
    }

    /**
     * Press and release only swap the button background. The action runs on release or cancel, and
     * returning true consumes every event, so no click listener on these buttons would fire.
     */
    public class ActionTouchListener implements View.OnTouchListener {

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.gradual_yellow_d);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                view.setBackgroundResource(R.drawable.gradual_yellow);
                TextView target;
                String wordString;
                Button button = ((Button) view);
                switch (button.getText().toString()) {
                    // Restores all blanks and resets attempts to zero, so an immediate check
                    // scores 0.
                    case "清空":
                        activity.playClickSound();
                        answerChecked = false;
                        attemptCount = 0;
                        target = wordText;
                        wordString = blankTemplate;
                        target.setText(wordString);
                        break;
                    // Clears the letter just before the first blank. "c a _ " has its blank at 4,
                    // giving "c _ _ ". With no blank, as in "c a t ", or a blank at 0, the last
                    // two characters are replaced with "_ "; on an all-blank word that changes
                    // nothing, but it still counts an attempt.
                    case "删除":
                        activity.playClickSound();
                        answerChecked = false;
                        ++attemptCount;
                        wordString = wordText.getText().toString();
                        int index_ = wordString.indexOf("_ ");
                        if (index_ < 2) // 前面没有已输入的字母,直接删最后一位
                            wordString = wordString.substring(0, wordString.length() - 2) + "_ ";
                        else
                            wordString = wordString.substring(0, index_ - 2) + "_ " + wordString.substring(index_);
                        target = wordText;
                        target.setText(wordString);
                        break;
                    // Scores the current answer; a second press without edits does nothing,
                    // because answerChecked is already true.
                    case "确定":
                        activity.playClickSound();
                        checkAnswer(WordWrite.this);
                        break;
                    default:
                }
            }
            return true;
        }
    }

    /**
     * Runs at most once per edit, since every edit clears answerChecked. Each expected letter is
     * compared, ignoring case, with the character at 2i of the display, and a blank '_' counts as
     * wrong. Each letter and its space are colored green or red. For example "cat" against "c a b
     * " gives 2 of 3 correct.
     */
    public static void checkAnswer(WordWrite fragment) {

        if (fragment.answerChecked) return;
        fragment.answerChecked = true;

        final String correctString = fragment.currentWord.word;
        final String inputString = fragment.wordText.getText().toString();
        final StringBuilder wordBuilder = new StringBuilder();
        final SpannableString result = new SpannableString(inputString);
        String realInput, expect;
        int index = 0;
        int letterCount = 0;
        int correctCount = 0;
        int wordLen = correctString.length();
        while (index < wordLen) {
            ++letterCount;
            expect = correctString.substring(index, index + 1);
            // 由于每个字母后面有个空格，因此*2
            realInput = inputString.substring(index * 2, index * 2 + 1);
            wordBuilder.append(realInput);
            ForegroundColorSpan span;
            if (expect.toLowerCase().equals(realInput.toLowerCase())) {
                ++correctCount;
                span = new ForegroundColorSpan(Color.GREEN);
            } else
                span = new ForegroundColorSpan(Color.RED);
            // set color of each letter
            result.setSpan(span, index * 2, index * 2 + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ++index;
        }
        fragment.wordText.setText(result);

        // An empty word gives a rate of 0 rather than dividing by zero.
        double rate = letterCount > 0 ? (double) correctCount / letterCount : 0d;
        double score = 0d;
        DecimalFormat decimalFormat;

        // 尝试次数没有超过答案字符个数，按正确率计分；否则按尝试次数折算
        if (fragment.attemptCount > 0) {
            if (fragment.attemptCount < fragment.currentWord.word.length())
                score = rate * 100d;
            else
                score = rate * 100d * fragment.currentWord.word.length() / fragment.attemptCount;
        }
        int scoreLevel = AppUtils.scoreToStars(score);

        String comment = AppUtils.getScoreComment(score);
        // Locale.US forces a '.' decimal point, so the formatted text can be parsed back with
        // Double.parseDouble below.
        decimalFormat = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US));
        String realScore = decimalFormat.format(score);
        String scoreStr = String.format(Locale.CHINESE, "得分：%s", realScore);
        fragment.scoreText.setText(scoreStr);
        fragment.commentText.setText(comment);

        // 假设当前分数为 62.5，启始最高分为0，把当前得分记录为 625
        double thisScore = Double.parseDouble(realScore) * 10d;
        // Only a better score is stored, as an int ten times the one-decimal score. Non-negative
        // unit ids also submit it with command 111. The exercise count is the number of queries
        // plus 2.
        if (thisScore > fragment.currentWord.writeScore) {
            fragment.currentWord.writeScore = (int) (Double.parseDouble(realScore) * 10d);
            fragment.currentWord.writeLevel = scoreLevel;

            if (fragment.unit._id >= 0) {
                String action = String.valueOf(111);
                String allCount = String.valueOf(fragment.unit.m_questionCount);
                String wordId = String.valueOf(fragment.currentWord.wordId);
                String exerciseCount = String.valueOf((fragment.currentWord.queries == null ? 0 : fragment.currentWord.queries.size()) + 2);
                String readScore = String.valueOf(fragment.currentWord.readScore);
                String spellScore = String.valueOf(fragment.currentWord.writeScore);
                String listenScore = String.valueOf(fragment.currentWord.useScore1);
                String selectScore = String.valueOf(fragment.currentWord.useScore2);
                new ServerRequest(fragment.activity).submitWordResult(action, allCount, wordId, exerciseCount, readScore, spellScore, listenScore, selectScore);
            }
            // Unit totals and stars are recounted only when the stored score changed.
            fragment.refreshStats();
        }

        // The best score is shown after every check, including on the word-book unit where it
        // starts hidden.
        decimalFormat = new DecimalFormat("0.0");
        String hisScore = decimalFormat.format(fragment.currentWord.writeScore / 10f);
        String hisScoreStr = String.format(Locale.CHINESE, "本人最高得分：%s", hisScore);
        fragment.hisScoreText.setText(hisScoreStr);
        fragment.hisScoreLayout.setVisibility(View.VISIBLE);

        // Shields 1 to 5 are filled for every level up to scoreLevel and drawn empty above it.
        if (scoreLevel >= 1)
            fragment.shieldView1.setImageResource(R.drawable.ic_shield_full_d);
        else
            fragment.shieldView1.setImageResource(R.drawable.ic_shield_full_u);
        if (scoreLevel >= 2)
            fragment.shieldView2.setImageResource(R.drawable.ic_shield_full_d);
        else
            fragment.shieldView2.setImageResource(R.drawable.ic_shield_full_u);
        if (scoreLevel >= 3)
            fragment.shieldView3.setImageResource(R.drawable.ic_shield_full_d);
        else
            fragment.shieldView3.setImageResource(R.drawable.ic_shield_full_u);
        if (scoreLevel >= 4)
            fragment.shieldView4.setImageResource(R.drawable.ic_shield_full_d);
        else
            fragment.shieldView4.setImageResource(R.drawable.ic_shield_full_u);
        if (scoreLevel >= 5)
            fragment.shieldView5.setImageResource(R.drawable.ic_shield_full_d);
        else
            fragment.shieldView5.setImageResource(R.drawable.ic_shield_full_u);

        fragment.scoreLayout.setVisibility(View.VISIBLE);
        fragment.shieldLayout.setVisibility(View.VISIBLE);
    }

    // 刷新统计信息
    public void refreshStats() {
        // Returns at once for negative unit ids, so the word-book unit keeps its stars unset.
        // Otherwise it recounts the unit's totals from every word's scores and levels, stores them
        // on the unit, then sets the three stars for the current word.
        if (unit._id < 0) return;

        int flowersCount = 0;
        int rightCount = 0;

        int wrongCount = 0;
        double readScore = 0;
        double writeScore = 0;
        double useScore = 0;

        for (int i = 0; i < unit.m_wordlist.size(); i++) {
            WordItem2 word = unit.m_wordlist.get(i);

            // A word earns a flower when reading and writing both score above 2, and each usage
            // score is either above 2 or -1, where -1 marks no such exercise.
            if (word.readScore > 2) {
                if (word.writeScore > 2
                        && (word.useScore1 == -1 || word.useScore1 > 2)
                        && (word.useScore2 == -1 || word.useScore2 > 2))
                    flowersCount++;
            }
            // 计算朗读得分
            if (word.readScore > 0)
                readScore += word.readScore;
            // 计算书写得分
            if (word.writeScore > 0)
                writeScore += word.writeScore;
            // 计算实用得分
            if (word.useScore1 > 0)
                useScore += word.useScore1;
            if (word.useScore2 > 0)
                useScore += word.useScore2;

            // rightCount adds one for each of the four exercise kinds whose level is above 2, so a
            // word can add up to 4.
            if (word.readLevel > 2)
                rightCount++;
            if (word.writeLevel > 2)
                rightCount++;
            if (word.useLevel1 > 2)
                rightCount++;
            if (word.useLevel2 > 2)
                rightCount++;

            // A kind counts as wrong when it has a score of 0 or more, meaning it was tried, and
            // its level is still below 3; -1 scores are skipped.
            if (word.readScore >= 0 && word.readLevel < 3) ++wrongCount;
            if (word.writeScore >= 0 && word.writeLevel < 3) ++wrongCount;
            if (word.useScore1 >= 0 && word.useLevel1 < 3) ++wrongCount;
            if (word.useScore2 >= 0 && word.useLevel2 < 3) ++wrongCount;
        }

        unit.donecount = flowersCount;

        // 由于是单个评分，因此满分是10分，需要除以10
        if (unit.wordcount > 0) {
            // Stored scores are ten times a 0-100 score, so dividing by 10 again gives a 0-10
            // average per word, e.g. 1250 over 5 words gives 25. The usage average below divides
            // by m_questionCount - 2 * wordcount and falls back to 0 when that is not positive.
            unit.readscore = (int) (readScore / unit.wordcount / 10d);
            unit.writescore = (int) (writeScore / unit.wordcount / 10d);
        } else {
            unit.readscore = 0;
            unit.writescore = 0;
        }
        // 由于是单个评分，因此满分是10分，需要除以10
        if (unit.m_questionCount - 2 * unit.wordcount > 0)
            unit.usescore = (int) (useScore / (unit.m_questionCount - 2 * unit.wordcount) / 10d);
        else
            unit.usescore = 0;
        unit.wordwrongcount = wrongCount;//字词错误次数
        //正确率计算
        DecimalFormat decimalFormat = new DecimalFormat("0.0");
        // The share of all unit questions at level 3 or above, for example 30 of 40 gives "75.0%".
        String rate = decimalFormat.format(rightCount * 100d / unit.m_questionCount);
        unit.wordrightrate = rate + "%";//字词学习正确率

        if (currentWord.readLevel >= 3)
            starView1.setImageResource(R.drawable.ic_star_on);
        else
            starView1.setImageResource(R.drawable.ic_star_off);

        if (currentWord.writeLevel >= 3)
            starView2.setImageResource(R.drawable.ic_star_on);
        else
            starView2.setImageResource(R.drawable.ic_star_off);

        // With no usage exercises, the third star needs read and write levels of 3 or more.
        // Otherwise it is off when either usage level lies between 0 and 2, and on in every other
        // case.
        if (currentWord.useLevel1 == -1 && currentWord.useLevel2 == -1) {
            if (currentWord.readLevel >= 3 && currentWord.writeLevel >= 3)
                starView3.setImageResource(R.drawable.ic_star_on);
            else
                starView3.setImageResource(R.drawable.ic_star_off);
        } else if (currentWord.useLevel1 >= 0 && currentWord.useLevel1 < 3 ||
                currentWord.useLevel2 >= 0 && currentWord.useLevel2 < 3)
            starView3.setImageResource(R.drawable.ic_star_off);
        else
            starView3.setImageResource(R.drawable.ic_star_on);
    }

    /**
     * Press and release swap the tile background; returning true consumes the events. On release
     * or cancel the tile's letter replaces the underscore of the first "_ ", keeping the space, so
     * "c _ _ " plus 'a' gives "c a _ ". A full word plays the wrong sound and counts no attempt,
     * but still clears answerChecked.
     */
    public class LetterTouchListener implements View.OnTouchListener {

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                answerChecked = false;
                view.setBackgroundResource(R.drawable.gradual_blue);
                String wordString = wordText.getText().toString();
                int index_ = wordString.indexOf("_ ");
                if (index_ > -1) {
                    activity.playClickSound();
                    String letter = ((TextView) view).getText().toString();
                    ++attemptCount;
                    wordString = wordString.substring(0, index_) + letter + wordString.substring(index_ + 1);
                    wordText.setText(wordString);
                } else {
                    activity.playWrongSound();
                }
            }
            return true;
        }

    }

    /**
     * Handles only command 72 and only the reply to the latest word-book request. On "OK" it sets
     * canStudy on the current book, and each outcome shows a toast naming the word.
     */
    @Override
    public void onResult(int cmd, String request_id, JSONArray array, String result, byte[] bytes) {
        if (cmd == 72) {//添加/移除单词本

            if (!request_id.equals(pendingRequestId)) return;

            String action = unit._id == -100 ? "移出" : "添加";
            String word = currentWord.word;
            String message;
            if (result.equals("OK")) {
                MainApp.currentBook.canStudy = true;
                message = action + "单词“" + word + "”成功。";
            } else
                message = "未能正确" + action + "单词“" + word + "，请稍后再试。";
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
    }
}

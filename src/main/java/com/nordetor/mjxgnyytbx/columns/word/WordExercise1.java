/*
 * Runs one multiple-choice usage exercise for the word at currentUnit.StudyingIndex, using the
 * query at that word's queryIndex. onViewCreated builds the question text, an optional picture and
 * one touchable row per option, then wires the listeners. Releasing an option counts an attempt,
 * marks it right or wrong, reveals the key and may raise the word's per-query level. The next
 * button rescores and navigates on, reading back the label it was given at setup. attemptCount,
 * wrongCount and selectedOption are shared by these listeners; currentWord and currentUnit are
 * changed in place, with sendStats submitting them and updateStats recomputing unit totals and the
 * three stars.
 */
package com.nordetor.mjxgnyytbx.columns.word;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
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

import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.ui.ServerRequest;
import auth.model.QueryState;
import auth.model.WordItem2;
import util.ExerciseUtils;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;
import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Names used here but not declared in this class, such as activity, rootView, text and destroyed,
 * are inherited from BaseFragment.
 */
public class WordExercise1 extends BaseFragment {

    public TextView tipsView;
    /**
     * Created only at the end of onViewCreated, so it stays null when the early guard navigates
     * away; onDestroyView checks for that.
     */
    public GameFinishListener hintTimer;

    /**
     * Read once when the fragment is constructed, so the fragment keeps the unit that was current
     * then; wordList is the same list object as that unit's m_wordlist.
     */
    public final BookInfo.UnitInfo currentUnit = MainApp.currentBook.currentUnit;
    public final ArrayList<WordItem2> wordList= currentUnit.m_wordlist;
    public WordItem2 currentWord;

    public Button prevButton;
    public Button nextButton;

    public ImageView starImage1;
    public ImageView starImage2;
    public ImageView starImage3;

    public QueryState currentQuery;
    /**
     * Counts option releases and hint taps; wrongCount counts wrong releases and hint taps, and
     * both feed the 40-point share of the score.
     */
    public int attemptCount;
    public int wrongCount;
    /**
     * Minus one means no option released yet; otherwise the zero-based index taken from the
     * touched row's tag.
     */
    public int selectedOption;

    /**
     * Holds the id returned by the latest addWord call so that onResult can ignore results from
     * other requests.
     */
    public String addWordRequestId;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops a running hint countdown once the view is gone; onFinish also checks destroyed and
        // the context.
        if(hintTimer != null) hintTimer.cancel();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState
    ) {
        text = "WordExercise1";
        return inflater.inflate(R.layout.fragment_wordexercise1, container, false);
    }



    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitles(MainApp.currentBook.hintSelectBook, MainApp.currentBook.noBookHint);

        // The assignment inside the condition sets currentWord; an index past the end, a null word
        // or a word without queries sends the user back to the word main screen.
        if (currentUnit.StudyingIndex >= wordList.size() ||
                (currentWord = wordList.get(currentUnit.StudyingIndex)) == null ||
                currentWord.queries == null
        ) {
            activity.navController.navigate(R.id.id_wordmain, null, null);
            return;
        }
        activity.setTitles(currentUnit.unitname, currentWord.word);

        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        starImage1 = rootView.findViewById(R.id.ivStar1);
        starImage2 = rootView.findViewById(R.id.ivStar2);
        starImage3 = rootView.findViewById(R.id.ivStar3);

        // Reset on each view creation, so every visit, including one reached for a word's next
        // query, is scored from zero.
        attemptCount = 0;
        wrongCount = 0;
        selectedOption = -1;

        // 返回
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                activity.navController.navigate(R.id.id_wordwrite, null, null);
            }
        });

        rootView.findViewById(R.id.ivMenu).setVisibility(View.INVISIBLE);

        int totalWords = wordList.size();
        // Shows a one-based position, for example index 4 of 10 words gives "运用练习 5/10".
        tvTitle.setText(String.format(Locale.CHINESE, "运用练习 %d/%d", currentUnit.StudyingIndex + 1, totalWords));

        if (currentUnit.StudyingIndex == 0) {
            prevButton.setVisibility(View.INVISIBLE);
        } else {
            prevButton.setVisibility(View.VISIBLE);
        }

        // The label chosen here is what NavigationClickListener later compares against: "继续" while
        // the word has more queries, "结束" on the last query of the last word, "下一个" otherwise. For
        // example, two queries with queryIndex 0 give "继续".
        if (currentWord.queryIndex < currentWord.queries.size() - 1) {
            nextButton.setText("继续");
        } else if (currentUnit.StudyingIndex == totalWords - 1) {
            nextButton.setText("结束");
        } else {
            nextButton.setText("下一个");
        }

        currentQuery = currentWord.queries.get(currentWord.queryIndex);
        // sortOrder is used as the picture file name; any name of two characters or fewer,
        // including null turned into an empty string, hides the picture.
        String pictureName = currentQuery.sortOrder;
        if (pictureName == null) pictureName = "";

        ImageView exerciseImage = rootView.findViewById(R.id.ivExercise);
        TextView tvExerciseInfo = rootView.findViewById(R.id.tvExerciseInfo);

        if (pictureName.length() > 2) {
            tvExerciseInfo.setText("请根据题干和图片，选出正确的选项。");
            // Width is screenWidth minus 152 scaled by density, rounded, with height at 3:4.
            // Example: 1080 and 3.0 give 1080 − 456 = 624 wide and 468 high.
            int layout_width = MainApp.screenWidth - (int)(152 * MainApp.density + 0.5f);
            int layout_height = (int)(layout_width * 0.75);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) exerciseImage.getLayoutParams();
            layoutParams.height = layout_height;
            exerciseImage.setLayoutParams(layoutParams);
            File file = new File(ExerciseUtils.appendIntAndTwo(new StringBuilder().append(MainApp.filesDirPath).append("/book"), MainApp.currentBook.curBook, "/img/", pictureName));
            // A missing file shows a placeholder bitmap drawn at the computed width and height
            // instead of leaving the image empty.
            if(file.exists()) {
                exerciseImage.setImageURI(Uri.fromFile(file));
            } else {
                exerciseImage.setImageBitmap(AppUtils.drawableToBitmap(activity, R.drawable.img_load_failure, layout_width, layout_height, false));
            }
        } else {
            tvExerciseInfo.setText("请根据题干，选出正确的选项。");
            exerciseImage.setVisibility(View.GONE);
        }



        TextView questionView = rootView.findViewById(R.id.tvQuestion);
        // The token holds the question before the first "^" and the hint after it; the blank "___"
        // becomes a highlighted span of five underscores. For example "I ___ apples^eat" shows "I
        // _____ apples" while the hint later reads "eat".
        String query = currentQuery.token;
        if (!TextUtils.isEmpty(query)) {
            int index = query.indexOf("^");
            if (index >= 0) query = query.substring(0, index);
            query = query.replace("___", "<span style=\"background-color: #BDFD60;\">_____</span>");
            questionView.setText(Html.fromHtml(query));
        } else {
            questionView.setText("");
        }

        // 添加单词本
        Button buttonAddWord = rootView.findViewById(R.id.btAddword);
        buttonAddWord.setText("加入单词本");
        Drawable drawable = getResources().getDrawable(R.drawable.ic_add_word);
        int wh = getResources().getDimensionPixelSize(R.dimen.App_size_dp24);
        drawable.setBounds(0, 0, wh, wh);
        buttonAddWord.setCompoundDrawables(null, drawable, null, null);

        buttonAddWord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only words with a positive wordId are sent; for others the button does nothing.
                if (currentWord.wordId > 0) {
                    ServerRequest myRequest = new ServerRequest(activity);
                    addWordRequestId = myRequest.addWord(String.valueOf(72),
                            "0", String.valueOf(currentWord.wordId), String.valueOf(currentUnit._id), String.valueOf(MainApp.currentBook.curBook));
                }
            }
        });

        final AnswerTouchListener answerTouchListener = new AnswerTouchListener();

        itemContainer = rootView.findViewById(R.id.llItems);

        // Options are separated by CRLF and prefixed with letters from code 65, so index 0 gives
        // "A. " and index 2 gives "C. ". An empty or null filter still yields one row, "A. ",
        // because splitting an empty string returns one empty element.
        String filter = currentQuery.filter;
        if (filter == null) filter = "";
        String[] options = filter.split("\r\n");
        for (int i = 0; i < options.length; i++) {
            String option = (char) (65 + i) + ". " + options[i];
            TextView textView = new TextView(activity);
            textView.setGravity(Gravity.START);
            textView.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.START;
            params.setMargins(
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
            textView.setLayoutParams(params);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            textView.setPadding(0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
            textView.setText(option);
            textView.setTextColor(getResources().getColor(R.color.colorAndroidText));
            textView.setBackgroundResource(R.drawable.gradual_blue);


            // Every row gets a 24dp left compound drawable that the touch listener later swaps for
            // the key, right or wrong icon.
            Drawable drawable1 = activity.getDrawable(R.drawable.shape_none);
            int wh1 = getResources().getDimensionPixelSize(R.dimen.App_size_dp24);
            if (drawable1 != null) {
                drawable1.setBounds(0, 0, wh1, wh1);
            }
            textView.setCompoundDrawablePadding(0);
            textView.setCompoundDrawables(drawable1, null, null, null);

            textView.setOnTouchListener(answerTouchListener);
            // The tag is the zero-based option index, compared as a string with
            // currentQuery.query; a query of "2" means option C is correct.
            textView.setTag(i);
            itemContainer.addView(textView);
        }

        // Paints the current word's stars and refreshes unit totals before any answer is given.
        updateStats();

        NavigationClickListener navigationClickListener = new NavigationClickListener();
        prevButton.setOnClickListener(navigationClickListener);
        nextButton.setOnClickListener(navigationClickListener);

        tipsView = rootView.findViewById(R.id.tvTips);
        tipsView.setOnClickListener(new FollowCompletionListener());

        // Built but not started; FollowCompletionListener starts it when the hint is shown, and
        // after 3000 ms the label goes back to "点击提示".
        hintTimer = new GameFinishListener(3000, 3000);
    }


    @Override
    public void onResult(int request, String requestId, JSONArray jsonArray, String err, byte[] data) {
        // Only request code 72 is handled here; an err of "OK" counts as success and also sets
        // canStudy on the current book.
        if (request == 72) {
            // 加入单词本
            if (!requestId.equals(addWordRequestId)) return;
            String wordName = currentWord.word;
            String msg;
            if (err.equals("OK")) {
                MainApp.currentBook.canStudy = true;
                msg = "添加" + "单词“" + wordName + "”成功。";
            } else {
                msg = "未能正确" + "添加" + "单词“" + wordName + "，请稍后再试。";
            }
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        }
    }
    public LinearLayout itemContainer;

    /**
     * Handles both buttons; id stays minus one when no navigation should happen.
     */
    public class NavigationClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int id = -1;
            if (view == prevButton) {
                activity.playClickSound();
                // At index 0 the index is left as it is and the user still goes to the word main
                // screen.
                if (currentUnit.StudyingIndex > 0) --currentUnit.StudyingIndex;
                id = R.id.id_wordmain;
            } else if (view == nextButton) {
                // No option released yet: plays the wrong sound, shows a toast and stays on the
                // page without scoring.
                if (selectedOption == -1) {
                    activity.playWrongSound();
                    Toast.makeText(activity, "请选择正确选项。", Toast.LENGTH_LONG).show();
                    return;
                }
                activity.playClickSound();

                String query = currentQuery.query;
                int points = 0;
                if (!TextUtils.isEmpty(query)) {
                    if (query.equals(String.valueOf(selectedOption))) {
                        points = 60;
                    }
                }

                // Same formula as on touch: 60 points when the last selected option is correct,
                // plus 40 times the share of attempts that were not wrong. selectedOption is only
                // set on a release that also increments attemptCount, so the divisor is at least 1
                // here. Example: 3 attempts, 1 wrong, last pick correct gives 60 + 26.67 = 86.67,
                // stored as 867.
                double correctRate = (attemptCount - wrongCount) * 40.0 / attemptCount;
                double currentScore = points + correctRate;
                int scoreLevel = AppUtils.scoreToStars(currentScore);
                // Only query indexes 0 and 1 have stored levels; the level only ever rises, and
                // the score is kept multiplied by 10 and rounded.
                if (currentWord.queryIndex == 0) {
                    if (scoreLevel > currentWord.useLevel1) {
                        currentWord.useLevel1 = scoreLevel;
                        currentWord.useScore1 = (int) Math.round(currentScore * 10);
                        sendStats();
                        updateStats();
                    }
                } else if (currentWord.queryIndex == 1) {
                    if (scoreLevel > currentWord.useLevel2) {
                        currentWord.useLevel2 = scoreLevel;
                        currentWord.useScore2 = (int) Math.round(currentScore * 10);
                        sendStats();
                        updateStats();
                    }
                }

                // Branches on the label set during setup, so the label text and these comparisons
                // must stay in step.
                if (nextButton.getText().equals("下一个")) {
                    ++currentUnit.StudyingIndex;
                    id = R.id.id_wordmain;
                } else if (nextButton.getText().equals("继续")) {
                    // Advances the word's queryIndex in place, then maps the next query's
                    // pageNumber 1 or 2 to an exercise page; any other value returns without
                    // navigating, with queryIndex already advanced.
                    id = currentWord.queries.get(++currentWord.queryIndex).pageNumber;
                    if (id == 1) {
                        id = R.id.id_wordexercise1;
                    } else if (id == 2) {
                        id = R.id.id_wordexercise2;
                    } else {
                        return;
                    }
                } else if (nextButton.getText().equals("结束")) {
                    id = R.id.id_wordfinish;
                }
            }
            if (id >= 0) {
                activity.navController.navigate(id, null, null);
            }
        }
    }


    /**
     * Consumes every touch event by returning true, so the rows rely on this listener alone. An up
     * or a cancel both count as an answer.
     */
    public class AnswerTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                ++attemptCount;
                TextView textView = (TextView) view;
                // Reads back the option index stored with setTag during setup.
                selectedOption = (int) view.getTag();
                String correctAnswer = currentQuery.query;
                if (TextUtils.isEmpty(correctAnswer)) correctAnswer = "";
                // Every other row gets its default background back, and the row matching the
                // correct answer gets the key icon, so a wrong pick also shows the right one. The
                // selected row is skipped here and gets its own right or wrong icon below.
                int n = itemContainer.getChildCount();
                for (int i = 0; i < n; ++i) {
                    if (i == selectedOption) continue;
                    TextView textView1 = (TextView) itemContainer.getChildAt(i);
                    textView1.setBackgroundResource(R.drawable.gradual_blue);
                    Drawable drawable1;
                    if (correctAnswer.equals(String.valueOf(i))) {
                        drawable1 = activity.getDrawable(R.drawable.ic_key_answer);
                    } else {
                        drawable1 = activity.getDrawable(R.drawable.shape_none);
                    }
                    int wh1 = getResources().getDimensionPixelSize(R.dimen.App_size_dp24);
                    if (drawable1 != null) {
                        drawable1.setBounds(0, 0, wh1, wh1);
                    }
                    textView1.setCompoundDrawablePadding(0);
                    textView1.setCompoundDrawables(drawable1, null, null, null);
                }

                Drawable drawable;
                int scorePoint;
                if (correctAnswer.equals(String.valueOf(selectedOption))) {
                    activity.playRightSound();
                    drawable = activity.getDrawable(R.drawable.ic_right);
                    scorePoint = 60;
                } else {
                    activity.playWrongSound();
                    drawable = activity.getDrawable(R.drawable.ic_wrong);
                    ++wrongCount;
                    scorePoint = 0;
                }

                if (drawable != null) {
                    int spacing = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                    int wh1 = getResources().getDimensionPixelSize(R.dimen.App_size_dp16);
                    // The right or wrong icon is drawn 16dp square and shifted 4dp in from the
                    // left edge.
                    drawable.setBounds(spacing, 0, spacing+ wh1, wh1);
                }
                textView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                textView.setCompoundDrawables(drawable, null, null, null);
                textView.setBackgroundResource(R.drawable.gradual_lblue);

                // Example: a correct first touch gives 40 + 60 = 100; a wrong first touch gives 0,
                // and a correct second touch then gives 20 + 60 = 80.
                double rating = (attemptCount - wrongCount) * 40.0 / attemptCount;
                double currentScore = rating + scorePoint;
                int scoreLevel = AppUtils.scoreToStars(currentScore);
                if (currentWord.queryIndex == 0) {
                    if (scoreLevel > currentWord.useLevel1) {
                        currentWord.useLevel1 = scoreLevel;
                        currentWord.useScore1 = (int) Math.round(currentScore * 10);
                        sendStats();
                        updateStats();
                    }
                } else if (currentWord.queryIndex == 1) {
                    if (scoreLevel > currentWord.useLevel2) {
                        currentWord.useLevel2 = scoreLevel;
                        currentWord.useScore2 = (int) Math.round(currentScore * 10);
                        sendStats();
                        updateStats();
                    }
                }
            }
            return true;
        }
    }

    public class FollowCompletionListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // Acts only while the label reads "点击提示", so taps while a hint is showing do nothing.
            // Each hint costs one attempt and one wrong answer. With no "^" in the token, indexOf
            // returns minus one and the whole token is shown.
            if (tipsView.getText().equals("点击提示")) {
                ++attemptCount;
                ++wrongCount;
                String token = currentQuery.token;
                if (token == null) token = "";
                int index = token.indexOf("^");
                tipsView.setText(token.substring(index + 1));

                // Cancelling before starting restarts the countdown from a full 3000 ms.
                hintTimer.cancel();
                hintTimer.start();
            }
        }
    }

    /**
     * Skipped for a negative unit id. The value named userId comes from
     * currentUnit.m_questionCount, and queryCount is the word's number of queries plus 2; both
     * usage scores are sent as stored, times 10.
     */
    public void sendStats() {
        String userId, word_id, queryCount, readRating, spellingRating, prevScore, currentScore;
        if (currentUnit._id < 0) return;

        userId = String.valueOf(currentUnit.m_questionCount);
        word_id = String.valueOf(currentWord.wordId);
        queryCount = String.valueOf(currentWord.queries.size() + 2);
        readRating = String.valueOf(currentWord.readScore);
        spellingRating = String.valueOf(currentWord.writeScore);
        prevScore = String.valueOf(currentWord.useScore1);
        currentScore = String.valueOf(currentWord.useScore2);

        ServerRequest myRequest = new ServerRequest(activity);
        myRequest.submitWordResult(String.valueOf(111), userId, word_id, queryCount, readRating, spellingRating, prevScore, currentScore);
    }

    /**
     * Walks every word in the unit. donecount counts words whose read and write scores are above 2
     * and whose usage scores are each -1 or above 2. Only positive scores are summed. correctCount
     * counts each skill with a level above 2, and wrongCount each skill that has a non-negative
     * score but a level below 3.
     */
    public void updateStats() {
        if (currentUnit._id < 0) return;

        int n = 0;
        double totalReadRating = 0;
        double totalSpellingRating = 0;
        double subTotalScore = 0;
        // This local wrongCount hides the field of the same name, so the field is not changed
        // here.
        int wrongCount = 0;
        int correctCount = 0;

        for (int i = 0; i < currentUnit.m_wordlist.size(); ++i) {
            WordItem2 word = currentUnit.m_wordlist.get(i);

            if (word.readScore > 2 && word.writeScore > 2 &&
                    (word.useScore1 == -1 || word.useScore1 > 2) &&
                    (word.useScore2 == -1 || word.useScore2 > 2)) {
                ++n;
            }

            if (word.readScore > 0) totalReadRating += word.readScore;
            if (word.writeScore > 0) totalSpellingRating += word.writeScore;
            if (word.useScore1 > 0) subTotalScore += word.useScore1;
            if (word.useScore2 > 0) subTotalScore += word.useScore2;


            if (word.readLevel > 2) ++correctCount;
            if (word.writeLevel > 2) ++correctCount;
            if (word.useLevel1 > 2) ++correctCount;
            if (word.useLevel2 > 2) ++correctCount;

            if (word.readScore >= 0 && word.readLevel < 3) ++wrongCount;
            if (word.writeScore >= 0 && word.writeLevel < 3) ++wrongCount;
            if (word.useScore1 >= 0 && word.useLevel1 < 3) ++wrongCount;
            if (word.useScore2 >= 0 && word.useLevel2 < 3) ++wrongCount;
        }

        currentUnit.donecount = n;

        if (currentUnit.wordcount > 0) {
            // Averages per word and divides by 10, for example read scores 900 and 700 over 2
            // words give 1600 / 2 / 10 = 80.
            currentUnit.readscore = (int) (totalReadRating / currentUnit.wordcount / 10);
            currentUnit.writescore = (int) (totalSpellingRating / currentUnit.wordcount / 10);
        } else {
            currentUnit.readscore = 0;
            currentUnit.writescore = 0;
        }
        // Usage questions are taken as the unit's question count minus two per word; zero or fewer
        // sets usescore to 0 instead of dividing.
        int availableQuestions = currentUnit.m_questionCount - currentUnit.wordcount * 2;
        if (availableQuestions > 0) {
            currentUnit.usescore = (int) (subTotalScore / (currentUnit.m_questionCount - currentUnit.wordcount * 2) / 10);
        } else {
            currentUnit.usescore = 0;
        }

        currentUnit.wordwrongcount = wrongCount;

        // Formatted to one decimal, for example 6 correct skills out of 8 questions gives "75.0%".
        currentUnit.wordrightrate = new DecimalFormat("0.0").format(correctCount * 100.0 / currentUnit.m_questionCount) + "%";


        // Star one follows the read level and star two the write level, each lit at level 3 or
        // higher.
        if (currentWord.readLevel >= 3) {
            starImage1.setImageResource(R.drawable.ic_star_on);
        } else {
            starImage1.setImageResource(R.drawable.ic_star_off);
        }

        if (currentWord.writeLevel >= 3) {
            starImage2.setImageResource(R.drawable.ic_star_on);
        } else {
            starImage2.setImageResource(R.drawable.ic_star_off);
        }

        // With both usage levels at -1, star three is off unless read and write are both at level
        // 3 or higher. Otherwise any usage level from 0 to 2 turns it off, and only if neither
        // applies does it light up below.
        if ( currentWord.useLevel1 == -1 && currentWord.useLevel2 == -1) {
            if (currentWord.readLevel < 3 || currentWord.writeLevel < 3){
                starImage3.setImageResource(R.drawable.ic_star_off);
                return;
            }
        } else {
            if (currentWord.useLevel1 >= 0  && currentWord.useLevel1 < 3) {
                starImage3.setImageResource(R.drawable.ic_star_off);
                return;
            }

            if (currentWord.useLevel2 >= 0 && currentWord.useLevel2 < 3) {
                starImage3.setImageResource(R.drawable.ic_star_off);
                return;
            }
        }
        starImage3.setImageResource(R.drawable.ic_star_on);
    }





    /**
     * Its single tick interval equals the duration and onTick is empty, so only onFinish matters:
     * it puts the hint label back to "点击提示".
     */
    public class GameFinishListener extends CountDownTimer {
        public GameFinishListener(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long l) {


        }

        @Override
        public void onFinish() {
            // Returns without touching the views once the fragment is destroyed or detached from
            // its context.
            if (destroyed) return;
            if (getContext() == null) return;
            if (tipsView != null) {
                tipsView.setText("点击提示");
            }
        }
    }

}

/*
 * Runs one matching exercise. The fragment builds one row per sentence, each with a single blank,
 * from currentExercise.filter, and one shuffled chip per answer from currentExercise.query. The
 * user drags chips into blanks through a separate drag layer. Each chip has a hidden twin in
 * dragLayout, and the two point at each other through their tags; a filled blank's tag points at
 * the twin dropped on it. Checking compares each blank's text with the answer at the same
 * position, colours the blanks, adds the correct answer as a hint to wrong rows, stores stars and
 * the filled text in the shared QueryState and, for units with a positive id, submits them through
 * ServerRequest. Moving between exercises goes through unitInfo.StudyingIndex and
 * navigateToExercise, which picks the page from each exercise's pageNumber.
 */
package com.nordetor.mjxgnyytbx.columns.exercise;

import com.nordetor.mjxgnyytbx.utilitis.AppUtils;
import util.ExerciseUtils;
import auth.model.QueryState;
import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.navigation.NavController;

import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.ui.ServerRequest;
import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;
import com.nordetor.mjxgnyytbx.utilitis.WordWrapView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Fields are public and shared by the static helpers and the inner listener classes; blankViews,
 * questionsLayout and dragLayout are only filled once onViewCreated passes its guard.
 */
public class exerType5 extends BaseFragment {
    public Button prevButton;
    public Button nextButton;
    public ImageView resultIcon;
    public LinearLayout questionsLayout;
    public String requestTag;
    public RelativeLayout dragLayout;
    /**
     * Counts successful drops onto a blank since the view was created; it is reset in
     * onViewCreated and is the divisor of the drag part of the score.
     */
    public int moveCount;
    public WordWrapView answerWrap;
    /**
     * One blank TextView per sentence row, in filter order; index n must line up with the nth
     * ^-separated answer in query, because checking pairs them by position.
     */
    public ArrayList<TextView> blankViews;
    /**
     * Size of dragLayout, read after its layout pass; ACTION_MOVE clamps the dragged twin inside
     * these bounds.
     */
    public int dragHeight,dragWidth;
    /**
     * The twin being dragged, or null when no drag is in progress; MOVE, UP and CANCEL ignore
     * events while it is null.
     */
    public TextView draggedView;
    /**
     * Raw screen position of the previous touch event, so each move applies only the travel since
     * the last event.
     */
    public float lastRawX, lastRawY;
    public QueryState currentExercise;

    /**
     * Bound once, when the fragment object is created, to whatever unit is current at that moment.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;

    /**
     * 检查已填写的答案，显示正误并保存成绩
     */
    public static void checkAnswers(exerType5 fragment) {
        // Does nothing when query is null or blank; otherwise walks the answers in order and reads
        // blankViews.get(nPos) for each one, so a blank must exist at every answer index.
        String query = fragment.currentExercise.query;
        if (query != null && query.trim().length() > 0) {
            String[] answers = query.split("\\^");
            int ansNumber = answers.length;
            StringBuilder builder = new StringBuilder();
            int rightCount = 0;
            for (int nPos = 0; nPos < ansNumber; nPos++) {
                String answer = answers[nPos].trim();//正确的答案
                TextView textview = fragment.blankViews.get(nPos);//问题框子
                String filled = textview.getText().toString().trim();//填写的答案
                // Every filled text is followed by ^, right or wrong, so the stored value keeps
                // one slot per blank; an untouched blank contributes its _____ placeholder.
                builder.append(filled);
                builder.append("^");
                if (filled.trim().equals(answer)) {
                    rightCount++;
                    textview.setBackgroundResource(R.drawable.shape_wordquestionright);
                } else {
                    textview.setBackgroundResource(R.drawable.shape_wordquestionwrong);
                    LinearLayout layout = (LinearLayout) textview.getParent();
                    //只添加一次正确答案提示
                    if (layout.getTag() == null) {
                        TextView newoption = new TextView(fragment.activity);
                        LinearLayout.LayoutParams params0 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params0.setMargins(fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp8),0,0,fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                        newoption.setLayoutParams(params0);
                        newoption.setPadding(fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp4),fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp4),fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                        newoption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        newoption.setText(answer);
                        newoption.setTextColor(fragment.getResources().getColor(R.color.colorAndroidText));
                        newoption.setBackgroundColor(fragment.getResources().getColor(R.color.colorLightText));
                        layout.addView(newoption);
                        layout.setTag(newoption);
                    }
                    // The hint widens the row, so its texts may need shrinking to fit again.
                    fragment.adjustTextSize(layout);
                }
            }
            // The ^-joined text passes through ExerciseUtils.substringTrimEnd before it is stored
            // as lastValue.
            String lastvalue = ExerciseUtils.substringTrimEnd(builder, 1, 0);
            double right = rightCount;
            // Correctness shares 60 points across the answers, and when at least one drop was
            // made, 40 * right / moves is added. Example: 4 answers, 3 right, 5 drops gives 60*3/4
            // = 45 plus 3*40/5 = 24, so 69 goes to scoreToStars; with no drops only the 45 counts.
            double score = 60.0 * right / ansNumber;
            int moves = fragment.moveCount;
            //正确率占60，拖动次数占40
            int level = AppUtils.scoreToStars(moves > 0 ? score + right * 40.0 / moves : score);
            // Level 3 or more shows icon level 1, anything lower shows level 0; onViewCreated uses
            // the same threshold when restoring.
            if (level >= 3) fragment.resultIcon.setImageLevel(1);
            else fragment.resultIcon.setImageLevel(0);
            QueryState exercise = fragment.currentExercise;
            // lastIndex holds the star level; onViewCreated treats any value of 0 or more as
            // already scored and restores lastValue.
            exercise.lastIndex = level;
            exercise.lastValue = lastvalue;
            BookInfo.UnitInfo unitInfo = fragment.unitInfo;
            // Only units with a positive id mark their data as updated and submit the result; for
            // other ids the result is only written to the QueryState above.
            if (unitInfo._id > 0) {
                unitInfo.dataupdated = true;
                // pageSize is sent as the record id, and the freshly computed level is sent as
                // lastIndex.
                String recordId = String.valueOf(exercise.pageSize);
                String total = String.valueOf(fragment.currentExercise.total);
                String lastIndex = String.valueOf(fragment.currentExercise.lastIndex);
                new ServerRequest(fragment.activity)
                        .submitExercise(String.valueOf(130), recordId, total, lastIndex, "0", fragment.currentExercise.lastValue);
            }
            // Set after every non-empty check, whether or not anything was submitted.
            fragment.currentExercise.hasMore = true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "ExerType5";
        return inflater.inflate(R.layout.fragment_exertype5, container, false);
    }

    @SuppressLint({"ClickableViewAccessibility", "RtlHardcoded", "SetTextI18n"})
    @Override
    public void onViewCreated(@NonNull final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Units whose _id is -400 get the 错题本 title here and are sent to id_exerbook instead of
        // id_exerstart when leaving.
        activity.setTitles(unitInfo._id == -400 ? "错题本" : "同步练习", "匹配题");
        //错误检查
        if (unitInfo.StudyingIndex >= unitInfo.m_exerlist.size()
                || (currentExercise = unitInfo.m_exerlist.get(unitInfo.StudyingIndex)) == null) {
            // Reached when StudyingIndex is past the end of m_exerlist or the entry is null; the
            // condition also assigns currentExercise, so everything below can rely on it being
            // set.
            activity.navController.navigate(
                    unitInfo._id == -400 ? R.id.id_exerbook : R.id.id_exerstart, null, null);
            return;
        }
        //标题
        TextView textView = view.findViewById(R.id.tvTitle);
        //上一页
        prevButton = view.findViewById(R.id.btPre);
        //下一页
        nextButton = view.findViewById(R.id.btNxt);
        //继续
        Button btGoback = view.findViewById(R.id.btGoback);
        //练习正误图标
        resultIcon = view.findViewById(R.id.ivIfdo);
        //问题区（句子)
        questionsLayout = view.findViewById(R.id.llQuestions);
        //答案区
        answerWrap = view.findViewById(R.id.wwAnswer);
        //拖动区
        dragLayout = view.findViewById(R.id.rlDrag);
        // Width and height are 0 until layout, so they are read in a posted runnable; move
        // clamping uses whatever values are stored by then.
        dragLayout.post(new Runnable() {
            @Override
            public void run() {
                dragHeight = dragLayout.getHeight();
                dragWidth = dragLayout.getWidth();
            }
        });
        //拖动事件
        dragLayout.setOnTouchListener(new DragTouchListener());
        //移动次数
        moveCount = 0;
        //返回按钮点击
        view.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.playClickSound();
                // An m_Exerstate of 0 returns to the start or book screen; any other value goes to
                // the finish screen, matching the extra go-back button shown below.
                if (unitInfo.m_Exerstate == 0)
                    activity.navController.navigate(
                            unitInfo._id == -400 ? R.id.id_exerbook : R.id.id_exerstart, null, null);
                else
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
            }
        });
        //菜单点击
        view.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());
        //标题
        int total = unitInfo.m_exerlist.size();
        // Shows a 1-based position: index 2 of 10 exercises reads 3/10.
        textView.setText(String.format(Locale.CHINESE, "同步测验（匹配题） %d/%d", unitInfo.StudyingIndex + 1, total));
        //上一页按钮
        prevButton.setText("上一题");
        if (unitInfo.StudyingIndex == 0) prevButton.setVisibility(View.INVISIBLE);
        else prevButton.setVisibility(View.VISIBLE);
        //确认完成按钮
        nextButton.setText(unitInfo.StudyingIndex == total - 1 ? "结束" : "继续");
        //返回按钮
        final Space spGoback = view.findViewById(R.id.spGoback);
        // The go-back button and its spacer appear only when m_Exerstate is non-zero.
        if (unitInfo.m_Exerstate == 0) {
            btGoback.setVisibility(View.GONE);
            spGoback.setVisibility(View.GONE);
        } else {
            btGoback.setVisibility(View.VISIBLE);
            spGoback.setVisibility(View.VISIBLE);
            btGoback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            });
        }
        //提示
        TextView tvExerciseInfo = view.findViewById(R.id.tvExerciseInfo);
        tvExerciseInfo.setText("拖动选项到空格，放错重新拖放。");

        //显示问题的界面（优先）
        blankViews = new ArrayList<>();
        // Each ##-separated line of filter becomes one row with exactly one blank; rows are built
        // only when filter is non-blank, and answer chips only inside that branch.
        String filter = currentExercise.filter;
        if (filter != null && filter.trim().length() > 0) {
            String[] lines = filter.split("##");
            //创建问题
            for (int nPos = 0; nPos < lines.length; nPos++) {
                //创建问题项
                LinearLayout llQuestion = new LinearLayout(activity);
                LinearLayout.LayoutParams llParams = ExerciseUtils.configureLayout(llQuestion, 0, 3, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                llParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp2), getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2), getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                llParams.gravity = Gravity.LEFT;
                llQuestion.setLayoutParams(llParams);
                llQuestion.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4),getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                llQuestion.setBackgroundResource(R.drawable.shape_item_view);
                questionsLayout.addView(llQuestion);
                String line = lines[nPos].trim();
                // A ^ inside a sentence is shown as a space.
                line = line.replace("^", " ");
                // Three underscores are widened to the five-underscore marker searched for next; a
                // line without them gets a blank appended through ExerciseUtils.concat.
                if (line.contains("___")) line = line.replace("___", "_____");
                else line = ExerciseUtils.concat(line, "  _____");
                int pos1 = line.indexOf("_____");
                // Example: 'I _____ an apple' gives pos1 = 2, so tail drops the character just
                // before the blank and is 'I', and behind is ' an apple'; Math.max keeps tail
                // empty when the blank starts the line.
                String tail = line.substring(0, Math.max(pos1 - 1, 0));
                String behind = line.substring(pos1 + 5);
                //添加序号
                TextView tv = new TextView(activity);
                tv.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2),getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                tv.setLayoutParams(params);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                // Numbers rows from 1 in filter order.
                tv.setText((nPos + 1) + ". ");
                tv.setTextColor(getResources().getColor(R.color.colorAndroidText));
                llQuestion.addView(tv);
                //添加头
                tv = new TextView(activity);
                tv.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp2),getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2),getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                tv.setLayoutParams(params);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                tv.setText(tail);
                tv.setTextColor(getResources().getColor(R.color.colorAndroidText));
                llQuestion.addView(tv);
                //添加空格
                tv = new TextView(activity);
                tv.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8),getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp8),getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                tv.setLayoutParams(params);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                // The blank starts as the _____ placeholder with a null tag; the touch handler
                // only lifts a chip out of a blank whose tag holds a twin.
                tv.setText("_____");
                tv.setTextColor(getResources().getColor(R.color.colorAndroidText));
                tv.setBackgroundResource(R.drawable.shape_wordquestion);
                llQuestion.addView(tv);
                // Added in row order, so blankViews index n is row n.
                blankViews.add(tv);
                //添加尾
                if (behind.length() > 0) {
                    tv = new TextView(activity);
                    tv.setPadding(0,getResources().getDimensionPixelSize(R.dimen.App_size_dp2),0,getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                    tv.setLayoutParams(params);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    tv.setText(behind);
                    tv.setTextColor(getResources().getColor(R.color.colorAndroidText));
                    llQuestion.addView(tv);
                }
            }

            String query = currentExercise.query;
            if (query != null && query.trim().length() > 0) {
                //创建所有的拖动文本框
                String[] answers = query.split("\\^");
                // Arrays.asList is backed by answers, so shuffling it reorders that array in
                // place; only the chip order is randomised, because checking splits query afresh.
                List<String> dragAnswers = Arrays.asList(answers);
                Collections.shuffle(dragAnswers);
                answers = dragAnswers.toArray(answers);
                int ansNumber = answers.length;
                //创建所有答案拖动文本框
                for (int nPos = 0; nPos < ansNumber; nPos++) {
                    String text = answers[nPos].trim();
                    // Visible chip in the answer area; its twin below stays invisible in
                    // dragLayout and is the view that actually moves.
                    TextView dropview = new TextView(activity);
                    dropview.setGravity(Gravity.CENTER);
                    dropview.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp12),getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp12),getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    dropview.setLayoutParams(params);
                    dropview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    dropview.setText(text);
                    dropview.setTextColor(getResources().getColor(R.color.colorAndroidText));
                    dropview.setBackgroundResource(R.drawable.shape_clicktext);
                    answerWrap.addView(dropview);
                    //创建隐藏的用于拖动的文本框
                    TextView textview = new TextView(activity);
                    textview.setGravity(Gravity.CENTER);
                    textview.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp12),getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp12),getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                    textview.setLayoutParams(params);
                    textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    textview.setText(text);
                    textview.setTextColor(getResources().getColor(R.color.colorAndroidText));
                    textview.setBackgroundResource(R.drawable.shape_clicktext);
                    textview.setVisibility(View.INVISIBLE);
                    dragLayout.addView(textview);
                    //互相引用
                    dropview.setTag(textview);
                    textview.setTag(dropview);
                }
                //显示以前的答案(只有在有分数时)
                if (currentExercise.lastIndex >= 0) {
                    resultIcon.setImageLevel(currentExercise.lastIndex >= 3 ? 1 : 0);
                    String lastvalue = currentExercise.lastValue;//上次填写的答案
                    if (lastvalue != null && lastvalue.trim().length() > 0) {
                        String[] rightAnswers = query.split("\\^");//正确的答案
                        ansNumber = rightAnswers.length;
                        String[] lastvalues = lastvalue.split("\\^");//上次填写的答案
                        // Restored blanks get text only, with no twin in their tag, so the touch
                        // handler cannot lift them and their chips stay in the answer area.
                        for (int nPos = 0; nPos < ansNumber; nPos++) {
                            String answer = rightAnswers[nPos].trim();//正确的答案
                            TextView textview = blankViews.get(nPos);//问题框子
                            String filled = lastvalues[nPos].trim();
                            textview.setText(filled);//上次填写的答案
                            if (filled.trim().equals(answer))
                                textview.setBackgroundResource(R.drawable.shape_wordquestionright);
                            else {
                                // This path adds the hint without looking at the row's tag, but
                                // sets the tag so a later check in checkAnswers reuses that hint.
                                textview.setBackgroundResource(R.drawable.shape_wordquestionwrong);
                                TextView newoption = new TextView(activity);
                                LinearLayout.LayoutParams params0 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                params0.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp8),0,0,getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                                newoption.setLayoutParams(params0);
                                newoption.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4),getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                                newoption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                newoption.setText(answer);
                                newoption.setTextColor(getResources().getColor(R.color.colorAndroidText));
                                newoption.setBackgroundColor(getResources().getColor(R.color.colorLightText));
                                LinearLayout layout = (LinearLayout) textview.getParent();
                                layout.addView(newoption);
                                layout.setTag(newoption);
                            }
                        }
                    }
                } else resultIcon.setImageLevel(2);
            }
        }

        // Captured once when the view is created; the button sends a request only when it is
        // positive.
        int addthewrong = currentExercise.total;
        Button btAdd = view.findViewById(R.id.btAddexercise);
        // Label and top icon follow the same -400 split as the titles.
        if (unitInfo._id == -400) {
            btAdd.setText("移出错题本");
            Drawable icon = getResources().getDrawable(R.drawable.ic_remove_word);//图标资源文件名
            icon.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            btAdd.setCompoundDrawables(null, icon, null, null);
        } else {
            btAdd.setText("加入错题本");
            Drawable icon = getResources().getDrawable(R.drawable.ic_add_word);//图标资源文件名
            icon.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            btAdd.setCompoundDrawables(null, icon, null, null);
        }
        btAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view0) {
                if (addthewrong > 0) {
                    // Sets isFree on the current book before sending; the returned tag is kept so
                    // onResult can match the reply.
                    MainApp.currentBook.isFree = true;
                    ServerRequest request = new ServerRequest(activity);
                    requestTag = request.addExercise(String.valueOf(132),
                            String.valueOf(addthewrong), String.valueOf(unitInfo._id));
                }
            }
        });

        PrevNextClickListener prevNextClickListener = new PrevNextClickListener();
        prevButton.setOnClickListener(prevNextClickListener);
        nextButton.setOnClickListener(prevNextClickListener);

        //确认完成按钮
        Button btOk = view.findViewById(R.id.btOK);
        // Swaps to the pressed background on down and restores it on up or cancel; answers are
        // checked on either of the latter. Returning false leaves the event to the button's normal
        // handling.
        btOk.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundResource(R.drawable.gradual_yellow_d);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    v.setBackgroundResource(R.drawable.gradual_yellow);
                    //检查并保存答案
                    activity.playClickSound();
                    checkAnswers(exerType5.this);
                }
                return false;
            }
        });
        // Posted so the rows have been measured; adjustTextSize needs a real width and does
        // nothing while the width is 0.
        questionsLayout.post(new Runnable() {
            @Override
            public void run() {
                int size = blankViews.size(), nPos;
                for(nPos = 0; nPos < size; nPos++) adjustTextSize((LinearLayout) blankViews.get(nPos).getParent());
            }
        });
    }

    /**
     * 处理服务器返回的结果
     */
    @Override
    public void onResult(int requestCode, String query, JSONArray result, String status, byte[] pic) {
        // Only replies to the add or remove request are handled, and only the one whose query
        // matches the tag saved when it was sent; other replies are dropped.
        if (requestCode == 132) {
            if (!query.equals(requestTag)) return;
            String op = unitInfo._id == -400 ? "移出" : "添加";
            String msg;
            // The toast names the operation chosen above and reports either success or a request
            // to try later.
            if (status.equals("OK")) msg = ExerciseUtils.newBuilder(op) + "错题本成功。";
            else msg = ExerciseUtils.concatToBuilder("未能正确", op) + "错题本，请稍后再试。";
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * 拖动区的触摸处理
     */
    public class DragTouchListener implements View.OnTouchListener {
        /**
         * Drives a whole drag. DOWN picks a chip from the answer area or lifts one out of a filled
         * blank, MOVE follows the finger, UP drops onto the blank with the largest overlap or
         * returns the chip, and CANCEL returns it.
         */
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    float rawx = event.getRawX();//原点
                    float rawy = event.getRawY();
                    TextView view;
                    // First hit test: compares the raw touch point with each answer chip's
                    // on-screen rectangle; view is left null when none contains it.
                    int nPos, size = answerWrap.getChildCount();//激活选择项目
                    view = null;
                    for (nPos = 0; nPos < size; nPos++) {// 循环遍历答案区中的所有TextView
                        //获取TextView的位置信息
                        view = (TextView) answerWrap.getChildAt(nPos);
                        int[] location = new int[2];
                        view.getLocationOnScreen(location);
                        //是否就是当前选择项目
                        float left = location[0];      // 控件的左边位置
                        float top = location[1];       // 控件的顶部位置
                        float right = left + view.getWidth(); // 控件的右边位置
                        float bottom = top + view.getHeight(); // 控件的底部位置
                        if (rawx > left && rawx < right && rawy > top && rawy < bottom) {//找到选择项目
                            break;
                        }
                        // Reset so that a miss on the last child is not taken for a hit.
                        view = null;//进入下一轮
                    }
                    // Second hit test, over the blanks, used to lift a placed chip back out.
                    if (view == null) {//从空格取回已放置的项目
                        size = blankViews.size();
                        for (nPos = 0; nPos < size; nPos++) {
                            view = blankViews.get(nPos);
                            //获取TextView的位置信息
                            int[] location = new int[2];
                            view.getLocationOnScreen(location);
                            //是否就是当前选择项目
                            float left = location[0];      // 控件的左边位置
                            float top = location[1];       // 控件的顶部位置
                            float right = left + view.getWidth(); // 控件的右边位置
                            float bottom = top + view.getHeight(); // 控件的底部位置
                            if (rawx > left && rawx < right && rawy > top && rawy < bottom) {//找到选择项目
                                break;
                            }
                            view = null;//进入下一轮
                        }
                        if (view == null) return true;//点击在空白处
                        // A blank without a twin in its tag is empty or was restored from
                        // lastValue, so there is nothing to lift.
                        if (!(view.getTag() instanceof TextView)) return true;//空格中没有放置项目
                        if (view.getVisibility() == View.INVISIBLE) return true;//拖动的项目不处理
                        TextView tvOption = (TextView) view.getTag();//拖动项目
                        TextView tvCurrent = (TextView) tvOption.getTag();//答案区的选择项目
                        // The blank is cleared before the twin starts moving, so if the drop
                        // misses, the chip goes back to the answer area.
                        view.setText("_____");//复原成问题项目
                        view.setTag(null);
                        ViewGroup parentView = (ViewGroup) view.getParent();
                        float x = parentView.getX();
                        // Places the twin over the blank: the blank's position in its row plus the
                        // row's position in its parent.
                        tvOption.setX(view.getX() + x);
                        float y = parentView.getY();
                        tvOption.setY(view.getY() + y);
                        draggedView = tvOption;//成为当前拖动项目
                        tvOption.setVisibility(View.VISIBLE);
                        // The chip stays hidden while its twin is the one shown.
                        tvCurrent.setVisibility(View.INVISIBLE);
                    } else {//启动拖动操作
                        TextView tvCurrent = (TextView) view.getTag();//拖动项目
                        // An invisible chip is already in a blank or being dragged, so touching
                        // its empty slot does nothing.
                        if (view.getVisibility() == View.INVISIBLE) return true;//拖动的项目不处理
                        view.setVisibility(View.INVISIBLE);
                        float x = answerWrap.getX();
                        // Starts the twin over the chip: the chip's position inside answerWrap
                        // plus answerWrap's own position.
                        tvCurrent.setX(view.getX() + x);
                        float y = answerWrap.getY();
                        tvCurrent.setY(view.getY() + y);
                        draggedView = tvCurrent;//成为当前拖动项目
                        tvCurrent.setVisibility(View.VISIBLE);
                    }
                    //启动拖动
                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (draggedView == null) return false;
                    // dx and dy are previous minus current, so subtracting them moves the twin by
                    // the finger's travel. Example: a finger moving from x 300 to x 320 gives dx =
                    // -20, and the twin moves 20 px right.
                    float dx = lastRawX - event.getRawX();
                    float dy = lastRawY - event.getRawY();
                    float newY = draggedView.getY() - dy;
                    float newX = draggedView.getX() - dx;
                    // Clamps so the twin stays inside dragLayout: y stays within 0 to dragHeight
                    // minus its height, and x likewise with the width.
                    if (newY < 0) newY = 0;
                    else if (newY > dragHeight - draggedView.getHeight()) newY = dragHeight - draggedView.getHeight();
                    if (newX < 0) newX = 0;
                    else if (newX > dragWidth - draggedView.getWidth()) newX = dragWidth - draggedView.getWidth();
                    draggedView.setX(newX);
                    draggedView.setY(newY);
                    //更新位置
                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                    //检查拖动项目是否放置正确
                    if (draggedView == null) return false;
                    //绝对位置
                    Rect rect0 = new Rect();
                    // Compares on-screen rectangles, so the drag layer and the rows share one
                    // coordinate space.
                    draggedView.getGlobalVisibleRect(rect0);
                    double areaA = rect0.width() * rect0.height();
                    //检查各放置区域
                    int size1 = blankViews.size();
                    double areaB;
                    //获得当前最大相交面积
                    TextView droppedView = null;
                    double maxinc = 0;
                    areaB = 0;
                    int maxpos = 0;
                    // Keeps the blank with the largest overlap; on a tie the earlier blank wins,
                    // because only a strictly larger area replaces it.
                    for (int blankPos = 0; blankPos < size1; blankPos++) {
                        View blank = blankViews.get(blankPos);
                        Rect rect1 = new Rect();
                        blank.getGlobalVisibleRect(rect1);
                        double inc = AppUtils.getIntersectionArea(rect0, rect1);
                        if (inc > maxinc) {
                            maxinc = inc;
                            areaB = rect1.width() * rect1.height();
                            maxpos = blankPos;
                        }
                    }
                    // A drop needs more than 1 px² of overlap and must cover over half of either
                    // the twin or that blank. Example: twin 100x40 = 4000, blank 120x50 = 6000,
                    // overlap 2100 passes because 2100 > 2000.
                    if (maxinc > 1 && (maxinc > areaA * 0.5 || maxinc > areaB * 0.5))
                        droppedView = blankViews.get(maxpos);
                    if (droppedView != null) {
                        // Counted for every successful drop, including drops that replace another
                        // chip.
                        moveCount += 1;
                        // A blank that already holds a twin gives it up: that twin is hidden and
                        // its chip reappears in the answer area.
                        if (droppedView.getTag() != null) {
                            TextView tag = (TextView) droppedView.getTag();
                            TextView otherTag = (TextView) tag.getTag();
                            otherTag.setVisibility(View.VISIBLE);
                            tag.setVisibility(View.INVISIBLE);
                        }
                        // The blank now links to the dropped twin and shows its text, which is
                        // what checkAnswers compares.
                        droppedView.setTag(draggedView);
                        droppedView.setText(draggedView.getText().toString());
                        TextView tag = (TextView) draggedView.getTag();//答案区的选择项目
                        tag.setVisibility(View.INVISIBLE);//占位不显示
                        draggedView.setVisibility(View.INVISIBLE);//拖动项目空白
                        draggedView = null;//拖动结束
                        questionsLayout.postInvalidate();
                    } else {//显示未放置前的状态
                        // No target was found, so the chip is shown again in the answer area.
                        TextView tag = (TextView) draggedView.getTag();//答案区的选择项目
                        tag.setVisibility(View.VISIBLE);//占位替换显示
                        draggedView.setVisibility(View.INVISIBLE);//拖动项目复原成选择项目
                        draggedView = null;//拖动结束
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    //还原状态
                    if (draggedView == null) return false;
                    // Cancel restores the chip the same way as a missed drop, without counting a
                    // move.
                    TextView tag = (TextView) draggedView.getTag();
                    tag.setVisibility(View.VISIBLE);
                    draggedView.setVisibility(View.INVISIBLE);
                    draggedView = null;
                    break;
                default:
                    // Other actions are not consumed; handled actions return true so the layout
                    // keeps receiving the rest of the gesture.
                    return false;
            }
            return true;
        }
    }
    /**
     * 菜单按钮点击
     */
    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Nothing to list when the unit has no exercise list.
            if (unitInfo.m_exerlist == null) return;
            //弹出题目菜单
            activity.playClickSound();
            PopupMenu popup = new PopupMenu(activity, v);
            Menu menu = popup.getMenu();
            int total = unitInfo.m_exerlist.size();
            for (int nPos = 0; nPos < total; nPos++) {
                QueryState exerk = unitInfo.m_exerlist.get(nPos);
                // Item ids start at 1 and item order follows the list; each title is the
                // exercise's cursor field.
                menu.add(Menu.NONE, nPos + 1, nPos, exerk.cursor);
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    activity.playClickSound();
                    // Removes the +1 offset to get the list index, stores it as the studying index
                    // and opens that exercise's page.
                    int nPos = item.getItemId() - 1;//菜单项ID从1开始
                    // 处理各菜单项点击事件
                    unitInfo.StudyingIndex = nPos;
                    navigateToExercise(exerType5.this, nPos);
                    return true;
                }
            });
            popup.show();
        }
    }

    /**
     * 上一题/下一题按钮点击
     */
    public class PrevNextClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v == prevButton) {
                activity.playClickSound();
                //去上一页
                if (unitInfo.StudyingIndex > 0) {
                    unitInfo.StudyingIndex--;
                }
                navigateToExercise(exerType5.this, unitInfo.StudyingIndex);
            } else if (v == nextButton) {
                activity.playClickSound();
                // Answers are checked and saved before leaving, on both 继续 and 结束.
                checkAnswers(exerType5.this);
                //保存并去邻接页
                if (nextButton.getText().equals("继续")) {
                    // The index is not bounded here; 继续 only appears when the index is below total
                    // - 1.
                    unitInfo.StudyingIndex++;
                    navigateToExercise(exerType5.this, unitInfo.StudyingIndex);
                } else if (nextButton.getText().equals("结束")) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        }
    }
    /**
     * 按题型跳转到对应页面
     */
    public static void navigateToExercise(exerType5 fragment, int nPos) {
        // nPos must be a valid index into m_exerlist. The page is chosen by pageNumber; 11 and 13
        // share one page, and a value without a case leaves the current screen in place.
        QueryState exerk = fragment.unitInfo.m_exerlist.get(nPos);
        NavController navController = fragment.activity.navController;
        switch (exerk.pageNumber) {
            case 1:
                navController.navigate(R.id.id_exertype1, null, null);
                break;
            case 2:
                navController.navigate(R.id.id_exertype2, null, null);
                break;
            case 3:
                navController.navigate(R.id.id_exertype3, null, null);
                break;
            case 4:
                navController.navigate(R.id.id_exertype4, null, null);
                break;
            case 5:
                navController.navigate(R.id.id_exertype5, null, null);
                break;
            case 6:
                navController.navigate(R.id.id_exertype6, null, null);
                break;
            case 7:
                navController.navigate(R.id.id_exertype7, null, null);
                break;
            case 8:
                navController.navigate(R.id.id_exertype8, null, null);
                break;
            case 9:
                navController.navigate(R.id.id_exertype9, null, null);
                break;
            case 11:
            case 13:
                navController.navigate(R.id.id_exertype11, null, null);
                break;
            case 14:
                navController.navigate(R.id.id_exertype14, null, null);
                break;
            case 15:
                navController.navigate(R.id.id_exertype15, null, null);
                break;
            case 16:
                navController.navigate(R.id.id_exertype16, null, null);
                break;
        }
    }
    /**
     * 动态调整TextView大小
     */
    public final void adjustTextSize(LinearLayout llQuestion) {
        // Every child is cast to TextView, which holds for the rows built here: number, head,
        // blank, optional tail and hint.
        int nPos0, nPos, count = llQuestion.getChildCount();
        float width = 0, itemWidth, parentWidth;
        for (nPos = 0; nPos < count; nPos++) {
            TextView textView = (TextView) llQuestion.getChildAt(nPos);
            ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
            // 获取文本宽度
            itemWidth = textView.getPaint().measureText(textView.getText().toString());
            // 累加文本、内边距和外边距
            width += itemWidth + textView.getPaddingLeft() + textView.getPaddingRight() + param.leftMargin;
            // 累加文本框的右边距
            width += param.rightMargin;
        }
        // Before layout getWidth is 0, so parentWidth is negative and the loop below is skipped.
        parentWidth = llQuestion.getWidth() - llQuestion.getPaddingLeft() - llQuestion.getPaddingRight();// 获取父布局宽度并减去内边距
        // 如果超出父布局最大宽度，则每次缩小2px，直到符合要求为止
        while (width > 1 && parentWidth > 1 && width > parentWidth) {
            width = 0;
            for (nPos0 = 0; nPos0 < count; nPos0++) {
                TextView textView = (TextView) llQuestion.getChildAt(nPos0);
                // getTextSize is in pixels, so the new size is set in COMPLEX_UNIT_PX to subtract
                // exactly 2 px.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() - 2);
                ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
                //获取文本宽度
                itemWidth = textView.getPaint().measureText(textView.getText().toString());
                // 累加文本、内边距和外边距
                width += itemWidth + textView.getPaddingLeft() + textView.getPaddingRight() + param.leftMargin;
                // 累加文本框的右边距
                width += param.rightMargin;
            }
        }
    }
}

/*
 * Runs one fill-in-the-blank word question from the current unit's exercise list. The fragment
 * takes the unit from MainApp when it is built and picks the QueryState at unit.StudyingIndex. It
 * draws that entry's filter string as a template whose "_" positions the learner fills from an
 * on-screen letter keyboard. Letter keys write into BlankQuestion.input, and the clear, delete and
 * confirm keys edit or grade it; checkAnswer writes the grade back into the shared QueryState and
 * may submit it through ServerRequest. Moving between questions sets unit.StudyingIndex and then
 * calls openExercise, which picks the screen from the target entry's pageNumber.
 */
package com.nordetor.mjxgnyytbx.columns.exercise;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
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
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import auth.model.QueryState;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.ui.ServerRequest;
import util.ExerciseUtils;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;

/**
 * The view fields are filled in onViewCreated; when the current entry can't be found that method
 * returns early and every view field stays null.
 */
public class exerType14 extends BaseFragment
{
    /**
     * Read once in the constructor from MainApp.currentBook.currentUnit, so this instance keeps
     * working on that unit even if the app's current unit changes later.
     */
    public final BookInfo.UnitInfo unit;
    /**
     * The entry being shown. checkAnswer writes the grade, a position derived from it and the
     * typed input into this entry, and onViewCreated reads them back to redraw a question that was
     * already graded.
     */
    public QueryState exerState;

    public Button prevButton;
    public Button nextButton;
    public ImageView resultIcon;
    public TextView tipsView;
    public LinearLayout letterContainer;
    public TextView questionView;
    /**
     * Null when the entry has no answer or no filter text; checkAnswer and both touch listeners
     * test it before doing anything else.
     */
    public BlankQuestion blankQuestion;
    /**
     * Created only when the entry has an answer, so it may be null in onDestroyView and in
     * HintClickListener.
     */
    public HintTimer hintTimer;
    public LetterTouchListener letterListener;
    /**
     * Id returned by the last add-exercise request; onResult drops any message 132 response whose
     * request id differs from it.
     */
    public String pendingRequestId;
    /**
     * Maps the pageNumber of the entry at newIndex to a navigation destination. 11 and 13 share
     * one screen, and any other value, such as 10 or 12, leaves the current screen in place.
     * newIndex must be a valid list index, because get is called before the switch.
     */
    public static void openExercise(exerType14 fragment, int newIndex)
    {
        switch (fragment.unit.m_exerlist.get(newIndex).pageNumber)
        {
            case 1:
                fragment.activity.navController.navigate(R.id.id_exertype1, null, null);
                break;
            case 2:
                fragment.activity.navController.navigate(R.id.id_exertype2, null, null);
                break;
            case 3:
                fragment.activity.navController.navigate(R.id.id_exertype3, null, null);
                break;
            case 4:
                fragment.activity.navController.navigate(R.id.id_exertype4, null, null);
                break;
            case 5:
                fragment.activity.navController.navigate(R.id.id_exertype5, null, null);
                break;
            case 6:
                fragment.activity.navController.navigate(R.id.id_exertype6, null, null);
                break;
            case 7:
                fragment.activity.navController.navigate(R.id.id_exertype7, null, null);
                break;
            case 8:
                fragment.activity.navController.navigate(R.id.id_exertype8, null, null);
                break;
            case 9:
                fragment.activity.navController.navigate(R.id.id_exertype9, null, null);
                break;
            case 11:
            case 13:
                fragment.activity.navController.navigate(R.id.id_exertype11, null, null);
                break;
            case 14:
                fragment.activity.navController.navigate(R.id.id_exertype14, null, null);
                break;
            case 15:
                fragment.activity.navController.navigate(R.id.id_exertype15, null, null);
                break;
            case 16:
                fragment.activity.navController.navigate(R.id.id_exertype16, null, null);
                break;
            default:
                break;
        }
    }

    /**
     * The unit is bound here, before any view exists, so MainApp.currentBook must already have a
     * current unit when the fragment is created.
     */
    public exerType14()
    {
        super();
        unit = MainApp.currentBook.currentUnit;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState)
    {
        text = "ExerType14";
        return inflater.inflate(R.layout.fragment_exertype14, container, false);
    }

    @SuppressLint({"ClickableViewAccessibility", "RtlHardcoded"})
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The -400 unit id switches the header to the 错题本 title and, further down, changes the
        // back targets and the add/remove button wording.
        if (unit._id == -400)
        {
            activity.setTitles("错题本", "单词填空题");
        }
        else
        {
            activity.setTitles("同步练习", "单词填空题");
        }
        // The screen can't be built when StudyingIndex runs past the list or the entry is null. In
        // that case the fragment navigates back and returns before any view or listener is set up.
        boolean error = unit.StudyingIndex >= unit.m_exerlist.size();
        if (!error)
        {
            exerState = unit.m_exerlist.get(unit.StudyingIndex);
            if (exerState == null)
            {
                error = true;
            }
        }

        if (error)
        {
            if (unit._id == -400)
            {
                activity.navController.navigate(R.id.id_exerbook, null, null);
            }
            else
            {
                activity.navController.navigate(R.id.id_exerstart, null, null);
            }

            return;
        }
        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        Button btSkip = rootView.findViewById(R.id.btGoback);
        resultIcon = rootView.findViewById(R.id.ivIfdo);
        tipsView = rootView.findViewById(R.id.tvTips);
        letterContainer = rootView.findViewById(R.id.llLetters);
        questionView = rootView.findViewById(R.id.tvQuestion);

        ImageView ivBack = rootView.findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                activity.playClickSound();
                //返回
                if (unit.m_Exerstate == 0)
                {
                    if (unit._id == -400)
                    {
                        activity.navController.navigate(R.id.id_exerbook, null, null);
                    }
                    else
                    {
                        activity.navController.navigate(R.id.id_exerstart, null, null);
                    }
                }
                else
                {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        });



        ImageView mnu = rootView.findViewById(R.id.ivMenu);
        mnu.setOnClickListener(new WordMenuListener());
        //totalCount
        int totalCount = unit.m_exerlist.size();
        // The shown number is one-based, so StudyingIndex 0 in a list of 10 prints 1/10.
        tvTitle.setText(String.format(Locale.CHINESE, "同步测验（单词填空） %d/%d", unit.StudyingIndex + 1, totalCount));
        prevButton.setText("上一题");
        // On the first question the previous button is made invisible rather than gone, so the
        // button row keeps its layout.
        if (unit.StudyingIndex == 0)
        {
            prevButton.setVisibility(View.INVISIBLE);
        }
        else
        {
            prevButton.setVisibility(View.VISIBLE);
        }
        // The next button's label also works as state: NavClickListener compares it with these two
        // exact strings to choose between advancing and finishing, so a label change here must be
        // matched there.
        if (unit.StudyingIndex == totalCount - 1)
        {
            nextButton.setText("结束");
        }
        else
        {
            nextButton.setText("继续");
        }

        Space spGoback = rootView.findViewById(R.id.spGoback);
        // The skip button and its spacer show only when m_Exerstate is nonzero, and the listener
        // is attached only in that case.
        if (unit.m_Exerstate == 0)
        {
            btSkip.setVisibility(View.GONE);
            spGoback.setVisibility(View.GONE);
        }
        else
        {
            btSkip.setVisibility(View.VISIBLE);
            spGoback.setVisibility(View.VISIBLE);
            btSkip.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            });
        }
        TextView info = rootView.findViewById(R.id.tvExerciseInfo);
        info.setText("    请将单词或句子补充完整，完成后点击确认按钮。");


        NavClickListener navClickLister = new NavClickListener();
        prevButton.setOnClickListener(navClickLister);
        nextButton.setOnClickListener(navClickLister);



        // KeyTouchListener chooses its action from the button label, so the three texts set below
        // must match its case strings exactly.
        KeyTouchListener kbListener = new KeyTouchListener();
        letterListener = new LetterTouchListener();
        Button btClear = rootView.findViewById(R.id.btClear);
        Button btDel = rootView.findViewById(R.id.btDel);
        Button btOK = rootView.findViewById(R.id.btOK);
        btClear.setText("清空");
        btOK.setText("确定");
        btDel.setText("删除");
        btClear.setOnTouchListener(kbListener);
        btDel.setOnTouchListener(kbListener);
        btOK.setOnTouchListener(kbListener);

        // Copied to a final local so the click listener can use it; with a total of 0 or less the
        // add/remove button does nothing.
        final int total = exerState.total;
        Button addnewword = rootView.findViewById(R.id.btAddexercise);
        if (unit._id == -400)
        {
            addnewword.setText("移出错题本");
            Drawable drawable = getResources().getDrawable(R.drawable.ic_remove_word);
            drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            addnewword.setCompoundDrawables(null, drawable, null, null);
        }
        else
        {
            addnewword.setText("加入错题本");
            Drawable drawable = getResources().getDrawable(R.drawable.ic_add_word);
            drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            addnewword.setCompoundDrawables(null, drawable, null, null);
        }
        addnewword.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (total > 0)
                {
                    MainApp.currentBook.isFree = true;
                    // The request id is kept so that onResult only reports the outcome of this
                    // latest request.
                    pendingRequestId = new ServerRequest(activity).addExercise(String.valueOf(132),
                                    String.valueOf(total), String.valueOf(exerType14.this.unit._id));
                }
            }
        });

        // The answer is stored as the tips view's tag, and HintClickListener reads it from there
        // when the peek prompt is tapped.
        String answer = exerState.query;
        if (!TextUtils.isEmpty(answer))
        {
            tipsView.setVisibility(View.VISIBLE);
            tipsView.setText("点击偷看");
            tipsView.setTag(answer);
            tipsView.setOnClickListener(new HintClickListener());
            // Duration and interval are both 3000 ms, so the timer has no useful ticks and only
            // onFinish, which restores the prompt, matters.
            hintTimer = new HintTimer(3000, 3000);
        }
        else
        {
            tipsView.setVisibility(View.GONE);
        }
        String m_strEx = exerState.filter;
        //构造题目
        if (!TextUtils.isEmpty(answer) && !TextUtils.isEmpty(m_strEx))
        {
            // Both strings must be non-empty; if either is empty, blankQuestion stays null, no
            // keys are built and the question text stays as the layout set it.
            blankQuestion = new BlankQuestion(m_strEx, answer);
            String html4ques = blankQuestion.toHtml(BlankQuestion.QUESTION);
            questionView.setText(Html.fromHtml(html4ques));

            //构造键盘
            if (blankQuestion != null && letterContainer != null && blankQuestion.template.length() == blankQuestion.answer.length())
            {
                // Keys are built only when template and answer have equal length, because the loop
                // below pairs their characters by position.
                letterContainer.removeAllViews();
                //贴出答案的字母
                ArrayList<String> letterlist = new ArrayList<>();
                // Collects the answer character at each "_" of the template and keeps repeats, so
                // template "b__k" with answer "book" gives two o keys.
                for (int k = 0; k < blankQuestion.template.length(); k++)
                {
                    String q = blankQuestion.template.substring(k, k + 1);
                    String a = blankQuestion.answer.substring(k, k + 1);
                    if (q.equals("_"))
                    {
                        letterlist.add(a);
                    }
                }
                // A template with no blanks gives an empty list and no keyboard.
                if (letterlist.size() > 0)
                {
                    //随机补充干扰字母；数量过多时补齐全部26个字母
                    final int mxLetter = letterlist.size() + MainApp.currentBook.maxPage;
                    // With 3 blank letters and maxPage 5, mxLetter is 8, which is below 26 − 5 =
                    // 21, so random distinct lowercase letters are added until the list holds 8
                    // entries. Once mxLetter reaches the threshold, every missing letter from a to
                    // z is added instead.
                    if (mxLetter >= (26- MainApp.currentBook.maxPage))
                    {
                        for(int i=0;i<26;i++)
                        {
                            String l = String.valueOf((char) ('a' + i));
                            if (!letterlist.contains(l))
                            {
                                letterlist.add(l);
                            }
                        }
                    }
                    else
                    {
                        // Only letters not yet in the list are added, but the size counts repeated
                        // answer letters, so answer letters o and o already give a size of 2.
                        while (letterlist.size() < mxLetter)
                        {
                            String l = String.valueOf((char) (Math.random() * 26 + 'a'));
                            if (!letterlist.contains(l))
                            {
                                letterlist.add(l);
                            }
                        }
                    }
                    // Shuffling mixes the answer letters with the decoys, so the key order does
                    // not follow the order of the blanks.
                    Collections.shuffle(letterlist);
                    //append
                    int keywidth = getResources().getDimensionPixelSize(R.dimen.App_size_dp44);
                    // Row width available for keys: screenWidth minus a dp12 margin on each side.
                    // Each key takes dp44 plus a dp1 margin on each side.
                    int nKeyCount = MainApp.screenWidth - getResources().getDimensionPixelSize((R.dimen.App_size_dp12))*2;
                    int sz = keywidth + (getResources().getDimensionPixelSize(R.dimen.App_size_dp1) * 2);
                    // For example, a 1080 px screen at 3 px per dp leaves 1080 − 72 = 1008 px for
                    // a row, and each key takes 132 + 6 = 138 px, so keys is 7.
                    int keys = nKeyCount / sz;
                    // Rows are balanced rather than filled in turn: 10 letters with room for 7 per
                    // row give 2 rows and keysPerLine 5, not rows of 7 and 3.
                    int rows = (int) Math.ceil((double) letterlist.size() / keys);
                    int keysPerLine = (int) Math.ceil((double) letterlist.size() / rows);
                    LinearLayout linearLayout = null;
                    for (int k = 0; k < letterlist.size(); k++)
                    {
                        // A new row layout starts every keysPerLine keys, and k = 0 always starts
                        // one, so linearLayout is set before the first key is added.
                        if (k % keysPerLine == 0)
                        {
                            linearLayout = new LinearLayout(activity);
                            LinearLayout.LayoutParams params = ExerciseUtils.configureLayout(linearLayout, 0, Gravity.CENTER,
                                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            params.gravity = Gravity.CENTER;
                            linearLayout.setLayoutParams(params);
                            letterContainer.addView(linearLayout);
                        }
                        TextView button = new TextView(activity);
                        button.setGravity(Gravity.CENTER);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp44),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp44));
                        params.gravity = Gravity.CENTER;
                        params.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                        button.setLayoutParams(params);
                        button.setTextSize(TypedValue.COMPLEX_UNIT_SP,18f);
                        button.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
                        button.setText(letterlist.get(k));
                        button.setTextColor(getResources().getColor(R.color.colorAndroidText));
                        button.setBackgroundResource(R.drawable.gradual_blue);
                        // All letter keys share one listener, which reads the letter from the
                        // touched view's text.
                        button.setOnTouchListener(letterListener);
                        linearLayout.addView(button);
                    }
                }
            }

            //可能是已经做过了
            if (exerState.lastIndex >= 0)
            {
                // A stored lastIndex of 0 or more means checkAnswer graded this entry before. A
                // stored 5 is at least 3 and shows level 1, while 0 shows level 0, the same levels
                // checkAnswer sets.
                if (exerState.lastIndex >= 3)
                {
                    resultIcon.setImageLevel(1);
                }
                else
                {
                    resultIcon.setImageLevel(0);
                }
                if (exerState.lastValue != null)
                {
                    // Putting lastValue back as the input redraws the earlier attempt with
                    // per-letter colours; toHtml returns the raw string if its length differs from
                    // the template.
                    blankQuestion.input = exerState.lastValue;
                    questionView.setText(Html.fromHtml(blankQuestion.toHtml(BlankQuestion.ANSWERING)));
                }
                //显示答案
                String msg = String.format(Locale.CHINESE, "正确答案：%s", answer);
                // The answer text replaces the peek prompt, which also makes HintClickListener
                // ignore later taps on it.
                tipsView.setText(msg);
            }
            else
            {
                // Level 2 is the icon checkAnswer uses for an unanswered score of -1.
                resultIcon.setImageLevel(2);
            }
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // The timer is null when there is no answer or setup stopped early; cancelling keeps
        // onFinish from running after the view is gone.
        if (hintTimer != null)
        {
            hintTimer.cancel();
        }
    }

    @Override
    public void onResult(int msgId, String requestId, JSONArray jsonArray, String result, byte[] stream)
    {
        // Only message 132, the add-exercise reply, is handled here; every other message id is
        // ignored.
        if (msgId == 132)
        {
            if (!requestId.equals(pendingRequestId))
            {
                return;
            }
            String strAct = "添加";
            // The action word follows the same -400 test as the button label, so the toast matches
            // what the button offered.
            if (unit._id == -400)
                strAct = "移出";
            String msg = "";
            // Only a result of exactly "OK" counts as success; any other text gives the retry
            // message.
            if (result.equals("OK"))
            {
                msg = ExerciseUtils.newBuilder(strAct).append("错题本成功。").toString();
            }
            else
            {
                msg = ExerciseUtils.concatToBuilder("未能正确", strAct).append("错题本，请稍后再试。").toString();
            }
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Holds one question as three strings of equal length: the template with "_" at each blank,
     * the learner's input (which starts as a copy of the template) and the answer. cursor is the
     * position of the blank filled most recently, or -1 when there is none.
     */
    public static class BlankQuestion
    {
        /**
         * QUESTION draws the question while it is being typed; ANSWERING colours each filled blank
         * against the answer.
         */
        static final int QUESTION = 0;
        static final int ANSWERING = 1;

        public int cursor;
        public String template;
        public String input;
        public String answer;

        public BlankQuestion(String template, String answer)
        {
            this.template = template;
            this.answer = answer;
            this.input = template;
            this.cursor = -1;
        }

        /**
         * Builds HTML for the question view from three parallel characters at each position:
         * template, input and answer. Characters that aren't blanks are copied as they are, and
         * each blank is wrapped in a coloured span chosen by the flag.
         */
        public String toHtml(int flag)
        {
            if (input.length() != template.length())
            {
                return input;
            }
            StringBuilder builder = new StringBuilder();
            // Becomes true after the first unfilled blank is drawn, so only that one blank gets
            // the darker highlight in QUESTION mode.
            boolean flagg = false;
            for (int i = 0; i < template.length(); i++)
            {
                String q = template.substring(i, i + 1);
                String u = input.substring(i, i + 1);
                // When the answer is shorter, the answer character is empty, so a filled blank
                // there never matches and is shown in red.
                String a = i < answer.length() ? answer.substring(i, i + 1) : "";
                if (q.equals("_"))
                {
                    if (flag == QUESTION)
                    {
                        //第一个未填的空位高亮显示
                        if (u.equals("_") && flagg == false)
                        {
                            builder.append("<span style=\"background-color:#BDFD60\">");
                            builder.append(u);
                            builder.append("</span>");
                            flagg = true;
                        }
                        else
                        {
                            builder.append("<span style=\"background-color:#DDFEAF\">");
                            builder.append(u);
                            builder.append("</span>");
                        }
                    }
                    else if (!u.equals("_"))
                    {
                        // With answer "cat" and input "cb_", the 'b' is red and the unfilled '_'
                        // falls to the plain light span below.
                        builder.append(u.equals(a) ? "<span style=\"background-color:#DDFEAF; color:#00FF00\">" : "<span style=\"background-color:#DDFEAF; color:#FF0000\">");
                        builder.append(u);
                        builder.append("</span>");
                    }
                    else
                    {
                        builder.append("<span style=\"background-color:#DDFEAF\">");
                        builder.append(u);
                        builder.append("</span>");
                    }
                }
                else
                {
                    builder.append(u);
                }
            }
            // The whole result is wrapped in bold tags before Html.fromHtml parses it.
            return ExerciseUtils.newBuilder("<b>").append(builder.toString()).append("</b>").toString();
        }
    }

    public class NavClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            if (v == prevButton)
            {
                activity.playClickSound();//上一题
                int studyingIndex = unit.StudyingIndex;
                // The index drops only when it is above 0, so at index 0 the same question is
                // opened again.
                if (studyingIndex > 0)
                {
                    studyingIndex--;
                    unit.StudyingIndex = studyingIndex;
                }
                openExercise(exerType14.this, unit.StudyingIndex);
            }
            else if (v == nextButton)
            {
                // Next grades without sound before moving, so leaving a question still records its
                // state; an untouched input is stored as -1.
                checkAnswer(exerType14.this, false);
                //本组练习切换
                if (nextButton.getText().equals("继续"))
                {
                    // The index is raised before openExercise reads it, and this branch runs only
                    // while the label says there is a later entry.
                    unit.StudyingIndex++;
                    openExercise(exerType14.this, unit.StudyingIndex);
                }
                else if (nextButton.getText().equals("结束"))
                {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        }
    }

    public class HintClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Reacts only while the prompt is showing; once the answer or the graded answer text
            // is displayed, taps do nothing.
            if (tipsView.getText().equals("点击偷看"))
            {
                String answer = (String) v.getTag();
                tipsView.setText(answer);
                if (hintTimer != null)
                {
                    // Cancelling before starting restarts the full 3 s window on each reveal.
                    hintTimer.cancel();
                    hintTimer.start();
                }
            }
        }
    }

    public class HintTimer extends CountDownTimer
    {
        public HintTimer(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish()
        {
            // Skips the update once destroyed is set, because the timer can finish after the view
            // is torn down.
            if (destroyed)
            {
                return;
            }
            if (getContext() != null && tipsView != null)
            {
                tipsView.setText("点击偷看");
            }
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
        }
    }

    /**
     * Grades the current input, shows the coloured answer and the correct answer, and records the
     * score. report true comes from the confirm key and plays a right or wrong sound; false comes
     * from Next and grades without sound.
     */
    public static void checkAnswer(exerType14 fragment, boolean report)
    {
        if (fragment.blankQuestion != null)
        {
            fragment.questionView.setText(Html.fromHtml(fragment.blankQuestion.toHtml(BlankQuestion.ANSWERING)));
            String msg = String.format(Locale.CHINESE, "正确答案：%s", fragment.blankQuestion.answer);
            fragment.tipsView.setText(msg);
            // -1 未作答，5 正确，0 错误
            int score = -1;
            // An input equal to the template means no blank was filled, so the score stays -1 and
            // the icon shows level 2.
            if (fragment.blankQuestion.input.equals(fragment.blankQuestion.template))
            {
                score = -1;
            }
            else
            {
                // Only an exact match with the whole answer scores 5; any other filled or partly
                // filled input scores 0.
                if (fragment.blankQuestion.input.equals(fragment.blankQuestion.answer))
                {
                    score = 5;
                }
                else
                {
                    score = 0;
                }
            }
            if (score >= 0)
            {
                // Only 5 and 0 can reach here, so the threshold of 3 separates right from wrong.
                if (score >= 3)
                {
                    fragment.resultIcon.setImageLevel(1);
                    if (report) fragment.activity.playRightSound();
                }
                else
                {
                    fragment.resultIcon.setImageLevel(0);
                    if (report) fragment.activity.playWrongSound();
                }
            }
            else
            {
                fragment.resultIcon.setImageLevel(2);
            }
            fragment.exerState.lastIndex = score;
            // lastPosition is the score times 200: -1 gives -200, 0 gives 0 and 5 gives 1000.
            fragment.exerState.lastPosition = score * 200;
            fragment.exerState.lastValue = fragment.blankQuestion.input;
            // Only positive unit ids set dataupdated and submit; a unit such as -400 keeps the
            // result only in memory.
            if (fragment.unit._id > 0)
            {
                fragment.unit.dataupdated = true;
                // The entry's pageSize goes into the cursor argument of submitExercise, which is
                // sent as message 130.
                String cursor = String.valueOf(fragment.exerState.pageSize);
                String total = String.valueOf(fragment.exerState.total);
                String lastIndex = String.valueOf(fragment.exerState.lastIndex);
                String lastPosition = String.valueOf(fragment.exerState.lastPosition);
                String cmd = String.valueOf(130);
                new ServerRequest(fragment.activity)
                        .submitExercise(cmd, cursor, total, lastIndex, lastPosition, fragment.exerState.lastValue);
            }
            // Set after every grading, including an unanswered -1.
            fragment.exerState.hasMore = true;
        }
    }

    public class KeyTouchListener implements View.OnTouchListener
    {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event)
        {
            // Returns true to consume the touch even when no question exists, so the key does
            // nothing.
            if (blankQuestion == null)
            {
                return true;
            }
            // The pressed drawable is set on down and the normal one on up or cancel, and the
            // command runs in either of those two cases.
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                view.setBackgroundResource(R.drawable.gradual_yellow_d);
            }
            else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
            {
                view.setBackgroundResource(R.drawable.gradual_yellow);
                String command = ((Button) view).getText().toString();
                switch (command)
                {
                    case "清空":
                        activity.playClickSound();
                        // Clear resets both the input and the cursor, so a delete right after it
                        // does nothing.
                        blankQuestion.cursor = -1;
                        blankQuestion.input = blankQuestion.template;
                        questionView.setText(Html.fromHtml(blankQuestion.toHtml(BlankQuestion.QUESTION)));
                        break;
                    case "确定":
                        checkAnswer(exerType14.this, true);
                        break;
                    case "删除":
                        activity.playClickSound();
                        // With template "c_t_" and both blanks filled, cursor is 3: delete sets
                        // position 3 back to '_' and moves cursor to the last '_' in "c_t", which
                        // is 1. A second delete clears position 1 and sets cursor to -1, because
                        // "c" has no blank.
                        if (blankQuestion.cursor >= 0)
                        {
                            blankQuestion.input = blankQuestion.input.substring(0, blankQuestion.cursor) + "_" + blankQuestion.input.substring(blankQuestion.cursor + 1);
                            questionView.setText(Html.fromHtml(blankQuestion.toHtml(BlankQuestion.QUESTION)));
                            String prevTemplate = blankQuestion.template.substring(0, blankQuestion.cursor);
                            int cursor = prevTemplate.lastIndexOf("_");
                            blankQuestion.cursor = cursor;
                        }
                        break;
                    default:
                        break;
                }
            }
            return true;
        }
    }

    public class LetterTouchListener implements View.OnTouchListener
    {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            if (blankQuestion == null)
            {
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                v.setBackgroundResource(R.drawable.gradual_blue_d);
            }
            else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
            {
                v.setBackgroundResource(R.drawable.gradual_blue);
                // A letter goes into the first '_' still in the input, whatever the cursor was, so
                // after a delete the next letter fills the earliest open blank.
                int pos = blankQuestion.input.indexOf("_");
                if (pos >= 0)
                {
                    activity.playClickSound();
                    String ch = ((TextView)v).getText().toString();
                    blankQuestion.cursor = pos;
                    blankQuestion.input = blankQuestion.input.substring(0, pos) + ch + blankQuestion.input.substring(pos + 1);
                    questionView.setText(Html.fromHtml(blankQuestion.toHtml(BlankQuestion.QUESTION)));
                }
                else
                {
                    // When every blank is already filled, the tap only plays the wrong sound and
                    // leaves the input unchanged.
                    activity.playWrongSound();
                }
            }
            return true;
        }
    }

    public class WordMenuListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // Without an exercise list the menu is not shown and no click sound plays.
            if (unit.m_exerlist == null)
            {
                return;
            }
            activity.playClickSound();

            PopupMenu mnu = new PopupMenu(activity, view);
            Menu menu = mnu.getMenu();
            //add items to menu.
            int total = unit.m_exerlist.size();
            for (int i = 0; i < total; i++)
            {
                QueryState q = unit.m_exerlist.get(i);
                // Each item id is its list index plus one, and its order is the index, so the menu
                // lists entries in list order.
                menu.add(0, i + 1, i, q.title);
            }
            mnu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    activity.playClickSound();
                    // Subtracting one turns the item id back into the list index before it becomes
                    // StudyingIndex.
                    int newIndex = item.getItemId() - 1;
                    unit.StudyingIndex = newIndex;
                    openExercise(exerType14.this, newIndex);
                    return true;
                }
            });
            mnu.show();
        }
    }
}

/*
 * Shows one cloze exercise from the current unit: a passage whose "_____" gaps are highlighted,
 * then for each gap a numbered row of lettered options, an optional hidden explanation and a
 * divider, all built from caret-separated strings on the question. onViewCreated builds the rows
 * and tags each with an AnswerHolder. OptionTouchListener records a tap into that holder.
 * submitAnswers walks the rows to grade them, draws right, wrong and key icons, and saves the
 * score and choices on the question; it can also upload them. The fragment and its listeners share
 * unitInfo.StudyingIndex, and navigateToQuestion uses it to open the screen that matches the next
 * question's pageNumber.
 */
package com.nordetor.mjxgnyytbx.columns.exercise;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.navigation.NavController;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

import com.nordetor.mjxgnyytbx.utilitis.AppUtils;
import auth.model.QueryState;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.ui.ServerRequest;
import util.ExerciseUtils;

/**
 * Fragment for one cloze question; submitAnswers needs onViewCreated to have set question,
 * questionsLayout and resultImage, so it must not run on a fragment that navigated away early.
 */
public class exerType16 extends BaseFragment  {

    /**
     * Read once when the fragment object is created, so a later change of
     * MainApp.currentBook.currentUnit does not reach this instance.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    /**
     * Entry of unitInfo.m_exerlist at StudyingIndex; its lastIndex, lastValue and lastPosition are
     * both read back when restoring and written by submitAnswers.
     */
    public QueryState question;

    public Button prevButton;
    public Button nextButton;
    public ImageView resultImage;
    /**
     * Container that gets one child group per blank; submitAnswers tells the blanks apart from the
     * other children because they are the only LinearLayout children this class adds.
     */
    public LinearLayout questionsLayout;

    // 每个空格的选项与答案
    public static class AnswerHolder {
        // 选项行
        public final ArrayList<TextView> options = new ArrayList<>();
        /**
         * Zero-based position in the blank's option list, parsed from the query string; stays -1
         * if parsing fails or the blank has no options.
         */
        public int correctIndex = -1;
        /**
         * -1 until an option is touched or a saved answer is restored. This is the value submitAnswers grades and saves.
         */
        public int selectedIndex = -1;
        /**
         * Set only when the blank has an explanation longer than 3 characters; submitAnswers makes
         * it visible.
         */
        public TextView tipView = null; // 提示文本视图
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 设置页面当前名称
        text = "ExerType16";
        return inflater.inflate(R.layout.fragment_exertype16, container, false);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint({"ClickableViewAccessibility", "RtlHardcoded"})
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 主界面显示
        activity.setTitles((unitInfo._id == -400) ? "错题本" : "同步练习","完形填空题");

        // 取当前练习题，是否有数据？
        // 页无数据或无法完成时，返回上级页面
        boolean failed = false;
        // Precondition: StudyingIndex must be inside m_exerlist and the entry non-null, otherwise
        // the screen leaves at once.
        if (unitInfo.StudyingIndex < unitInfo.m_exerlist.size()) {
            question = unitInfo.m_exerlist.get(unitInfo.StudyingIndex);
            if (question == null) failed = true;
        } else {
            failed = true;
        }

        // The early return skips all view setup, so question, questionsLayout and resultImage stay
        // unset on this path.
        if (failed) {
            // 根据当前书本信息和练习状态调转
            if (unitInfo._id == -400) {
                activity.navController.navigate(R.id.id_exerbook, null, null);
            } else {
                activity.navController.navigate(R.id.id_exerstart, null, null);
            }
            return;
        }

        // 初始化控件
        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);

        Button goBackButton = rootView.findViewById(R.id.btGoback);

        resultImage = rootView.findViewById(R.id.ivIfdo);

        // 内容生成容器
        questionsLayout = rootView.findViewById(R.id.llQuestions);

        // 后退按钮响应
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                // m_Exerstate 0 returns to the book or start screen; any other state goes to the
                // finish screen, the same rule used for the goBack button below.
                if (unitInfo.m_Exerstate == 0) {
                    // 根据当前书本信息和练习状态调转
                    if (unitInfo._id == -400) {
                        activity.navController.navigate(R.id.id_exerbook, null, null);
                    } else {
                        activity.navController.navigate(R.id.id_exerstart, null, null);
                    }
                } else {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        });
        // 导航响应
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());

        int sz = unitInfo.m_exerlist.size();
        // StudyingIndex is zero-based, so index 2 of 10 questions shows 3/10.
        tvTitle.setText(String.format(Locale.CHINESE, "同步测验（完形填空） %d/%d", unitInfo.StudyingIndex + 1, sz));

        // 设置上一题按钮
        this.prevButton.setText("上一题");
        // INVISIBLE keeps the button's space so the layout does not shift on the first question;
        // the next button reads "结束" on the last index, and NavClickListener compares against that
        // text to decide between advancing and finishing.
        if (unitInfo.StudyingIndex == 0) {
            this.prevButton.setVisibility(View.INVISIBLE);
        } else {
            this.prevButton.setVisibility(View.VISIBLE);
        }

        // 设置下一题按钮标题
        this.nextButton.setText(((unitInfo.StudyingIndex == sz - 1) ? "结束" : "继续"));

        // 根据状态,设置goback按钮
        Space spGoback = rootView.findViewById(R.id.spGoback);
        // The goBack button and its spacer show only when m_Exerstate is not 0.
        if (unitInfo.m_Exerstate == 0) {
            goBackButton.setVisibility(View.GONE);
            spGoback.setVisibility(View.GONE);
        } else {
            goBackButton.setVisibility(View.VISIBLE);
            spGoback.setVisibility(View.VISIBLE);
            goBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            });
        }

        // 练习说明
        TextView tvExerciseInfo = rootView.findViewById(R.id.tvExerciseInfo);
        tvExerciseInfo.setText("    请为空格处选择最恰当的选项完成文章。");

        // 初始化导航
        NavClickListener navClickListener = new NavClickListener();
        prevButton.setOnClickListener(navClickListener);
        nextButton.setOnClickListener(navClickListener);

        // 初始化确定按钮
        ConfirmTouchListener otl = new ConfirmTouchListener();
        Button btOK = rootView.findViewById(R.id.btOK);
        btOK.setText("确认");
        btOK.setOnTouchListener(otl);

        // Copied to a final local so the click listener below can capture it.
        final int total = question.total;
        // 最后布置“加入错题本”
        Button btAdd = rootView.findViewById(R.id.btAddexercise);
        if (unitInfo._id == -400) {
            btAdd.setText("移出错题本");
            Drawable drawable = getResources().getDrawable(R.drawable.ic_remove_word);
            drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            btAdd.setCompoundDrawables(null, drawable, null, null);
        } else {
            btAdd.setText("加入错题本");
            Drawable drawable = getResources().getDrawable(R.drawable.ic_add_word);
            drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            btAdd.setCompoundDrawables(null, drawable, null, null);
        }

        btAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent when total is 0 or less; the returned request id is kept so
                // onResult can match the reply with code 132.
                if (total > 0) {
                    MainApp.currentBook.isFree = true;
                    pendingRequestId = new ServerRequest(activity).addExercise(String.valueOf(132),
                            String.valueOf(total),String.valueOf(unitInfo._id));
                }
            }
        });

        // 布置题目
        // 初始化题目
        TextView tvPrompt = rootView.findViewById(R.id.tvPrompt);
        final String filter = question.filter;
        final String query = question.query;
        final String cursor = question.locale;
        String title = question.title;
        if (!TextUtils.isEmpty(title)) {
            // Each "_____" gap in the HTML title is wrapped in a span with a background color so
            // the blanks stand out.
            tvPrompt.setText(Html.fromHtml(title.replace("_____","<span style=\"background-color: #BDFD60;\">_____</span>")));

            // 用ViewTreeObserver监听控件的绘制完成事件，题干过高时限制高度并允许滚动
            final TextView finalTvPrompt = tvPrompt;
            // The listener removes itself on first layout, so the height clamp runs only once. The
            // limit is 0.3 × MainApp.screenHeight; for example 2000 gives 600 px.
            tvPrompt.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // 确保只执行一次
                    finalTvPrompt.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int h = finalTvPrompt.getMeasuredHeight();
                    int t = (int) (MainApp.screenHeight * 0.3);
                    if (h > t) {
                        finalTvPrompt.setHeight(t);
                        finalTvPrompt.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                }
            });
        }

        // Options are built only when both the choice and answer strings are non-empty and the
        // explanation string is non-null; otherwise questionsLayout stays empty.
        final boolean created = !TextUtils.isEmpty(filter) && !TextUtils.isEmpty(query) && cursor != null;

        boolean withAnswer = false;
        String [] data = null;
        if (created) {
            int score = question.lastIndex;
            // A non-negative lastIndex means the question was graded before; the 3-point pass
            // threshold matches submitAnswers, and a negative value shows image level 2.
            if (score >= 0) {
                // 3分及以上为通过
                if (score >= 3) {
                    resultImage.setImageLevel(1);
                } else {
                    resultImage.setImageLevel(0);
                }
                // 找到最后答案记录
                String ans = question.lastValue;
                if (ans != null) {
                    // The saved choices are the caret-joined indices that submitAnswers wrote, one
                    // per blank in row order, for example "2^-1^0".
                    data = ans.split("\\^");
                    withAnswer = true;
                }
            } else {
                resultImage.setImageLevel(2);
            }
            // 初始化数据
            final int padding = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
            OptionTouchListener opl = new OptionTouchListener();
            // The three arrays run in parallel by blank index i; the number of choice entries sets
            // how many rows are built, and the others may be shorter.
            String [] choices = filter.split("\\^");
            String [] answers = query.split("\\^");
            String [] tips = cursor.split("\\^");
            // Per blank, in order: a "(n)." label, the option group, an optional explanation and a
            // divider, so blank i is always the i-th LinearLayout child.
            for (int i = 0; i < choices.length; i++) {
                AnswerHolder holder = new AnswerHolder();
                // 加序号
                TextView tv = new TextView(activity);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);

                tv.setLayoutParams(layoutParams);
                tv.setTextColor(getResources().getColor(R.color.colorAndroidText));
                tv.setText("(" + (i+1) + ").");

                questionsLayout.addView(tv);

                // 加问题
                LinearLayout llQuestion = new LinearLayout(activity);
                llQuestion.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams lyparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                llQuestion.setLayoutParams(lyparam);
                // The holder rides on the group's tag; OptionTouchListener reaches it through the
                // option's parent and submitAnswers through the child it iterates.
                llQuestion.setTag(holder);
                llQuestion.setPadding(0,0,getResources().getDimensionPixelSize(R.dimen.App_size_dp72),0);

                questionsLayout.addView(llQuestion);

                int selected = -1;
                // 有答案且有选项的空格才生成选项
                if (i < answers.length && !TextUtils.isEmpty(choices[i])) {
                    // 答案索引
                    holder.correctIndex = AppUtils.parseIntOrDefault(answers[i], -1);
                    // The saved choice string may hold fewer entries than there are blanks; blanks
                    // past its end stay unselected.
                    if (withAnswer && i < data.length) {
                        // 取用户选中
                        selected = AppUtils.parseIntOrDefault(data[i], -1);
                        holder.selectedIndex = selected;
                    }

                    // Invisible placeholder, 20×32 dp, put in icon slots so every option's text
                    // starts at the same offset.
                    Drawable transparentIcon = activity.getDrawable(R.drawable.shape_none);
                    if (transparentIcon != null) {
                        transparentIcon.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp20),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
                    }

                    // 生成选项
                    String [] lines = choices[i].split("\r\n");
                    for(int j = 0; j<lines.length; j++) {
                        // 选项加字母序号
                        char op = (char)(j + 65);
                        String l = op + ". " + lines[j];

                        TextView tvOption = new TextView(activity);
                        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.setMargins(0, padding, 0, padding);
                        tvOption.setLayoutParams(layoutParams);
                        tvOption.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                        tvOption.setText(l);
                        tvOption.setTextColor(Color.BLACK);
                        tvOption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        tvOption.setPadding(0, padding, padding, padding);
                        tvOption.setOnTouchListener(opl);

                        // The boxed index j is read back by OptionTouchListener as the new
                        // selectedIndex.
                        tvOption.setTag(j);
                        holder.options.add(tvOption);

                        llQuestion.addView(tvOption);
                        Drawable userToggleIcon = null;
                        // When a saved answer exists, the chosen option gets the light highlight
                        // with a right or wrong icon, and the correct one gets the key icon if the
                        // user missed it.
                        if (withAnswer) {
                            // 有提供了用户答案？
                            if (selected == j) {
                                // 用户所选选项
                                tvOption.setBackgroundResource(R.drawable.gradual_lblue);
                                // 按对错显示图标
                                userToggleIcon = (selected == holder.correctIndex) ?
                                        activity.getDrawable(R.drawable.ic_right) : activity.getDrawable(R.drawable.ic_wrong);
                                if (userToggleIcon != null) {
                                    // 图标左侧留出间距
                                    int l1 = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                                    int t1 = 0;
                                    int r1 = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                                    // Bounds run from 4 dp to 20 dp, so the 16 dp icon sits 4 dp
                                    // in from the left edge, with 4 dp more padding before the
                                    // text.
                                    userToggleIcon.setBounds(l1, t1, r1 + getResources().getDimensionPixelSize(R.dimen.App_size_dp16),
                                            getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                                }
                                tvOption.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                            } else if (holder.correctIndex == j) {
                                // Reached only for the correct option when the user chose a
                                // different one.
                                userToggleIcon = activity.getDrawable(R.drawable.ic_key_answer);
                                if (null != userToggleIcon) {
                                    userToggleIcon.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp20),
                                                                getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
                                }
                                tvOption.setBackgroundResource(R.drawable.gradual_blue);
                                tvOption.setCompoundDrawablePadding(0);
                            } else {
                                tvOption.setBackgroundResource(R.drawable.gradual_blue);
                                tvOption.setCompoundDrawablePadding(0);
                                userToggleIcon = transparentIcon;
                            }
                        } else {
                            tvOption.setBackgroundResource(R.drawable.gradual_blue);
                            tvOption.setCompoundDrawablePadding(0);
                            userToggleIcon = transparentIcon;
                        }
                        // The left slot holds the status icon or the placeholder; the right slot
                        // always holds the placeholder.
                        tvOption.setCompoundDrawables(userToggleIcon, null, transparentIcon, null);
                    }

                    // 显示解析
                    if (i < tips.length) {
                        String note = tips[i];
                        // Explanations of 3 characters or fewer are skipped, leaving
                        // holder.tipView null.
                        if (note.length() > 3) {
                            TextView tipView = new TextView(activity);
                            // 有选择后才显示文本
                            holder.tipView = tipView;
                            // Hidden until the question has a saved answer or submitAnswers runs.
                            tipView.setVisibility(withAnswer ? View.VISIBLE : View.GONE);
                            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            layoutParams.setMargins(0, padding, 0, padding);
                            tipView.setLayoutParams(layoutParams);
                            tipView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                            tipView.setText(Html.fromHtml(note));
                            tipView.setPadding(0,padding,padding,padding);
                            // Added to questionsLayout rather than the option group, so it is not
                            // a LinearLayout and is not counted as a blank.
                            questionsLayout.addView(tipView);
                        }
                    }
                }

                // Dividers go only between blanks, not after the last one.
                if (i != choices.length - 1) {
                    // 题目之间加分隔线
                    View divider = new View(activity);
                    LinearLayout.LayoutParams lyp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                    lyp.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp12));
                    divider.setLayoutParams(lyp);
                    divider.setBackgroundColor(getResources().getColor(R.color.colorLightText));
                    questionsLayout.addView(divider);
                }
            }
        }
    }

    public String pendingRequestId;
    @Override
    public void onResult(int eventId, String err, JSONArray jsonS, String userId, byte[] userdata) {
        // 132 is the code passed to addExercise by btAdd.
        if (eventId == 132) {
            // The err argument carries the request id here; replies for other requests, or any
            // reply arriving before btAdd was pressed, are ignored.
            if (!err.equals(pendingRequestId)) return;
            String f = unitInfo._id == -400 ? "移出" : "添加";
            // A userId of "OK" means success; the verb follows the same -400 wrong-answer-book
            // test as the button label.
            String message = userId.equals("OK") ? ExerciseUtils.newBuilder(f).append("错题本成功。").toString() : ExerciseUtils.concatToBuilder("未能正确", f).append("错题本，请稍后再试。").toString();
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
    }

    // 按题型跳转到对应的练习页面
    public static void navigateToQuestion(exerType16 fragment, int position) {
        NavController nav = null;
        int destinationId = 0;
        // The question's pageNumber picks the screen; position must be a valid index of m_exerlist
        // or get throws.
        switch (fragment.unitInfo.m_exerlist.get(position).pageNumber) {
            case 1:
                nav = fragment.activity.navController;
                destinationId = R.id.id_exertype1;
                break;
            case 2:
                nav = fragment.activity.navController;
                destinationId = R.id.id_exertype2;
                break;
            case 3:
                nav = fragment.activity.navController;
                destinationId = R.id.id_exertype3;
                break;
            case 4:
                nav = fragment.activity.navController;
                destinationId = R.id.id_exertype4;
                break;
            case 5:
                nav = fragment.activity.navController;
                destinationId = R.id.id_exertype5;
                break;
            case 6:
                nav = fragment.activity.navController;
                destinationId = R.id.id_exertype6;
                break;
            case 7:
                nav = fragment.activity.navController;
                destinationId = R.id.id_exertype7;
                break;
            case 8:
                nav = fragment.activity.navController;
                destinationId = R.id.id_exertype8;
                break;
            case 9:
                nav = fragment.activity.navController;
                destinationId = R.id.id_exertype9;
                break;
            // Page numbers 11 and 13 share one screen.
            case 11:
            case 13:
                nav = fragment.activity.navController;
                destinationId = R.id.id_exertype11;
                break;
            case 14:
                nav = fragment.activity.navController;
                destinationId = R.id.id_exertype14;
                break;
            case 15:
                nav = fragment.activity.navController;
                destinationId = R.id.id_exertype15;
                break;
            case 16:
                nav = fragment.activity.navController;
                destinationId = R.id.id_exertype16;
                break;
        }
        // A pageNumber with no case leaves nav null, so nothing happens even though the caller has
        // already changed StudyingIndex.
        if (nav != null) {
            nav.navigate(destinationId, null, null);
        }
    }

    // 导航下拉列表监听器
    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // No list means no menu; the click sound and popup are skipped.
            if (unitInfo.m_exerlist == null) return;

            activity.playClickSound();
            // 弹出题目列表菜单
            PopupMenu popupMenu = new PopupMenu(activity, v);
            Menu menu = popupMenu.getMenu();

            int sz = unitInfo.m_exerlist.size();
            for (int i = 0; i < sz; i++) {
                QueryState jobj = unitInfo.m_exerlist.get(i);
                // Item ids are position + 1 and each title is the question's cursor field;
                // onMenuItemClick subtracts 1 to recover the position.
                menu.add(0, i + 1, i, jobj.cursor);
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    activity.playClickSound();
                    int position = item.getItemId() - 1;
                    // StudyingIndex is set before navigating so the target screen loads the picked
                    // question.
                    unitInfo.StudyingIndex = position;
                    navigateToQuestion(exerType16.this, position);
                    return true;
                }
            });
            popupMenu.show();
        }
    }

    // 方向键响应
    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Previous does not grade; on index 0 it stays at 0 and reopens the same question.
            if (v == prevButton) {
                // 上一个
                activity.playClickSound();
                if (unitInfo.StudyingIndex > 0) {
                    --unitInfo.StudyingIndex;
                }
                navigateToQuestion(exerType16.this, unitInfo.StudyingIndex);
            } else if (v == nextButton) {
                // 下一个
                // 计算本页得分
                submitAnswers(exerType16.this ,false);
                // 下一个界面
                if (nextButton.getText().equals("继续")) {
                    // The next button first grades silently (submitAnswers with play false) and
                    // then branches on its own text: "继续" advances one question, "结束" opens the
                    // finish screen.
                    ++unitInfo.StudyingIndex;
                    navigateToQuestion(exerType16.this, unitInfo.StudyingIndex);
                } else if (nextButton.getText().equals("结束")) {
                    // 结束练习
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        }
    }

    /**
     * Grades every blank, redraws option icons, shows explanations, stores score, choices and
     * per-mille accuracy on the question, and uploads them for real units; play adds the right or
     * wrong sound.
     */
    public static void submitAnswers(exerType16 fragment, boolean play) {
        int correct = 0, total = 0;
        // 逐题判分并显示对错
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fragment.questionsLayout.getChildCount(); i++) {
            View childView = fragment.questionsLayout.getChildAt(i);
            // Each LinearLayout child is one blank, including blanks built without options.
            if (childView instanceof LinearLayout) {
                // 对其中的控件进行判断
                ++total;

                // The tag set in onViewCreated; only groups built there carry it.
                AnswerHolder holder = (AnswerHolder) childView.getTag();

                Drawable transparentIcon = fragment.activity.getDrawable(R.drawable.shape_none);
                if (transparentIcon != null) {
                    transparentIcon.setBounds(0, 0, fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp20),
                            fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
                }
                // 循环设置选项
                for (int j = 0; j < holder.options.size(); j++) {
                    TextView tvOption = holder.options.get(j);
                    int l, t, r;
                    Drawable userDrawAtLeft = null;
                    // 用户是否有选中
                    if (holder.selectedIndex == j) {
                        if (holder.selectedIndex == holder.correctIndex) {
                            userDrawAtLeft = fragment.activity.getDrawable(R.drawable.ic_right);
                        } else {
                            userDrawAtLeft = fragment.activity.getDrawable(R.drawable.ic_wrong);
                        }

                        if (userDrawAtLeft != null) {
                            // 图标左侧留出间距
                            l = fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                            t = 0;
                            r = l;
                            int drawWidth = fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp16);
                            int drawHeight = fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp16);
                            // Same geometry as in onViewCreated: a 16 dp icon offset 4 dp from the
                            // left.
                            userDrawAtLeft.setBounds(l, t, r + drawWidth, drawHeight);
                        }
                        tvOption.setCompoundDrawablePadding(fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp4));

                    } else if (holder.correctIndex == j){
                        userDrawAtLeft = fragment.activity.getDrawable(R.drawable.ic_key_answer);
                        if (userDrawAtLeft != null) {
                            userDrawAtLeft.setBounds(0, 0, fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp20),
                                    fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
                        }
                        tvOption.setCompoundDrawablePadding(0);
                    } else {
                        userDrawAtLeft = transparentIcon;
                        tvOption.setCompoundDrawablePadding(0);
                    }
                    // 重新显示图标
                    tvOption.setCompoundDrawables(userDrawAtLeft, null, transparentIcon, null);
                }

                // A blank left unselected keeps selectedIndex -1, so it only counts when its
                // correctIndex is also -1.
                if (holder.selectedIndex == holder.correctIndex) ++correct;

                // 显示解析
                TextView tipView = holder.tipView;
                if (tipView != null) {
                    tipView.setVisibility(View.VISIBLE);
                }
                // 逐个保存本题选择
                sb.append(holder.selectedIndex).append("^");
            }
        }
        int score, percentCorrect;
        if (total > 0) {
            // Score is out of 5 and accuracy is in tenths of a percent: 7 correct of 10 gives
            // round(3.5) = 4 and 700; 4 of 10 gives 2 and 400.
            score = (int) Math.round(correct * 5.0 / total);
            percentCorrect = (int) Math.round(correct * 1000.0 / total);
        } else {
            score = 0;
            percentCorrect = 0;
        }
        // 显示星标
        if (score >= 0) {
            // 3 or more shows image level 1 and counts as a pass; less shows level 0.
            if (score >= 3) {
                fragment.resultImage.setImageLevel(1);
                if (play) fragment.activity.playRightSound();
            } else {
                fragment.resultImage.setImageLevel(0);
                if (play) fragment.activity.playWrongSound();
            }
        } else {
            fragment.resultImage.setImageLevel(2);
        }

        // The string built from sb is what onViewCreated splits on ^ to restore selections, one
        // index per blank in row order.
        fragment.question.lastValue = ExerciseUtils.substringTrimEnd(sb, 1, 0);
        fragment.question.lastIndex = score;
        fragment.question.lastPosition = percentCorrect; // 正确率（千分比）
        // 同步到服务器
        if (fragment.unitInfo._id > 0) {
            // 更新服务器结果
            fragment.unitInfo.dataupdated = true;
            // The upload runs only for unit ids above 0, so wrong-answer-book (-400) results are
            // not sent; dataupdated is set before the request is made.
            String cludID = String.valueOf(fragment.question.pageSize);
            String total1 = String.valueOf(fragment.question.total);
            String score1 = String.valueOf(fragment.question.lastIndex);
            String percent = String.valueOf(fragment.question.lastPosition);
            new ServerRequest(fragment.activity).submitExercise(String.valueOf(130),
                    cludID, total1, score1, percent, fragment.question.lastValue);
        }
        fragment.question.hasMore = true;
    }

    // 确定按钮Touch响应
    public class ConfirmTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Pressing shows the darker background; release or cancel restores it and grades with
            // sounds, but only while the button text is "确认".
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_yellow_d);
            } else if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
                v.setBackgroundResource(R.drawable.gradual_yellow);
                if ("确认".equals(((Button) v).getText().toString())) {
                    activity.playClickSound();
                    submitAnswers(exerType16.this, true);
                }
            }
            // Returning true consumes every event of the gesture, so the button never gets a click
            // callback.
            return true;
        }
    }

    // 选项Touch响应
    public class OptionTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The option's parent is the blank's group; touches on a detached or untagged view are
            // swallowed without changes.
            LinearLayout q = (LinearLayout) v.getParent();
            if (null == q) return true;
            AnswerHolder holder = (AnswerHolder) q.getTag();
            if (null == holder) return true;

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
                // The selection is recorded on release or cancel; all icons are reset to
                // placeholders, so right and wrong marks show only after the next submitAnswers.
                holder.selectedIndex = (int) v.getTag();

                Drawable transparentIcon = activity.getDrawable(R.drawable.shape_none);
                if (transparentIcon != null) {
                    transparentIcon.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp20),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
                }
                // 设置用户选择： 按用户结果，设置用户点中的选项的背景和图标
                for (int i = 0; i < holder.options.size(); i++) {
                    TextView tvOption = holder.options.get(i);
                    // Only background color tells the chosen option apart until grading: light
                    // blue for the choice, normal blue for the rest.
                    if (i != holder.selectedIndex) {
                        tvOption.setBackgroundResource(R.drawable.gradual_blue);
                        tvOption.setCompoundDrawablePadding(0);
                        tvOption.setCompoundDrawables(transparentIcon, null, transparentIcon, null);
                    } else {
                        tvOption.setBackgroundResource(R.drawable.gradual_lblue);
                        tvOption.setCompoundDrawablePadding(0);
                        tvOption.setCompoundDrawables(transparentIcon, null, transparentIcon, null);
                    }
                }
            }
            // Consuming the event keeps later touches of the gesture coming to this listener.
            return true;
        }
    }
}

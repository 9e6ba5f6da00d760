/*
 * Shows one single-blank fill-in exercise from the current unit: the learner builds an answer by
 * tapping letter tiles and editing keys, then checks it against one or more accepted answers.
 * onViewCreated reads the QueryState at unit.StudyingIndex and lays out the question words and the
 * blank in wrapped rows. It also lays out a shuffled grid of letter tiles, shows any stored
 * earlier answer, and starts the exercise audio when the file exists. The listeners share the
 * answerView, tipsView, player and tipTimer fields. checkAnswer records the result back into the
 * QueryState and, for server units, submits it, and onResult reports the outcome of add-to or
 * remove-from mistake-book requests.
 */
package com.nordetor.mjxgnyytbx.columns.exercise;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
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

import androidx.navigation.NavController;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;

import auth.model.QueryState;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.ui.ServerRequest;
import util.ExerciseUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;

public class exerType7 extends BaseFragment {
    // 类成员
    public final BookInfo.UnitInfo unit = MainApp.currentBook.currentUnit;
    public ImageView resultImage;
    public Button prevButton, nextButton;                    // 分页按钮
    public QueryState queryState;
    public MediaPlayer player;                         // 音频播放器
    public TextView tipsView, answerView;
    public ImageView audioView;
    /**
     * Length of the longest accepted answer; it caps how many letters a learner can type (this
     * length plus two).
     */
    public int maxAnswerLength;
    public TipTimer tipTimer;
    /**
     * Holds the id returned by addExercise so that onResult can discard replies to older requests.
     */
    public String pendingRequest; // 用来记录最近一次发出的错题本请求ID

    /**
     * Navigates to the screen matching the pageNumber of the exercise at index; callers must set
     * unit.StudyingIndex first, because the target fragment reads that index. Page numbers 11 and
     * 13 both lead to id_exertype11, and any unlisted number leaves the current screen in place.
     */
    public static void showExercise(exerType7 exer, int index) {
        NavController controller;
        controller = exer.activity.navController;
        int cmd = exer.unit.m_exerlist.get(index).pageNumber;
        switch (cmd) {
            case 1: controller.navigate(R.id.id_exertype1,null,null); break;
            case 2: controller.navigate(R.id.id_exertype2,null,null); break;
            case 3: controller.navigate(R.id.id_exertype3,null,null); break;
            case 4: controller.navigate(R.id.id_exertype4,null,null); break;
            case 5: controller.navigate(R.id.id_exertype5,null,null); break;
            case 6: controller.navigate(R.id.id_exertype6,null,null); break;
            case 7: controller.navigate(R.id.id_exertype7,null,null); break;
            case 8: controller.navigate(R.id.id_exertype8,null,null); break;
            case 9: controller.navigate(R.id.id_exertype9,null,null); break;
            case 11: controller.navigate(R.id.id_exertype11,null,null); break;
            case 13: controller.navigate(R.id.id_exertype11,null,null); break;
            case 14: controller.navigate(R.id.id_exertype14,null,null); break;
            case 15: controller.navigate(R.id.id_exertype15,null,null); break;
            case 16: controller.navigate(R.id.id_exertype16,null,null); break;
            default: break;
        }
    }

    @Override
    public void onDestroyView() { // 在视图销毁时释放播放器和计时器
        super.onDestroyView();
        // Stopping and releasing the player, then clearing the field, makes later audio clicks
        // return early at the player null check instead of touching a released player.
        if (player != null) {
            if (player.isPlaying()) player.stop();
            player.release();
            player = null;
        }
        // A pending TipTimer would otherwise still fire onFinish after the view is gone; its own
        // destroyed and context checks are a second guard.
        if (tipTimer != null) tipTimer.cancel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets the base class's text field to the string "ExerType7".
        this.text = "ExerType7";
        return inflater.inflate(R.layout.fragment_exertype7, container, false);
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility", "RtlHardcoded"})
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Fragment的基类已提供rootView属性
        super.onViewCreated(view, savedInstanceState);
        // 设置标题栏
        if (unit._id == -400) this.activity.setTitles("错题本", "填空题");
        else this.activity.setTitles("同步练习", "填空题");
        // 检测状态
        boolean exitExercise = false;
        // An index past the end of the list, or a null entry, leaves no exercise to show, so the
        // fragment navigates back and returns before touching any views.
        if (this.unit.StudyingIndex >= this.unit.m_exerlist.size()) exitExercise = true;
        else {
            queryState = this.unit.m_exerlist.get(this.unit.StudyingIndex);
            if (queryState == null) exitExercise = true;
        }
        if (exitExercise) {    // 没找到练习题，退出练习。
            if (unit._id == -400) this.activity.navController.navigate(R.id.id_exerbook, null, null);
            else this.activity.navController.navigate(R.id.id_exerstart, null, null);
            return;
        }
        // 定义图形控件句柄
        TextView tvTitle = (TextView)rootView.findViewById(R.id.tvTitle);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        Button btGoback = rootView.findViewById(R.id.btGoback);
        resultImage = rootView.findViewById(R.id.ivIfdo);
        LinearLayout llQuestions = rootView.findViewById(R.id.llQuestions);
        audioView = rootView.findViewById(R.id.ivAudio);
        tipsView = rootView.findViewById(R.id.tvTips);
        LinearLayout llLetters= rootView.findViewById(R.id.llLetters);
        // 定义监听对象
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                // While m_Exerstate is 0 the learner is still in the exercise, so back returns to
                // the list; otherwise it goes to the finish screen.
                if (unit.m_Exerstate == 0) {
                    if(unit._id == -400)
                        activity.navController.navigate(R.id.id_exerbook, null, null);
                    else
                        activity.navController.navigate(R.id.id_exerstart, null, null);
                } else
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
            }
        });
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());
        // 构建练习内容
        // 显示标题
        int count = unit.m_exerlist.size();
        // The title counts from one, so index 0 of 12 exercises shows 1/12.
        tvTitle.setText(String.format(Locale.CHINESE, "同步测验（单空格填空） %d/%d", unit.StudyingIndex + 1, count));
        // 按钮内容
        prevButton.setText("上一题");
        if (unit.StudyingIndex == 0) prevButton.setVisibility(View.INVISIBLE);
        else prevButton.setVisibility(View.VISIBLE);
        // The label set here also drives PageClickListener, which tests for exactly "继续" and "结束"
        // to decide between moving on and finishing.
        if (unit.StudyingIndex == count - 1) nextButton.setText("结束");
        else nextButton.setText("继续");
        Space spGoback = rootView.findViewById(R.id.spGoback);
        // The go-back button and its spacer only appear when m_Exerstate is not 0, matching the
        // back-arrow behaviour above.
        if (unit.m_Exerstate == 0) {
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
        TextView tvExerciseInfo = rootView.findViewById(R.id.tvExerciseInfo);
        tvExerciseInfo.setText("    请在空格处填空。完成后点击确认按钮。");
        // 翻页按钮监听
        PageClickListener pageClickListener = new PageClickListener();
        prevButton.setOnClickListener(pageClickListener);
        nextButton.setOnClickListener(pageClickListener);
        // 加载按键盘
        KeyboardTouchListener keyboardTouchListener =new KeyboardTouchListener();
        Button btClear = rootView.findViewById(R.id.btClear);
        Button btDel = rootView.findViewById(R.id.btDel);
        Button btOk = rootView.findViewById(R.id.btOK);
        btClear.setText("清空");
        btOk.setText("确定");
        btDel.setText("删除");
        // These buttons use touch listeners rather than click listeners so that the pressed and
        // released backgrounds can be swapped by hand; KeyboardTouchListener dispatches on the
        // labels set just above.
        btClear.setOnTouchListener(keyboardTouchListener);
        btDel.setOnTouchListener(keyboardTouchListener);
        btOk.setOnTouchListener(keyboardTouchListener);
        // With no query there are no answers to check against, so the question, letter tiles and
        // stored answer are all skipped, though the audio and special button are still set up.
        if (queryState.query != null) {
            // 找到最长的正确答案，用于确定文本输入框的宽度。
            maxAnswerLength = 0;
            // Accepted answers are separated by "/"; for "run/ran/running" the longest is
            // "running", so maxAnswerLength becomes 7.
            String[] answerList = queryState.query.split("/");
            String maxAnswer = "";
            for (String answer : answerList) {
                if (answer.length() > maxAnswerLength) {
                    maxAnswer = answer;
                    maxAnswerLength  = answer.length();
                }
            }
            // 建立题面
            if (queryState.token != null && queryState.token.trim().length() > 0) {
                // 找到##分割符的位置。
                int delimiterPos = queryState.token.indexOf("##");
                // The token holds the question text, optionally followed by "##" and a tip; "I ___
                // home.##past tense" splits into "I ___ home." and "past tense".
                String question = delimiterPos >= 0 ? queryState.token.substring(0, delimiterPos) : queryState.token;
                String tip = delimiterPos >= 0 ? queryState.token.substring(delimiterPos + 2) : "";
                // 建立提示信息
                if (tip.length() > 0) {
                    tipsView.setVisibility(View.VISIBLE);
                    tipsView.setText("点击提示");
                    // The tip is parked in the view's tag so that TipClickListener can show it on
                    // demand while the view itself reads "点击提示".
                    tipsView.setTag(tip);
                    tipsView.setOnClickListener(new TipClickListener());
                } else {
                    tipsView.setVisibility(View.GONE);
                }
                // 建立题面
                int lineWidth = MainApp.screenWidth - (int) (MainApp.density * 64 + 0.5f);
                int textWidth =0;
                String[] words = question.split(" ");
                LinearLayout llLine = null;
                for (String word : words) {
                    // 处理每一个单词
                    String text = word.trim();
                    // A word containing "___" becomes the answer box; if several words contain it,
                    // answerView keeps only the last one created.
                    if (text.indexOf("___") >= 0) {
                        // 创建作答文本框
                        answerView = new TextView(activity);
                        answerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                        answerView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        answerView.setPadding(
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp1)
                        );
                        answerView.setGravity(Gravity.CENTER);
                        answerView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                        // The box is sized to the longest accepted answer plus four extra
                        // characters' width, so a typed answer fits without resizing the row.
                        float w = answerView.getPaint().measureText(maxAnswer + "XXXX");
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) w, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.setMargins(
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                                0,
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                                0);
                        layoutParams.gravity = Gravity.CENTER;
                        answerView.setLayoutParams(layoutParams);
                        answerView.setBackgroundResource(R.drawable.layer_edit);
                        // 确定自动换行
                        textWidth += (int) w;
                        textWidth += 2 * getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                        // The first item always opens a row; a later item that overflows opens a
                        // new one, and textWidth restarts at that item's own width, including its
                        // 4 dp side margins.
                        if (llLine == null) {
                            llLine = new LinearLayout(activity);
                            LinearLayout.LayoutParams lineParams = ExerciseUtils.configureLayout(llLine,0,3,
                                    ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                            lineParams.gravity = Gravity.LEFT;
                            llLine.setLayoutParams(lineParams);
                            llQuestions.addView(llLine);
                        } else if (textWidth > lineWidth) {
                            llLine = new LinearLayout(activity);
                            LinearLayout.LayoutParams lineParams = ExerciseUtils.configureLayout(llLine,0,3,
                                    ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                            lineParams.gravity = Gravity.LEFT;
                            llLine.setLayoutParams(lineParams);
                            llQuestions.addView(llLine);
                            textWidth = (int) w + 2 * getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                        }
                        llLine.addView(answerView);
                        // 处理标点符号
                        String last = text.substring(text.length() - 1);
                        if (last.equals(".") || last.equals("?") || last.equals("!")
                                || last.equals(",") || last.equals("。") || last.equals("？")
                                || last.equals("！") || last.equals("，")) {
                            TextView textView = new TextView(activity);
                            textView.setGravity(Gravity.CENTER);
                            textView.setPadding(0,0,0,0);
                            textView.setLayoutParams(new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT));
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                            textView.setText(last);
                            textView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                            w = textView.getPaint().measureText(last) + textView.getPaddingLeft() + textView.getPaddingRight();
                            // 确定自动换行
                            textWidth += (int) w;
                            // The punctuation mark may itself overflow the row, in which case it
                            // starts a fresh row alone and textWidth becomes its width.
                            if (textWidth > lineWidth) {
                                llLine = new LinearLayout(activity);
                                LinearLayout.LayoutParams lineParams = ExerciseUtils.configureLayout(llLine,0,3,
                                        ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                                lineParams.gravity = Gravity.LEFT;
                                llLine.setLayoutParams(lineParams);
                                llQuestions.addView(llLine);
                                textWidth = (int) w;
                            }
                            llLine.addView(textView);
                        }
                    } else {
                        // 创建单词文本框
                        TextView textView = new TextView(activity);
                        textView.setGravity(Gravity.CENTER);
                        textView.setPadding(0, 0, 0, 0);
                        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        lParams.setMargins(
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                                0,
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                                0);
                        textView.setLayoutParams(lParams);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                        textView.setText(text);
                        textView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                        // Word width is the measured text plus padding plus both 4 dp margins; for
                        // example, with lineWidth 888 and words measuring 300, 300 and 350, the
                        // third word pushes the total to 950, so it starts a new row with
                        // textWidth 350.
                        float w = textView.getPaint().measureText(text) + textView.getPaddingLeft() + textView.getPaddingRight();
                        w += 2 * getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                        // 确定自动换行
                        textWidth += (int) w;
                        if (llLine == null) {
                            llLine = new LinearLayout(activity);
                            LinearLayout.LayoutParams lineParams = ExerciseUtils.configureLayout(llLine,0,3,
                                    ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                            lineParams.gravity = Gravity.LEFT;
                            llLine.setLayoutParams(lineParams);
                            llQuestions.addView(llLine);
                        } else if (textWidth > lineWidth) {
                            llLine = new LinearLayout(activity);
                            LinearLayout.LayoutParams lineParams = ExerciseUtils.configureLayout(llLine,0,3,
                                    ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                            lineParams.gravity = Gravity.LEFT;
                            llLine.setLayoutParams(lineParams);
                            llQuestions.addView(llLine);
                            textWidth = (int) w;
                        }
                        llLine.addView(textView);
                    }
                }
            }
            // 建立备选字母
            String validAnswer = queryState.query.trim().replace("/","");
            int aLength = validAnswer.length();
            if (aLength > 0) {
                ArrayList<String> alphabetList  = new ArrayList<>();
                for (int i = 0; i < aLength; i++) {
                    String alpha = validAnswer.substring(i, i + 1);
                    if (!alphabetList.contains(alpha)) alphabetList.add(alpha);
                }
                // The target tile count is the distinct letters plus currentBook.maxPage extra
                // letters. With 4 distinct letters and maxPage 6 the target is 10, below 26 minus
                // 6, so random letters are added until ten distinct tiles exist; otherwise every
                // missing letter from a to z is added.
                int alphaCount = alphabetList.size() + MainApp.currentBook.maxPage;
                if (alphaCount < 26 - MainApp.currentBook.maxPage) {
                    while (alphabetList.size() < alphaCount) {
                        double number = Math.random() * 26;
                        // Math.random() times 26 lies in [0, 26), and the cast truncates it,
                        // giving one of a to z.
                        char c = (char) ('a' + number);
                        String text = String.valueOf(c);
                        if (!alphabetList.contains(text)) alphabetList.add(text);
                    }
                } else {
                    for (int k = 0; k < 26; k++) {
                        char c = (char) ('a' + k);
                        String text = String.valueOf(c);
                        if (!alphabetList.contains(text)) alphabetList.add(text);
                    }
                }
                // Shuffling hides the answer's letter order, since the answer letters were added
                // first.
                Collections.shuffle(alphabetList);
                LinearLayout tempLayout = null;
                int letterWidth = getResources().getDimensionPixelSize(R.dimen.App_size_dp44);
                int letterStep = letterWidth + (2 * getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                int temp = MainApp.screenWidth - 2 * getResources().getDimensionPixelSize(R.dimen.App_size_dp12);
                // The per-row capacity is MainApp.screenWidth less a 12dp margin on each side,
                // divided by one 44dp letter plus its 1dp margins.
                int letterCountPerLine = temp / letterStep;
                // Rows are balanced rather than filled greedily: if 7 tiles fit per row and there
                // are 10 tiles, lineCount is 2, and letterCountPerLine2 becomes 5, giving two rows
                // of 5 instead of 7 and 3.
                int lineCount = (int)Math.ceil((double) alphabetList.size() / letterCountPerLine);
                int letterCountPerLine2 = (int)Math.ceil((double)alphabetList.size() / lineCount);
                LetterTouchListener letterTouchListener =new LetterTouchListener();
                for (int k = 0; k < alphabetList.size(); k++) {
                    // A new centred row begins whenever the tile index is a multiple of the
                    // balanced per-row count.
                    if (k % letterCountPerLine2 == 0) {
                        tempLayout = new LinearLayout(activity);
                        LinearLayout.LayoutParams lineParams = ExerciseUtils.configureLayout(tempLayout,0,17,
                                ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                        lineParams.gravity = Gravity.CENTER;
                        tempLayout.setLayoutParams(lineParams);
                        llLetters.addView(tempLayout);
                    }
                    TextView textView = new TextView(activity);
                    textView.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp44),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp44));
                    layoutParams.gravity = Gravity.CENTER;
                    layoutParams.setMargins(
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp1)
                    );
                    textView.setLayoutParams(layoutParams);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    textView.setText(alphabetList.get(k));
                    textView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                    textView.setBackgroundResource(R.drawable.gradual_blue);
                    textView.setOnTouchListener(letterTouchListener);
                    tempLayout.addView(textView);
                }
            }
            // 已有回答
            if (queryState.lastIndex >= 0) {
                if (queryState.lastIndex >= 3)
                    resultImage.setImageLevel(1);
                else
                    resultImage.setImageLevel(0);
                // A stored answer is restored into the box and recoloured by the same trimmed,
                // case-sensitive match used in checkAnswer, and the tip line is replaced by the
                // accepted answers.
                if (answerView != null && queryState.lastValue != null){
                    answerView.setText(queryState.lastValue);
                    boolean isRight = false;
                    String temp = queryState.lastValue;
                    for (String answer : answerList) {
                        if (temp.equals(answer.trim())) {
                            isRight = true;
                            break;
                        }
                    }
                    if (isRight)
                        answerView.setTextColor(getResources().getColor(R.color.colorRight));
                    else
                        answerView.setTextColor(getResources().getColor(R.color.colorWrong));
                    temp = String.format(Locale.CHINESE, "正确答案：%s", queryState.query.trim());
                    tipsView.setText(temp);
                }
            } else
                resultImage.setImageLevel(2);
        }
        // 构建练习提示
        tipTimer = new TipTimer(3000,3000);
        // 构建音频
        String fileName = queryState.sortOrder;     // 要播放的音频文件名存放到变量fileName中
        AudioClickListener audioClickListener = new AudioClickListener();
        String fullName = ExerciseUtils.appendIntAndTwo(new StringBuilder().append(MainApp.filesDirPath).append("/book"),
                MainApp.currentBook.curBook, "/audio/", fileName);
        File file = new File(fullName);
        // Audio is offered only for an existing, non-empty regular file; otherwise the icon is
        // hidden and no player is created, so AudioClickListener returns at its player null check.
        if (file.exists() && file.isFile() && file.length() > 0) {
            audioView.setVisibility(View.VISIBLE);
            audioView.setTag(fullName);
            // Level 1 marks the icon while the clip loads; onPrepared switches it to level 0.
            audioView.setImageLevel(1);
            audioView.setOnClickListener(audioClickListener);
            player = new MediaPlayer();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    audioView.setImageLevel(0);
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Completion can arrive after the view is destroyed, so the destroyed flag is
                    // checked before touching the icon.
                    if (destroyed) return;
                    if (audioView != null) updateImageLevel(audioView);
                }
            });
            // Calling the listener directly plays the clip as soon as the exercise opens.
            audioClickListener.onClick(audioView);
        } else {
            audioView.setImageLevel(0);
            audioView.setVisibility(View.GONE);
        }
        // Copied into a final local so the anonymous click listener can use it; a total of 0 or
        // less disables the add and remove action.
        final int total = queryState.total;
        // 构建特殊按钮
        Button btAdd = (Button)rootView.findViewById(R.id.btAddexercise);
        if (unit._id == -400) {
            btAdd.setText("移出错题本");
            Drawable drawable =getResources().getDrawable(R.drawable.ic_remove_word);
            drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            btAdd.setCompoundDrawables(null, drawable, null, null);
        } else {
            btAdd.setText("加入错题本");
            Drawable drawable =getResources().getDrawable(R.drawable.ic_add_word);
            drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            btAdd.setCompoundDrawables(null, drawable, null, null);
        }
        btAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (total > 0) {
                    MainApp.currentBook.isFree = true;
                    // Command 132 carries the exercise's total and the unit id; the returned
                    // request id is stored so that only the matching reply produces a toast in
                    // onResult.
                    ServerRequest req = new ServerRequest(activity);
                    pendingRequest = req.addExercise(String.valueOf(132),
                            String.valueOf(total),
                            String.valueOf(unit._id));
                }
            }
        });
    }

    // 事件处理类
    public class AudioClickListener implements View.OnClickListener {         // 响应声音按钮
        AudioClickListener() {
        }
        /**
         * Uses the path stored in the view's tag, and ignores taps while the clip is still playing
         * so the current playback is not restarted.
         */
        @Override
        public void onClick(View v) {
            String fullName = (String) v.getTag();
            if (fullName == null) return;
            if (!ExerciseUtils.fileExists(fullName)) return;	// 文件不可播放
            if (player == null) return;
            if (player.isPlaying()) return;
            // reset returns the player to its idle state, which setDataSource requires, so the
            // same player can replay the clip; prepare runs synchronously before start.
            player.reset();
            try {
                player.setDataSource(fullName);
                player.prepare();
                player.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public class MenuClickListener implements View.OnClickListener {         // 目录按键响应类
        @Override
        public void onClick(View v) {
            // Lists every exercise of the unit by its cursor text; each menu item id is the list
            // index plus one, so that no item uses id 0.
            if (unit.m_exerlist == null) return;
            activity.playClickSound();
            PopupMenu popupMenu = new PopupMenu(activity, v);
            Menu menu = popupMenu.getMenu();
            int count = unit.m_exerlist.size();
            for (int i = 0; i < count; i++) {
                QueryState temp = unit.m_exerlist.get(i);
                menu.add(0, i + 1, i, temp.cursor);
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    activity.playClickSound();
                    // Converts the item id back to a zero-based index and stores it in
                    // StudyingIndex before navigating, because the next screen reads it.
                    int index = item.getItemId() - 1;
                    unit.StudyingIndex = index;
                    showExercise(exerType7.this,index);
                    return true;
                }
            });
            popupMenu.show();
        }
    }

    public class LetterTouchListener implements View.OnTouchListener{
        LetterTouchListener() {
        }

        @SuppressLint({"ClickableViewAccessibility"})
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Press shows the darker tile, and release or cancel restores it and then appends the
            // letter, so a cancelled gesture also types a letter.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(R.drawable.gradual_blue);
                if (answerView == null) return true;
                TextView btText = (TextView) v;
                String letter = btText.getText().toString();
                String text = answerView.getText().toString();
                // Input is capped at two characters beyond the longest accepted answer: with
                // maxAnswerLength 7, typing stops at 9 characters and each further tap plays the
                // wrong sound.
                if (text.length() < maxAnswerLength + 2) {
                    activity.playClickSound();
                    text += letter;
                    answerView.setText(text);
                } else {
                    activity.playWrongSound();
                }
            }
            return true;
        }
    }

    public class KeyboardTouchListener implements View.OnTouchListener{
        KeyboardTouchListener() {
        }

        @SuppressLint({"ClickableViewAccessibility"})
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_yellow_d);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(R.drawable.gradual_yellow);
                if (answerView == null) return true;
                Button btText = (Button)v;
                String temp;
                // The action is chosen by the button's label, so these strings must stay identical
                // to the labels set in onViewCreated.
                switch (btText.getText().toString()) {
                    case "清空":
                        activity.playClickSound();
                        answerView.setText("");
                        break;
                    case "删除":
                        activity.playClickSound();
                        temp = answerView.getText().toString();
                        if (temp.length() > 0) {
                            temp = temp.substring(0, temp.length() - 1);
                            answerView.setText(temp);
                        }
                        break;
                    case "确定":
                        // Only this key checks with sound feedback; moving to the next exercise
                        // checks silently.
                        checkAnswer(exerType7.this,true);
                        break;
                }
            }
            return true;
        }
    }

    public class PageClickListener implements View.OnClickListener {         // 页码按键响应类
        PageClickListener() {
        }
        @Override
        public void onClick(View v) {
            // Previous never goes below index 0, although the button is already hidden on the
            // first exercise.
            if (v == prevButton) {
                activity.playClickSound();
                if (unit.StudyingIndex > 0) unit.StudyingIndex--;
                showExercise(exerType7.this, unit.StudyingIndex);
            } else if (v == nextButton) {
                // The current answer is recorded before leaving, so moving forward without
                // pressing confirm still stores and submits it.
                checkAnswer(exerType7.this,false);
                if (nextButton.getText().equals("继续")) {
                    unit.StudyingIndex++;
                    showExercise(exerType7.this, unit.StudyingIndex);
                } else if (nextButton.getText().equals("结束")) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        }
    }

    public class TipClickListener implements View.OnClickListener{
        TipClickListener() {
        }
        @Override
        public void onClick(View v) {
            // The tip is shown only while the placeholder text is displayed; once checkAnswer has
            // written the correct answer, taps do nothing.
            if (tipsView.getText().equals("点击提示")) {
                String temp = (String) v.getTag();
                tipsView.setText(temp);
                // Cancelling before starting restarts the full 3 seconds on each tap, after which
                // onFinish restores the placeholder.
                tipTimer.cancel();
                tipTimer.start();
            }
        }
    }

    public class TipTimer extends CountDownTimer {
        TipTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // The timer can outlive the view, so the destroyed flag, the context and the view are
            // each checked before writing text.
            if (destroyed) return;  // 防止Fragment对象已销毁
            if (getContext() == null) return;
            if (tipsView == null) return;
            tipsView.setText("点击提示");
        }


        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

    // 答题检查函数
    public static void checkAnswer(exerType7 exercise, boolean feedBack) {
        // Without an answer box there is nothing to check, so nothing is recorded, submitted or
        // marked.
        if (exercise.answerView == null) return;
        String userAnswer = exercise.answerView.getText().toString().trim();
        String queryAnswer = exercise.queryState.query;
        int queryResult = -1;
        if (queryAnswer != null) {
            String[] temp = queryAnswer.split("/");
            boolean isRight = false;
            for (String answer : temp) {
                // The trimmed input must equal a trimmed accepted answer exactly, case included;
                // "Ran" does not match "ran".
                if (userAnswer.equals(answer.trim())) {
                    isRight = true;
                    break;
                }
            }
            if (isRight) {
                // Right answers score 5 and wrong answers 0, which the image test below maps to
                // levels 1 and 0.
                queryResult = 5;
                if (feedBack) exercise.activity.playRightSound();
                exercise.answerView.setTextColor(exercise.getResources().getColor(R.color.colorRight));
            } else {
                if (feedBack) exercise.activity.playWrongSound();
                exercise.answerView.setTextColor(exercise.getResources().getColor(R.color.colorWrong));
                queryResult = 0;
            }
            exercise.queryState.lastIndex = queryResult;
            // The trimmed input is stored as it is, so an empty box is recorded as a wrong empty
            // answer.
            exercise.queryState.lastValue = userAnswer;
            String temp1 = String.format(Locale.CHINESE, "正确答案：%s", queryAnswer.trim());
            exercise.tipsView.setText(temp1);
        }
        // queryResult stays -1 only when the exercise has no query, which shows the unanswered
        // image.
        if (queryResult >= 0) {
            if (queryResult >= 3)
                exercise.resultImage.setImageLevel(1);
            else
                exercise.resultImage.setImageLevel(0);
        } else
            exercise.resultImage.setImageLevel(2);
        // 更新服务器
        if (exercise.unit._id > 0) {
            exercise.unit.dataupdated = true;
            ServerRequest req = new ServerRequest(exercise.activity);
            req.submitExercise(String.valueOf(130),
                    String.valueOf(exercise.queryState.pageSize),
                    String.valueOf(exercise.queryState.total),
                    String.valueOf(exercise.queryState.lastIndex),
                    "0",
                    exercise.queryState.lastValue);
        }
        // Set after every check that reaches this point, whatever the result.
        exercise.queryState.hasMore = true;
    }

    // 服务器回答函数
    @Override
    public void onResult(int cmd, String tag, JSONArray data, String result, byte[] binary) {
        if (cmd == 132) {
            // Replies to anything but the most recent add or remove request are ignored, so
            // repeated taps produce only one toast.
            if (!tag.equals(pendingRequest)) return;
            StringBuilder temp1;
            String temp2;
            String prompt ;
            if (unit._id == -400) prompt = "移出";
            else prompt = "添加";
            // Only the exact result "OK" counts as success; any other text produces the retry
            // message.
            if (result.equals("OK")) {
                temp1 = ExerciseUtils.newBuilder(prompt);
                temp2 = "错题本成功。";
            }
            else {
                temp1 = ExerciseUtils.concatToBuilder("未能正确", prompt);
                temp2 = "错题本，请稍后再试。";
            }
            prompt = temp1.append(temp2).toString();
            Toast.makeText(activity, prompt, Toast.LENGTH_SHORT).show();
        }
    }
}

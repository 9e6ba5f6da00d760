/*
 * Runs a hinted fill-in-the-blank exercise: the current question's `token` text is laid out as
 * words and `___` blanks, and an on-screen letter keyboard fills whichever blank is selected.
 * `onViewCreated` loads the question at the unit's `StudyingIndex`, builds the blanks from the
 * `/`- and `^`-separated answers in `query`, and restores any earlier attempt. `selectBlank`
 * rebuilds the keyboard from the selected blank's answer letters plus filler letters. The touch
 * listeners edit the blank text, and `submitAnswer` grades all blanks together. Grading stores the
 * result in the shared `QueryState` and may send it to the server. The navigation listeners move
 * `StudyingIndex` and open the screen that matches the next question's page number.
 */
package com.nordetor.mjxgnyytbx.columns.exercise;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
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

import androidx.navigation.NavController;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;

import auth.model.QueryState;
import app.agreement.dialog.policy.ui.ServerRequest;
import auth.model.QueryState;
import app.agreement.dialog.policy.ui.BaseFragment;
import util.ExerciseUtils;

/**
 * 显示单词提示
 */
public class exerType11 extends BaseFragment {
    /**
     * One entry per `___` in the question text, in reading order; each entry's `index` equals its
     * position in this list.
     */
    public ArrayList<BlankItem> blanks;

    /**
     * Static, so it is shared by every `BlankItem` and every instance of this fragment. -1 means
     * no answer group has been chosen yet. Once a blank matches, `isCorrect` pins the group index
     * here, and every later blank in the same grading pass must match that same group.
     */
    public static int selectedBlankIndex; // 匹配到的答案组序号

    /**
     * Holds one blank's view and its accepted answers; `answers[g]` is this blank's answer in
     * answer group `g`, or an empty string when group `g` has fewer answers than there are blanks.
     */
    public static class BlankItem {
        public TextView blankView;
        public String[] answers;                       // 答案组
        public int index = -1;
        /**
         * Built as "/" plus each answer that is longer than every earlier one, so "cat", "dog",
         * "horse" give "/cat/horse". `selectBlank` takes its keyboard letters from this text.
         */
        public String fullText = "";           // 拼接的答案
        public String longestAnswer = "";      // 最长的一个答案
        /**
         * Typing is capped at `maxLength + 2` characters, and `longestAnswer` sets the width of
         * the blank.
         */
        public int maxLength = 0;              // 答案组中最长的长度
        public BlankItem() {

        }
        /**
         * With no group chosen, the first group whose answer equals `answer` is recorded in
         * `selectedBlankIndex`. Example: groups "a^b/c^d" give blank0 {a,c} and blank1 {b,d}. "c"
         * in blank0 pins group 1, so blank1 is then right only with "d". A wrong first blank
         * leaves the choice open for the next blank.
         */
        public boolean isCorrect(String answer) {
            if(selectedBlankIndex >= 0) {
                return answers[selectedBlankIndex].equals(answer);
            }
            else {
                for(int i = 0; i < answers.length; i++) {
                    if(answers[i].equals(answer)) {
                        exerType11.selectedBlankIndex = i;
                        return true;
                    }
                }
                return false;
            }
        }
    }

    public LinearLayout letterLayout;
    /**
     * Position in `blanks` of the blank currently being edited; the keyboard and edit buttons act
     * on it and ignore touches when it is out of range.
     */
    public int selectedIndex;

    public TextView tipView;

    public ImageView resultIcon;

    public PhoneticReadCallback letterTouchListener;

    public MediaPlayer mediaPlayer;         // 音频播放器

    public Button prevButton;               // 上一个按钮
    public Button nextButton;               // 下一个按钮
    public QueryState queryState;
    public ImageView audioButton;           // 音频按钮
    /**
     * Three-second timer started on each peek; when it finishes, it puts the peek label back over
     * the revealed answers.
     */
    public BitmapLoadTask hintTimer;
    /**
     * Id returned by the add/remove wrong-book request; `onResult` ignores any request-132 reply
     * whose id differs.
     */
    public String pendingRequestId;      // 接口请求ID

    /**
     * Captured once when the fragment is constructed, so later changes to
     * `MainApp.currentBook.currentUnit` are not seen by this instance.
     */
    public final BookInfo.UnitInfo currentUnit = MainApp.currentBook.currentUnit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // `text` is a field inherited from `BaseFragment`.
        this.text = "ExerType11";
        return inflater.inflate(R.layout.fragment_exertype11, container, false);
    }

    @SuppressLint({"RtlHardcoded", "ClickableViewAccessibility"})
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
        // A unit id of -400 switches the titles, the back targets, the add/remove button and the
        // toast texts to the wrong-book variants.
        if(currentUnit._id == -400) {
            activity.setTitles("错题本", "提示填空题");
        } else {
            activity.setTitles("同步练习", "提示填空题");
        }

        // Assigns `queryState` as a side effect. The assignment is skipped when the index is
        // already past the end, and the result is `error` if the index is out of range or the
        // entry is null.
        boolean error = currentUnit.StudyingIndex >= currentUnit.m_exerlist.size() || (queryState = currentUnit.m_exerlist.get(currentUnit.StudyingIndex)) == null;
        // 无题目数据时返回
        if(error) {
            if(currentUnit._id == -400) {
                activity.navController.navigate(R.id.id_exerbook, null, null);
            }
            else {
                activity.navController.navigate(R.id.id_exerstart, null, null);
            }
            // Returns before any view lookup, so the listeners and fields below stay unset on this
            // path.
            return;
        }

        TextView title = rootView.findViewById(R.id.tvTitle);           // 顶部title
        prevButton = rootView.findViewById(R.id.btPre);                 // 上一个按钮
        nextButton = rootView.findViewById(R.id.btNxt);                 // 下一个按钮
        Button btnExit = rootView.findViewById(R.id.btGoback);          // 退出按钮
        resultIcon = rootView.findViewById(R.id.ivIfdo);                // 结果图标

        LinearLayout questionLayout = rootView.findViewById(R.id.llQuestions);
        tipView = rootView.findViewById(R.id.tvTips);                   // 提示
        letterLayout = rootView.findViewById(R.id.llLetters);           // 所有字符展示区

        audioButton = rootView.findViewById(R.id.ivAudio);              // 音频按钮

        // Cleared here so that restoring the saved answers further down picks an answer group from
        // scratch.
        selectedBlankIndex = -1;

        // 退出按钮
        rootView.findViewById(R.id.ivBack).setOnClickListener(view1 -> {
            activity.playClickSound();
            int nextID;
            // State 0 goes back to the book or start screen; any other state goes to the finish
            // screen.
            if(currentUnit.m_Exerstate == 0) {
                nextID = currentUnit._id == -400 ? R.id.id_exerbook : R.id.id_exerstart;
            }
            else {
                nextID = R.id.id_exerfinish;
            }
            activity.navController.navigate(nextID, null, null);
        });

        // 切换按钮
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new ErrorListener());

        int size = currentUnit.m_exerlist.size();
        // Shows the 1-based position, for example "2/10" for `StudyingIndex` 1 of 10.
        title.setText(String.format(Locale.CHINESE, "同步测验（提示填空） %d/%d", currentUnit.StudyingIndex + 1, size));

        prevButton.setText("上一题");
        if(currentUnit.StudyingIndex == 0) {
            prevButton.setVisibility(View.INVISIBLE);
        }
        else {
            prevButton.setVisibility(View.VISIBLE);
        }

        // `NetworkTask` decides what the next button does by comparing against these exact two
        // labels, so they must be changed together.
        nextButton.setText(currentUnit.StudyingIndex == size - 1 ? "结束" : "继续");

        Space spaceBack = rootView.findViewById(R.id.spGoback);
        // The exit button and its spacer are shown only when `m_Exerstate` is non-zero; otherwise
        // they are removed from the layout.
        if(currentUnit.m_Exerstate == 0) {
            //状态为0时不显示退出按钮
            btnExit.setVisibility(View.GONE);
            spaceBack.setVisibility(View.GONE);
        }
        else {
            //否则显示退出按钮
            btnExit.setVisibility(View.VISIBLE);
            spaceBack.setVisibility(View.VISIBLE);
            btnExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            });
        }

        // 交互事件
        TextView tasknote = rootView.findViewById(R.id.tvExerciseInfo);
        tasknote.setText(queryState.keyword);
        NetworkTask navListener = new NetworkTask();
        prevButton.setOnClickListener(navListener);
        nextButton.setOnClickListener(navListener);
        CompletionListener keyListener = new CompletionListener();
        letterTouchListener = new PhoneticReadCallback();

        Button btnClear = rootView.findViewById(R.id.btClear);
        Button btnDel = rootView.findViewById(R.id.btDel);
        Button btnOk = rootView.findViewById(R.id.btOK);
        btnClear.setText("清空");
        btnOk.setText("确定");
        btnDel.setText("删除");
        // The three buttons share one touch listener, which tells them apart by their label text;
        // the labels set just above must match the cases in `CompletionListener`.
        btnClear.setOnTouchListener(keyListener);
        btnDel.setOnTouchListener(keyListener);
        btnOk.setOnTouchListener(keyListener);

        // 音频按钮
        String audio = queryState.sortOrder ;
        HttpRequestTask audioRequestListener = new HttpRequestTask();

        // Resolves the question's `sortOrder` to a file under the book's audio folder inside the
        // app files directory.
        String audioPath = ExerciseUtils.appendIntAndTwo(new StringBuilder().append(MainApp.filesDirPath).append("/book"), MainApp.currentBook.curBook, "/audio/", audio);
        File audioFile = new File(audioPath);
        // The audio button appears only for an existing, non-empty regular file, and its path is
        // kept in the view tag for `HttpRequestTask`.
        if(audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) {
            audioButton.setVisibility(View.VISIBLE);
            audioButton.setTag(audioPath);
            audioButton.setImageLevel(1);
            audioButton.setImageResource(R.drawable.ic_playdd);
            audioButton.setOnClickListener(audioRequestListener);
            // 操作播放器
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    audioButton.setImageResource(R.drawable.ic_pausedd);
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // `destroyed` comes from `BaseFragment`; the check keeps a late completion
                    // callback from touching a torn-down view.
                    if(destroyed) {
                        return;
                    }
                    if(audioButton != null) {
                        audioButton.setImageResource(R.drawable.ic_playdd);
                    }
                }
            });
            // Plays the clip once as soon as the question opens.
            audioRequestListener.onClick(audioButton);
        }
        else {
            audioButton.setImageResource(R.drawable.ic_playdd);
            audioButton.setVisibility(View.GONE);
        }

        // 根据是否为错题本初始化按钮状态
        int total = queryState.total;
        Button btnAdd = rootView.findViewById(R.id.btAddexercise);
        Drawable drawable;
        if(currentUnit._id == -400) {
            btnAdd.setText("移出错题本");
            drawable = getResources().getDrawable(R.drawable.ic_remove_word);
        }
        else {
            btnAdd.setText("加入错题本");
            drawable = getResources().getDrawable(R.drawable.ic_add_word);
        }
        drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
        btnAdd.setCompoundDrawables(null, drawable, null, null);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing when `total` is 0 or negative. Otherwise the request id is stored
                // so that only this request's reply raises a toast.
                if(total > 0) {
                    MainApp.currentBook.isFree = true;
                    // 加入或移出错题本
                    pendingRequestId = new ServerRequest(activity).addExercise(String.valueOf(132), String.valueOf(total), String.valueOf(currentUnit._id));
                }
            }
        });

        String parse = queryState.query;
        if(!TextUtils.isEmpty(parse)) {
            // Turns the answers into a bracketed hint. "a^b/c^d" becomes "【a】【b】/【c】【d】": each `/`
            // becomes a closing bracket, slash and opening bracket, and each `^` becomes a closing
            // and opening bracket.
            String tipString = ExerciseUtils.newBuilder("【").append(parse.replace("/", "】/【").replace("^", "】【")).append("】").toString();
            // 展示提示
            tipView.setVisibility(View.VISIBLE);
            // The hint starts as a peek label, and the real text is held in the tag until the
            // label is clicked.
            tipView.setText("点击偷看");
            tipView.setTag(tipString);
            tipView.setOnClickListener(new PreparedListener());
            hintTimer = new BitmapLoadTask(3000, 3000);
        } else {
            tipView.setVisibility(View.GONE);
        }


        blanks = new ArrayList<>();
        String stack = queryState.token;
        // Without both an answer string and question text, no blanks are built, and `submitAnswer`
        // and the touch listeners then do nothing.
        if(!TextUtils.isEmpty(parse) && !TextUtils.isEmpty(stack)) {
            LinearLayout lineLayout = null;
            int lineWidth = 0;
            // 拆分出所有的答案
            ArrayList<String[]> answerList = new ArrayList<>();
            // 答案组用 / 分割
            for(int i = 0; i < parse.split("/").length; i++) {
                // 答案用 ^ 分割
                answerList.add(parse.split("/")[i].split("\\^"));
            }
            // 行
            String[] lines = stack.split("\\^");


            // Each `^`-separated line of the question is laid out as one or more wrapped rows,
            // followed by a thin divider.
            for(String line : lines) {
                lineWidth = 0;
                // 列
                int maxLineWidth = MainApp.screenWidth - (int) ((MainApp.density * 64) + 0.5f);
                String[] columns = line.split(" ");      // 可能含有多个 ___
                for(String column : columns) {
                    // Only a whole space-separated token equal to exactly three underscores
                    // becomes a blank; any other token is shown as plain text.
                    if (column.equals("___")) {
                        // 当前空的序号
                        int curNum = blanks.size();
                        // 收集该空在各答案组中的答案
                        BlankItem blankItem = new BlankItem();
                        if (blankItem.answers == null) {
                            blankItem.answers = new String[0];
                        }
                        for (String[] answers : answerList) {
                            // Grows the array by one for every group, so `answers.length` always
                            // equals the number of groups and `answers[g]` lines up with group
                            // `g`.
                            blankItem.answers = Arrays.copyOf(blankItem.answers, blankItem.answers.length + 1);
                            if (curNum < answers.length) {
                                blankItem.answers[blankItem.answers.length - 1] = answers[curNum];
                                if (answers[curNum].length() > blankItem.maxLength) {
                                    blankItem.maxLength = answers[curNum].length();
                                    blankItem.longestAnswer = answers[curNum];
                                    blankItem.fullText = blankItem.fullText + "/" + answers[curNum];
                                }
                            } else {
                                blankItem.answers[blankItem.answers.length - 1] = "";
                            }
                        }

                        blankItem.index = blanks.size();
                        blanks.add(blankItem);

                        blankItem.blankView = new TextView(activity);
                        blankItem.blankView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        blankItem.blankView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        blankItem.blankView.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                        blankItem.blankView.setGravity(Gravity.CENTER);
                        // Sizes the blank to the longest answer plus four extra characters of
                        // room, measured with the blank's own paint.
                        float width = blankItem.blankView.getPaint().measureText(blankItem.longestAnswer + "XXXX");
                        LinearLayout.LayoutParams blankItemParams = new LinearLayout.LayoutParams((int) width, ViewGroup.LayoutParams.WRAP_CONTENT);
                        blankItemParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp2), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp2), getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                        blankItemParams.gravity = Gravity.CENTER;
                        blankItem.blankView.setLayoutParams(blankItemParams);


                        // 曾经达到最大长度，则另起一行
                        lineWidth += (int) (width + getResources().getDimensionPixelSize(R.dimen.App_size_dp4) * 2);
                        // 如果布局为空 或者 当前已经达到该行的最大长度
                        if (lineLayout == null || lineWidth > maxLineWidth) {
                            lineLayout = new LinearLayout(activity);
                            LinearLayout.LayoutParams layoutParams = ExerciseUtils.configureLayout(lineLayout, LinearLayout.HORIZONTAL, Gravity.LEFT, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            layoutParams.gravity = Gravity.LEFT;
                            lineLayout.setLayoutParams(layoutParams);
                            questionLayout.addView(lineLayout);

                            // 赋值时需要重新计算长度
                            lineWidth = (int) (width + getResources().getDimensionPixelSize(R.dimen.App_size_dp4) * 2);
                        }
                        lineLayout.addView(blankItem.blankView);
                        // 空的点击事件
                        blankItem.blankView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Uses `index` captured in the item rather than a loop variable,
                                // so each blank selects itself.
                                selectBlank(blankItem.index);
                            }
                        });
                    }
                    else {
                        TextView textView = new TextView(activity);
                        textView.setGravity(Gravity.CENTER);
                        textView.setPadding(0, 0, 0, 0);
                        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        textParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp2), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp2), 0);
                        textParams.gravity = Gravity.BOTTOM;
                        textView.setLayoutParams(textParams);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        textView.setText(column);
                        textView.setGravity(Gravity.BOTTOM);
                        textView.setTextColor(getResources().getColor(R.color.colorAndroidText));

                        // 曾经达到最大长度，则另起一行
                        lineWidth += (int) (textView.getPaint().measureText(column) + textView.getPaddingLeft() + textView.getPaddingRight() + getResources().getDimensionPixelSize(R.dimen.App_size_dp4) * 2);
                        // 如果布局为空 或者 当前已经达到该行的最大长度
                        if(lineLayout == null || lineWidth > maxLineWidth) {
                            lineLayout = new LinearLayout(activity);
                            LinearLayout.LayoutParams layoutParams = ExerciseUtils.configureLayout(lineLayout, LinearLayout.HORIZONTAL, Gravity.LEFT, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            layoutParams.gravity = Gravity.LEFT;
                            lineLayout.setLayoutParams(layoutParams);
                            questionLayout.addView(lineLayout);

                            // 赋值时需要重新计算长度
                            lineWidth = (int) (textView.getPaint().measureText(column) + textView.getPaddingLeft() + textView.getPaddingRight() + getResources().getDimensionPixelSize(R.dimen.App_size_dp4) * 2);
                        }
                        lineLayout.addView(textView);
                    }
                }

                // 加一条分隔符
                View split = new View(activity);
                LinearLayout.LayoutParams splitParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                splitParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.App_size_dp1), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                split.setLayoutParams(splitParams);
                split.setBackgroundColor(getResources().getColor(R.color.colorSplitGray));
                questionLayout.addView(split);
                // 每换一行，重置行布局
                lineLayout = null;
            }
            // 默认选择第一个
            selectBlank(0);

            // A non-negative `lastIndex` means a saved attempt exists. Levels 3 and up show the
            // right icon, lower levels show the wrong icon, and a negative value shows level 2.
            if(queryState.lastIndex >= 0) {
                if(queryState.lastIndex >= 3) {
                    resultIcon.setImageLevel(1);
                } else {
                    resultIcon.setImageLevel(0);
                }

                if (blanks != null) {
                    String answer = queryState.lastValue;
                    if (answer != null) {
                        String[] values = answer.split("\\^");

                        // Restores only when the saved value count equals the blank count.
                        // `String.split` drops trailing empty strings, so a save whose last blanks
                        // were empty does not match and is not restored.
                        if (blanks.size() == values.length) {
                            for (int i = 0; i < blanks.size(); i++) {
                                BlankItem blankItem = blanks.get(i);

                                //選択項を編集する
                                String value = values[i];
                                blankItem.blankView.setText(Html.fromHtml("<b>" + value + "</b>"));

                                //正誤の表示

                                if (blankItem.isCorrect(value))
                                    blankItem.blankView.setTextColor(getResources().getColor(R.color.colorRight));
                                else
                                    blankItem.blankView.setTextColor(getResources().getColor(R.color.colorWrong));

                            }
                        }
                    }

                    //正解の答えを表示する
                    String tipString = ExerciseUtils.newBuilder("【").append(parse.replace("/", "】/【").replace("^", "】【")).append("】").toString();
                    String tipres = String.format(Locale.CHINESE, "正确答案：%s", tipString);
                    tipView.setText(tipres);
                }


            } else {
                resultIcon.setImageLevel(2);
            }
        }
    }

    public static void navigateToExercise(exerType11 self, int index) {
        NavController controller = self.activity.navController;
        int navigateId;
        // Maps the question's `pageNumber` to its screen; 11 and 13 both reuse this screen, and an
        // unmapped number leaves navigation unchanged.
        switch (self.currentUnit.m_exerlist.get(index).pageNumber) {
            case 1:
                navigateId = R.id.id_exertype1;
                break;
            case 2:
                navigateId = R.id.id_exertype2;
                break;
            case 3:
                navigateId = R.id.id_exertype3;
                break;
            case 4:
                navigateId = R.id.id_exertype4;
                break;
            case 5:
                navigateId = R.id.id_exertype5;
                break;
            case 6:
                navigateId = R.id.id_exertype6;
                break;
            case 7:
                navigateId = R.id.id_exertype7;
                break;
            case 8:
                navigateId = R.id.id_exertype8;
                break;
            case 9:
                navigateId = R.id.id_exertype9;
                break;
            case 11:
            case 13:
                navigateId = R.id.id_exertype11;
                break;
            case 14:
                navigateId = R.id.id_exertype14;
                break;
            case 15:
                navigateId = R.id.id_exertype15;
                break;
            case 16:
                navigateId = R.id.id_exertype16;
                break;
            default:
                return;
        }
        controller.navigate(navigateId, null, null);
    }

    /**
     * 根据答案判断正确性
     */
    public static void submitAnswer(exerType11 self, boolean toNext) {
        if(self.blanks != null && self.blanks.size() > 0) {
            int right = 0;
            StringBuilder values = new StringBuilder();

            for(BlankItem item : self.blanks) {
                String value = item.blankView.getText().toString();
                // Values are joined with `^` in blank order, the same separator the restore code
                // splits on.
                values.append(value).append("^");

                if(item.isCorrect(value)) {
                    right ++;
                    item.blankView.setTextColor(self.getResources().getColor(R.color.colorRight));
                }
                else {
                    item.blankView.setTextColor(self.getResources().getColor(R.color.colorWrong));
                }
            }
            // 得分
            self.queryState.lastValue = ExerciseUtils.substringTrimEnd(values, 1, 0);
            // Integer division runs before `Math.round`. Three of five right gives 3003/5 = 600
            // and level 3; one of two gives 500 and level 2; all right gives 1001 and level 5.
            self.queryState.lastPosition = Math.round(1001 * right / self.blanks.size());
            self.queryState.lastIndex = self.queryState.lastPosition / 200;
            String tipString = ExerciseUtils.newBuilder("【").append(self.queryState.query.replace("/", "】/【").replace("^", "】【")).append("】").toString();
            String tipres = String.format(Locale.CHINESE, "正确答案：%s", tipString);
            self.tipView.setText(tipres);

            // 叉叉
            if(self.queryState.lastIndex >= 0) {
                if(self.queryState.lastIndex >= 3) {
                    self.resultIcon.setImageLevel(1);
                    // `toNext` only controls the feedback sound: the confirm button passes true,
                    // while moving on with the next button grades silently.
                    if(toNext) {
                        self.activity.playRightSound();
                    }
                }
                else {
                    self.resultIcon.setImageLevel(0);
                    if(toNext) {
                        self.activity.playWrongSound();
                    }
                }
            }
            else{
                self.resultIcon.setImageLevel(2);
            }

            // 提交答案
            if(self.currentUnit._id > 0) {
                self.currentUnit.dataupdated = true;
                new ServerRequest(self.activity).submitExercise(String.valueOf(130), String.valueOf(self.queryState.pageSize), String.valueOf(self.queryState.total), String.valueOf(self.queryState.lastIndex), String.valueOf(self.queryState.lastPosition), self.queryState.lastValue);
            }
            self.queryState.hasMore = true;
        }
    }

    @Override
    public void onResult(int requestCode, String requestId, JSONArray data, String message, byte[] image) {
        // Handles only replies to the add/remove request, whose code matches the 132 passed to
        // `addExercise`. A message of exactly "OK" counts as success, and anything else shows the
        // retry toast.
        if(requestCode == 132) {
            if(!requestId.equals(pendingRequestId)) return;
            String action = currentUnit._id == -400 ?"移出" : "添加";
            String msg;
            if(message.equals("OK")){
                msg = ExerciseUtils.newBuilder(action).append("错题本成功。").toString();
            } else {
                msg = ExerciseUtils.concatToBuilder("未能正确",action).append("错题本，请稍后再试。").toString();
            }
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Previous and next handler. The previous button is hidden at index 0, and the index is also
     * kept from going below 0. Next grades the current answers before leaving.
     */
    public class NetworkTask implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // 上一个
            if(v == prevButton) {
                activity.playClickSound();

                if(currentUnit.StudyingIndex > 0) {
                    currentUnit.StudyingIndex--;
                }
                navigateToExercise(exerType11.this, currentUnit.StudyingIndex);
            }
            // 下一个
            else if(v == nextButton) {
                // 提示填空题的答案提交
                selectedBlankIndex = -1;
                submitAnswer(exerType11.this, false);
                if(nextButton.getText().equals("继续")) {
                    // Increments `StudyingIndex` before navigating. "继续" appears only when this is
                    // not the last question, so the new index stays inside the list.
                    navigateToExercise(exerType11.this, ++ currentUnit.StudyingIndex);
                }
                else if(nextButton.getText().equals("结束")) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        }
    }

    /**
     * 确定、清空、删除
     */
    public class CompletionListener implements View.OnTouchListener {
        /**
         * Pressing darkens the button; releasing or cancelling restores it and performs the
         * action, so a cancelled touch still triggers the action. Returning true consumes every
         * event.
         */
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if(blanks == null) {
                return true;
            }
            if(selectedIndex < 0 || selectedIndex >= blanks.size()) {
                return true;
            }
            BlankItem blankItem = blanks.get(selectedIndex);
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.gradual_yellow_d);
            }
            else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                view.setBackgroundResource(R.drawable.gradual_yellow);

                switch(((Button) view).getText().toString()) {
                    case "清空":
                        activity.playClickSound();
                        // Clearing also resets the colour, removing the right or wrong marking
                        // left by an earlier grading.
                        blankItem.blankView.setText("");
                        blankItem.blankView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        break;
                    case "删除":
                        activity.playClickSound();
                        CharSequence blankText = blankItem.blankView.getText();
                        String txt = blankText.toString();
                        if(txt.length() > 0) {
                            // Drops the last character and rewraps the text in bold, matching how
                            // typed letters are stored.
                            String newText = txt.substring(0, txt.length() - 1);
                            blankItem.blankView.setText(Html.fromHtml("<b>" + newText + "</b>"));
                        }
                        break;
                    case "确定":
                        selectedBlankIndex = -1;
                        submitAnswer(exerType11.this, true);
                        break;
                }
            }
            return true;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void selectBlank(int index) {
        if(blanks == null) {
            return;
        }
        if(letterLayout == null) {
            return;
        }
        selectedIndex = index;

        BlankItem item = null;
        for(int i = 0; i < blanks.size(); i ++) {
            BlankItem blankItem = blanks.get(i);
            if(i == index) {
                blankItem.blankView.setBackgroundResource(R.drawable.layer_editing);
                item = blankItem;
            }
            else {
                blankItem.blankView.setBackgroundResource(R.drawable.layer_edit);

            }
        }
        if(item == null) {
            return;
        }
        letterLayout.removeAllViews();
        // Keeps the distinct characters of the blank's growing-length answers in first-seen order.
        // When all answers are empty, the keyboard is left empty.
        String answer = item.fullText.trim();
        answer = answer.replace("/", "");

        int length = answer.length();
        if(length > 0) {
            ArrayList<String> letters = new ArrayList<>();
            for(int i = 0; i < length; i++) {
                String text = answer.substring(i, i+1);
                if(!letters.contains(text)) {
                    letters.add(text);
                }
            }
            int wordSize = letters.size();

            int noShuffled = MainApp.currentBook.maxPage;

            // 补充随机字母，不够时补齐全部字母
            if(wordSize + noShuffled < 26-noShuffled){
                while (letters.size() < wordSize + noShuffled) {
                    String openCase = String.valueOf((char) (int) (Math.random() * 26 + 'a'));
                    if (!letters.contains(openCase)) {
                        letters.add(openCase);
                    }
                }
            }else{
                for(int i = 0;i < 26;i++){
                    String openCase = String.valueOf((char) (i + 'a'));
                    if (!letters.contains(openCase)) {
                        letters.add(openCase);
                    }
                }
            }
            // Shuffled so that the answer letters are not grouped at the front.
            Collections.shuffle(letters);

            LinearLayout charLayout = null;
            int btnMargin = getResources().getDimensionPixelSize(R.dimen.App_size_dp1);
            int btnWidth = getResources().getDimensionPixelSize(R.dimen.App_size_dp44);
            int btnWithMargin = btnMargin * 2 + btnWidth;
            // Keys per row are the screen width minus 12dp on each side, divided by a 44dp key
            // plus 1dp margins. Rows and columns are then balanced: 9 keys with room for 7 per row
            // give 2 rows and 5 columns, laid out as rows of 5 and 4.
            int rowSize = (MainApp.screenWidth - getResources().getDimensionPixelSize(R.dimen.App_size_dp12) *2)/ btnWithMargin;
            int rows = (int) Math.ceil(letters.size() / (double)rowSize);
            int columns = (int) Math.ceil(letters.size() / (double)rows);
            for(int i = 0; i < letters.size(); i ++) {
                if (i % columns == 0) {
                    charLayout = new LinearLayout(activity);
                    LinearLayout.LayoutParams layoutParams = ExerciseUtils.configureLayout(charLayout, LinearLayout.HORIZONTAL, Gravity.CENTER, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.gravity = Gravity.CENTER;
                    charLayout.setLayoutParams(layoutParams);
                    letterLayout.addView(charLayout);
                }
                TextView ch = new TextView(activity);
                ch.setGravity(Gravity.CENTER);

                LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp44),getResources().getDimensionPixelSize(R.dimen.App_size_dp44));
                childParams.gravity = Gravity.CENTER;
                childParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp1),getResources().getDimensionPixelSize(R.dimen.App_size_dp1),getResources().getDimensionPixelSize(R.dimen.App_size_dp1),getResources().getDimensionPixelSize(R.dimen.App_size_dp1));

                ch.setLayoutParams(childParams);

                ch.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                ch.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                ch.setText(letters.get(i));
                ch.setTextColor(getResources().getColor(R.color.colorAndroidText));
                ch.setBackgroundResource(R.drawable.gradual_blue);
                ch.setOnTouchListener(letterTouchListener);
                charLayout.addView(ch);

            }
        }
    }


    /**
     * Letter-key handler. On release or cancel, it appends the key's text to the selected blank in
     * bold, allowing up to two characters more than the longest answer. With `maxLength` 5, typing
     * stops at 7 characters and the wrong sound plays.
     */
    public class PhoneticReadCallback implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if(blanks == null) {
                return true;
            }
            if(selectedIndex < 0 || selectedIndex >= blanks.size()) {
                return true;
            }
            BlankItem blankItem = blanks.get(selectedIndex);
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.gradual_blue_d);
            }
            else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                view.setBackgroundResource(R.drawable.gradual_blue);

                // 字母的填写
                String letter = ((TextView) view).getText().toString();

                CharSequence blankText = blankItem.blankView.getText();
                String txt = blankText.toString();
                // 最多比最长答案多填 2 个字母
                if((txt.length() < (blankItem.maxLength+2)) ) {
                    activity.playClickSound();

                    String newText = txt + letter;
                    blankItem.blankView.setText(Html.fromHtml("<b>" + newText + "</b>"));

                }else{
                    activity.playWrongSound();

                }
            }
            return true;
        }
    }

    /**
     * Plays the file whose path is in the clicked view's tag. A click during playback is ignored,
     * and otherwise the player is reset, prepared synchronously and started. Read errors are only
     * printed.
     */
    public class HttpRequestTask implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            String audioPath = (String) v.getTag();
            if(audioPath == null) {
                return;
            }
            if(!ExerciseUtils.fileExists(audioPath)) {
                return;
            }
            if(null!=mediaPlayer){
                if(mediaPlayer.isPlaying()){
                    return;
                }
                mediaPlayer.reset();
                try {
                    mediaPlayer.setDataSource(audioPath);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Countdown used only for its finish event; when it ends, it re-hides the peeked answer unless
     * the fragment is gone.
     */
    public class BitmapLoadTask extends CountDownTimer {
        public BitmapLoadTask(long millis, long interval) {
            super(millis, interval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            if(destroyed) {
                return;
            }
            if(getContext() == null) {
                return;
            }
            if(tipView != null) {
                tipView.setText("点击偷看");
            }
        }
    }

    public class PreparedListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Peeking works only while the label is shown. It reveals the tagged hint and restarts
            // the three-second timer.
            if(tipView.getText().equals("点击偷看")) {
                String tipString = (String) v.getTag();
                tipView.setText(tipString);
                if(hintTimer != null) {
                    hintTimer.cancel();
                    hintTimer.start();
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the player and nulls it, so the completion callback and `HttpRequestTask` find
        // no player afterwards. The hint timer is cancelled so it cannot fire after teardown.
        if(mediaPlayer != null) {
            if(mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if(null!= hintTimer){
            hintTimer.cancel();
        }
    }

    /**
     * 题目列表菜单
     */
    public class ErrorListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // 列表为空则不展示
            if(currentUnit.m_exerlist == null) {
                return;
            }
            activity.playClickSound();

            PopupMenu popupMenu = new PopupMenu(activity, v);
            Menu menu = popupMenu.getMenu();

            // 每次打开初始化展示
            for(int i = 0, size = currentUnit.m_exerlist.size(); i < size; i ++) {
                QueryState exerInfo = currentUnit.m_exerlist.get(i);
                // Item ids are list positions plus one, because the click handler subtracts one to
                // recover the index.
                menu.add(Menu.NONE, i + 1, i, exerInfo.title);
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // 更新界面UI
                    activity.playClickSound();
                    int index = item.getItemId() - 1;
                    currentUnit.StudyingIndex = index;
                    navigateToExercise(exerType11.this, index);
                    return true;
                }
            });
            popupMenu.show();
        }
    }
}

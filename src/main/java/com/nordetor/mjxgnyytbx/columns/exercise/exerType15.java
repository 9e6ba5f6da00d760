/*
 * Shows one reading-comprehension exercise from the current unit. onViewCreated takes the
 * QueryState at unitInfo.StudyingIndex, splits its caret-separated fields into sub-questions, and
 * builds a stem, an option column and an optional analysis for each inside questionsLayout. Each
 * option column is a LinearLayout tagged with an ExerInfo: HttpRequestTask updates it on touch,
 * and submitAnswers reads it to mark, score and write results back into the QueryState, which lets
 * a later rebuild redraw the marks. navigateToExercise picks the next screen by pageNumber, and
 * onResult reports the wrong-question book request.
 */
package com.nordetor.mjxgnyytbx.columns.exercise;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;

import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.ui.ServerRequest;
import auth.model.QueryState;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;
import util.ExerciseUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

public class exerType15 extends BaseFragment {
    /**
     * The static helpers navigateToExercise and submitAnswers reach these public fields through
     * their fragment argument.
     */
    public ImageView resultImage;
    public LinearLayout questionsLayout;
    public Button nextButton, preButton;
    public QueryState exerInfo;
    public String requestTag;
    /**
     * Bound once when the fragment is created; StudyingIndex on this shared unit is the cursor
     * that every navigation path here moves before the next screen reads it.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        text = "ExerType15";
        return inflater.inflate(R.layout.fragment_exertype15, container, false);
    }

    @SuppressLint({"ClickableViewAccessibility", "RtlHardcoded"})
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 设置标题栏和信息栏
        activity.setTitles(unitInfo._id == -400 ? "错题本" : "同步练习", "阅读理解题");
        // The size check runs first, so get is never called past the end, and exerInfo is only
        // assigned for a valid index; an index at or past the end, or a null entry, both count as
        // finished and leave this screen.
        boolean isFinished = unitInfo.StudyingIndex >= unitInfo.m_exerlist.size() ||
                (exerInfo = unitInfo.m_exerlist.get(unitInfo.StudyingIndex)) == null;
        if (isFinished) {
            activity.navController.navigate(unitInfo._id == -400 ? R.id.id_exerbook : R.id.id_exerstart, null, null);
            return;
        }
        // 获取界面元素
        TextView tvTitleView = rootView.findViewById(R.id.tvTitle);      // title信息
        preButton = rootView.findViewById(R.id.btPre);           // 上一题目
        nextButton = rootView.findViewById(R.id.btNxt);          // 下一题目
        Button goBackButton = rootView.findViewById(R.id.btGoback);    // 练习与练习回顾按钮
        resultImage = rootView.findViewById(R.id.ivIfdo);          // 练习结果指示状态
        questionsLayout = rootView.findViewById(R.id.llQuestions); // 题目区域
        // 返回上级
        rootView.findViewById(R.id.ivBack).setOnClickListener(v -> {
            activity.playClickSound();
            // An m_Exerstate of 0 sends the back arrow to the start screen, or to the
            // wrong-question book when _id is -400; any other value goes to the finish screen, the
            // same target as the review button below.
            if (unitInfo.m_Exerstate == 0)
                activity.navController.navigate(unitInfo._id == -400 ? R.id.id_exerbook : R.id.id_exerstart, null, null);
            else
                activity.navController.navigate(R.id.id_exerfinish, null, null);
        });
        // The menu icon opens NetworkTask's popup, which lists every exercise in the unit for
        // direct jumps.
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new NetworkTask());
        // 标题
        int nTotal = unitInfo.m_exerlist.size();
        // Shows a 1-based position, e.g. StudyingIndex 2 in a list of 5 gives "3/5".
        tvTitleView.setText((String.format(Locale.CHINESE, "同步测验（阅读理解） %d/%d", unitInfo.StudyingIndex + 1, nTotal)));
        // 练习控制按钮（包括上一题、下一题、回顾按钮）
        preButton.setText("上一题");
        preButton.setVisibility(unitInfo.StudyingIndex == 0 ? View.INVISIBLE : View.VISIBLE);
        // GameFinishListener branches on this exact text: "结束" on the last exercise routes to the
        // finish screen and "继续" advances, so changing these labels changes that behaviour.
        nextButton.setText(unitInfo.StudyingIndex == nTotal - 1 ? "结束" : "继续");
        Space space = rootView.findViewById(R.id.spGoback);
        if (unitInfo.m_Exerstate == 0) {
            goBackButton.setVisibility(View.GONE);
            space.setVisibility(View.GONE);
        }
        else {
            goBackButton.setVisibility(View.VISIBLE);
            space.setVisibility(View.VISIBLE);
            goBackButton.setOnClickListener(v -> activity.navController.navigate(R.id.id_exerfinish, null, null));
        }
        // 练习说明
        ((TextView)rootView.findViewById(R.id.tvExerciseInfo)).setText("    请仔细阅读材料，然后做题。");
        // 添加事件监听器
        GameFinishListener gameFinishListener = new GameFinishListener();
        // Both buttons share one listener, which tells them apart by comparing the clicked view
        // with the preButton and nextButton fields.
        preButton.setOnClickListener(gameFinishListener);
        nextButton.setOnClickListener(gameFinishListener);
        // 提交成绩
        FollowCompletionListener SubmitResultListener = new FollowCompletionListener();
        Button okButton = rootView.findViewById(R.id.btOK);
        okButton.setText("确认");
        // A touch listener rather than a click listener, so FollowCompletionListener handles its
        // own pressed colours and submission.
        okButton.setOnTouchListener(SubmitResultListener);
        // 加入错题本或移除错题本
        final int total = exerInfo.total;
        Button addButton = rootView.findViewById(R.id.btAddexercise);
        if (unitInfo._id == -400) {
            addButton.setText("移出错题本");
            Drawable img = getResources().getDrawable(R.drawable.ic_remove_word);
            img.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            addButton.setCompoundDrawables(null, img, null, null);
        }
        else {
            addButton.setText("加入错题本");
            Drawable img = getResources().getDrawable(R.drawable.ic_add_word);
            img.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            addButton.setCompoundDrawables(null, img, null, null);
        }
        addButton.setOnClickListener(v -> {
            if (total > 0) {
                MainApp.currentBook.isFree = true;
                ServerRequest serverRequest = new ServerRequest(activity);
                // The returned tag is kept so onResult can drop responses to any other request
                // with flag 132; the first argument is the same 132 that onResult checks.
                requestTag = serverRequest.addExercise(String.valueOf(132), String.valueOf(total), String.valueOf(unitInfo._id));
            }
        });
        // 习题题干
        ((TextView)rootView.findViewById(R.id.tvPrompt)).setText(Html.fromHtml(exerInfo.title));
        // 图片（如果有，则按屏幕宽度调整大小）
        String strImagePath = exerInfo.sortOrder;
        ImageView ivForImage = rootView.findViewById(R.id.ivExercise);
        // Paths of two characters or fewer are treated as no image, and the image view is hidden.
        if ((strImagePath != null) && (strImagePath.length() > 2)) {
            // Width is MainApp.screenWidth less 32 times MainApp.density, rounded, and
            // height is three quarters of the width. With 1080 and 3.0, width is 1080 - 96 = 984
            // and height is 738.
            int width = MainApp.screenWidth - (int) (32f * MainApp.density + 0.5f);
            int height = (int) (width * 0.75);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ivForImage.getLayoutParams();
            layoutParams.height = height;
            ivForImage.setLayoutParams(layoutParams);
            // The image file is looked up under the app files directory using the current book
            // number, "/img/" and the stored name; when the file is missing, a placeholder bitmap
            // of the same computed width and height is drawn instead.
            File fileBitmap = new File(ExerciseUtils.appendIntAndTwo(new StringBuilder(MainApp.filesDirPath + "/book"), MainApp.currentBook.curBook, "/img/", strImagePath));
            if (fileBitmap.exists()) ivForImage.setImageURI(Uri.fromFile(fileBitmap));
            else ivForImage.setImageBitmap(AppUtils.drawableToBitmap(activity, R.drawable.img_load_failure, width, height, false));
        }
        else ivForImage.setVisibility(View.GONE);
        // 题目
        String strTokens = exerInfo.token;
        String strExerNo = exerInfo.filter;                 // 选项
        String strQueries = exerInfo.query;                 // 正确答案
        String strSerials = exerInfo.locale;                // 答案解析
        boolean bHasAnswers = false;
        // The token, filter and query fields must all be non-empty, but locale only needs to be
        // non-null, so an exercise without analysis text still builds; if any check fails, no
        // sub-questions are shown.
        if (!TextUtils.isEmpty(strTokens) && !TextUtils.isEmpty(strExerNo) && !TextUtils.isEmpty(strQueries) && (strSerials != null)) {
            String[] strAnswers = null;
            if (exerInfo.lastIndex >= 0) {                  // lastIndex 表示上次答题的结果，小于 0 表示尚未练习
                // Uses the same threshold as submitAnswers: a stored rate of 3 or more shows level
                // 1 and lower shows level 0, while level 2 below marks an exercise not yet
                // practised.
                resultImage.setImageLevel((exerInfo.lastIndex >= 3) ? 1 : 0);
                if (exerInfo.lastValue != null) {
                    bHasAnswers = true;
                    // Splits the stored answers back into one entry per sub-question, in the order
                    // submitAnswers appends them; an entry of -1 means no option was chosen.
                    strAnswers = exerInfo.lastValue.split("\\^");
                }
            }
            else resultImage.setImageLevel(2);
            final int module = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
            View lineView;
            TextView strItem;
            HttpRequestTask HttpRequestTaskListener = new HttpRequestTask();
            // String.split drops trailing empty pieces, so these arrays can be shorter than
            // aTokens; the index checks below guard each access to them.
            String[] aTokens = strTokens.split("\\^");
            String[] aExerNo = strExerNo.split("\\^");
            String[] aQueries = strQueries.split("\\^");
            String[] aSerials = strSerials.split("\\^");
            for (int i = 0; i < aTokens.length; i++) {
                String strToken = aTokens[i];
                // This local ExerInfo shadows the exerInfo field inside the loop, so exerInfo here
                // is the per-question state, not the QueryState.
                ExerInfo exerInfo = new ExerInfo();
                TextView tvTitle = new TextView(activity);
                tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                LinearLayout.LayoutParams TitlelayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                TitlelayoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);
                tvTitle.setLayoutParams(TitlelayoutParams);
                tvTitle.setTextColor(getResources().getColor(R.color.colorAndroidText));
                // Each "___" blank in the stem is replaced by a highlighted span before HTML
                // rendering.
                tvTitle.setText(Html.fromHtml(strToken.replace("___", "<span style=\"background-color: #BDFD60;\">_____</span>")));
                questionsLayout.addView(tvTitle);
                LinearLayout llItem = new LinearLayout(activity);
                llItem.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams llayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                llItem.setLayoutParams(llayoutParams);
                // The tag is how HttpRequestTask and submitAnswers find this sub-question's state.
                // The option columns are the only LinearLayouts this method adds to
                // questionsLayout, which submitAnswers relies on to count questions.
                llItem.setTag(exerInfo);
                llItem.setPadding(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp48), 0);
                questionsLayout.addView(llItem);
                // A sub-question with no option text or no key entry keeps an empty ExerInfo and
                // gets no options.
                if (i < aExerNo.length && i < aQueries.length) {
                    String strOptions = aExerNo[i];
                    if (!TextUtils.isEmpty(strOptions)) {
                        // An unparsable key becomes -1, which matches no option index.
                        exerInfo.correctIndex = AppUtils.parseIntOrDefault(aQueries[i], -1);
                        // i 小题的作答情况，获取所选的 nIndex 选项
                        int nIndex = -1;
                        // A choice is only restored in review mode; with no stored answers, or too
                        // few entries, it stays -1.
                        if (bHasAnswers && (i < strAnswers.length)) nIndex = AppUtils.parseIntOrDefault(strAnswers[i], -1);
                        exerInfo.selectedIndex = nIndex;
                        // A blank drawable, 20 by 32 dp, fills the left and right icon slots so
                        // unmarked options keep the same indent as marked ones.
                        Drawable drawable = activity.getDrawable(R.drawable.shape_none);
                        if (drawable != null) drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp20), getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
                        // 所有的选项以“\r\n”分割
                        String[] aOptions = strOptions.split("\r\n");
                        for (int j = 0; j < aOptions.length; j++) {
                            // Labels come from ASCII codes, so option 0 is "A", 1 is "B" and so
                            // on.
                            char chOption = (char)(j + 65);
                            strOptions = chOption + ". " + aOptions[j];
                            strItem = new TextView(activity);
                            LinearLayout.LayoutParams layoutParamsOption = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            layoutParamsOption.setMargins(0, module, 0, module);
                            strItem.setLayoutParams(layoutParamsOption);
                            strItem.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                            strItem.setText(strOptions);
                            strItem.setTextColor(Color.BLACK);
                            strItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                            strItem.setPadding(0, module, module, module);
                            strItem.setOnTouchListener(HttpRequestTaskListener);
                            // The option index is stored as the tag and read back by
                            // HttpRequestTask to set selectedIndex.
                            strItem.setTag(j);
                            exerInfo.options.add(strItem);
                            llItem.addView(strItem);
                            Drawable optionDrawable;
                            // In review mode the chosen option gets the light background and a
                            // right or wrong icon, an unchosen correct option gets the key icon,
                            // and every other option keeps the blank spacer.
                            if (bHasAnswers) {
                                if (nIndex == j) {
                                    strItem.setBackgroundResource(R.drawable.gradual_lblue);
                                    if (nIndex == exerInfo.correctIndex) optionDrawable = activity.getDrawable(R.drawable.ic_right);
                                    else optionDrawable = activity.getDrawable(R.drawable.ic_wrong);
                                    if (optionDrawable != null) optionDrawable.setBounds(module, 0, module + getResources().getDimensionPixelSize(R.dimen.App_size_dp16), getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                                    strItem.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                                }
                                else {
                                    strItem.setBackgroundResource(R.drawable.gradual_blue);
                                    if (j == exerInfo.correctIndex) {
                                        optionDrawable = activity.getDrawable(R.drawable.ic_key_answer);
                                        if (optionDrawable != null) optionDrawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp20), getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
                                    }
                                    else optionDrawable = drawable;
                                    strItem.setCompoundDrawablePadding(0);
                                }
                            }
                            else {
                                strItem.setBackgroundResource(R.drawable.gradual_blue);
                                strItem.setCompoundDrawablePadding(0);
                                optionDrawable = drawable;
                            }
                            strItem.setCompoundDrawables(optionDrawable, null, drawable, null);
                        }
                        // 分析过程，如果有的话
                        if (i < aSerials.length) {
                            String analysis = aSerials[i];
                            // Analysis text of three characters or fewer is skipped; longer text
                            // stays hidden until answers exist, and submitAnswers makes it
                            // visible.
                            if (analysis.length() > 3) {
                                strItem = new TextView(activity);
                                if (bHasAnswers) strItem.setVisibility(View.VISIBLE);
                                else strItem.setVisibility(View.GONE);
                                LinearLayout.LayoutParams layoutParamsOption = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                layoutParamsOption.setMargins(0, module, 0, module);
                                strItem.setLayoutParams(layoutParamsOption);
                                strItem.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                                strItem.setText(Html.fromHtml(analysis));
                                strItem.setPadding(0, module, module, module);
                                exerInfo.analysisView = strItem;
                                // Added to questionsLayout rather than llItem, so it sits below
                                // the options and is not counted as a question.
                                questionsLayout.addView(strItem);
                            }
                        }
                    }
                }
                // 如非最后一题，加上分割线
                if (i != aTokens.length - 1) {
                    lineView = new View(activity);
                    LinearLayout.LayoutParams paramLine = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                    paramLine.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp8), getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp12));
                    lineView.setLayoutParams(paramLine);
                    lineView.setBackgroundColor(getResources().getColor(R.color.colorLightText));
                    questionsLayout.addView(lineView);
                }
            }
        }
    }

    // 网络调用
    @Override
    public void onResult(int nFlag, @NonNull String requestTag, JSONArray jsonResponses, @NonNull String strResponse, final byte[] cmd) {
        // Only flag 132, the add or remove request, is handled; any other flag is ignored.
        if (nFlag == 132) {
            if (!requestTag.equals(this.requestTag)) return;
            // The verb follows the same _id check as the add button, so the message says remove in
            // the wrong-question book and add elsewhere.
            String strInfo = unitInfo._id == -400 ? "移出" : "添加";
            // 加入或移出错题本
            if (strResponse.equals("OK")) strResponse = ExerciseUtils.newBuilder(strInfo) + "错题本成功。";
            else strResponse = ExerciseUtils.concatToBuilder("未能正确", strInfo) + "错题本，请稍后再试。";
            Toast.makeText(activity, strResponse, Toast.LENGTH_SHORT).show();
        }
    }

    // 按钮响应
    public class GameFinishListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v == preButton) {
                activity.playClickSound();
                // Going back clamps at 0, so on the first exercise it reloads the same one.
                if (unitInfo.StudyingIndex > 0) unitInfo.StudyingIndex--;
                navigateToExercise(exerType15.this, unitInfo.StudyingIndex);
            }
            else if (v == nextButton) {
                // Answers are saved without sounds before leaving, so moving on records the
                // current choices.
                submitAnswers(exerType15.this, false);
                // The pre-increment moves the shared StudyingIndex before navigateToExercise reads
                // that entry; "继续" is only set when this is not the last exercise, so the index
                // stays inside the list.
                if (nextButton.getText().equals("继续")) navigateToExercise(exerType15.this, ++unitInfo.StudyingIndex);
                else if (nextButton.getText().equals("结束")) activity.navController.navigate(R.id.id_exerfinish, null, null);
            }
        }
    }

    // 每个小题的选项与作答状态
    public static class ExerInfo {
        /**
         * Option views in display order; a view's position in this list equals the tag set on it.
         */
        public final ArrayList<TextView> options;
        public int correctIndex;
        /**
         * Stays -1 until an option is touched or a stored answer is restored.
         */
        public int selectedIndex;
        public TextView analysisView;

        public ExerInfo() {
            options = new ArrayList<>();
            correctIndex = -1;
            selectedIndex = -1;
            analysisView = null;
        }
    }
    public class HttpRequestTask implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The parent column's ExerInfo tag identifies which sub-question this option belongs
            // to; without a parent or a tag, the touch is consumed and nothing changes.
            LinearLayout parent = (LinearLayout)v.getParent();
            if (parent == null) return true;
            ExerInfo exerInfo = (ExerInfo)parent.getTag();
            if (exerInfo == null) return true;
            // Pressing only darkens the option; the choice is made on release or cancel, so a
            // cancelled gesture still selects it.
            if (event.getAction() == MotionEvent.ACTION_DOWN) v.setBackgroundResource(R.drawable.gradual_blue_d);
            else if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
                int nIndex = (int)v.getTag();
                exerInfo.selectedIndex = nIndex;
                Drawable drawable = activity.getDrawable(R.drawable.shape_none);
                if (drawable != null) drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp20), getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
                // Every option in the column gets a plain or light background and blank icons
                // again, which clears marks drawn by an earlier submit.
                for (int i = 0; i < exerInfo.options.size(); i++) {
                    TextView tvOption = exerInfo.options.get(i);
                    if (i == nIndex) tvOption.setBackgroundResource(R.drawable.gradual_lblue);
                    else tvOption.setBackgroundResource(R.drawable.gradual_blue);
                    tvOption.setCompoundDrawablePadding(0);
                    tvOption.setCompoundDrawables(drawable, null, drawable, null);
                }
            }
            // Consuming every event keeps the rest of the gesture coming to this listener and
            // keeps any click handling from running.
            return true;
        }
    }
    public class FollowCompletionListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Same press-and-release pattern as the option listener; submission only happens while
            // the button reads "确认", with sounds, because isShowScore is true.
            if (event.getAction() == MotionEvent.ACTION_DOWN) v.setBackgroundResource(R.drawable.gradual_yellow_d);
            else if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
                v.setBackgroundResource(R.drawable.gradual_yellow);
                Button btnOK = (Button)v;
                if ("确认".equals(btnOK.getText().toString())) {
                    activity.playClickSound();
                    submitAnswers(exerType15.this, true);
                }
            }
            return true;
        }
    }
    // 弹出菜单跳转到某个题目
    public class NetworkTask implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // No menu is shown when there is no exercise list.
            if (unitInfo.m_exerlist == null) return;
            activity.playClickSound();
            //创建弹出式菜单对象
            PopupMenu popup = new PopupMenu(activity, view);//第二个参数是绑定的那个view
            //获取菜单填充器
            Menu menu = popup.getMenu();
            //填充菜单
            for (int i = 0, nSize = unitInfo.m_exerlist.size(); i < nSize; i++) {
                QueryState queryState = unitInfo.m_exerlist.get(i);
                // Item ids are the list index plus one and the order is the index, so the menu
                // lists exercises in order, titled by each cursor; onMenuItemClick subtracts the
                // one again.
                menu.add(0, i + 1, i, queryState.cursor);
            }
            //绑定菜单项的点击事件
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    activity.playClickSound();
                    int nIndex = item.getItemId() - 1;
                    // Set before navigating, because the next screen reads StudyingIndex from the
                    // shared unit.
                    unitInfo.StudyingIndex = nIndex;
                    navigateToExercise(exerType15.this, nIndex);
                    return true;
                }
            });
            popup.show();
        }
    }
    // 页面切换
    public static void navigateToExercise(final exerType15 fragment, int index) {
        // index must lie inside m_exerlist; the target exercise's page number picks the screen
        // type.
        int nNo = fragment.unitInfo.m_exerlist.get(index).pageNumber;
        switch (nNo) {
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
            // 11 and 13 share one screen; numbers without a case, such as 10 or 12, leave the
            // current screen in place.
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
        }
    }
    // 提交成绩
    public static void submitAnswers(final exerType15 fragment, boolean isShowScore) {
        StringBuilder strDataSubmit = new StringBuilder();
        int totalRate;
        int indexRate = 0;
        int correctCount = 0;
        int questionCount = 0;
        boolean isScore;
        TextView tvOption;
        ExerInfo exerInfo;
        // Only LinearLayout children are option columns, so stems, analysis views and dividers are
        // skipped; each column counts as one question.
        for (int i = 0; i < fragment.questionsLayout.getChildCount(); i++) {
            View view = fragment.questionsLayout.getChildAt(i);
            if (!(view instanceof LinearLayout)) continue;
            questionCount++;
            exerInfo = (ExerInfo)view.getTag();
            Drawable drawable = fragment.activity.getDrawable(R.drawable.shape_none);
            if (drawable != null) drawable.setBounds(0, 0, fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp20), fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
            for (int j = 0; j < exerInfo.options.size(); j++) {
                tvOption = exerInfo.options.get(j);
                Drawable optionDrawable;
                // Marks options as in onViewCreated's review rendering: the chosen option gets a
                // right or wrong icon, an unchosen correct option gets the key icon, and the rest
                // get the blank spacer.
                if (exerInfo.selectedIndex == j) {
                    if (exerInfo.selectedIndex == exerInfo.correctIndex) {
                        optionDrawable = fragment.activity.getDrawable(R.drawable.ic_right);
                    }
                    else optionDrawable = fragment.activity.getDrawable(R.drawable.ic_wrong);
                    if (optionDrawable != null) optionDrawable.setBounds(fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp16) + fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp4), fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                    tvOption.setCompoundDrawablePadding(fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                }
                else {
                    if (exerInfo.correctIndex == j) {
                        optionDrawable = fragment.activity.getDrawable(R.drawable.ic_key_answer);
                        if (optionDrawable != null) optionDrawable.setBounds(0, 0, fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp20), fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
                    }
                    else optionDrawable = drawable;
                    tvOption.setCompoundDrawablePadding(0);
                }
                tvOption.setCompoundDrawables(optionDrawable, null, drawable, null);
            }
            // A question counts as correct when the chosen index equals the key.
            isScore = (exerInfo.selectedIndex == exerInfo.correctIndex);
            if (isScore) correctCount++;
            if (exerInfo.analysisView != null) exerInfo.analysisView.setVisibility(View.VISIBLE);
            // Builds one entry per question, each followed by a caret, e.g. "1^0^-1^", which is
            // then passed through ExerciseUtils.substringTrimEnd before being stored.
            strDataSubmit.append(exerInfo.selectedIndex).append("^");
        }
        if (questionCount > 0) {
            // Scores on a 0 to 5 scale and a 0 to 1000 scale; e.g. 3 correct out of 4 gives
            // round(3.75) = 4 and round(750.0) = 750, and with no questions both stay 0.
            totalRate = (int)Math.round(correctCount * 5.0 / questionCount);
            indexRate = (int)Math.round(correctCount * 1000.0 / questionCount);
        }
        else totalRate = 0;
        if (totalRate >= 0) {
            // A score of 3 or more out of 5 shows level 1, with the right sound when isShowScore
            // is true; lower scores show level 0, with the wrong sound.
            if (totalRate >= 3) {
                fragment.resultImage.setImageLevel(1);
                if (isShowScore) fragment.activity.playRightSound();
            }
            else {
                fragment.resultImage.setImageLevel(0);
                if (isShowScore) fragment.activity.playWrongSound();
            }
        }
        else fragment.resultImage.setImageLevel(2);
        // 提交成绩
        String strData = ExerciseUtils.substringTrimEnd(strDataSubmit, 1, 0);
        // Writing the result into the shared QueryState is what lets onViewCreated restore review
        // mode when this exercise is shown again.
        fragment.exerInfo.lastIndex = totalRate;
        fragment.exerInfo.lastPosition = indexRate;
        fragment.exerInfo.lastValue = strData;
        // Results are sent only for units with a positive _id, so in the -400 wrong-question book
        // they are kept only in the QueryState; flag 130 is sent with the page size, total, both
        // rates and the answer string.
        if (fragment.unitInfo._id > 0) {
            fragment.unitInfo.dataupdated = true;
            String strPage = String.valueOf(fragment.exerInfo.pageSize);
            String strTotal = String.valueOf(fragment.exerInfo.total);
            String strIndex = String.valueOf(fragment.exerInfo.lastIndex);
            String strPosition = String.valueOf(fragment.exerInfo.lastPosition);
            ServerRequest serverRequest = new ServerRequest(fragment.activity);
            serverRequest.submitExercise(String.valueOf(130), strPage, strTotal, strIndex, strPosition, fragment.exerInfo.lastValue);
        }
        fragment.exerInfo.hasMore = true;
    }
}

/*
 * Shows one picture-matching exercise from the current unit. Each image read from the book's img
 * folder gets a blank below it, and the caret-separated answer words are shuffled into chips that
 * the learner drags onto the blanks. onViewCreated builds the images, blanks and chips from the
 * exercise's filter and query strings, restores an earlier answer if one was saved, and wires the
 * buttons; DragTouchListener on the drag area then moves chips between the option list and the
 * blanks. checkAnswers grades blank i against query word i, stores the star result and answer
 * string back into the exercise, and submits it when the unit id is positive. Navigation goes
 * through showQuestion, which picks the fragment for the target exercise's page number, while
 * StudyingIndex on the shared unit decides which exercise this fragment loads.
 */
package com.nordetor.mjxgnyytbx.columns.exercise;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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

import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.ui.ServerRequest;
import auth.model.QueryState;
import util.ExerciseUtils;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;
import com.nordetor.mjxgnyytbx.utilitis.WordWrapView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class exerType6 extends BaseFragment {
    /**
     * Bound once, when the fragment is created, from the book's current unit. Navigation, the
     * question menu and onViewCreated all read or change StudyingIndex on this object, so it
     * carries the position between questions.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    public String requestTag;
    /**
     * Set in onViewCreated from m_exerlist at StudyingIndex; checkAnswers writes lastIndex,
     * lastValue and hasMore back into it.
     */
    public QueryState exercise;      // 当前题目结构
    public LinearLayout questionsLayout; // 题目容器
    public WordWrapView optionsContainer;// 选项容器
    /**
     * One blank per image, in image order, so blank i is graded against the i-th caret-separated
     * word of the query. A filled blank's tag holds the drag twin dropped into it, or null when
     * the blank is empty.
     */
    public ArrayList<TextView> blanks;   // 所有空位引用
    /**
     * Pixel size of the first blank, read after layout; fitTextSize always restarts its shrinking
     * from this value.
     */
    public float originalTextSize;       // 原始字体大小
    public Button prevButton;      // 上一题按钮
    public Button nextButton;    // 下一题按钮
    public RelativeLayout dragArea;
    public ImageView resultImage;
    /**
     * The chip twin in dragArea that the current gesture moves, or null when no drag is in
     * progress; MOVE, UP and CANCEL ignore events while it is null.
     */
    public TextView draggedView;
    /**
     * Raw screen coordinates of the previous touch event, so each MOVE applies only the change
     * since the last event.
     */
    public float lastTouchX, lastTouchY; // 最后触摸点
    /**
     * Size of dragArea, filled in after layout by a posted runnable; until then both values are 0,
     * and MOVE's clamping would not match the real area.
     */
    public int dragAreaWidth;
    public int dragAreaHeight;
    /**
     * Counts accepted drops onto blanks since the view was created, not mistakes. It makes the
     * next button regrade, and it feeds the score formula in checkAnswers.
     */
    public int wrongCount;

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "ExerType6";
        return inflater.inflate(R.layout.fragment_exertype6, container, false);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A unit id of -400 switches the title, the exit destinations, the add/remove button
        // wording and the toast text in onResult.
        activity.setTitles(unitInfo._id==-400? "错题本":"同步练习", "图片匹配题");
        // Short-circuiting keeps get() from running with an out-of-range index, and exercise is
        // assigned only when the index is valid. A missing or null entry sends the user back
        // instead of building an empty page.
        boolean blank = unitInfo.StudyingIndex >= unitInfo.m_exerlist.size()
                || (exercise = unitInfo.m_exerlist.get(unitInfo.StudyingIndex)) == null;
        if(blank) {
            activity.navController.navigate(unitInfo._id==-400 ? R.id.id_exerbook : R.id.id_exerstart, null, null);
            return;
        }
        TextView quesIndexTV = rootView.findViewById(R.id.tvTitle);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        Button gobackButton = rootView.findViewById(R.id.btGoback);
        resultImage = rootView.findViewById(R.id.ivIfdo);
        optionsContainer = rootView.findViewById(R.id.wwAnswer);
        dragArea = rootView.findViewById(R.id.rlDrag);
        // Width and height are 0 until the first layout pass, so they are read in a posted
        // runnable that runs after the view has been measured.
        dragArea.post(new Runnable() {
            @Override
            public void run() {
                dragAreaHeight = dragArea.getHeight();
                dragAreaWidth = dragArea.getWidth();
            }
        });
        // The listener sits on the whole drag area, not on each chip, and finds the touched chip
        // or blank itself by screen bounds.
        dragArea.setOnTouchListener(new DragTouchListener());
        wrongCount = 0;

        // The base folder is built by ExerciseUtils from the files directory, the current book and
        // an img folder; each file name from the filter is appended to it.
        final String imagepath = ExerciseUtils.appendIntAndString(
                new StringBuilder().append( MainApp.filesDirPath).append("/book"),
                MainApp.currentBook.curBook, "/img/");

        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                int resId;
                // An m_Exerstate of 0 returns to the start or book page; any other value goes to
                // the finish page.
                if(unitInfo.m_Exerstate == 0) {
                    resId = unitInfo._id == -400 ? R.id.id_exerbook : R.id.id_exerstart;
                }else {
                    resId = R.id.id_exerfinish;
                }
                activity.navController.navigate(resId, null, null);
            }
        });
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new QuestionMenuListener());

        // 题目序号
        int count = unitInfo.m_exerlist.size();
        // Example: StudyingIndex 2 of 10 exercises shows 3/10.
        quesIndexTV.setText(String.format(Locale.CHINESE,"同步测验（图片匹配题） %d/%d", unitInfo.StudyingIndex + 1, count));
        prevButton.setText("上一题");
        if(unitInfo.StudyingIndex == 0) {
            prevButton.setVisibility(View.INVISIBLE);
        }else {
            prevButton.setVisibility(View.VISIBLE);
        }
        // The button label doubles as state: NavClickListener compares it with these two strings
        // to choose between moving on and finishing, so the wording here must match the wording
        // there.
        nextButton.setText(unitInfo.StudyingIndex == count - 1 ? "结束" : "继续");
        // 返回按钮，退回到成绩页面
        Space space = rootView.findViewById(R.id.spGoback);
        // The goback button and its spacer appear only when m_Exerstate is not 0, and the button
        // leads to the finish page.
        if(unitInfo.m_Exerstate == 0) {
            gobackButton.setVisibility(View.GONE);
            space.setVisibility(View.GONE);
        }else {
            gobackButton.setVisibility(View.VISIBLE);
            space.setVisibility(View.VISIBLE);
            gobackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            });
        }

        TextView tvExerciseInfo = rootView.findViewById(R.id.tvExerciseInfo);
        tvExerciseInfo.setText("    请将选项拖拽到正确图片的下方空格处，放错可重新拖放，确认之后不能修改。");

        // ========== 初始化数据 ==========
        blanks = new ArrayList<>();
        questionsLayout = rootView.findViewById(R.id.llQuestions);
        // filter lists image file names separated by CRLF; query lists the correct words in image
        // order, separated by carets.
        String filter = exercise.filter;
        String question = exercise.query;

        // ========== 构建图片题目（带下划线空格） ==========
        if(filter != null && filter.trim().length() > 0) {
            // Each entry becomes one image with a blank beneath it, so the image count sets the
            // blank count.
            String[] imgvalues = filter.split("\r\n");
            int count4image = imgvalues.length;
            // A third of MainApp.screenWidth less two dp16 margins, then less two dp8 margins.
            // Example with screenWidth 1080, dp16 = 48 px and dp8 = 24 px: (1080 - 96) / 3 = 328,
            // minus 48 gives 280 wide and 186 high.
            int screenWidth = (MainApp.screenWidth
                    - getResources().getDimensionPixelSize(R.dimen.App_size_dp16)*2 )/3;
            screenWidth -= getResources().getDimensionPixelSize(R.dimen.App_size_dp8)*2;
            // By default a row holds three images, each two thirds as high as it is wide. With
            // four images or fewer, a row holds two and the frames use fixed dp128 by dp88 sizes
            // instead. Example: 5 images give rows of 3 and 2; 4 images give two rows of 2.
            int composeWidth = screenWidth, composeHeight = composeWidth*2/3, itemcount = 3;
            if(count4image <= 4) {
                itemcount = 2;
                composeWidth = getResources().getDimensionPixelSize(R.dimen.App_size_dp128);  // 图片框宽度
                composeHeight = getResources().getDimensionPixelSize(R.dimen.App_size_dp88);  // 图片框高度
            }
            LinearLayout containerLayout = null;
            for (int i = 0; i < count4image; i++) {
                // A new row starts at every multiple of itemcount. Because i = 0 always starts
                // one, containerLayout is set before the first addView.
                if(i % itemcount == 0) {
                    containerLayout = new LinearLayout(activity);
                    LinearLayout.LayoutParams layoutParams = ExerciseUtils.configureLayout(containerLayout, 0,
                            Gravity.CENTER, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.gravity = Gravity.CENTER;
                    containerLayout.setLayoutParams(layoutParams);
                    questionsLayout.addView(containerLayout);
                }

                LinearLayout layoutItem = new LinearLayout(activity);
                layoutItem.setOrientation(LinearLayout.VERTICAL);
                layoutItem.setGravity(Gravity.CENTER);
                // Width 0 with weight 1 splits each row equally among its items; the image keeps
                // its fixed size and is centred in its cell.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.weight = 1.0f;
                layoutParams.gravity = Gravity.CENTER;
                layoutItem.setLayoutParams(layoutParams);
                containerLayout.addView(layoutItem);

                ImageView imageView = new ImageView(activity);
                LinearLayout.LayoutParams imgLayoutParams = new LinearLayout.LayoutParams(composeWidth, composeHeight);
                imgLayoutParams.gravity = Gravity.CENTER;
                imgLayoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp8), getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp8), getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                imageView.setLayoutParams(imgLayoutParams);
                imageView.setBackgroundResource(R.drawable.gradual_bluefull);

                File dstfile = new File(ExerciseUtils.newBuilder(imagepath).append(imgvalues[i]).toString());
                // A missing file shows a failure drawable scaled to the frame size, so the grid
                // keeps its shape.
                if (dstfile.exists()) {
                    imageView.setImageURI(Uri.fromFile(dstfile));
                } else {
                    imageView.setImageBitmap(AppUtils.drawableToBitmap(activity, R.drawable.img_load_failure, composeWidth, composeHeight, false));
                }
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                layoutItem.addView(imageView);

                TextView blankTV = new TextView(activity);
                blankTV.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                blankTV.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp12), getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp12), getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                blankTV.setLayoutParams(textParam);
                blankTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                blankTV.setText("_____");
                blankTV.setTextColor(getResources().getColor(R.color.colorAndroidText));
                blankTV.setBackgroundResource(R.drawable.shape_wordquestion);
                layoutItem.addView(blankTV);
                // Blanks are added in the same order as the filter entries; checkAnswers and the
                // saved-answer restore both rely on this order.
                blanks.add(blankTV);
            }
        }

        if(question != null && question.trim().length() > 0) {
            // ========== 构建选项列表并打乱顺序 ==========
            List<String> options = new ArrayList<>(Arrays.asList(question.split("\\^")));
            Collections.shuffle(options);

            // ========== 创建选项视图 ==========
            int optionCount = options.size();
            for (int i = 0; i < optionCount; i++) {
                String option = options.get(i).trim();
                {
                    // Each word gets two views: a static chip in the wrapping option container,
                    // and an invisible twin with the same look in dragArea. Only the twin ever
                    // moves.
                    TextView optionView = new TextView(activity);
                    optionView.setGravity(Gravity.CENTER);
                    optionView.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp12), getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp12), getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                    ViewGroup.LayoutParams lineParams = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    optionView.setLayoutParams(lineParams);
                    optionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    optionView.setText(option);
                    optionView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                    optionView.setBackgroundResource(R.drawable.shape_clicktext);
                    optionsContainer.addView(optionView);

                    TextView dragview = new TextView(activity);
                    dragview.setGravity(Gravity.CENTER);
                    dragview.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp12), getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp12), getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                    dragview.setLayoutParams(lineParams);
                    dragview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    dragview.setText(option);
                    dragview.setTextColor(getResources().getColor(R.color.colorAndroidText));
                    dragview.setBackgroundResource(R.drawable.shape_clicktext);
                    dragview.setVisibility(View.INVISIBLE);
                    dragArea.addView(dragview);
                    // The two views point at each other through their tags, which is how the drag
                    // code gets from a touched chip to its twin and back.
                    optionView.setTag(dragview);
                    dragview.setTag(optionView);
                }
            }

            // ========== 设置答案与结果显示 ==========
            // 设置选择结果
            int lastIndex = exercise.lastIndex;
            // A lastIndex of 0 or more means the exercise was graded before. Its star count picks
            // result image level 1 for three or more stars, otherwise level 0; level 2 marks an
            // ungraded exercise.
            if (lastIndex >= 0) {
                resultImage.setImageLevel(lastIndex >= 3 ? 1 : 0);
                // 填入答案
                String lastValue = exercise.lastValue;
                if(lastValue != null && lastValue.trim().length() > 0) {
                    // Saved answers are restored by index against the unshuffled query, the same
                    // pairing checkAnswers uses. These blanks get text but no tag, so touching
                    // them starts no drag.
                    String[] oldquery = question.split("\\^");
                    int oldquerycount = oldquery.length;
                    String[] oldvalue = lastValue.split("\\^");
                    // 填入答案
                    for (int i = 0; i < oldquerycount; i++) {
                        String old = oldquery[i].trim();
                        TextView tvBlank = blanks.get(i);
                        String value = oldvalue[i].trim();
                        tvBlank.setText(value);
                        if(value.equals(old)) {
                            tvBlank.setBackgroundResource(R.drawable.shape_wordquestionright);
                        }else {
                            tvBlank.setBackgroundResource(R.drawable.shape_wordquestionwrong);
                            // 添加正确答案
                            TextView vwRight = new TextView(activity);
                            android.widget.LinearLayout.LayoutParams layoutParams = new android.widget.LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            layoutParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.App_size_dp2), 0, 0);
                            vwRight.setLayoutParams(layoutParams);
                            vwRight.setGravity(Gravity.CENTER);
                            vwRight.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp2), getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp2), getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                            vwRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            vwRight.setText(old);
                            vwRight.setTextColor(getResources().getColor(R.color.colorAndroidText));
                            vwRight.setBackgroundColor(getResources().getColor(R.color.colorLightText));
                            // The correct-answer label is stored in the item's tag so that
                            // checkAnswers finds it and does not add a second label when
                            // regrading.
                            LinearLayout linearLayout = (LinearLayout) tvBlank.getParent();
                            linearLayout.addView(vwRight);
                            linearLayout.setTag(vwRight);
                        }
                    }
                }
            } else {
                resultImage.setImageLevel(2);
            }

            // ========== 设置按钮事件 ==========
            NavClickListener listener = new NavClickListener();
            prevButton.setOnClickListener(listener);
            nextButton.setOnClickListener(listener);
            Button btOK = rootView.findViewById(R.id.btOK);
            // A touch listener is used instead of a click listener so the button can swap its
            // pressed background on down and grade on up or cancel. Returning false lets the
            // button still handle the touch itself.
            btOK.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction() == MotionEvent.ACTION_DOWN) {
                        v.setBackgroundResource(R.drawable.gradual_yellow_d);
                    }else if(event.getAction() == MotionEvent.ACTION_UP
                            || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        v.setBackgroundResource(R.drawable.gradual_yellow);
                        activity.playClickSound();
                        exerType6.checkAnswers(exerType6.this);

                        // Re-reads the drag area size in a runnable that runs after the next
                        // layout pass following grading.
                        dragArea.post(new Runnable() {
                            @Override
                            public void run() {
                                dragAreaHeight = dragArea.getHeight();
                                dragAreaWidth = dragArea.getWidth();
                            }
                        });
                    }
                    return false;
                }
            });
        }

        // ========== 初始化字体适配 ========
        questionsLayout.post(new Runnable() {
            @Override
            public void run() {
                if (!blanks.isEmpty()) {
                    originalTextSize = blanks.get(0).getTextSize();
                }
                // 初始调整所有TextView
                for (TextView tv : blanks) {
                    fitTextSize(tv);
                }
            }
        });
        // Copied to a final local so the click listener can send it; a total of 0 or less makes
        // the button do nothing.
        final int total = exercise.total;
        Button btn = rootView.findViewById(R.id.btAddexercise);
        btn.setText( unitInfo._id==-400 ? "移出错题本" : "加入错题本" );
        Drawable imgd=getResources().getDrawable(unitInfo._id==-400 ? R.drawable.ic_remove_word : R.drawable.ic_add_word);
        imgd.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
        btn.setCompoundDrawables(null,imgd,null,null);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(total>0) {
                    MainApp.currentBook.isFree = true;
                    ServerRequest request = new ServerRequest(activity);
                    // The returned tag is kept so onResult can ignore responses to other requests
                    // of the same type.
                    requestTag = request.addExercise(String.valueOf(132),
                                String.valueOf(total), String.valueOf(unitInfo._id));
                }
            }
        });
    }

    @Override
    public void onResult(int requestType, String tag, JSONArray jsonArray, String backup, byte[] multidata) {
        // Only responses of request type 132 that carry the tag saved by the add/remove button are
        // handled. A backup value of "OK" gives the success toast; anything else gives the retry
        // message.
        if(requestType == 132) {
            if (!tag.equals(requestTag)) return;
            String what = unitInfo._id==-400 ? "移出" : "添加";
            String msg = backup.equals("OK") ?
                    ExerciseUtils.newBuilder(what).append("错题本成功。").toString() :
                    ExerciseUtils.concatToBuilder("未能正确", what).append("错题本，请稍后再试。").toString();
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        }
    }

    // ========== 导航按钮监听器 ==========
    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Previous stops at index 0 and shows whichever exercise type sits at the new index.
            if (v == prevButton) {
                activity.playClickSound();
                if (unitInfo.StudyingIndex > 0) {
                    unitInfo.StudyingIndex--;
                }
                showQuestion(exerType6.this, unitInfo.StudyingIndex);
            } else if (v == nextButton) {
                activity.playClickSound();
                // 继续或结束
                if (exercise.lastIndex < 0 || wrongCount > 0) {
                    checkAnswers(exerType6.this);
                }
                // "继续" advances StudyingIndex before navigating, and "结束" goes to the finish page.
                if(nextButton.getText().equals("继续")) {
                    showQuestion(exerType6.this, ++unitInfo.StudyingIndex);
                }else if(nextButton.getText().equals("结束")) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        }
    }

    // 展示指定序号的题目
    public static void showQuestion(exerType6 fragment, int idx){
        // Maps the target exercise's pageNumber to its fragment destination; 11 and 13 share one
        // screen. Any other unlisted number returns without navigating, leaving the user on the
        // current page even though every caller has already stored the new index.
        int fragementId=0;
        switch( fragment.unitInfo.m_exerlist.get(idx).pageNumber ){
            case 1:fragementId = R.id.id_exertype1;break;
            case 2:fragementId = R.id.id_exertype2;break;
            case 3:fragementId = R.id.id_exertype3;break;
            case 4:fragementId = R.id.id_exertype4;break;
            case 5:fragementId = R.id.id_exertype5;break;
            case 6:fragementId = R.id.id_exertype6;break;
            case 7:fragementId = R.id.id_exertype7;break;
            case 8:fragementId = R.id.id_exertype8;break;
            case 9:fragementId = R.id.id_exertype9;break;
            case 11:case 13:fragementId = R.id.id_exertype11;break;
            case 14:fragementId = R.id.id_exertype14;break;
            case 15:fragementId = R.id.id_exertype15;break;
            case 16:fragementId = R.id.id_exertype16;break;
            default:return;
        }
        fragment.activity.navController.navigate(fragementId, null, null);
    }

    /**
     * Static, but works on one fragment's views and exercise. It grades every blank against the
     * unshuffled query, marks each blank right or wrong, stores the stars and the answer in the
     * exercise, and reports them to the server for positive unit ids. An empty query returns early
     * and leaves the exercise unchanged.
     */
    public static void checkAnswers(exerType6 fragment){
        String question = fragment.exercise.query;
        if (question == null || question.trim().length() <= 0) return;
        String[] oldquery = question.split("\\^");
        int oldquerycount = oldquery.length;
        int rightcount = 0;
        StringBuilder value = new StringBuilder();
        // 验证答案
        for (int i = 0; i < oldquerycount; i++) {
            String old = oldquery[i].trim();
            TextView tvBlank = fragment.blanks.get(i);
            String input = tvBlank.getText().toString().trim();
            // Builds a string such as "cat^dog^" from the blanks, with unfilled blanks
            // contributing "_____"; the joined string goes through ExerciseUtils.substringTrimEnd
            // before it is saved.
            value.append(input).append("^");
            if (input.trim().equals(old)) {
                rightcount++;
                tvBlank.setBackgroundResource(R.drawable.shape_wordquestionright);  // 圆角正确
            } else {
                tvBlank.setBackgroundResource(R.drawable.shape_wordquestionwrong);
                // 添加正确答案
                LinearLayout linearLayout = (LinearLayout) tvBlank.getParent();
                // Reuses a correct-answer label made by an earlier check or by the restore in
                // onViewCreated, so each item shows at most one label.
                TextView vwRight = (TextView) linearLayout.getTag();
                if (vwRight == null ) {
                    vwRight = new TextView(fragment.activity);
                    android.widget.LinearLayout.LayoutParams layoutParams = new android.widget.LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(0, fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp2), 0, 0);
                    vwRight.setLayoutParams(layoutParams);
                    vwRight.setGravity(Gravity.CENTER);
                    vwRight.setPadding(fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp2), fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                            fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp2), fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                    vwRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    vwRight.setText(old);
                    vwRight.setTextColor(fragment.getResources().getColor(R.color.colorAndroidText));
                    vwRight.setBackgroundColor(fragment.getResources().getColor(R.color.colorLightText));
                    linearLayout.addView(vwRight);
                    linearLayout.setTag(vwRight);
                }
            }
        }

        String answer = ExerciseUtils.substringTrimEnd(value, 1, 0);

        // 显示正确率
        double rate = 60.0 * rightcount / oldquerycount;
        int n = AppUtils.scoreToStars(fragment.wrongCount > 0 ? rate + 40.0 * rightcount / fragment.wrongCount : rate);

        // Three or more stars show level 1 on the result image and fewer show level 0, the same
        // split the restore in onViewCreated uses.
        if(n >= 3){
            fragment.resultImage.setImageLevel(1);
        }else {
            fragment.resultImage.setImageLevel(0);
        }
        // lastIndex now holds a star count of 0 or more, which marks the exercise as graded for
        // the restore and for NavClickListener.
        fragment.exercise.lastIndex = n;
        // 答案存盘
        fragment.exercise.lastValue = answer;

        // 传给服务器修改
        if (fragment.unitInfo._id > 0) {
            fragment.unitInfo.dataupdated = true;
            ServerRequest request = new ServerRequest(fragment.activity);
            request.submitExercise(String.valueOf(130),
                    String.valueOf(fragment.exercise.pageSize), String.valueOf(fragment.exercise.total),
                    String.valueOf(fragment.exercise.lastIndex), "0", fragment.exercise.lastValue);
        }

        fragment.exercise.hasMore = true;
    }

    // ========== 动态字体适配 ==========
    public final void fitTextSize(TextView tv) {
        // Needs a laid-out parent, since an unmeasured container has width 0; callers run this
        // after layout, either through post or from touch handling.
        LinearLayout container = (LinearLayout) tv.getParent();
        float maxWidth = container.getWidth()
                - container.getPaddingLeft()
                - container.getPaddingRight()
                - tv.getPaddingLeft()
                - tv.getPaddingRight();
        // Each pass sets the size, then the loop condition measures the text at that size. It
        // stops when the text fits, or when the next size would not exceed 2 px. Example: base 54
        // px, text too wide at 54 and 52 but fitting at 50, ends at 50 px.
        float currentSize = originalTextSize;

        do {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentSize);
            currentSize -= 2;
        } while (currentSize > 2 && tv.getPaint().measureText(tv.getText().toString()) > maxWidth);
    }

    /**
     * Runs drag-and-drop on dragArea. DOWN picks a chip from the options or from a filled blank
     * and shows its twin; MOVE follows the finger inside the area; UP drops the chip onto the
     * blank with the most overlap or returns it; CANCEL returns it.
     */
    public class DragTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    // 手指按下，找到按下的view
                    int[] top = new int[2];
                    float fx = ev.getRawX();
                    float fy = ev.getRawY();
                    TextView vwdown = null;
                    int count = optionsContainer.getChildCount();
                    for(int i=0; i<count; i++) {
                        vwdown = (TextView) optionsContainer.getChildAt(i);
                        vwdown.getLocationOnScreen(top);
                        if(fx > top[0] && fx < top[0]+vwdown.getWidth()
                                && fy > top[1] && fy < top[1]+vwdown.getHeight()) {
                            break;
                        }else {
                            vwdown = null;
                        }
                    }
                    // The touch is not on an option, so the blanks are checked; an empty blank, or
                    // a touch outside both lists, consumes the event and starts no drag.
                    if(vwdown == null) {
                        // 判断是否在空格上
                        count = blanks.size();
                        for(int i=0; i<count; i++) {
                            vwdown = blanks.get(i);
                            vwdown.getLocationOnScreen(top);
                            if(fx > top[0] && fx < top[0]+vwdown.getWidth()
                                    && fy > top[1] && fy < top[1]+vwdown.getHeight()) {
                                break;
                            }else {
                                vwdown = null;
                            }
                        }
                        if(vwdown == null) return true;
                        // 不在容器，确认是否来自空格
                        if(vwdown.getTag() instanceof  TextView) {
                            // 已经被选择
                            if(vwdown.getVisibility() == View.INVISIBLE) return true;
                            else {
                                // 重置原点
                                TextView origTV = (TextView) vwdown.getTag();
                                TextView dragTV = (TextView) origTV.getTag();
                                vwdown.setText("_____");
                                fitTextSize(vwdown);
                                vwdown.setTag(null);
                                // 再找原始控件的位置
                                ViewGroup linearLayout = (ViewGroup) vwdown.getParent();
                                ViewGroup llPhoto = (ViewGroup) linearLayout.getParent();
                                // The position is the sum of the blank's, its item's and its row's
                                // offsets within their parents.
                                float x = llPhoto.getX() + linearLayout.getX()+vwdown.getX();
                                float y = llPhoto.getY() + linearLayout.getY()+vwdown.getY();
                                origTV.setX(x);
                                origTV.setY(y);
                                origTV.setVisibility(View.VISIBLE);
                                dragTV.setVisibility(View.INVISIBLE);
                                vwdown = origTV;
                            }
                        } else {
                            return true;
                        }
                    }else {
                        // 拖动控件放到原选项位置，原选项控件隐藏
                        TextView origTV = vwdown;
                        vwdown = (TextView) vwdown.getTag();
                        if(origTV.getVisibility() == View.INVISIBLE) return true;
                        origTV.setVisibility(View.INVISIBLE);
                        vwdown.setX(optionsContainer.getX() + origTV.getX());
                        vwdown.setY(optionsContainer.getY() + origTV.getY());
                        vwdown.setVisibility(View.VISIBLE);
                    }

                    // 保存初始触摸点
                    draggedView = vwdown;
                    lastTouchX = ev.getRawX();
                    lastTouchY = ev.getRawY();
                    return true;
                }
                case MotionEvent.ACTION_MOVE: {
                    if(draggedView == null) return false;
                    // 计算移动偏移量
                    float dx = lastTouchX - ev.getRawX();
                    float dy = lastTouchY - ev.getRawY();

                    // 计算新位置（限制在父容器内）
                    float newY = draggedView.getY() - dy;
                    float newX = draggedView.getX() - dx;

                    // 边界检查
                    if (newY < 0) newY = 0;
                    else if (newY > dragAreaHeight - draggedView.getHeight())
                        newY = dragAreaHeight - draggedView.getHeight();

                    if (newX < 0) newX = 0;
                    else if (newX > dragAreaWidth - draggedView.getWidth())
                        newX = dragAreaWidth - draggedView.getWidth();

                    // 更新位置
                    draggedView.setX(newX);
                    draggedView.setY(newY);

                    // 更新最后触摸点
                    lastTouchX = ev.getRawX();
                    lastTouchY = ev.getRawY();
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    if(draggedView == null) return false;
                    // 寻找接近的空格
                    Rect dragRect = new Rect();
                    // The drop target is the blank whose visible screen rectangle overlaps the
                    // chip most; every blank is checked, and on a tie the earlier blank is kept.
                    draggedView.getGlobalVisibleRect(dragRect);
                    double minArea = dragRect.width() * dragRect.height();

                    double maxOverlap = 0;
                    TextView bestTarget = null;
                    double targetArea = 0.0;

                    int count = blanks.size();
                    for(int i=0; i<count; i++) {
                        TextView vwblank = blanks.get(i);
                        Rect targetRect = new Rect();
                        vwblank.getGlobalVisibleRect(targetRect);

                        double overlap = AppUtils.getIntersectionArea(dragRect, targetRect);
                        if (overlap > maxOverlap) {
                            maxOverlap = overlap;
                            targetArea = targetRect.width()*targetRect.height();
                            bestTarget = vwblank;
                        }
                    }

                    // The best overlap counts only when it exceeds 1 px and covers more than half
                    // of either the chip or that blank. Example: chip 200x60 = 12000 and blank
                    // 180x60 = 10800; an overlap of 5000 is rejected, and 5500 passes because it
                    // is more than half the blank.
                    if (maxOverlap <= 1 || (maxOverlap <= minArea*0.5 && maxOverlap<=targetArea*0.5) ) {
                        bestTarget = null;
                    }

                    // 处理合并逻辑
                    if (bestTarget != null) {
                        // Counts every accepted drop, including moves of a word that was already
                        // placed; checkAnswers uses it as the divisor for the 40-point part.
                        wrongCount++;   // 放置次数
                        String sdragged = draggedView.getText().toString();
                        TextView clickedTV;
                        // A blank that already holds a word gives it back: that word's static
                        // option reappears in the list and its twin is hidden before the new word
                        // takes the blank.
                        if(bestTarget.getTag() != null) {
                            clickedTV = (TextView) bestTarget.getTag();
                            TextView orgTV = (TextView) clickedTV.getTag();
                            orgTV.setVisibility(View.VISIBLE);
                            clickedTV.setVisibility(View.INVISIBLE);
                        }
                        bestTarget.setTag(draggedView);    // 空格记录放入的拖动控件
                        // 修改空格内容
                        bestTarget.setText(sdragged);
                        fitTextSize(bestTarget);
                        // The dropped word's static option stays hidden while the word sits in the
                        // blank, so the word shows only in the blank.
                        clickedTV = (TextView) draggedView.getTag();
                        clickedTV.setVisibility(View.INVISIBLE);
                        // 已经叠加在其它空格之上，隐藏 dragged
                        draggedView.setVisibility(View.INVISIBLE);
                        draggedView = null;
                        questionsLayout.postInvalidate();
                    } else {
                        // 没有叠合，还原
                        TextView tvdst = (TextView) draggedView.getTag();
                        tvdst.setVisibility(View.VISIBLE);
                        draggedView.setVisibility(View.INVISIBLE);
                        draggedView = null;
                    }
                    return true;
                }
                case MotionEvent.ACTION_CANCEL: {
                    if(draggedView == null) return false;
                    // A cancelled gesture is undone the same way as a drop that misses every
                    // blank.
                    TextView tvdst = (TextView) draggedView.getTag();
                    tvdst.setVisibility(View.VISIBLE);
                    draggedView.setVisibility(View.INVISIBLE);
                    draggedView = null;
                    return true;
                }
            }
            // Other actions, such as an extra pointer, are not consumed.
            return false;
        }
    }

    /**
     * Lists every exercise of the unit by its cursor text and jumps straight to the chosen one
     * without grading the current answer.
     */
    public class QuestionMenuListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if(unitInfo.m_exerlist == null) return;

            activity.playClickSound();
            PopupMenu popup = new PopupMenu(activity, view);
            Menu menu = popup.getMenu();

            int count = unitInfo.m_exerlist.size();
            for(int i=0; i<count; i++) {
                QueryState state = unitInfo.m_exerlist.get(i);
                // Item ids are the index plus one, so no item uses 0, the value of Menu.NONE;
                // onMenuItemClick subtracts the one again.
                menu.add(Menu.NONE, i+1, i, state.cursor);
            }

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    activity.playClickSound();
                    int idx = item.getItemId()-1;
                    unitInfo.StudyingIndex = idx;
                    showQuestion(exerType6.this, idx);
                    return true;
                }
            });
            popup.show();
        }
    }
}

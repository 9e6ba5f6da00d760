/*
 * Runs a sentence-ordering exercise: the current item's query is split on '^' into segments, each
 * segment gets one blank slot in the question area, and the shuffled words go into the answer area
 * for the learner to drag into slots. Each answer-area word is linked by view tags to a hidden
 * twin in an overlay layout. A drag shows the twin, DragTouchListener moves it, and on release it
 * drops into the slot it overlaps most, which records the twin in its tag. checkAnswer compares
 * slot texts with the segments, grades from correct slots and mistakeCount, saves the result on
 * the shared QueryState and, for a positive unit id, submits it. Moving between items first
 * updates StudyingIndex in the shared unit, then navigateToExercise picks the screen for the
 * target item's page number.
 */
package com.nordetor.mjxgnyytbx.columns.exercise;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;
import com.nordetor.mjxgnyytbx.utilitis.WordWrapView;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

import auth.model.QueryState;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.ui.ServerRequest;
import util.ExerciseUtils;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;

//排序题：答案随机打乱成词语，练习者用正确的语序排列成句子
public class exerType3 extends BaseFragment {
    /**
     * Captured once when the fragment is created, so this fragment keeps working on the unit that
     * was current then; StudyingIndex and the exercise list are read from and written back to this
     * shared object.
     */
    public final BookInfo.UnitInfo unit = MainApp.currentBook.currentUnit;
    public WordWrapView questionArea, answerArea;
    public Button preButton, nextButton;
    public TextView tipsView;
    public QueryState currentExer;				//当前练习题数据
    public int mistakeCount;   //拖放与提示次数，用于评分
    public MediaPlayer audioPlayer;
    public ImageView scoreIcon;   //题目较验图标
    //添加到错题本
    public String requestTag;
    //提示定时器
    public HintTimer hintTimer;
    //拖动排序
    public int dragHeight,dragWidth;
    /**
     * Raw screen coordinates of the previous touch event; ACTION_MOVE shifts the dragged twin by
     * the difference to the new event and then overwrites these.
     */
    public float lastTouchX;
    public float lastTouchY;
    /**
     * Overlay holding one hidden twin of every answer word; only a twin being dragged is visible,
     * and its position is set in this layout's coordinates.
     */
    public RelativeLayout dragLayout;
    /**
     * Null whenever no drag is in progress; move, up and cancel events do nothing and return false
     * while it is null.
     */
    public TextView draggedView;  //目前正在拖动的控件
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "ExerType3";
        return inflater.inflate(R.layout.fragment_exertype3, container, false);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A unit id of -400 marks the mistake-book mode throughout this class: it sets the title,
        // the back destination and the add/remove label of the mistake-book button.
        activity.setTitles(unit._id == -400 ? "错题本" : "同步练习", "排序题");
        //无练习数据时返回
        boolean needReturn = unit.StudyingIndex >= unit.m_exerlist.size() ||
                (currentExer = unit.m_exerlist.get(unit.StudyingIndex)) == null;
        // The condition assigns currentExer as a side effect, so currentExer is only set when the
        // index is in range; an index past the end or a null entry sends the user back without
        // building any views.
        if (needReturn){
            activity.navController.navigate(unit._id == -400 ? R.id.id_exerbook : R.id.id_exerstart, null, null);
            return;
        }

        // Created per view and released in onDestroyView, where the field is also set to null so
        // the OK-button handler skips playback afterwards.
        audioPlayer = new MediaPlayer();
        TextView tvTitle=rootView.findViewById(R.id.tvTitle);
        preButton =rootView.findViewById(R.id.btPre);
        nextButton=rootView.findViewById(R.id.btNxt);
        Button gobackButton=rootView.findViewById(R.id.btGoback);
        scoreIcon =rootView.findViewById(R.id.ivIfdo);
        questionArea =rootView.findViewById(R.id.wwQuestion);
        answerArea =rootView.findViewById(R.id.wwAnswer);
        //拖动排序
        dragLayout=rootView.findViewById(R.id.rlDrag);
        // Posting defers the size read until after the overlay has been laid out; until then both
        // sizes stay 0 and the clamping in ACTION_MOVE has no real bounds.
        dragLayout.post(new Runnable(){
            @Override
            public void run() {
                dragHeight=dragLayout.getHeight();
                dragWidth=dragLayout.getWidth();
            }
        });
        dragLayout.setOnTouchListener(new DragTouchListener());

        // Each item starts with zero drops and hints; a restored item that still has zero here
        // keeps its saved grade in checkAnswer.
        mistakeCount=0;
        //初始化事件监听器
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                // State 0 means the exercise is not finished, so the back icon returns to the
                // start page or the mistake book; otherwise it opens the result page.
                if (unit.m_Exerstate == 0) {
                    activity.navController.navigate(unit._id == -400 ? R.id.id_exerbook : R.id.id_exerstart, null, null);
                } else {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        });
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());
        //设置标题信息
        int total = unit.m_exerlist.size();
        // Shows the 1-based position, e.g. index 2 of 10 items gives 3/10.
        String str = String.format(Locale.CHINESE, "同步测验（排序题） %d/%d", (unit.StudyingIndex + 1), total);
        tvTitle.setText(str);
        preButton.setText("上一题");
        if(unit.StudyingIndex==0){
            preButton.setVisibility(View.INVISIBLE);
        }else{
            preButton.setVisibility(View.VISIBLE);
        }

        // The label doubles as state: NavClickListener reads 继续 to advance and 结束 to open the
        // result page, so changing this text changes navigation.
        nextButton.setText(unit.StudyingIndex==total-1 ? "结束" : "继续");
        //返回结果按钮仅在已完成练习时显示
        Space gobackBarrier = rootView.findViewById(R.id.spGoback);
        if(unit.m_Exerstate == 0){
            gobackButton.setVisibility(View.GONE);
            gobackBarrier.setVisibility(View.GONE);
        }else{
            gobackButton.setVisibility(View.VISIBLE);
            gobackBarrier.setVisibility(View.VISIBLE);
            gobackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //返回练习结果界面
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            });
        }
        //提示信息
        TextView tvInfo = rootView.findViewById(R.id.tvExerciseInfo);
        tvInfo.setText("拖动单词到空格排序，放错重新拖放。");
        //显示题目数据
        String answer = currentExer.query;
        if(answer!=null && answer.trim().length()>0){
            // Segments are separated by '^' in the query; each becomes one slot in order, and
            // checkAnswer later compares slot i with segment i.
            String[] answers = answer.split("\\^");
            for (String a : answers) {
                a = a.trim();
                TextView tv = new TextView(activity);
                tv.setGravity(Gravity.CENTER);
                tv.setPadding(
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                tv.setLayoutParams(lp);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                String str2 = "_____";
                // Trailing punctuation stays in the slot so the sentence shape shows; e.g. segment
                // 'apples.' gives slot '_____.' while the word tile shows 'apples'.
                String cc = a.substring(a.length() - 1);
                if(cc.equals(".") || cc.equals("?") || cc.equals("!") || cc.equals(",") || cc.equals("。") || cc.equals("？") || cc.equals("！") || cc.equals("，")){
                    str2 = ExerciseUtils.concat(str2,cc);
                }
                tv.setText(str2);
                tv.setTextColor(getResources().getColor(R.color.colorAndroidText));
                tv.setBackgroundResource(R.drawable.shape_wordquestion);
                questionArea.addView(tv);
            }

            //获取提示栏控件
            tipsView = rootView.findViewById(R.id.tvTips);
            tipsView.setText("点击提示");
            tipsView.setOnClickListener(new HintClickListener());
            // A single 3-second countdown: onTick does nothing and onFinish puts the hint prompt
            // back.
            hintTimer =new HintTimer(3000, 3000);//间隔3秒定时器
            //恢复上次答案
            if(currentExer.lastIndex >=0){
                // A non-negative lastIndex means the item was graded before; icon level 1 marks a
                // saved grade of 3 or more, 0 a lower one, and 2 an item not answered yet.
                scoreIcon.setImageLevel(currentExer.lastIndex >=3 ? 1 : 0);
                String lastAnswer = currentExer.lastValue;
                if(lastAnswer!=null && lastAnswer.trim().length()>0){
                    int count = answers.length;
                    String[] answered = lastAnswer.split("\\^");
                    // Slot i is filled with saved segment i and marked right or wrong against
                    // answer segment i, so the saved answer needs at least as many '^' segments as
                    // the query. These slots get no tag, so restored words cannot be dragged back
                    // out.
                    for (int i = 0; i < count; i++) {
                        String a = answers[i].trim();
                        TextView tv = (TextView)questionArea.getChildAt(i);
                        String g = answered[i];
                        tv.setText(g);
                        tv.setBackgroundResource(g.trim().equals(a) ?
                                R.drawable.shape_wordquestionright : R.drawable.shape_wordquestionwrong);
                    }
                }
                //显示正确答案
                str = ExerciseUtils.newBuilder("正确答案：")
                        .append(answer.replace("^", " ")).toString();
                // Once the correct answer replaces the prompt, HintClickListener stops reacting,
                // since it only acts while the prompt text is shown.
                tipsView.setText(str);
            }else{
                scoreIcon.setImageLevel(2);
            }

            //调用该函数打乱数组
            List<String> list = Arrays.asList(answers);
            Collections.shuffle(list);
            total = list.size();
            for (int i = 0; i < total; i++) {
                String a = list.get(i).trim();
                TextView tvQuest = new TextView(activity);
                tvQuest.setGravity(Gravity.CENTER);
                tvQuest.setPadding(
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                ViewGroup.LayoutParams dpm = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                tvQuest.setLayoutParams(dpm);
                tvQuest.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                // Punctuation is removed from the tile text because the slot already shows it and
                // a drop appends the slot's mark back.
                String cc = a.substring(a.length() - 1);
                if(cc.equals(".") || cc.equals("?") || cc.equals("!") || cc.equals(",") || cc.equals("。") || cc.equals("？") || cc.equals("！") || cc.equals("，")){
                    a = a.substring(0,a.length()-1);
                }
                tvQuest.setText(a);
                tvQuest.setTextColor(getResources().getColor(R.color.colorAndroidText));
                tvQuest.setBackgroundResource(R.drawable.shape_clicktext);

                answerArea.addView(tvQuest);

                // Each tile gets a hidden twin in the drag overlay; the twin is what the finger
                // moves, while the tile stays in the answer area and is only hidden or shown.
                TextView dragText=new TextView(activity);
                dragText.setGravity(Gravity.CENTER);
                dragText.setPadding(
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                dragText.setLayoutParams(dpm);
                dragText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                dragText.setText(a);
                dragText.setTextColor(getResources().getColor(R.color.colorAndroidText));
                dragText.setBackgroundResource(R.drawable.shape_clicktext);
                dragText.setVisibility(View.INVISIBLE);
                dragLayout.addView(dragText);

                // Tags link tile and twin both ways: tile.getTag() is its twin and twin.getTag()
                // is its tile. A filled slot's tag is the twin placed in it, and DragTouchListener
                // relies on all three links.
                tvQuest.setTag(dragText);
                dragText.setTag(tvQuest);
            }
        }

        final int exerTotal = currentExer.total;
        Button addExercise=rootView.findViewById(R.id.btAddexercise);
        Drawable drawable;
        if(unit._id==-400){
            addExercise.setText("移出错题本");
            drawable= getResources().getDrawable(R.drawable.ic_remove_word);
        }else{
            addExercise.setText("加入错题本");
            drawable= getResources().getDrawable(R.drawable.ic_add_word);
        }
        // setCompoundDrawables uses the drawable's bounds as given, so they are set to a 24dp
        // square first.
        drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
        //第一个参数：要显示的drawable的left资源,第二个参数：上, 第三个参数：右, 第四个参数：底部
        addExercise.setCompoundDrawables(null, drawable, null, null);
        addExercise.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Nothing is sent when the item's total is 0 or less.
                if(exerTotal > 0){
                    MainApp.currentBook.isFree = true;
                    ServerRequest serverRequest = new ServerRequest(activity);
                    // The returned tag is kept so onResult can ignore replies with code 132 that
                    // belong to any other request.
                    requestTag = serverRequest.addExercise(String.valueOf(132), String.valueOf(exerTotal), String.valueOf(unit._id));
                }
            }
        });
        //事件监听器
        NavClickListener navLis = new NavClickListener();
        preButton.setOnClickListener(navLis);
        nextButton.setOnClickListener(navLis);
        Button commence_btn = rootView.findViewById(R.id.btOK);
        // Returning false leaves the touch unconsumed; the background swap and grading still
        // happen in this listener.
        commence_btn.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    // 按下时切换背景
                    v.setBackgroundResource(R.drawable.gradual_yellow_d);
                } else if (action == MotionEvent.ACTION_UP  || action == MotionEvent.ACTION_CANCEL) {
                    // Grading runs on release and also on cancel. Before it, the item's audio file
                    // plays from the book's audio folder when sortOrder is longer than three
                    // characters, otherwise the click sound plays; a failed load is printed and
                    // grading still runs.
                    v.setBackgroundResource(R.drawable.gradual_yellow);
                    String path = currentExer.sortOrder;
                    if(path != null && path.length()>3){
                        if(audioPlayer != null){
                            if(audioPlayer.isPlaying()) audioPlayer.stop();
                            audioPlayer.reset();
                            try {
                                audioPlayer.setDataSource(MainApp.filesDirPath + "/book" + MainApp.currentBook.curBook + "/audio/" + path);
                                audioPlayer.prepare();
                                audioPlayer.start();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }else{
                        activity.playClickSound();
                    }
                    checkAnswer(exerType3.this);
                }
                return false;
            }
        });
    }

    //导航指令点击事件
    public class NavClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // preButton is hidden on the first item, but the index is still guarded so it never
            // drops below 0.
            if(v==preButton){
                activity.playClickSound();
                int index = unit.StudyingIndex;
                if (index > 0) {
                    unit.StudyingIndex = --index;
                }
                navigateToExercise(exerType3.this, unit.StudyingIndex);
            }else if(v==nextButton){
                activity.playClickSound();
                // Moving forward grades the current item first, so leaving an item saves and
                // submits its answer, unless it is a restored item with no new actions.
                checkAnswer(exerType3.this);
                if(nextButton.getText().equals("继续")){
                    int rNo = unit.StudyingIndex + 1;
                    unit.StudyingIndex = rNo;
                    navigateToExercise(exerType3.this, rNo);
                }else if(nextButton.getText().equals("结束")){
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        }
    }

    //点击提示
    public class HintClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if(tipsView.getText().equals("点击提示")){
                // Each hint counts like a drop in mistakeCount, the divisor of the bonus part of
                // the score in checkAnswer.
                mistakeCount++; //增加提示次数
                String str = currentExer.token;	//获取提示信息
                if(!TextUtils.isEmpty(str)){
                    tipsView.setText(str);
                }
                // Cancel then start restarts the countdown, so the hint stays for 3 seconds before
                // the prompt returns.
                hintTimer.cancel();
                hintTimer.start();
            }
        }
    }

    //菜单按钮：弹出题目列表
    public class MenuClickListener implements PopupMenu.OnMenuItemClickListener, View.OnClickListener {
        @Override
        public void onClick(View v) {
            if(unit.m_exerlist == null) return;
            activity.playClickSound();
            PopupMenu popupMenu = new PopupMenu(activity, v);
            Menu _menu = popupMenu.getMenu();
            int count = unit.m_exerlist.size();
            QueryState exercise;
            for (int i = 0; i < count; i++) {
                exercise = unit.m_exerlist.get(i);
                // Item ids are index+1 and the order is the index; onMenuItemClick subtracts 1 to
                // get the list index back, e.g. the third entry has id 3 and opens index 2.
                _menu.add(0, i + 1, i,  exercise.cursor);
            }
            popupMenu.setOnMenuItemClickListener(this);
            popupMenu.show();
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            activity.playClickSound();
            int i = item.getItemId() -1;
            // This class reads its item from unit.StudyingIndex when its view is created, so the
            // index is stored before navigating.
            unit.StudyingIndex = i;
            navigateToExercise(exerType3.this, i);
            return true;
        }
    }

    //提示的倒计时定时器
    public class HintTimer extends CountDownTimer {
        public HintTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        @Override
        public void onTick(long millisUntilFinished) {}
        @Override
        public void onFinish() {
            // Keeps a late finish from touching a view that has been torn down; onDestroyView also
            // cancels the timer.
            if(destroyed) return;
            if(getContext()!=null && tipsView != null){
                tipsView.setText("点击提示");
            }
        }
    }

    //根据传递过来的Index下标提取相应的练习数据，然后页面跳转
    public static void navigateToExercise(exerType3 exerType, int index) {
        int actionId;
        // The target item's pageNumber selects the destination, and 11 and 13 share one screen. A
        // number with no case, such as 10 or 12, leaves the current screen in place even though
        // the caller has already changed StudyingIndex.
        switch (exerType.unit.m_exerlist.get(index).pageNumber) {
            case 1:
                actionId = R.id.id_exertype1;
                exerType.activity.navController.navigate(actionId, null, null);
                return;
            case 2:
                actionId = R.id.id_exertype2;
                exerType.activity.navController.navigate(actionId, null, null);
                return;
            case 3:
                actionId = R.id.id_exertype3;
                exerType.activity.navController.navigate(actionId, null, null);
                return;
            case 4:
                actionId = R.id.id_exertype4;
                exerType.activity.navController.navigate(actionId, null, null);
                return;
            case 5:
                actionId = R.id.id_exertype5;
                exerType.activity.navController.navigate(actionId, null, null);
                return;
            case 6:
                actionId = R.id.id_exertype6;
                exerType.activity.navController.navigate(actionId, null, null);
                return;
            case 7:
                actionId = R.id.id_exertype7;
                exerType.activity.navController.navigate(actionId, null, null);
                return;
            case 8:
                actionId = R.id.id_exertype8;
                exerType.activity.navController.navigate(actionId, null, null);
                return;
            case 9:
                actionId = R.id.id_exertype9;
                exerType.activity.navController.navigate(actionId, null, null);
                return;
            case 11:
            case 13:
                actionId = R.id.id_exertype11;
                exerType.activity.navController.navigate(actionId, null, null);
                return;
            case 14:
                actionId = R.id.id_exertype14;
                exerType.activity.navController.navigate(actionId, null, null);
                return;
            case 15:
                actionId = R.id.id_exertype15;
                exerType.activity.navController.navigate(actionId, null, null);
                return;
            case 16:
                actionId = R.id.id_exertype16;
                exerType.activity.navController.navigate(actionId, null, null);
                return;
            default:
        }
    }

    //较验答案，有效果切换，更新提示栏数据
    public static void checkAnswer(exerType3 _this) {
        String answer = _this.currentExer.query;
        // An item with no query is not graded, and nothing is saved or sent.
        if(answer==null || answer.trim().length()<=0) return;
        // A restored answer that has not been changed keeps its saved grade.
        if(_this.currentExer.lastIndex >= 0 && _this.mistakeCount == 0) return;
        String[] answers = answer.split("\\^");
        int count = answers.length;
        String b;
        StringBuilder sb = new StringBuilder();
        int correct = 0;
        // Slot i is compared with segment i after trimming both. Slot text is the tile word plus
        // the slot's punctuation, so 'apples' dropped on slot '_____.' becomes 'apples.' and
        // matches segment 'apples.'.
        for (int i = 0; i < count; i++) {
            b = answers[i].trim();
            TextView tv = (TextView)_this.questionArea.getChildAt(i);
            String g = tv.getText().toString();
            sb.append(g).append("^");
            tv.setBackgroundResource(g.trim().equals(b) ? R.drawable.shape_wordquestionright : R.drawable.shape_wordquestionwrong);
            if(g.trim().equals(b)) correct++;
        }
        String userAnswer = ExerciseUtils.substringTrimEnd(sb, 1, 0);
        // The base score is 60 times the share of correct slots; after drops or hints, a bonus of
        // 40 times correct per counted action is added. E.g. 4 slots all right after 4 drops gives
        // 60 + 40*4/4 = 100, and after 5 drops and one hint it gives 60 + 40*4/6 ≈ 86.7.
        double score =60.0 *  correct / count;
        if(_this.mistakeCount > 0){
            score = (score + 40.0 * correct / _this.mistakeCount);
        }
        //确定评级
        int grade = AppUtils.scoreToStars(score);
        //根据评级更改答案标签
        _this.scoreIcon.setImageLevel(grade >= 3 ? 1 : 0);
        // Keeping grade and answer on the shared QueryState lets the item restore them when shown
        // again, and makes later checks with no new actions keep this grade.
        _this.currentExer.lastIndex = grade;
        _this.currentExer.lastValue = userAnswer;
        //显示正确答案
        StringBuilder message = ExerciseUtils.newBuilder("正确答案：");
        String str = message.append(answer.replace("^", " ")).toString();
        _this.tipsView.setText(str);
        //非临时数据才提交服务器
        if(_this.unit._id>0) {
            // Only units with a positive id are submitted, under request code 130, with page size,
            // total, grade, a fixed "0" and the '^'-joined answer; the mistake-book unit (-400)
            // keeps its result in memory only.
            _this.unit.dataupdated = true;
            String appendedData = String.valueOf(_this.currentExer.pageSize);
            String offset = String.valueOf(_this.currentExer.total);
            String ifdo = String.valueOf(_this.currentExer.lastIndex);
            String cur = "0";
            String mobel = _this.currentExer.lastValue;
            ServerRequest request = new ServerRequest(_this.activity);
            request.submitExercise(String.valueOf(130), appendedData, offset, ifdo, cur, mobel);
        }
        //已练习一至多题
        _this.currentExer.hasMore =true;
    }

    //添加到错题本
    @Override
    public void onResult(int cmdCode, String tag, JSONArray fileList, String message, byte[] content) {
        // Only code 132 is handled; replies to the code-130 submissions are ignored here.
        switch(cmdCode) {
            case 132:
                // A reply whose tag differs from the last add/remove request sent is dropped.
                if (!tag.equals(requestTag)) {
                    return;
                }
                String t = unit._id==-400 ? "移出" : "添加";
                StringBuilder builder;
                String suffix;
                // The reply text "OK" means success; any other message gives the try-again toast.
                if (message.equals("OK")) {
                    builder = ExerciseUtils.newBuilder(t);
                    suffix = "错题本成功。";
                } else {
                    builder = ExerciseUtils.concatToBuilder("未能正确", t);
                    suffix = "错题本，请稍后再试。";
                }
                message = builder.append(suffix).toString();
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
    }

    //Fragment销毁过程
    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // 释放音频资源
        if(audioPlayer != null){
            if(audioPlayer.isPlaying()) audioPlayer.stop();
            // Release frees the native player; setting the field to null makes the OK-button
            // handler skip playback if a touch still arrives.
            audioPlayer.release();
            audioPlayer = null;
        }
        // Cancelling keeps a pending onFinish from resetting tipsView after the view is gone.
        if (hintTimer != null){
            hintTimer.cancel();
        }
    }

    //拖拽事件
    public class DragTouchListener implements View.OnTouchListener{

        /**
         * Attached to the overlay, this handles the whole drag. Down picks a tile from the answer
         * area or a filled slot from the question area and shows its twin, move drags the twin,
         * and up drops it into the best-overlapping slot or sends the word back. Returning true
         * for these actions keeps the rest of the gesture coming here.
         */
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                //按下屏幕要处理的逻辑事件
                case MotionEvent.ACTION_DOWN:
                    float touchDnX = event.getRawX();
                    float touchDnY = event.getRawY();
                    // 获取每个子View的位置
                    int[] location = new int[2];
                    // Hit tests compare the raw screen touch point with each child's on-screen
                    // rectangle, with the edges excluded.
                    int columnCount = answerArea.getChildCount();
                    TextView targetView,hitView = null;
                    float viewX, viewY, viewRight, viewBottom;
                    for (int i = 0; i < columnCount; i++) {
                        targetView = (TextView) answerArea.getChildAt(i);
                        targetView.getLocationOnScreen(location);
                        viewX = location[0];
                        viewY = location[1];
                        viewRight = viewX + targetView.getWidth();
                        viewBottom = viewY + targetView.getHeight();
                        if (touchDnX > viewX && touchDnX < viewRight && touchDnY > viewY && touchDnY < viewBottom) {
                            hitView = targetView;
                            break;
                        }
                    }
                    //当点击到答案区域显示答案时
                    if(hitView != null){
                        TextView origView = (TextView)hitView.getTag();
                        // A hidden tile has already been placed in a slot, so touching its empty
                        // spot starts no drag.
                        if(hitView.getVisibility() == View.INVISIBLE){
                            break;
                        }
                        hitView.setVisibility(View.INVISIBLE);
                        // The twin's position is the tile's offset inside the answer area plus the
                        // area's own offset, set as overlay coordinates.
                        float x1 = answerArea.getX();
                        origView.setX(hitView.getX() + x1);
                        float y1 = answerArea.getY();
                        origView.setY(hitView.getY() + y1);
                        origView.setVisibility(View.VISIBLE);
                        draggedView = origView;
                        lastTouchX = event.getRawX();
                        lastTouchY = event.getRawY();
                        break;
                    }
                    //当在点击答案区域显示答案未命中后，再判断是否在题目区域
                    columnCount = questionArea.getChildCount();
                    // The question area is tested only when no tile was hit, so a touch picks up
                    // at most one word.
                    for (int i = 0; i < columnCount; i++) {
                        targetView = (TextView) questionArea.getChildAt(i);
                        targetView.getLocationOnScreen(location);
                        viewX = location[0];
                        viewY = location[1];
                        viewRight = viewX + targetView.getWidth();
                        viewBottom = viewY + targetView.getHeight();

                        if (touchDnX > viewX && touchDnX < viewRight && touchDnY > viewY && touchDnY < viewBottom) {
                            hitView = targetView;
                            break;
                        }
                    }
                    //当在点击题目区域显示答案命中后，拖动该单词
                    if(hitView != null){
                        //非单词则退出本列表
                        if(!(hitView.getTag() instanceof TextView)){
                            break;
                        }
                        //隐藏单词则退出本列表
                        if(hitView.getVisibility() == View.INVISIBLE){
                            break;
                        }
                        // The slot's tag is the twin dropped there, and the twin's tag is its
                        // tile. Picking it up resets the slot to a blank that keeps its
                        // punctuation, and clears the tag so the slot counts as empty.
                        TextView origView = (TextView)hitView.getTag();
                        TextView wordView = (TextView)origView.getTag();
                        String str = hitView.getText().toString();
                        String cc = str.substring(str.length() - 1);
                        if(cc.equals(".") || cc.equals("?") || cc.equals("!") || cc.equals(",") || cc.equals("。") || cc.equals("？") || cc.equals("！") || cc.equals("，")){
                            hitView.setText(ExerciseUtils.concat("_____",cc));
                        }else{
                            hitView.setText("_____");
                        }
                        hitView.setTag(null);
                        float x1 = questionArea.getX();
                        origView.setX(hitView.getX()+x1);
                        float y1 = questionArea.getY();
                        origView.setY(hitView.getY()+y1);
                        origView.setVisibility(View.VISIBLE);
                        //隐藏答案区域中对应的单词
                        wordView.setVisibility(View.INVISIBLE);
                        draggedView = origView;
                        lastTouchX = event.getRawX();
                        lastTouchY = event.getRawY();
                        break;
                    }
                    break;
                //手指在屏幕上移动状态事件
                case MotionEvent.ACTION_MOVE:
                    // Move, up and cancel with no twin being dragged are not consumed.
                    if(draggedView==null) return false;
                    float deltaX =lastTouchX -event.getRawX();
                    float deltaY =lastTouchY -event.getRawY();
                    // Moving by the change since the last event keeps the grab offset. The result
                    // is clamped to the overlay, e.g. width 1000 and twin width 200 keep x within
                    // 0..800.
                    float dragX =draggedView.getX() -deltaX;
                    float dragY =draggedView.getY() -deltaY;
                    if(dragY<0) dragY=0;
                    else if(dragY>(dragHeight-draggedView.getHeight())) {
                        dragY=dragHeight-draggedView.getHeight();
                    }
                    if(dragX<0) dragX=0;
                    else if(dragX>(dragWidth-draggedView.getWidth())) {
                        dragX=dragWidth-draggedView.getWidth();
                    }
                    draggedView.setX(dragX);
                    draggedView.setY(dragY);
                    //保存上一个触摸点坐标
                    lastTouchX = event.getRawX();
                    lastTouchY = event.getRawY();
                    break;
                //当手指离开屏幕后要处理的逻辑事件
                case MotionEvent.ACTION_UP:
                    if (draggedView == null) return false;
                    //当放开时计算被拖控件与哪个重叠
                    Rect orgRect = new Rect();
                    draggedView.getGlobalVisibleRect(orgRect);
                    // The drop target is the slot with the largest overlap with the twin's visible
                    // rectangle, by AppUtils.getIntersectionArea; on a tie the earlier slot wins,
                    // since only a strictly larger area replaces the best.
                    double oldSqrate = orgRect.width() * orgRect.height();
                    TextView hitTextView = null;
                    double maxSqrate = 0;
                    double hitSqrate =0;//倍数比较
                    columnCount = questionArea.getChildCount();  //列数
                    int i;
                    for (i = 0; i < columnCount; i++) {
                        targetView = (TextView) questionArea.getChildAt(i);
                        Rect viewRect=new Rect();
                        targetView.getGlobalVisibleRect(viewRect);
                        double sqrate = AppUtils.getIntersectionArea(orgRect, viewRect);
                        if(sqrate > maxSqrate) {
                            maxSqrate = sqrate;
                            hitTextView = (TextView)targetView;
                            hitSqrate=viewRect.width() * viewRect.height();
                        }
                    }
                    //重叠面积需大于1，并超过任一方面积的一半
                    if (maxSqrate > 1 && (maxSqrate > 0.5 * oldSqrate || maxSqrate > 0.5 * hitSqrate)) {
                        // E.g. a 200x60 twin (12000) over a 220x60 slot (13200) with 7000 shared
                        // passes, since 7000 > 6000.
                        targetView = hitTextView;
                    } else {
                        targetView = null;
                    }
                    //当放在目标方格如果有隐藏单词先显示
                    if(targetView != null) {
                        //统计操作次数
                        mistakeCount++;
                        //显示移入的单词并隐藏被拖动的单词
                        if(targetView.getTag() != null){
                            // A filled slot gives back its previous word: that twin is hidden and
                            // its tile reappears in the answer area before the new word takes the
                            // slot.
                            TextView vv0=(TextView)targetView.getTag();
                            TextView vv1=(TextView)vv0.getTag();
                            vv1.setVisibility(View.VISIBLE);
                            vv0.setVisibility(View.INVISIBLE);
                        }
                        // The slot now records the twin, so a later touch can pick the word up
                        // again, and checkAnswer reads the text set below.
                        targetView.setTag(draggedView);
                        //隐藏被拖动的单词
                        TextView vv0=(TextView)draggedView.getTag();
                        vv0.setVisibility(View.INVISIBLE);
                        draggedView.setVisibility(View.INVISIBLE);

                        // The slot's last character is its punctuation whether it is blank or
                        // filled, so the mark carries over to the new word.
                        String str = targetView.getText().toString();
                        String cc = str.substring(str.length() - 1);
                        str=draggedView.getText().toString();
                        if(cc.equals(".") || cc.equals("?") || cc.equals("!") || cc.equals(",") || cc.equals("。") || cc.equals("？") || cc.equals("！") || cc.equals("，")){
                            str = ExerciseUtils.concat(str,cc);
                        }
                        targetView.setText(str);
                        draggedView = null;
                        questionArea.postInvalidate();
                    }else{//恢复原来可见性
                        // A drop that misses every slot returns the word to the answer area; a
                        // word picked from a slot has already left that slot, so it returns here
                        // too.
                        TextView vv0=(TextView)draggedView.getTag();
                        vv0.setVisibility(View.VISIBLE);
                        draggedView.setVisibility(View.INVISIBLE);
                        draggedView=null;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    if(draggedView==null) return false;
                    // A cancelled gesture is undone the same way as a missed drop.
                    TextView vv0=(TextView)draggedView.getTag();
                    vv0.setVisibility(View.VISIBLE);
                    draggedView.setVisibility(View.INVISIBLE);
                    draggedView=null;
                    break;
                default:
                    // Other actions, such as extra pointers, are not consumed.
                    return false;
            }
            return true;
        }


    }
}

/*
 * Shows the result screen of an exercise unit: it builds one coloured marker per question, adds up
 * a score and a right-answer rate, picks a result animation, and sends results to the server.
 * onViewCreated reads the shared unit (MainApp.currentBook.currentUnit) and its m_exerlist of
 * QueryState entries, and writes back StudyingIndex, m_Exerstate, hasMore, dataupdated and the
 * last score fields. The three listener classes and the back and menu handlers all lead to
 * navigation. Each of the three listeners that reopens a question first sets StudyingIndex and
 * then calls jumpToExercise, which picks the destination from the question's pageNumber.
 */
package com.nordetor.mjxgnyytbx.columns.exercise;

import app.agreement.dialog.policy.ui.ServerRequest;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;
import com.nordetor.mjxgnyytbx.utilitis.GifView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import util.ExerciseUtils;
import auth.model.QueryState;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.ui.GifResources;

public class exerFinish extends BaseFragment {
    /**
     * Captured once when the fragment is created, so later changes to
     * MainApp.currentBook.currentUnit do not reach this fragment.
     */
    public final BookInfo.UnitInfo unit = MainApp.currentBook.currentUnit;

    /**
     * Both buttons are only assigned in onViewCreated. NavClickListener tells them apart by
     * reference, so it must not be attached before that.
     */
    public Button prevButton;
    public Button nextButton;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        text = "ExerFinish";
        return inflater.inflate(R.layout.fragment_exerfinish, container, false);
    }

    /**
     * The back button returns to one of two screens, chosen by unit._id. The retry button clears
     * every question's stored answer (lastIndex and lastPosition to -1, lastValue to empty) and
     * reopens question 0. With an empty list the retry button does nothing beyond the click sound.
     */
    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v == prevButton)
            {
                activity.playClickSound();
                activity.navController.navigate(unit._id==-400?R.id.id_exerbook:R.id.id_exerstart, null, null);
            }
            else if (v == nextButton){
                activity.playClickSound();
                int n = unit.m_exerlist.size();
                if (n > 0) {
                    for (int i = 0; i < n; i++) {
                        QueryState s = unit.m_exerlist.get(i);
                        s.lastIndex = -1;
                        s.lastPosition = -1;
                        s.lastValue = "";
                    }
                    unit.StudyingIndex = 0;
                    jumpToExercise(exerFinish.this, 0);
                }
            }
        }
    }

    /**
     * Lists every question by its cursor text in a popup menu. Item ids are the index plus one,
     * and the click handler subtracts that one again to get the index back. Choosing an item
     * reopens that question without clearing any answers.
     */
    public class GameFinishListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (unit.m_exerlist == null) {
                return;
            }

            activity.playClickSound();
            PopupMenu popup = new PopupMenu(activity, v);
            Menu menu = popup.getMenu();

            int n = unit.m_exerlist.size();
            for (int i = 0; i < n; i++) {
                QueryState s = unit.m_exerlist.get(i);
                menu.add(Menu.NONE,i+1, i, s.cursor);
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    activity.playClickSound();
                    int i = item.getItemId()-1;
                    unit.StudyingIndex = i;
                    jumpToExercise(exerFinish.this, i);
                    return true;
                }
            });
            popup.show();
        }
    }

    /**
     * The tag is the Integer index set on each marker in onViewCreated, so the cast unboxes it
     * back to the question position.
     */
    public class QuestionClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            activity.playClickSound();
            int i = (int)view.getTag();
            unit.StudyingIndex = i;
            jumpToExercise(exerFinish.this, i);
        }
    }

    /**
     * Maps the question's pageNumber to a navigation destination. Values 11 and 13 both open the
     * type 11 screen, and a pageNumber with no case leaves the screen unchanged. The index must be
     * within m_exerlist, otherwise get throws.
     */
    public static void jumpToExercise(exerFinish finish, int i)
    {
        switch (finish.unit.m_exerlist.get(i).pageNumber) {
            case 1:
                finish.activity.navController.navigate(R.id.id_exertype1, null, null);
                break;
            case 2:
                finish.activity.navController.navigate(R.id.id_exertype2, null, null);
                break;
            case 3:
                finish.activity.navController.navigate(R.id.id_exertype3, null, null);
                break;
            case 4:
                finish.activity.navController.navigate(R.id.id_exertype4, null, null);
                break;
            case 5:
                finish.activity.navController.navigate(R.id.id_exertype5, null, null);
                break;
            case 6:
                finish.activity.navController.navigate(R.id.id_exertype6, null, null);
                break;
            case 7:
                finish.activity.navController.navigate(R.id.id_exertype7, null, null);
                break;
            case 8:
                finish.activity.navController.navigate(R.id.id_exertype8, null, null);
                break;
            case 9:
                finish.activity.navController.navigate(R.id.id_exertype9, null, null);
                break;
            case 11:
                finish.activity.navController.navigate(R.id.id_exertype11, null, null);
                break;
            case 13:
                finish.activity.navController.navigate(R.id.id_exertype11, null, null);
                break;
            case 14:
                finish.activity.navController.navigate(R.id.id_exertype14, null, null);
                break;
            case 15:
                finish.activity.navController.navigate(R.id.id_exertype15, null, null);
                break;
            case 16:
                finish.activity.navController.navigate(R.id.id_exertype16, null, null);
                break;
        }
    }

    @Override
    public void onViewCreated(View fragView, Bundle savedInstanceState)
    {
        super.onViewCreated(fragView, savedInstanceState);
        // The titles depend only on whether unit._id equals -400, the same test the back handlers
        // use to choose their destination.
        if (unit._id==-400)
            activity.setTitles("错题本","测验结果");
        else
            activity.setTitles("同步练习","测验结果");

        // A null or empty list skips the whole result screen and goes to the else branch, which
        // navigates away at once.
        if (unit.m_exerlist != null && unit.m_exerlist.size() > 0) {
            TextView tvTitle = (TextView) rootView.findViewById(R.id.tvTitle);
            TextView tvScore = (TextView) rootView.findViewById(R.id.tvWorden);
            prevButton = (Button) rootView.findViewById(R.id.btPre);
            nextButton = (Button) rootView.findViewById(R.id.btNxt);
            TextView tvResultScore = (TextView) rootView.findViewById(R.id.tvScore);
            TextView tvResultPercent = (TextView) rootView.findViewById(R.id.tvRightrate);
            LinearLayout bllResult = (LinearLayout) rootView.findViewById(R.id.llResult);

            tvTitle.setText(unit.fullName);
            rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    activity.playClickSound();
                    activity.navController.navigate(unit._id == -400 ? R.id.id_exerbook : R.id.id_exerstart, null, null);
                }
            });
            rootView.findViewById(R.id.ivMenu).setOnClickListener(new GameFinishListener());


            tvScore.setText("成绩单");

            // s is the running sum of lastIndex values, with unanswered questions counted as 0. m
            // counts questions whose lastIndex is at least 3.
            int n = unit.m_exerlist.size();
            int s = 0;
            int m = 0;
            LinearLayout layout = null;
            TextView tvRange = null;

            if (n > 0) {
                QuestionClickListener clickListener = new QuestionClickListener();
                for (int i = 0; i < n; i++)
                {
                    // Every fifth question starts a new row: a row layout, a thin divider below
                    // it, and a range label such as "01" to "05", zero-padded by adding 100 and
                    // dropping the first digit. For i=5: nh=1, nl=5, "106" becomes "06" and "110"
                    // becomes "10".
                    if (i%5==0) {
                        layout = new LinearLayout(activity);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.gravity = Gravity.CENTER;
                        layout.setLayoutParams(layoutParams);
                        layout.setOrientation(LinearLayout.HORIZONTAL);
                        layout.setGravity(Gravity.CENTER);
                        layout.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp2), getResources().getDimensionPixelSize(R.dimen.App_size_dp2), getResources().getDimensionPixelSize(R.dimen.App_size_dp2), getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                        layout.setBackgroundColor(getResources().getColor(R.color.colorAccentBKLT));
                        bllResult.addView(layout);

                        View divide = new View(activity);
                        LinearLayout.LayoutParams litemParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                        litemParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);
                        divide.setLayoutParams(litemParams);
                        divide.setBackgroundColor(getResources().getColor(R.color.colorLTGray));
                        bllResult.addView(divide);
                        int nh = i / 5;
                        int nl = nh*5;
                        String s0 = String.valueOf(nl+1 + 100).substring(1) + "到" + String.valueOf(nh * 5 + 100 + 5).substring(1) + "题：";
                        tvRange = new TextView(activity);
                        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        tvParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp2), getResources().getDimensionPixelSize(R.dimen.App_size_dp2), getResources().getDimensionPixelSize(R.dimen.App_size_dp2), getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                        tvRange.setLayoutParams(tvParams);
                        tvRange.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        tvRange.setText(s0);
                        tvRange.setTextColor(getResources().getColor(R.color.colorAndroidText));
                        layout.addView(tvRange);
                    }
                    TextView tv = new TextView(activity);
                    LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp32), getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
                    tvParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                    tv.setLayoutParams(tvParams);
                    tv.setTextColor(getResources().getColor(R.color.colorAndroidText));

                    QueryState state = unit.m_exerlist.get(i);
                    s += Math.max(state.lastIndex, 0);
                    // A negative lastIndex means unanswered (grey). A value of 3 or more counts as
                    // right and adds to m. Values 0 to 2 count as wrong.
                    if (state.lastIndex < 0)
                        tv.setBackgroundResource(R.drawable.shape_oval_gray);
                    else if (state.lastIndex >= 3) {
                        tv.setBackgroundResource(R.drawable.shape_oval_right);
                        m++;
                    } else
                        tv.setBackgroundResource(R.drawable.shape_oval_wrong);
                    tv.setTag(i);
                    tv.setOnClickListener(clickListener);
                    layout.addView(tv);

                    // Each question's result is sent once, tagged with funcid 130. This happens
                    // only for positive unit ids, only before m_Exerstate is set to 1 below, and
                    // only while hasMore is false. Setting hasMore afterwards stops a repeat send
                    // when the view is rebuilt.
                    if (unit._id > 0 && unit.m_Exerstate != 1 && !state.hasMore) {
                        ServerRequest task = new ServerRequest(activity);
                        task.submitExercise(String.valueOf(130), String.valueOf(i), String.valueOf(state.total), String.valueOf(state.lastIndex), String.valueOf(state.lastPosition), state.lastValue);
                        state.hasMore = true;
                    }
                }
                // the last row may hold fewer than five questions
                int last = n - 1;
                int first = last / 5 * 5 + 100 + 1;
                tvRange.setText(String.valueOf(first).substring(1) + "到" + String.valueOf(last % 5 + first).substring(1) + "题：");
            }

            // Caps the sum at five per question, so score = s*20/n stays within 0..100. Example:
            // four questions with lastIndex 5, 3, -1, 2 give s=10, score 50.0, and m=2, so the
            // rate is 50.0%.
            int k = n * 5;
            s = (s > k)?k:s;
            double score = s * 20.0/n;   //百分制
            // The shown score uses the default locale. StringScore is formatted with Locale.ROOT
            // so that Double.parseDouble below always finds a '.' decimal separator.
            DecimalFormat df = new DecimalFormat("0.0");//格式化小数，不足的补0
            String StringScore = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(score);//返回的是String类型的
            tvResultScore.setText(String.valueOf(df.format(score)));
            df = new DecimalFormat("0.0%");//格式化小数，不足的补0
            String rightRate=df.format(m*1.0/n);//返回的是String类型的
            tvResultPercent.setText(df.format(m*1.0/n));

            GifView gifView = (GifView)rootView.findViewById(R.id.ivPass);
            double j=Double.parseDouble(StringScore);
            int resources;
            // Scores strictly above 80.0 take a random entry from GOOD_ANIMATIONS; 80.0 and below
            // take one from BAD_ANIMATIONS.
            if(j>80.0) {
                Random random = new Random();
                resources = AppUtils.GOOD_ANIMATIONS[random.nextInt(AppUtils.GOOD_ANIMATIONS.length)];
            }
            else{
                Random random = new Random();
                resources = AppUtils.BAD_ANIMATIONS[random.nextInt(AppUtils.BAD_ANIMATIONS.length)];
            }

            gifView.setMovieResource(resources);

            // Sends the unit summary (funcid 131) only when dataupdated is set. It then clears the
            // flag, so reopening this screen does not send it again. usetime is the number of
            // whole seconds since m_ExerStarttime. s1 is the score times ten, rounded, so 50.0
            // becomes 500; it is also stored as exerlastscore.
            if (unit._id > 0 && unit.dataupdated)
            {
                ServerRequest task = new ServerRequest(activity);
                int usetime = (int) (((new Date().getTime() - unit.m_ExerStarttime.getTime()) / 1000));
                int s1 = (int)Math.round(score*10);

                HashMap mapResult = ExerciseUtils.singleEntryMap("funcid", String.valueOf(131));
                ExerciseUtils.putIntAndPair(MainApp.currentBook.currentUnit._id, mapResult,
                        "unitid", "score", String.valueOf(s1));
                mapResult.put("rightrate", rightRate);
                mapResult.put("usetimes", String.valueOf(usetime));
                task.signParams(mapResult);
                task.mode = 1;
                task.url = "https://app.learnapp.example/v3/exerdata/submitexerunit";
                task.executeOnExecutor(ServerRequest.cachedExecutor);
                unit.exerlastscore = s1;
                unit.exerrightrate = rightRate;
                unit.dataupdated = false;
            }

            // Set after the per-question loop, so the per-question sends above run only on the
            // first showing after an attempt.
            unit.m_Exerstate = 1;
            nextButton.setText("重来");
            prevButton.setText("返回");
            // One shared listener serves both buttons, relabelled as retry and back, and
            // NavClickListener branches on which of them was clicked.
            NavClickListener navClickListener = new NavClickListener();
            prevButton.setOnClickListener(navClickListener);
            nextButton.setOnClickListener(navClickListener);
        }
        else {
            // Returns to the home screen or to the exercise unit list, depending on unit._id.
            // Returning here skips all the view setup above.
            activity.navController.navigate(unit._id==-400?R.id.id_home:R.id.id_exerciseunit, null, null);
            return;
        }
    }
}

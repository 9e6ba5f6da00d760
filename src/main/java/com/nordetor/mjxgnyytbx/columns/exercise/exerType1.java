/*
 * Shows one multiple-choice question from the current unit's exercise list, picked by
 * unit.StudyingIndex, and grades each tap on an option right away. onViewCreated reads the
 * question's QueryState: sortOrder names an optional picture, token holds the stem and a hint
 * split at "^", filter holds the options, and query holds the correct option's index as a string.
 * Option touches and hint reveals update shared counters that the next button turns into a star
 * score, which is stored once on the QueryState. Navigation goes through navigateToExercise, which
 * opens the screen for the target question's pageNumber. The wrong-book button sends a request
 * whose reply comes back through onResult.
 */
package com.nordetor.mjxgnyytbx.columns.exercise;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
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

import auth.model.QueryState;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.ui.ServerRequest;
import util.ExerciseUtils;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;
import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;

import java.io.File;
import java.util.Locale;

import org.json.JSONArray;

public class exerType1 extends BaseFragment {

    public Button nextButton;
    public Button prevButton;
    public LinearLayout itemsLayout;
    /**
     * Read once when the fragment is constructed; every handler below reads and changes this same
     * unit, and StudyingIndex is what the next screen uses to pick its question.
     */
    public final BookInfo.UnitInfo unit = MainApp.currentBook.currentUnit;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        text = "ExerType1";
        return inflater.inflate(R.layout.fragment_exertype1, container, false);
    }

    public TextView tipView;
    public TipCountDownTimer tipTimer;
    public ImageView exerImage;
    /**
     * Index of the option currently marked as chosen, or -1 when nothing has been picked on this
     * visit.
     */
    public int selectedIndex;
    /**
     * Counts every release on an option and every hint reveal; it is the denominator of the score
     * in NavClickListener.
     */
    public int attemptCount;
    /**
     * Counts wrong picks and hint reveals; it is subtracted from attemptCount when scoring.
     */
    public int wrongCount;
    public QueryState currentQuery;
    /**
     * Tag returned by addExercise, kept so onResult can ignore replies that belong to an older
     * request.
     */
    public String pendingTag;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A unit _id of -400 marks the wrong-answer book; the same test picks the back target, the
        // add/remove label and the toast text.
        activity.setTitles(unit._id == -400 ? "错题本" : "同步练习", "选择题");
        // The short-circuit means get runs only when the index is below the list size; a null
        // entry also counts as incomplete.
        boolean isLoadIncomplete = unit.StudyingIndex >= unit.m_exerlist.size()
                || (currentQuery = unit.m_exerlist.get(unit.StudyingIndex)) == null;
        if (isLoadIncomplete) {
            NavController nva = activity.navController;
            nva.navigate(unit._id == -400 ? R.id.id_exerbook : R.id.id_exerstart, null, null);
            // Returning here leaves every view unwired, so none of the listeners below exist for
            // this instance.
            return;
        }
        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        Button btnGoback = rootView.findViewById(R.id.btGoback);
        exerImage = rootView.findViewById(R.id.ivIfdo);
        // Counters restart each time the view is built, and each move between questions builds a
        // new view.
        attemptCount = 0;
        wrongCount = 0;
        selectedIndex = -1;
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.playClickSound();
                NavController nva = activity.navController;
                // While m_Exerstate is 0 back returns to the start or book screen; otherwise it
                // goes to the finish screen.
                nva.navigate(unit.m_Exerstate == 0 ? (unit._id == -400 ? R.id.id_exerbook : R.id.id_exerstart) : R.id.id_exerfinish, null, null);
            }
        });
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());
        int tot = unit.m_exerlist.size();
        // The position is shown 1-based, so StudyingIndex 2 of 10 questions shows "3/10".
        tvTitle.setText( String.format(Locale.CHINESE,  "同步测验（选择题） %d/%d", unit.StudyingIndex + 1,  tot) );
        prevButton.setText("上一题");
        // INVISIBLE rather than GONE keeps the button's space, so the row layout does not shift on
        // the first question.
        if(unit.StudyingIndex == 0) {
            prevButton.setVisibility(View.INVISIBLE);
        } else {
            prevButton.setVisibility(View.VISIBLE);
        }
        // NavClickListener tests this exact label text to decide between advancing and finishing,
        // so the strings here and there must match.
        nextButton.setText(unit.StudyingIndex == tot - 1? "结束" : "继续");
        Space spbg = rootView.findViewById(R.id.spGoback);
        // The go-back button and its spacer appear only once m_Exerstate is non-zero.
        if(unit.m_Exerstate == 0){
            btnGoback.setVisibility(View.GONE);
            spbg.setVisibility(View.GONE);
        }else{
            btnGoback.setVisibility(View.VISIBLE);
            spbg.setVisibility(View.VISIBLE);
            btnGoback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            });
        }

        String sortOrder = currentQuery.sortOrder;
        ImageView exeimg = rootView.findViewById(R.id.ivExercise);
        TextView tvExerciseInfo = rootView.findViewById(R.id.tvExerciseInfo);
        // A sortOrder longer than two characters is taken as a picture file name; a null or
        // shorter value hides the picture.
        if(sortOrder != null && sortOrder.length() > 2) {
            tvExerciseInfo.setText("    请根据题干和图片，选出正确的选项。");
            // Worked example: screenWidth 1080 and density 3.0 give 1080 - 456 = 624 wide.
            // The + 0.5f rounds the product to the nearest int.
            final int imageWidth = MainApp.screenWidth - (int) (MainApp.density * 152.0f + 0.5f);
            // Height is three quarters of the width, so a width of 624 gives 468.
            final int imageHeight = (int) (imageWidth * 0.75);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) exeimg.getLayoutParams();
            params.height = imageHeight;
            exeimg.setLayoutParams(params);
            // The file sits under the app's files directory, in a path ExerciseUtils builds from
            // the book number and sortOrder.
            File jpgFile = new File(ExerciseUtils.appendIntAndTwo(new StringBuilder().append(MainApp.filesDirPath).append("/book"), MainApp.currentBook.curBook, "/img/", sortOrder));
            if (jpgFile.exists()) { // Does Image file exist ?
                exeimg.setImageURI(Uri.fromFile(jpgFile));
            } else {
                // A missing file shows a placeholder bitmap drawn at the same size, so the layout
                // does not change.
                exeimg.setImageBitmap(AppUtils.drawableToBitmap(activity, R.drawable.img_load_failure, imageWidth, imageHeight, false));
            }
        } else {
            tvExerciseInfo.setText("请根据题干，选出正确的选项。");
            exeimg.setVisibility(View.GONE);
        }
        TextView textview = rootView.findViewById(R.id.tvQuestion);
        String string = currentQuery.token;
        boolean tips = false;
        if(!TextUtils.isEmpty(string)) {
            // The stem is the text before the first "^"; each "___" blank is shown as a
            // highlighted five-underscore span. For "I ___ it^past tense" the stem is "I ___ it".
            textview.setText(Html.fromHtml(string.substring(0, string.indexOf("^")).replace("___", "<span style=\"background-color: #BDFD60;\">_____</span>")));
            String hints = string.substring(string.indexOf("^") + 1).trim();
            // The tip area is shown only when the text after "^" is non-blank once trimmed.
            tips = !TextUtils.isEmpty(hints);
        } else {
            textview.setText("");
        }
        tipView = rootView.findViewById(R.id.tvTips);
        if( tips ){
            tipView.setVisibility(View.VISIBLE);
            tipView.setOnClickListener(new TipClickListener());
            // The timer is only created here; TipClickListener starts it after a reveal, and it
            // has one tick at 3000 ms followed by onFinish.
            tipTimer = new TipCountDownTimer(3000, 3000);
        } else {
            tipView.setVisibility(View.INVISIBLE);
        }
        TextView tvOpt;
        Drawable q;
        OptionTouchListener picClickListener = new OptionTouchListener();
        itemsLayout = rootView.findViewById(R.id.llItems);
        String option = currentQuery.filter;
        if(option != null && option.trim().length() > 0) {
            // Options are separated by CRLF; each gets a letter from (char) (i + 65), so index 0
            // becomes "A. " and index 2 "C. ".
            String[] opts = option.split("\r\n");
            for(int i = 0; i < opts.length; i++) {
                String str = (char) (i + 65) + ". " + opts[i];
                tvOpt = new TextView(activity);
                tvOpt.setGravity(Gravity.START);
                tvOpt.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0 , getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.START;
                params.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                tvOpt.setLayoutParams(params);
                tvOpt.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 20);
                tvOpt.setPadding(0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                tvOpt.setText(str);
                tvOpt.setTextColor(getResources().getColor(R.color.colorAndroidText));
                tvOpt.setBackgroundResource(R.drawable.gradual_blue);
                // The left slot gets a 24dp drawable here so option text lines up with options
                // that later show the 24dp key-answer icon.
                q = activity.getDrawable(R.drawable.shape_none);
                if ( q != null) {
                    q.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                }
                tvOpt.setCompoundDrawablePadding(0);
                tvOpt.setCompoundDrawables(q, null, null, null);
                // One listener serves every option; the Integer tag set next tells it which option
                // was touched.
                tvOpt.setOnTouchListener(picClickListener);
                tvOpt.setTag(i);
                itemsLayout.addView(tvOpt);
            }
        }
        // A lastIndex of zero or more means this question was scored earlier; it holds that star
        // score, and 3 or more selects image level 1, lower scores level 0.
        if(currentQuery.lastIndex >= 0) {
            if (currentQuery.lastIndex >= 3) {
                exerImage.setImageLevel(1);
            } else {
                exerImage.setImageLevel(0);
            }
            // lastValue holds the chosen index as a string, written by NavClickListener when the
            // score was stored.
            selectedIndex = Integer.parseInt(currentQuery.lastValue);
            for(int i = 0; i < itemsLayout.getChildCount(); i++) {
                // A null answer becomes "-1", which matches no option index.
                String ans = currentQuery.query != null ? currentQuery.query.trim() : "-1";
                // The earlier choice gets a right or wrong icon and the lighter background; when
                // it was wrong, the correct option gets the key icon instead.
                if(i == selectedIndex) {
                    tvOpt = (TextView) itemsLayout.getChildAt(i);
                    if(ans.equals(String.valueOf(selectedIndex)))
                        q = (activity.getDrawable(R.drawable.ic_right));
                    else
                        q = (activity.getDrawable(R.drawable.ic_wrong));
                    if ( q != null) {
                        final int left = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                        final int inset = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                        // The bounds run from 4dp to 16dp + 4dp across and 16dp down, giving a
                        // 16dp icon pushed 4dp in from the left edge.
                        q.setBounds(left, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp16) + inset, getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                    }
                    tvOpt.setCompoundDrawables(q, null, null, null);
                    tvOpt.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                    tvOpt.setBackgroundResource(R.drawable.gradual_lblue);
                } else if(ans.equals(String.valueOf(i)) ) {
                    tvOpt = (TextView) itemsLayout.getChildAt(i);
                    q = (activity.getDrawable(R.drawable.ic_key_answer));
                    if ( q != null) {
                        q.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                    }
                    tvOpt.setCompoundDrawablePadding(0);
                    tvOpt.setCompoundDrawables(q, null, null, null);
                }
            }
        } else {
            // Level 2 marks a question with no stored score.
            exerImage.setImageLevel(2);
        }
        // Captured as final for the click listener; the button does nothing when total is zero or
        // less.
        final int total = currentQuery.total;
        Button button_add = rootView.findViewById(R.id.btAddexercise);
        if( unit._id == -400 ) {
            button_add.setText("移出错题本");
            q = getResources().getDrawable(R.drawable.ic_remove_word);
        } else {
            button_add.setText("加入错题本");
            q = getResources().getDrawable(R.drawable.ic_add_word);
        }
        q.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
        button_add.setCompoundDrawables(null, q, null, null );
        button_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (total > 0) {
                    MainApp.currentBook.isFree = true;
                    ServerRequest ors = new ServerRequest(activity);
                    // Request code 132 is the one onResult checks; the returned tag is kept for
                    // matching the reply.
                    pendingTag = ors.addExercise(String.valueOf(132), String.valueOf(total), String.valueOf(unit._id));
                }
            }
        });
        NavClickListener listener = new NavClickListener();
        prevButton.setOnClickListener(listener);
        nextButton.setOnClickListener(listener);
    }

    /**
     * Grades a choice on release and marks every option to show the result.
     */
    public class OptionTouchListener implements View.OnTouchListener {

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // All touch handling is done here, and returning true consumes every event, so no
            // click listener fires. A cancelled press only restores the option's background and
            // counts as neither an attempt nor a selection.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                // A cancelled press puts back the lighter background only if this option was
                // already the chosen one.
                view.setBackgroundResource((int) view.getTag() == selectedIndex ? R.drawable.gradual_lblue : R.drawable.gradual_blue);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Every release counts, so tapping the same wrong option twice adds two attempts
                // and two wrong picks.
                attemptCount++;
                TextView tv = (TextView) view;
                selectedIndex = (int) view.getTag();
                String ans = currentQuery.query;
                for (int i = 0; i < itemsLayout.getChildCount(); i++) {
                    // Every other option is reset; once any choice is made, the correct one shows
                    // the key icon, so the answer is revealed after the first tap.
                    if (i != selectedIndex) {
                        TextView vk = (TextView) itemsLayout.getChildAt(i);
                        vk.setBackgroundResource(R.drawable.gradual_blue);
                        Drawable q = (!TextUtils.isEmpty(ans) && ans.equals(String.valueOf(i))) ? (activity.getDrawable(R.drawable.ic_key_answer)):(activity.getDrawable(R.drawable.shape_none));
                        if ( q != null) {
                            q.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                        }
                        vk.setCompoundDrawables(q, null, null, null);
                        vk.setCompoundDrawablePadding(0);
                    }
                }
                Drawable q;
                // An empty or null answer string never matches, so any pick counts as wrong.
                if (!TextUtils.isEmpty(ans) && ans.equals(String.valueOf(selectedIndex))) {
                    exerImage.setImageLevel(1);
                    activity.playRightSound();
                    q = (activity.getDrawable(R.drawable.ic_right));
                } else {
                    exerImage.setImageLevel(0);
                    activity.playWrongSound();
                    q = (activity.getDrawable(R.drawable.ic_wrong));
                    wrongCount++;
                }
                if ( q != null) {
                    final int left = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                    final int inset = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                    q.setBounds(left, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp16) + inset, getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                }
                tv.setCompoundDrawables(q, null, null, null);
                tv.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));

                tv.setBackgroundResource(R.drawable.gradual_lblue);
            }
            return true;
        }
    }

    /**
     * Handles both the previous and next buttons and tells them apart by identity.
     */
    public class NavClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if(view == prevButton) {
                activity.playClickSound();
                // The index never goes below 0, and the question at the new index decides which
                // screen opens.
                if(unit.StudyingIndex > 0) {
                    unit.StudyingIndex--;
                }
                navigateToExercise(exerType1.this, unit.StudyingIndex);
            } else if(view == nextButton ) {
                // A score of -1 means no option was chosen on this visit.
                int score = -1;
                // For example, 3 attempts with 1 wrong and a correct final pick give (3 - 1) *
                // 40.0 / 3 + 60, about 86.7, before scoreToStars converts it.
                if(selectedIndex >= 0 ) {
                    String ans = currentQuery.query;
                    double peer = (!TextUtils.isEmpty(ans) && ans.equals(String.valueOf(selectedIndex))) ? 60 : 0;
                    // 60 for the right answer plus up to 40 by the share of attempts that were not wrong
                    score = AppUtils.scoreToStars((attemptCount - wrongCount) * 40.0 / attemptCount + peer);
                }
                activity.playClickSound();
                // The score is stored only for a question not yet scored; leaving without picking
                // stores -1, so the question stays unscored.
                if(currentQuery.lastIndex < 0){
                    currentQuery.lastIndex = score;
                    currentQuery.lastValue = String.valueOf(selectedIndex);
                    // Results are sent to the server only for units with a positive _id, so the
                    // wrong-answer book (-400) is never submitted.
                    if(unit._id >0) {
                        unit.dataupdated = true;
                        String size = String.valueOf(currentQuery.pageSize);
                        String tot = String.valueOf(currentQuery.total);
                        String ndx = String.valueOf(currentQuery.lastIndex);
                        new ServerRequest(activity).submitExercise(String.valueOf(130), size, tot, ndx, "0", currentQuery.lastValue);
                    }
                    currentQuery.hasMore = true;
                }
                // The index is advanced only on "继续", which is never the label on the last
                // question, so it stays within the list.
                if(nextButton.getText().equals("继续"))
                    navigateToExercise(exerType1.this, ++ unit.StudyingIndex);
                else if(nextButton.getText().equals("结束"))
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
            }
        }
    }

    /**
     * Opens the screen that matches the pageNumber of the question at index; 11 and 13 share one
     * screen, and any value without a case leaves the current screen in place.
     */
    public static void navigateToExercise(exerType1 fragment, int index) {
        NavController nva;
        switch (fragment.unit.m_exerlist.get(index).pageNumber){
            case 1:
                nva = fragment.activity.navController;
                nva.navigate(R.id.id_exertype1, null, null);
                break;
            case 2:
                nva = fragment.activity.navController;
                nva.navigate(R.id.id_exertype2, null, null);
                break;
            case 3:
                nva = fragment.activity.navController;
                nva.navigate(R.id.id_exertype3, null, null);
                break;
            case 4:
                nva = fragment.activity.navController;
                nva.navigate(R.id.id_exertype4, null, null);
                break;
            case 5:
                nva = fragment.activity.navController;
                nva.navigate(R.id.id_exertype5, null, null);
                break;
            case 6:
                nva = fragment.activity.navController;
                nva.navigate(R.id.id_exertype6, null, null);
                break;
            case 7:
                nva = fragment.activity.navController;
                nva.navigate(R.id.id_exertype7, null, null);
                break;
            case 8:
                nva = fragment.activity.navController;
                nva.navigate(R.id.id_exertype8, null, null);
                break;
            case 9:
                nva = fragment.activity.navController;
                nva.navigate(R.id.id_exertype9, null, null);
                break;
            case 11:
            case 13:
                nva = fragment.activity.navController;
                nva.navigate(R.id.id_exertype11, null, null);
                break;
            case 14:
                nva = fragment.activity.navController;
                nva.navigate(R.id.id_exertype14, null, null);
                break;
            case 15:
                nva = fragment.activity.navController;
                nva.navigate(R.id.id_exertype15, null, null);
                break;
            case 16:
                nva = fragment.activity.navController;
                nva.navigate(R.id.id_exertype16, null, null);
                break;
        }
    }

    /**
     * Shows a popup listing every question of the unit by its cursor text and jumps to the one
     * tapped.
     */
    public class MenuClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Without a list there is nothing to show, so the click does nothing, not even the
            // sound.
            if(unit.m_exerlist == null ) return;
            activity.playClickSound();
            PopupMenu popup = new PopupMenu(activity, view);
            Menu pu = popup.getMenu();
            for(int i = 0; i < unit.m_exerlist.size(); i++ ) {
                QueryState x = unit.m_exerlist.get(i);
                // Item ids are the list index plus one, and the order is the index, so the list
                // order is kept.
                pu.add(0, i + 1, i, x.cursor);
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    activity.playClickSound();
                    // Undoes the +1 offset used when the items were added.
                    int i = item.getItemId() - 1;
                    unit.StudyingIndex = i;
                    navigateToExercise(exerType1.this, i);
                    return true;
                }
            });
            popup.show();
        }
    }

    /**
     * Puts the prompt back 3 seconds after a hint is shown.
     */
    public class TipCountDownTimer extends CountDownTimer {

        public TipCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // A timer that fires after the fragment is torn down must not touch its views.
            if(destroyed) return;
            if (getView() != null && tipView != null) {
                tipView.setText("点击提示");
            }
        }
    }

    /**
     * Shows the hint in place of the prompt and charges for it.
     */
    public class TipClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Only the prompt text triggers a reveal, so tapping while the hint is already showing
            // has no effect.
            if (tipView.getText().equals("点击提示")){
                // A reveal counts as one attempt and one wrong pick; a reveal followed by a
                // correct pick scores 1 * 40.0 / 2 + 60 = 80 before conversion.
                attemptCount ++;
                wrongCount ++;
                String string = currentQuery.token;
                String hint = string;
                if(!TextUtils.isEmpty(hint)) {
                    // Unlike the check in onViewCreated, the text after "^" is shown without
                    // trimming.
                    hint = string.substring(string.indexOf("^") + 1);
                }
                tipView.setText(hint);
                // Cancelling before starting restarts the full 3 s window on each reveal.
                tipTimer.cancel();
                tipTimer.start();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // tipTimer stays null when the question had no hint, so it is checked first.
        if ( tipTimer != null ) {
            tipTimer.cancel();
        }
    }

    @Override
    public void onResult(int context, String jsonIn, JSONArray jArray, String err, byte[] baBuff) {
        // Only replies to the wrong-book request (code 132) are handled, and a jsonIn that differs
        // from pendingTag is ignored.
        if( context == 132 ) {
            if(!jsonIn.equals(pendingTag)) return;
            String msg = unit._id == -400 ? "移出" : "添加";
            // An err of "OK" gives a success message saying the question was added to or removed
            // from the book; anything else asks the user to try again later.
            msg = err.equals("OK") ? ExerciseUtils.newBuilder(msg).append("错题本成功。").toString() : ExerciseUtils.concatToBuilder("未能正确", msg).append("错题本，请稍后再试。").toString();
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        }
    }
}

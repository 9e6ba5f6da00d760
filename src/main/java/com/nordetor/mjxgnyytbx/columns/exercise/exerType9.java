/*
 * Shows one exercise from the current unit's exercise list as a sentence with blanks, which the
 * user fills in by tapping keys on a generated letter keyboard. onViewCreated reads the QueryState
 * at unit.StudyingIndex and splits its token text into words. Each "___" becomes an AnswerCell
 * paired with the next '^'-separated answer, and words and cells are wrapped into rows by their
 * measured width. selectCell marks one cell as active and rebuilds the keyboard from that cell's
 * answer. PreparedListener and KeyTouchListener then edit the active cell through the shared
 * selectedCell index. checkAnswers scores the cells, writes the result back into the QueryState,
 * colors the cells and may submit it, while openExercise and the navigation listeners move
 * StudyingIndex and open the fragment that matches the chosen exercise's page number.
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

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;

import auth.model.QueryState;
import app.agreement.dialog.policy.ui.BaseFragment;
import app.agreement.dialog.policy.ui.ServerRequest;
import util.ExerciseUtils;

/** 提示填空题 */
public class exerType9 extends BaseFragment {
    public static final int ZERO_INDEX = 0;
    /**
     * Taken from MainApp.currentBook.currentUnit when the fragment is constructed, so every
     * handler works on the unit that was current at that moment, even if the global changes later.
     */
    public final BookInfo.UnitInfo unit;
    public QueryState queryState;
    public Button prevButton;
    public Button nextButton;
    public ImageView resultIcon;
    public TextView tipsView;
    /**
     * Created only when the exercise has a tip; its onFinish puts the tip placeholder back three
     * seconds after the tip was shown.
     */
    public TipCountdown tipTimer;
    public LinearLayout lettersLayout;
    public PreparedListener letterTouchListener;
    /**
     * One entry per blank, in the order the blanks appear in the text; an entry's index equals its
     * position here, and checkAnswers joins the entries in this order.
     */
    public ArrayList<AnswerCell> cells;
    /**
     * Position in cells of the blank that the keyboard edits; it starts at 0, and the touch
     * listeners check its range before using it.
     */
    public int selectedCell;
    /**
     * Tag returned by the add-exercise request; onResult ignores code-132 replies whose tag
     * differs from it.
     */
    public String pendingRequestTag;

    public exerType9() {
        unit = MainApp.currentBook.currentUnit;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "ExerType9";
        return inflater.inflate(R.layout.fragment_exertype9, container, false);
    }

    @Override
    public void onDestroyView() {
        // Cancelling the timer keeps onFinish from writing to tipsView after the view is gone;
        // onFinish also checks destroyed and the context as a second guard.
        super.onDestroyView();
        if (tipTimer != null) {
            tipTimer.cancel();
        }
    }

    public class TipCountdown extends CountDownTimer {
        /**
         * A single-interval countdown: with both values at 3000 ms it fires onFinish once, and
         * onTick has nothing to do.
         */
        public TipCountdown(long millisInFuture, long countDownInterval){
            super(millisInFuture, countDownInterval);
        }
        @Override
        public void onTick(long millisUntilFinished) { }
        @Override
        public void onFinish() {
            // The timer can outlive the view, so it stops when the fragment is destroyed or
            // detached before it touches tipsView.
            if (destroyed) { return; }
            if (getContext() == null) { return; }
            if (tipsView != null) {
                tipsView.setText("点击提示");
            }
        }
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility", "RtlHardcoded"})
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A unit id of -400 selects the other title here, and the same check chooses id_exerbook
        // over id_exerstart when leaving.
        activity.setTitles(unit._id==-400 ? "错题本" : "同步练习", "提示填空题");
        // If StudyingIndex is past the end of the list, or the entry there is null, the fragment
        // cannot show anything, so it navigates away and returns before any view is set up.
        boolean isExit = (unit.StudyingIndex >= unit.m_exerlist.size());
        if (!isExit) {
            queryState = unit.m_exerlist.get(unit.StudyingIndex);
            isExit = queryState == null;
        }
        if (isExit) {
            int navId = (unit._id==-400) ? R.id.id_exerbook : R.id.id_exerstart;
            activity.navController.navigate(navId, null, null);
            return;
        }

        TextView titleView = rootView.findViewById(R.id.tvTitle);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        Button gobackButton = rootView.findViewById(R.id.btGoback);
        resultIcon = rootView.findViewById(R.id.ivIfdo);

        LinearLayout layout = rootView.findViewById(R.id.llQuestions);
        tipsView = rootView.findViewById(R.id.tvTips);
        lettersLayout = rootView.findViewById(R.id.llLetters);

        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                int navId;
                // An m_Exerstate of 0 returns to the list screen for this unit kind; any other
                // value goes to the finish screen.
                if (unit.m_Exerstate == 0) {
                    navId = (unit._id==-400) ? R.id.id_exerbook : R.id.id_exerstart;
                } else {
                    navId = R.id.id_exerfinish;
                }
                activity.navController.navigate(navId, null, null);
            }
        });
        // The menu icon opens a popup that lists every exercise in the unit (see BitmapLoadTask).
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new BitmapLoadTask());
        final int total = unit.m_exerlist.size();
        // Shows a 1-based position, so index 2 of 10 reads "3/10".
        titleView.setText(String.format(Locale.CHINESE, "同步测验（提示填空） %d/%d", unit.StudyingIndex+1, total));
        prevButton.setText("上一题");
        if (unit.StudyingIndex == 0) {
            prevButton.setVisibility(View.INVISIBLE);
        } else {
            prevButton.setVisibility(View.VISIBLE);
        }
        // This label is more than text: FollowCompletionListener compares it with "继续" and "结束" to
        // choose between the next exercise and the finish screen.
        nextButton.setText(unit.StudyingIndex == (total-1)?"结束" : "继续");
        Space space = rootView.findViewById(R.id.spGoback);
        // The go-back button and its spacer appear only when m_Exerstate is non-zero, which
        // matches the back icon's choice of the finish screen.
        if (unit.m_Exerstate == 0) {
            gobackButton.setVisibility(View.GONE);
            space.setVisibility(View.GONE);
        } else {
            gobackButton.setVisibility(View.VISIBLE);
            space.setVisibility(View.VISIBLE);
            gobackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            });
        }
        TextView stemView = rootView.findViewById(R.id.tvExerciseInfo);
        stemView.setText(queryState.keyword+"点击对应空格后填写，完成后点击确认按钮。");

        View.OnClickListener fcl = new FollowCompletionListener();
        prevButton.setOnClickListener(fcl);
        nextButton.setOnClickListener(fcl);

        // The clear, delete and confirm buttons share one listener, which tells them apart only by
        // the labels set next.
        KeyTouchListener ktl = new KeyTouchListener();
        letterTouchListener = new PreparedListener();
        Button clrButton = rootView.findViewById(R.id.btClear);
        Button delButton = rootView.findViewById(R.id.btDel);
        Button okButton  = rootView.findViewById(R.id.btOK);
        // KeyTouchListener switches on exactly these strings, so changing a label here without
        // changing the matching case makes that button do nothing.
        clrButton.setText("清空");
        okButton.setText("确定");
        delButton.setText("删除");
        clrButton.setOnTouchListener(ktl);
        delButton.setOnTouchListener(ktl);
        okButton.setOnTouchListener(ktl);

        // Captured as final so the click handler can use it; a total of 0 or less leaves the add
        // button without effect.
        final int exerNo = queryState.total;
        final Button addButton = rootView.findViewById(R.id.btAddexercise);
        Drawable drawable;
        if (unit._id == -400) {
            addButton.setText("移出错题本");
            drawable = getResources().getDrawable(R.drawable.ic_remove_word);
        } else {
            addButton.setText("加入错题本");
            drawable = getResources().getDrawable(R.drawable.ic_add_word);
        }
        // setCompoundDrawables draws a drawable at its bounds, so the size has to be set first or
        // the icon will not show at the intended 24dp square.
        drawable.setBounds(0,0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
        addButton.setCompoundDrawables(null, drawable, null, null);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only ids above zero are sent; the returned tag is kept so that onResult can
                // match the reply to this request.
                if (exerNo > 0) {
                    MainApp.currentBook.isFree = true;
                    ServerRequest request = new ServerRequest(activity);
                    pendingRequestTag = request.addExercise(String.valueOf(132),
                            String.valueOf(exerNo), String.valueOf(unit._id));
                }
            }
        });

        final String tenitle = queryState.title;
        // The tip is kept in the view's tag with '^' turned into '/', and the view shows the
        // placeholder until it is tapped; with no tip the view is hidden.
        if (!TextUtils.isEmpty(tenitle)) {
            String tip = tenitle.replace("^", "/");
            tipsView.setVisibility(View.VISIBLE);
            tipsView.setText("点击提示");
            tipsView.setTag(tip);
            tipsView.setOnClickListener(new HttpRequestTask());
            tipTimer = new TipCountdown(3000, 3000);
        } else {
            tipsView.setVisibility(View.GONE);
        }

        cells = new ArrayList<>();
        String engs = queryState.query;
        String clear = queryState.token;
        // Both the answers (query) and the sentence text (token) must be present; otherwise no
        // cells are built and cells stays empty.
        if (!TextUtils.isEmpty(engs) && !TextUtils.isEmpty(clear)) {
            // answers holds one entry per blank; lines holds one sentence row per '^'-separated
            // segment, and each segment is followed by a divider.
            String[] answers = engs.split("\\^");
            String[] lines = clear.split("\\^");
            for (String ln : lines) {
                // The wrap width is the screen width minus 64dp, rounded to whole pixels; for
                // example, 1080 px at density 3 gives 1080 - 192 = 888 px.
                int maxCharNo = MainApp.screenWidth - (int)(MainApp.density * 64 + 0.5F);
                String[] words = ln.split(" ");
                // aline starts as null for each text segment, so the first word or cell of every
                // segment always opens a new row.
                LinearLayout aline = null;
                int charCount = 0;
                for (String wd : words) {
                    if (wd.equals("___")) {
                        int aln = cells.size();
                        // A blank with no matching answer left is skipped and gets no cell, so the
                        // cell count never exceeds the number of answers.
                        if (aln >= answers.length) {
                            continue;
                        }
                        AnswerCell ac = new AnswerCell();
                        ac.answer = answers[aln];
                        ac.maxLength = 0;
                        ac.widestPart = "";
                        // Alternatives are separated by '/'; the longest one sets maxLength, which
                        // limits typing, and widestPart, which sets the cell width. For
                        // "color/colour" these are 6 and "colour".
                        ac.parts = ac.answer.split("/");
                        for (String pt : ac.parts) {
                            if (pt.length() > ac.maxLength) {
                                ac.maxLength = pt.length();
                                ac.widestPart = pt;
                            }
                        }
                        ac.index = cells.size();
                        cells.add(ac);
                        ac.textView = new TextView(activity);
                        ac.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        ac.textView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        ac.textView.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                                getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                                getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                                getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                        ac.textView.setGravity(Gravity.CENTER);
                        // The width is measured with the paint after the text size was set to
                        // 16sp, so it matches the final text. The four extra X's leave room beyond
                        // the longest alternative, because typing may go two characters past
                        // maxLength.
                        float textWidth = ac.textView.getPaint().measureText(ac.widestPart + "XXXX");
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) textWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp2), 0,
                                      getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                                      getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                        lp.gravity = Gravity.CENTER;
                        ac.textView.setLayoutParams(lp);

                        // The width used for wrapping adds two dp4 allowances to the measured cell
                        // width, which is more than the dp2 margins on each side.
                        int cellWidth = (int)(textWidth + getResources().getDimensionPixelSize(R.dimen.App_size_dp4) * 2);
                        // Wrapping is greedy: an item joins the current row while the running
                        // width stays within maxCharNo, and otherwise it opens a new row whose
                        // running width restarts at the item's own width.
                        if (aline != null && charCount + cellWidth <= maxCharNo) {
                            charCount += cellWidth;
                        } else {
                            aline = new LinearLayout(activity);
                            LinearLayout.LayoutParams lineParams = ExerciseUtils.configureLayout(aline,
                                    0, Gravity.LEFT, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            lineParams.gravity = Gravity.LEFT;
                            aline.setLayoutParams(lineParams);
                            layout.addView(aline);
                            charCount = cellWidth;
                        }
                        aline.addView(ac.textView);
                        // Tapping a blank makes it the active cell and rebuilds the keyboard for
                        // its answer.
                        ac.textView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                selectCell(ac.index);
                            }
                        });
                    } else {
                        TextView tv = new TextView(activity);
                        tv.setGravity(Gravity.CENTER);
                        tv.setPadding(0, 0, 0, 0);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                                0, getResources().getDimensionPixelSize(R.dimen.App_size_dp2), 0);
                        lp.gravity = Gravity.BOTTOM;
                        tv.setLayoutParams(lp);
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        tv.setText(wd);
                        tv.setGravity(Gravity.BOTTOM);
                        tv.setTextColor(getResources().getColor(R.color.colorAndroidText));
                        // Plain words are measured the same way as cells, with the same dp4
                        // allowances, so that words and blanks share one running width.
                        int wordWidth = (int)(tv.getPaint().measureText(wd) + tv.getPaddingLeft() + tv.getPaddingRight()
                                         + getResources().getDimensionPixelSize(R.dimen.App_size_dp4) * 2);
                        if (aline != null && charCount + wordWidth <= maxCharNo) {
                            charCount += wordWidth;
                        } else {
                            aline = new LinearLayout(activity);
                            LinearLayout.LayoutParams lineParams = ExerciseUtils.configureLayout(aline, 0,
                                    Gravity.LEFT, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            lineParams.gravity = Gravity.LEFT;
                            aline.setLayoutParams(lineParams);
                            layout.addView(aline);
                            charCount = wordWidth;
                        }
                        aline.addView(tv);
                    }
                }
                // A one-pixel divider in colorSplitGray closes each text segment.
                View hr = new View(activity);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                lp.setMargins(0, getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                hr.setLayoutParams(lp);
                hr.setBackgroundColor(getResources().getColor(R.color.colorSplitGray));
                layout.addView(hr);
            }
            int nn = 0; //默认首格
            // The first blank is active by default; with no blanks, selectCell finds no cell and
            // leaves the keyboard empty.
            selectCell(nn);

            // A lastIndex of 0 or more means the exercise was answered before. Its result icon is
            // restored with the same cut-off checkAnswers uses: level 1 from 3 up, level 0 below
            // that, and level 2 when it was never answered.
            int cindex = queryState.lastIndex;
            if (cindex >= 0) {
                if (cindex >= 3) {
                    resultIcon.setImageLevel(1);
                } else {
                    resultIcon.setImageLevel(0);
                }

                if (null != cells && null != queryState.lastValue) {
                    // 还原用户上次填写的答案
                    String[] contents = queryState.lastValue.split("\\^");
                    if (cells.size() == contents.length) {
                        for (int i = 0; i < cells.size(); i++) {
                            AnswerCell cell = cells.get(i);
                            String answer = contents[i];
                            cell.textView.setText(Html.fromHtml("<b>" + answer + "</b>"));
                            // Restored answers are colored by the same exact-match rule that
                            // checkAnswers uses.
                            if (cell.isCorrect(answer)) {
                                cell.textView.setTextColor(getResources().getColor(R.color.colorRight));
                            } else {
                                cell.textView.setTextColor(getResources().getColor(R.color.colorWrong));
                            }
                        }
                    }
                }

                // 显示正确答案
                String correctAnswers = ExerciseUtils.newBuilder("【")
                        .append(engs.replace("^", "】【"))
                        .append("】").toString();
                String answerStr = String.format(Locale.CHINESE, "正确答案：%s", correctAnswers);
                tipsView.setText(answerStr);
            } else {
                resultIcon.setImageLevel(2);
            }
        }
    }

    /**
     * Holds one blank: its full answer string, the '/'-separated alternatives, the longest one and
     * its length, its position in cells, and the TextView that displays what the user typed.
     */
    public static class AnswerCell {
        public String answer;
        public String widestPart;
        public int maxLength;
        public String[] parts;
        public int index;
        public TextView textView;

        /**
         * Compares exactly, including case and spaces, against each alternative; for
         * "can't/cannot", "cannot" matches but "Cannot" and "cannot " do not.
         */
        public boolean isCorrect(String oral) {
            for (String word : parts) {
                if (word.equals(oral)) {
                    return true;
                }
            }
            return false;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void selectCell(int index) {
        // Both guards return before selectedCell changes; an index outside cells does update
        // selectedCell but then returns before the keyboard is rebuilt, so the old keys stay.
        if (null == cells) { return; }
        if (null == lettersLayout) { return; }
        selectedCell = index;
        AnswerCell currCell = null;
        for (int i = 0; i < cells.size(); i++) {
            AnswerCell line = cells.get(i);
            if (i == index) {
                line.textView.setBackgroundResource(R.drawable.layer_editing);
                currCell = line;
            } else {
                line.textView.setBackgroundResource(R.drawable.layer_edit);
            }
        }
        if (null == currCell) { return; }

        lettersLayout.removeAllViews();
        // The keyboard is built from the answer with surrounding spaces trimmed and '/' removed.
        // The letters of all alternatives therefore become keys, each distinct character once.
        String line = currCell.answer.trim().replace("/", "");
        int letterCount = line.length();
        if (letterCount > 0) {
            ArrayList<String> source = new ArrayList<>();
            for (int i = 0; i < letterCount; i++) {
                String sub = line.substring(i, i + 1);
                if (!source.contains(sub)) {
                    source.add(sub);
                }
            }
            // The target key count is the number of distinct answer characters plus
            // currentBook.maxPage. With 5 distinct characters and a value of 4 the target is
            // 9, which is below 22, so four random extra letters are added.
            final int testItem = source.size() + MainApp.currentBook.maxPage;
            // Keeps the random loop from asking for more new lowercase letters than are left. When
            // the target is this large, every lowercase letter missing from the keys is added
            // instead.
            if (testItem < 26 - MainApp.currentBook.maxPage) {
                while (source.size() < testItem) {
                    // Draws a random code from 97 to 122, the ASCII range 'a' to 'z'; repeats are
                    // skipped until the set reaches the target.
                    int nx = (int)(Math.random()*26 + 97);
                    String nc = String.valueOf((char)nx);
                    if (!source.contains(nc)) {
                        source.add(nc);
                    }
                }
            } else {
                for (int i = 0; i < 26; i++) {
                    int nx = i + 97;
                    String nc = String.valueOf((char)nx);
                    if (!source.contains(nc)) {
                        source.add(nc);
                    }
                }
            }
            // Shuffling keeps the answer letters from showing up in their answer order.
            Collections.shuffle(source);
            int btSize = getResources().getDimensionPixelSize(R.dimen.App_size_dp44);
            int appSize = getResources().getDimensionPixelSize(R.dimen.App_size_dp1);
            int btnWidth = btSize + appSize * 2;
            int layerWidth = MainApp.screenWidth - getResources().getDimensionPixelSize(R.dimen.App_size_dp12) * 2; //包裹键盘的布局宽度
            // Spreads the keys evenly over the rows instead of filling each row. With 9 keys and
            // room for 7 per row: rows = ceil(9/7) = 2, colP = ceil(9/2) = 5, which gives rows of
            // 5 and 4.
            int oneRow = layerWidth / btnWidth; //每行最多键数
            int rows = (int) Math.ceil((double) source.size() / (double) oneRow); //行数
            int colP = (int) Math.ceil((double) source.size() / (double) rows);

            LinearLayout aLine = null;
            for (int i = 0; i < source.size(); i++) {
                // A new centered row starts every colP keys, so aLine is always set before the
                // first key is added.
                if ((i % colP) == 0) {
                    aLine = new LinearLayout(activity);
                    LinearLayout.LayoutParams alp = ExerciseUtils.configureLayout(aLine, 0, Gravity.CENTER, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    alp.gravity = Gravity.CENTER;
                    aLine.setLayoutParams(alp);
                    lettersLayout.addView(aLine);
                }
                TextView lb = new TextView(activity);
                lb.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(btSize,
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp44));
                bp.gravity = Gravity.CENTER;
                bp.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                              getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                              getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                              getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                lb.setLayoutParams(bp);
                lb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                lb.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                lb.setText(source.get(i));
                lb.setTextColor(getResources().getColor(R.color.colorAndroidText));
                lb.setBackgroundResource(R.drawable.gradual_blue);
                // All letter keys share one listener, which reads the key's own text to know which
                // letter to type.
                lb.setOnTouchListener(letterTouchListener);
                aLine.addView(lb);
            }
        }
    }

    public class PreparedListener implements View.OnTouchListener {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event){
            if (cells == null) { return true; }
            // Guards against an empty cells list or an out-of-range selectedCell; returning true
            // still consumes the touch.
            if (selectedCell < 0 || selectedCell >= cells.size()) { return true; }
            AnswerCell currCell = cells.get(selectedCell);
            // A press shows the pressed background. The letter is entered on release, and also
            // when the touch is cancelled, so a cancelled touch still types.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if (event.getAction() == MotionEvent.ACTION_UP ||
                       event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(R.drawable.gradual_blue);
                String letter = ((TextView) v).getText().toString();
                // The cell holds styled bold text, but toString returns only the plain characters,
                // so appending to it does not build up markup.
                String answer = currCell.textView.getText().toString();
                // A cell accepts up to maxLength + 2 characters; for "color/colour" (maxLength 6)
                // seven letters are taken, and the eighth press plays the wrong sound and is
                // ignored.
                if (answer.length() < currCell.maxLength + 2) {
                    activity.playClickSound();
                    answer += letter;
                    currCell.textView.setText(Html.fromHtml("<b>" + answer + "</b>"));
                } else {
                    activity.playWrongSound();
                }
            }
            // Returning true consumes every event, so these keys react only through this listener
            // and not through click handling.
            return true;
        }
    }

    public class KeyTouchListener implements View.OnTouchListener {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event){
            if (cells == null) { return true; }
            if (selectedCell < 0 || selectedCell >= cells.size()) { return true; }
            AnswerCell currCell = cells.get(selectedCell);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_yellow_d);
            } else if (event.getAction() == MotionEvent.ACTION_UP ||
                       event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(R.drawable.gradual_yellow);
                String letter = ((Button) v).getText().toString();
                switch (letter) {
                    case "清空":
                        activity.playClickSound();
                        // Clearing also puts back the starting text color, which removes the right
                        // or wrong color left by an earlier check; deleting keeps the current
                        // color.
                        currCell.textView.setText("");
                        currCell.textView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        break;
                    case "删除":
                        activity.playClickSound();
                        String answer = currCell.textView.getText().toString();
                        // Deleting from an empty cell changes nothing but still plays the click
                        // sound.
                        if (answer.length() > 0) {
                            answer = answer.substring(0, answer.length() - 1);
                            currCell.textView.setText(Html.fromHtml("<b>" + answer + "</b>"));
                        }
                        break;
                    // Confirm passes alert = true, so checking also plays the right or wrong
                    // sound.
                    case "确定": checkAnswers(exerType9.this, true);
                        break;
                    default:
                        break;
                }
            }
            return true;
        }
    }

    public class BitmapLoadTask implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Lists every exercise in the unit by its cursor text. Each item id is its position
            // plus one, and subtracting one on selection gives back the list index.
            if (unit.m_exerlist == null) {
                return;
            }
            activity.playClickSound();
            PopupMenu exerPopup = new PopupMenu(activity, v);
            Menu popMenu = exerPopup.getMenu();
            int size = unit.m_exerlist.size();
            for (int i = 0; i < size; i++) {
                QueryState item = unit.m_exerlist.get(i);
                popMenu.add(0, (i + 1), i, item.cursor);
            }
            exerPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    activity.playClickSound();
                    int optionId = menuItem.getItemId() - 1;
                    // StudyingIndex is set before navigating, so the opened fragment reads the
                    // chosen entry from it.
                    unit.StudyingIndex = optionId;
                    openExercise(exerType9.this, optionId);
                    return true;
                }
            });
            exerPopup.show();
        }
    }

    /**
     * Maps the page number of the exercise at pos to its fragment destination. Page numbers 11 and
     * 13 share one destination, and any number without a case returns without navigating.
     */
    public static void openExercise(exerType9 that, int pos) {
        int navId;
        QueryState option = that.unit.m_exerlist.get(pos);
        switch (option.pageNumber) {
            case 1:
                navId = R.id.id_exertype1;
                break;
            case 2:
                navId = R.id.id_exertype2;
                break;
            case 3:
                navId = R.id.id_exertype3;
                break;
            case 4:
                navId = R.id.id_exertype4;
                break;
            case 5:
                navId = R.id.id_exertype5;
                break;
            case 6:
                navId = R.id.id_exertype6;
                break;
            case 7:
                navId = R.id.id_exertype7;
                break;
            case 8:
                navId = R.id.id_exertype8;
                break;
            case 9:
                navId = R.id.id_exertype9;
                break;
            case 11:
            case 13:
                navId = R.id.id_exertype11;
                break;
            case 14:
                navId = R.id.id_exertype14;
                break;
            case 15:
                navId = R.id.id_exertype15;
                break;
            case 16:
                navId = R.id.id_exertype16;
                break;
            default:
                return;
        }
        that.activity.navController.navigate(navId, null, null);
    }

    public class FollowCompletionListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (view == prevButton) {
                activity.playClickSound();
                // Previous never goes below index 0, and it opens the entry at the resulting index
                // without checking the current answers.
                if (unit.StudyingIndex > 0) {
                    unit.StudyingIndex -= 1;
                }
                openExercise(exerType9.this, unit.StudyingIndex);
            } else if (view == nextButton) {
                // The answers are checked and stored silently before leaving, so what the user
                // typed is kept and submitted whether they go on or finish.
                checkAnswers(exerType9.this, false);
                if (nextButton.getText().equals("继续")) {
                    // The pre-increment moves StudyingIndex to the next exercise before
                    // openExercise reads that entry.
                    openExercise(exerType9.this, ++unit.StudyingIndex);
                } else if (nextButton.getText().equals("结束")) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        }
    }

    public static void checkAnswers(exerType9 that, boolean alert) {
        // With no blanks there is nothing to score, so nothing is stored or submitted.
        if (that.cells == null || that.cells.size() <= 0) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        int pro = 0;
        for (AnswerCell cell : that.cells) {
            // Each cell's text is collected with a '^' after it, in cell order, which is the same
            // order the restore in onViewCreated splits lastValue back into.
            String answer = cell.textView.getText().toString();
            sb.append(answer).append("^");
            if (cell.isCorrect(answer)) {
                pro += 1;
                cell.textView.setTextColor(that.getResources().getColor(R.color.colorRight));
            } else {
                cell.textView.setTextColor(that.getResources().getColor(R.color.colorWrong));
            }
        }
        that.queryState.lastValue = ExerciseUtils.substringTrimEnd(sb, 1, 0);
        // The correct count is scaled to 0–1001 with integer arithmetic and then divided by 200 to
        // give lastIndex. With 3 blanks: 2 correct gives 2002/3 = 667 and index 3; 1 correct gives
        // 333 and index 1; all correct gives 1001 and index 5.
        that.queryState.lastPosition = Math.round(pro * 1001 / that.cells.size());
        that.queryState.lastIndex = that.queryState.lastPosition / 200;
        // 显示正确答案：xxx
        String engs = that.queryState.query;
        String correctAnswers = ExerciseUtils.newBuilder("【").append(engs.replace("^", "】【")).append("】").toString();
        String answerStr = String.format(Locale.CHINESE, "正确答案：%s", correctAnswers);
        // After checking, the tip area shows the correct answers in place of the hint or the
        // placeholder.
        that.tipsView.setText(answerStr);
        if (that.queryState.lastIndex >= 0) {
            // An index of 3 or more, which needs a score of at least 600, counts as a pass and
            // uses icon level 1; lower scores use level 0.
            if (that.queryState.lastIndex >= 3) {
                that.resultIcon.setImageLevel(1);
                if (alert) {
                    that.activity.playRightSound();
                }
            } else {
                that.resultIcon.setImageLevel(0);
                if (alert) {
                    that.activity.playWrongSound();
                }
            }
        } else {
            that.resultIcon.setImageLevel(2); //未评判
        }

        // Only units with a positive id mark the data as updated and send the result, tagged 130,
        // together with the page size, total, index, score and saved answers; other units keep the
        // result only locally.
        if (that.unit._id > 0) {
            that.unit.dataupdated = true;
            ServerRequest request = new ServerRequest(that.activity);
            request.submitExercise(String.valueOf(130),
                    String.valueOf(that.queryState.pageSize),
                    String.valueOf(that.queryState.total),
                    String.valueOf(that.queryState.lastIndex),
                    String.valueOf(that.queryState.lastPosition),
                    that.queryState.lastValue);
        }
        // This is set whether or not the result was sent.
        that.queryState.hasMore = true;
    }

    public class HttpRequestTask implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The tip is shown only while the placeholder is on screen, so a tap does nothing once
            // the correct answers replace it.
            if (tipsView.getText().equals("点击提示")) {
                String oTip = (String)v.getTag();
                tipsView.setText(oTip);
                // Cancelling before starting restarts the full three seconds, after which onFinish
                // puts the placeholder back.
                if (tipTimer != null) {
                    tipTimer.cancel();
                    tipTimer.start();
                }
            }
        }
    }

    @Override
    public void onResult(int state, String reqTag, JSONArray data, String msg, byte[] bytes) {
        switch (state) {
            case 132:
                // A reply to the add-exercise request is handled only when its tag matches the
                // latest pending one. The message "OK" gives the success toast, and any other
                // message gives the retry toast.
                if (!reqTag.equals(pendingRequestTag)) { return; }
                String caption = (unit._id == -400) ? "移出" : "添加";
                String hint = msg.equals("OK") ?  ExerciseUtils.newBuilder(caption)
                                                              .append("错题本成功。").toString() :
                                                              ExerciseUtils.concatToBuilder("未能正确", caption)
                                                                          .append("错题本，请稍后再试。").toString();
                Toast.makeText(activity, hint, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }
}

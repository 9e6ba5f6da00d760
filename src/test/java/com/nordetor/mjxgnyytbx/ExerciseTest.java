package com.nordetor.mjxgnyytbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.nordetor.mjxgnyytbx.application.MainApp;

/** The exercise column (同步练习) from the home grid, and the wrong-answer book (错题本). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExerciseTest extends OnBookTest {
    /** The unit list, then the start page of its first unit. */
    void start() throws Exception {
        StartTest.openColumn(main, "同步练习");
        page("ExerUnit");
        AppHost.runUntil(() -> ((ListView) main.findViewById(R.id.lvUnitlist)).getAdapter() != null);
        ((ListView) main.findViewById(R.id.lvUnitlist)).performItemClick(null, 0, 0);
        page("ExerStart");
        AppHost.runUntil(() -> main.findViewById(R.id.btStart).isEnabled());
    }

    /** The app starts again on the book chosen. */
    void relaunch() throws Exception {
        main = StartTest.startToHome();
        AppHost.runUntil(() -> ((android.widget.GridView) main.findViewById(R.id.gvFunctions)).getCount() > 0);
    }

    /** Taps the view and waits for the page that it opens. */
    void go(View view) throws Exception {
        Object old = main.fragmentState;
        view.performClick();
        AppHost.runUntil(() -> main.fragmentState != old && main.fragmentState.popupWindow == null);
    }

    void next() throws Exception {
        go(main.findViewById(R.id.btNxt));
    }

    /** Starts the test of the first unit. */
    void begin() throws Exception {
        start();
        go(main.findViewById(R.id.btStart));
    }

    /** Picks the question from the page's question menu. */
    void jump(int index) throws Exception {
        Object old = main.fragmentState;
        main.fragmentState.rootView.findViewById(R.id.ivMenu).performClick();
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        org.robolectric.Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(index));
        AppHost.runUntil(() -> main.fragmentState != old);
    }

    static auth.model.QueryState question(int index) {
        return MainApp.currentBook.currentUnit.m_exerlist.get(index);
    }

    /** Touches the view under the group whose tag is that option number. */
    static void option(ViewGroup group, int tag) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (Integer.valueOf(tag).equals(child.getTag())) WordTest.touch(child);
            else if (child instanceof ViewGroup) option((ViewGroup) child, tag);
        }
    }

    /** The child of the group with that text. */
    static View withText(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++)
            if (((TextView) group.getChildAt(i)).getText().toString().equals(text)) return group.getChildAt(i);
        throw new AssertionError("no " + text);
    }

    static android.view.MotionEvent event(int action, float[] at) {
        return android.view.MotionEvent.obtain(0, 0, action, at[0], at[1], 0);
    }

    static float[] centre(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new float[] {at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }

    /** A finger drags from one view onto another over the drag area. */
    void drag(View from, View to) {
        View area = main.findViewById(R.id.rlDrag);
        area.dispatchTouchEvent(event(android.view.MotionEvent.ACTION_DOWN, centre(from)));
        area.dispatchTouchEvent(event(android.view.MotionEvent.ACTION_MOVE, centre(to)));
        area.dispatchTouchEvent(event(android.view.MotionEvent.ACTION_UP, centre(to)));
    }

    void type(String letters) {
        DictationTest.typeOn((ViewGroup) main.findViewById(R.id.llLetters), letters);
    }

    void ok() {
        WordTest.touch(main.findViewById(R.id.btOK));
    }

    /** Picks one option of each block of a reading or cloze page. */
    void pick(int... options) {
        ViewGroup blocks = main.findViewById(R.id.llQuestions);
        for (int i = 0, block = 0; i < blocks.getChildCount(); i++)
            if (blocks.getChildAt(i) instanceof android.widget.LinearLayout)
                option((ViewGroup) blocks.getChildAt(i), options[block++]);
    }

    @Test
    public void theUnitListShowsAFreeUntestedUnitAndLocksTheOther() throws Exception {
        StartTest.openColumn(main, "同步练习");
        page("ExerUnit");
        AppHost.runUntil(() -> ((ListView) main.findViewById(R.id.lvUnitlist)).getAdapter() != null);
        ListView units = main.findViewById(R.id.lvUnitlist);
        assertEquals(2, units.getAdapter().getCount());
        View free = units.getAdapter().getView(0, null, units);
        assertEquals("未测", ((TextView) free.findViewById(R.id.tvDone)).getText().toString());
        assertEquals(View.VISIBLE, free.findViewById(R.id.tvFree).getVisibility());
        units.performItemClick(null, 1, 1);
        asksToBuy();
        units.performItemClick(null, 0, 0);
        page("ExerStart");
        AppHost.runUntil(() -> main.findViewById(R.id.btStart).isEnabled());
        assertEquals("    本次测验共13题。", text(R.id.tvExerCount));
        // nothing begun yet: no redo and no results
        assertTrue(!main.findViewById(R.id.btTryagain).isEnabled() && !main.findViewById(R.id.btCheck).isEnabled());
    }

    @Test
    public void aTestBegunComesBackFromTheServerForReviewAndRedo() throws Exception {
        begin();
        option((ViewGroup) main.findViewById(R.id.llItems), 0);
        next();
        AppHost.runUntil(() -> backend.exerSets.get("101").get(0).getAsJsonArray().size() == 14);
        // the app starts again, so the test comes only from the server
        relaunch();
        start();
        AppHost.runUntil(() -> main.findViewById(R.id.btCheck).isEnabled());
        assertEquals(5, question(0).lastIndex);
        assertEquals(-1, question(1).lastIndex);
        go(main.findViewById(R.id.btCheck));
        assertEquals("ExerFinish", main.fragmentState.text);
        go(main.findViewById(R.id.btPre));
        go(main.findViewById(R.id.btTryagain));
        assertEquals("ExerType1", main.fragmentState.text);
        assertEquals(-1, question(0).lastIndex);
        assertEquals(2, ((android.widget.ImageView) main.findViewById(R.id.ivIfdo)).getDrawable().getLevel());
    }

    @Test
    public void everyQuestionTypeTakesItsAnswerAndTheServerKeepsIt() throws Exception {
        begin();
        // 1 (choice) is left unanswered
        next();
        // 2 (picture choice): the apple
        option((ViewGroup) main.findViewById(R.id.llQuestions), 0);
        next();
        // 3 (word order)
        ViewGroup slots = main.findViewById(R.id.wwQuestion);
        String[] words = {"It", "is", "a", "cat"};
        for (int i = 0; i < 4; i++) drag(withText((ViewGroup) main.findViewById(R.id.wwAnswer), words[i]), slots.getChildAt(i));
        next();
        // 4 (listening choice): a wrong one
        option((ViewGroup) main.findViewById(R.id.llItems), 0);
        next();
        // 5 (matching)
        java.util.List<TextView> blanks = ((com.nordetor.mjxgnyytbx.columns.exercise.exerType5) main.fragmentState).blankViews;
        drag(withText((ViewGroup) main.findViewById(R.id.wwAnswer), "bag"), blanks.get(0));
        drag(withText((ViewGroup) main.findViewById(R.id.wwAnswer), "apple"), blanks.get(1));
        ok();
        next();
        // 6 (picture matching)
        blanks = ((com.nordetor.mjxgnyytbx.columns.exercise.exerType6) main.fragmentState).blanks;
        String[] names = {"apple", "bag", "cat"};
        for (int i = 0; i < 3; i++) drag(withText((ViewGroup) main.findViewById(R.id.wwAnswer), names[i]), blanks.get(i));
        ok();
        next();
        // 7 (fill in a blank)
        type("cat");
        ok();
        next();
        // 8 (speaking), scored from the recording
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        AppHost.speak();
        main.findViewById(R.id.rlRecord).performClick();
        AppHost.runUntil(() -> question(7).lastIndex >= 0);
        next();
        // 9 (hinted fill-in): the second blank takes its other answer
        com.nordetor.mjxgnyytbx.columns.exercise.exerType9 nine = (com.nordetor.mjxgnyytbx.columns.exercise.exerType9) main.fragmentState;
        nine.cells.get(0).textView.performClick();
        type("bag");
        nine.cells.get(1).textView.performClick();
        type("kitten");
        ok();
        next();
        // 11 (hinted fill-in by listening)
        com.nordetor.mjxgnyytbx.columns.exercise.exerType11 eleven = (com.nordetor.mjxgnyytbx.columns.exercise.exerType11) main.fragmentState;
        eleven.blanks.get(0).blankView.performClick();
        type("apple");
        eleven.blanks.get(1).blankView.performClick();
        type("bag");
        ok();
        next();
        // 14 (word fill-in)
        type("a");
        ok();
        next();
        // 15 (reading): one of two right
        pick(0, 1);
        ok();
        next();
        // 16 (cloze)
        pick(0, 1);
        ok();
        next();
        assertEquals("ExerFinish", main.fragmentState.text);
        int[] levels = {-1, 5, 5, 0, 5, 5, 5, -2, 5, 5, 5, 3, 5};
        for (int i = 0; i < 13; i++) {
            int level = question(i).lastIndex;
            assertTrue("question " + (i + 1), levels[i] == -2 ? level >= 3 : level == levels[i]);
            // the unanswered one too is sent, as it stands, when the results show
            int index = i;
            AppHost.runUntil(() -> backend.exerSets.get("101").get(index).getAsJsonArray().size() == 14);
            assertEquals(level, backend.exerSets.get("101").get(i).getAsJsonArray().get(11).getAsInt());
        }
        assertEquals("It^is^a^cat.", question(2).lastValue);
        assertEquals("bag^kitten", question(8).lastValue);
    }

    @Test
    public void theResultsScoreEachQuestionThenTheUnitListShowsTheScore() throws Exception {
        begin();
        option((ViewGroup) main.findViewById(R.id.llItems), 0);
        next();
        jump(12);
        assertEquals("ExerType16", main.fragmentState.text);
        next();
        assertEquals("ExerFinish", main.fragmentState.text);
        // one right of 13: 5 of 65 points
        assertEquals("7.7", text(R.id.tvScore));
        assertEquals("7.7%", text(R.id.tvRightrate));
        ViewGroup firstRow = (ViewGroup) ((ViewGroup) main.findViewById(R.id.llResult)).getChildAt(0);
        assertEquals("01到05题：", ((TextView) firstRow.getChildAt(0)).getText().toString());
        assertEquals(R.drawable.shape_oval_right, org.robolectric.Shadows.shadowOf(firstRow.getChildAt(1).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.shape_oval_gray, org.robolectric.Shadows.shadowOf(firstRow.getChildAt(2).getBackground()).getCreatedFromResId());
        ViewGroup lastRow = (ViewGroup) ((ViewGroup) main.findViewById(R.id.llResult)).getChildAt(4);
        assertEquals("11到13题：", ((TextView) lastRow.getChildAt(0)).getText().toString());
        assertEquals(R.drawable.shape_oval_wrong, org.robolectric.Shadows.shadowOf(lastRow.getChildAt(3).getBackground()).getCreatedFromResId());
        AppHost.runUntil(() -> backend.unitScores.containsKey("101"));
        go(main.findViewById(R.id.btPre));
        go(main.findViewById(R.id.ivBack));
        AppHost.runUntil(() -> ((ListView) main.findViewById(R.id.lvUnitlist)).getAdapter() != null);
        ListView units = main.findViewById(R.id.lvUnitlist);
        assertEquals("得分：7.7", ((TextView) units.getAdapter().getView(0, null, units).findViewById(R.id.tvDone)).getText().toString());
    }

    @Test
    public void theWrongAnswerBookTakesQuestionsInAndOut() throws Exception {
        begin();
        main.findViewById(R.id.btAddexercise).performClick();
        AppHost.runUntil(() -> backend.exerBook.size() == 1);
        AppHost.runUntil(() -> "添加错题本成功。".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        next();
        main.findViewById(R.id.btAddexercise).performClick();
        AppHost.runUntil(() -> backend.exerBook.size() == 2);
        relaunch();
        go(main.findViewById(R.id.llExerBook));
        page("ExerBook");
        assertEquals("您的错题本共2题。其中：", text(R.id.tvExerCount));
        assertEquals("    选择题1题；", text(R.id.tvType1Count));
        assertEquals("    选图题1题；", text(R.id.tvType2Count));
        go(main.findViewById(R.id.btStart));
        assertEquals("移出错题本", text(R.id.btAddexercise));
        main.findViewById(R.id.btAddexercise).performClick();
        AppHost.runUntil(() -> backend.exerBook.size() == 1);
        // the book's own answers stay on the device
        option((ViewGroup) main.findViewById(R.id.llItems), 0);
        next();
        assertEquals(5, question(0).lastIndex);
        assertEquals(-1, backend.exerSets.get("101").get(0).getAsJsonArray().get(11).getAsInt());
    }

    @Test
    public void choicesScoreLessForWrongPicksAndHints() throws Exception {
        begin();
        option((ViewGroup) main.findViewById(R.id.llItems), 1);
        option((ViewGroup) main.findViewById(R.id.llItems), 0);
        next();
        // right at the end, after one wrong pick of two: 60 + 20
        assertEquals(4, question(0).lastIndex);
        assertEquals("0", question(0).lastValue);
        main.findViewById(R.id.tvTips).performClick();
        assertEquals("红色的水果", text(R.id.tvTips));
        option((ViewGroup) main.findViewById(R.id.llQuestions), 0);
        next();
        // a hint, then the right picture: 60 + 20
        assertEquals(4, question(1).lastIndex);
        // a question answered keeps its first result
        go(main.findViewById(R.id.btPre));
        option((ViewGroup) main.findViewById(R.id.llQuestions), 1);
        next();
        assertEquals(4, question(1).lastIndex);
    }

    @Test
    public void orderingScoresTheShareOfWordsInPlace() throws Exception {
        begin();
        jump(2);
        ViewGroup slots = main.findViewById(R.id.wwQuestion);
        String[] words = {"is", "It", "a", "cat"};
        for (int i = 0; i < 4; i++) drag(withText((ViewGroup) main.findViewById(R.id.wwAnswer), words[i]), slots.getChildAt(i));
        next();
        // two of four in place after four moves: 30 + 20
        assertEquals(2, question(2).lastIndex);
        assertEquals("is^It^a^cat.", question(2).lastValue);
    }

    @Test
    public void fillInsTakeAnyListedAnswerAndScoreTheShareRight() throws Exception {
        begin();
        jump(8);
        com.nordetor.mjxgnyytbx.columns.exercise.exerType9 nine = (com.nordetor.mjxgnyytbx.columns.exercise.exerType9) main.fragmentState;
        nine.cells.get(0).textView.performClick();
        type("bag");
        nine.cells.get(1).textView.performClick();
        type("cat");
        ok();
        assertEquals(5, question(8).lastIndex);
        next();
        com.nordetor.mjxgnyytbx.columns.exercise.exerType11 eleven = (com.nordetor.mjxgnyytbx.columns.exercise.exerType11) main.fragmentState;
        eleven.blanks.get(0).blankView.performClick();
        type("apple");
        ok();
        // one blank of two: 500 of 1001
        assertEquals(500, question(9).lastPosition);
        assertEquals(2, question(9).lastIndex);
        next();
        // the word left as given counts as unanswered
        ok();
        assertEquals(-1, question(10).lastIndex);
        next();
        // reading: half right rounds up to a pass
        pick(0, 1);
        ok();
        assertEquals(3, question(11).lastIndex);
        assertEquals("0^1", question(11).lastValue);
    }
}

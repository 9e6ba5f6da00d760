package com.nordetor.mjxgnyytbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.nordetor.mjxgnyytbx.application.MainApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The word study column (单词学习), from the home grid. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WordTest extends OnBookTest {
    /** Home → 单词学习 → the first unit → its word list. */
    void openWordList() throws Exception {
        StartTest.openColumn(main, "单词学习");
        page("WordUnit");
        AppHost.runUntil(() -> ((GridView) main.findViewById(R.id.gvUnitlist)).getAdapter() != null);
        ((GridView) main.findViewById(R.id.gvUnitlist)).performItemClick(null, 0, 0);
        page("WordList");
        AppHost.runUntil(() -> ((ListView) main.findViewById(R.id.lvWords)).getAdapter() != null);
    }

    @Test
    public void aFreeUnitListsItsWordsAndALockedOneAsksToBuy() throws Exception {
        StartTest.openColumn(main, "单词学习");
        page("WordUnit");
        AppHost.runUntil(() -> ((GridView) main.findViewById(R.id.gvUnitlist)).getAdapter() != null);
        GridView units = main.findViewById(R.id.gvUnitlist);
        assertEquals(View.VISIBLE, units.getAdapter().getView(1, null, units).findViewById(R.id.ivLock).getVisibility());
        units.performItemClick(null, 1, 1);
        asksToBuy();
        units.performItemClick(null, 0, 0);
        page("WordList");
        AppHost.runUntil(() -> ((ListView) main.findViewById(R.id.lvWords)).getAdapter() != null);
        ListView words = main.findViewById(R.id.lvWords);
        assertEquals(3, words.getAdapter().getCount());
        View row = words.getAdapter().getView(0, null, words);
        assertEquals("apple", ((TextView) row.findViewById(R.id.tvWord)).getText().toString());
        // 2 per word and 1 per exercise page
        assertEquals(8, MainApp.currentBook.currentUnit.m_questionCount);
    }

    /** A finger on the view: down, then up. */
    static void touch(View view) {
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** The texts of a layout's children. */
    static String texts(android.view.ViewGroup group) {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < group.getChildCount(); i++)
            if (group.getChildAt(i) instanceof TextView) all.append(((TextView) group.getChildAt(i)).getText()).append('\n');
        return all.toString();
    }

    void next(String page) throws Exception {
        main.findViewById(R.id.btNxt).performClick();
        page(page);
    }

    @Test
    public void withoutTheLetterSoundBankTheWordIsPlayedWhole() throws Exception {
        new java.io.File(MainApp.filesDirPath, "Letter.data").delete();
        MainApp.settings.letterSound = true;
        openWordList();
        main.findViewById(R.id.btStudy).performClick();
        page("WordMain");
        com.nordetor.mjxgnyytbx.columns.word.WordMain card = (com.nordetor.mjxgnyytbx.columns.word.WordMain) main.fragmentState;
        AppHost.runUntil(() -> card.audioReady && !card.mediaPlayer.isPlaying());
        main.findViewById(R.id.ivAudio0).performClick();
        AppHost.runUntil(card.mediaPlayer::isPlaying);
    }

    @Test
    public void aWordCardShowsTheWordItsMeaningAndExamplesAndGoesInAndOutOfTheWordBook() throws Exception {
        openWordList();
        main.findViewById(R.id.btStudy).performClick();
        page("WordMain");
        assertEquals("apple", text(R.id.tvWorden));
        assertEquals("n. 苹果", text(R.id.tvWordcn));
        assertEquals("/ˈæpl/", text(R.id.tvPhonetic));
        // the example sentence and its translation
        assertEquals(2, ((android.view.ViewGroup) main.findViewById(R.id.llExample)).getChildCount());
        next("WordRead");
        assertEquals("apple", text(R.id.tvWorden));

        // a word of the unit lists goes into the word book, is listed there, and its 跟读 page takes it out
        main.onSupportNavigateUp();
        page("WordList");
        ((ListView) main.findViewById(R.id.lvWords)).performItemClick(null, 1, 1);
        page("WordMain");
        main.findViewById(R.id.btAddword).performClick();
        AppHost.runUntil(() -> backend.wordBook.size() == 1);
        for (String up : new String[] {"WordList", "WordUnit", "HOME"}) {
            main.onSupportNavigateUp();
            page(up);
        }
        main.findViewById(R.id.llWordBook).performClick();
        page("WordBook");
        ListView book = list(R.id.lvWords);
        assertEquals("bag", ((TextView) book.getAdapter().getView(0, null, book).findViewById(R.id.tvWord)).getText().toString());
        main.findViewById(R.id.btStudy).performClick();
        page("WordMain");
        next("WordRead");
        main.findViewById(R.id.btAddword).performClick();
        AppHost.runUntil(() -> "移出单词“bag”成功。".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertEquals(0, backend.wordBook.size());
    }

    /** On the reading page: the word said into the microphone until its score is shown. */
    void readAloud() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        AppHost.speak();
        main.findViewById(R.id.rlRecord).performClick();
        AppHost.runUntil(() -> main.findViewById(R.id.llShield).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aWordReadAloudIsScoredAndLightsTheFirstStar() throws Exception {
        openWordList();
        main.findViewById(R.id.btStudy).performClick();
        page("WordMain");
        next("WordRead");
        readAloud();
        assertTrue(text(R.id.tvScore).startsWith("得分："));
        assertTrue(MainApp.currentBook.currentUnit.m_wordlist.get(0).readLevel >= 3);
        assertEquals(R.drawable.ic_star_on, shadowOf(((android.widget.ImageView) main.findViewById(R.id.ivStar1)).getDrawable()).getCreatedFromResId());
        AppHost.runUntil(() -> backend.wordResults.containsKey("5001"));
        assertTrue(backend.wordResults.get("5001").get("readscore").getAsInt() >= 60);
    }

    /** From the word list, the word at that row, through its card and reading to its spelling. */
    void spell(int word) throws Exception {
        openWordList();
        ((ListView) main.findViewById(R.id.lvWords)).performItemClick(null, word, word);
        page("WordMain");
        next("WordRead");
        next("WordWrite");
    }

    @Test
    public void aSpellingWordWhoseSoundCannotBeReadIsNotPlayed() throws Exception {
        spell(0);
        com.nordetor.mjxgnyytbx.columns.word.WordWrite write = (com.nordetor.mjxgnyytbx.columns.word.WordWrite) main.fragmentState;
        View sound = main.findViewById(R.id.ivAudio0);
        AppHost.runUntil(() -> sound.getTag() != null);
        AppHost.unreadable((String) sound.getTag(), write.mediaPlayer);
        sound.performClick();
        assertTrue(!write.mediaPlayer.isPlaying());
    }

    /** Taps the letter tile with that letter. */
    void type(String letters) {
        android.view.ViewGroup rows = main.findViewById(R.id.llLetters);
        for (char letter : letters.toCharArray()) {
            for (int r = 0; r < rows.getChildCount(); r++) {
                android.view.ViewGroup row = (android.view.ViewGroup) rows.getChildAt(r);
                for (int i = 0; i < row.getChildCount(); i++)
                    if (((TextView) row.getChildAt(i)).getText().toString().equals(String.valueOf(letter))) touch(row.getChildAt(i));
            }
        }
    }

    int drawable(int id) {
        return shadowOf(((android.widget.ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aWrongSpellingScoresLowAndTheRightOneFullMarks() throws Exception {
        spell(0);
        assertEquals("_ _ _ _ _ ", text(R.id.tvWorden));
        type("ppppp");
        touch(main.findViewById(R.id.btOK));
        // two letters of five right, in five taps
        assertEquals("得分：40.0", text(R.id.tvScore));
        android.text.Spanned typed = (android.text.Spanned) ((TextView) main.findViewById(R.id.tvWorden)).getText();
        assertEquals(android.graphics.Color.RED, typed.getSpans(0, 1, android.text.style.ForegroundColorSpan.class)[0].getForegroundColor());
        assertEquals(R.drawable.ic_star_off, drawable(R.id.ivStar2));
        AppHost.runUntil(() -> backend.wordResults.containsKey("5001") && backend.wordResults.get("5001").get("writescore").getAsInt() == 400);
        // the list fetched again (as at the next start) has the level that the page gave 40 points
        MainApp.currentBook.currentUnit.m_wordlist.clear();
        main.onSupportNavigateUp();
        page("WordList");
        AppHost.runUntil(() -> MainApp.currentBook.currentUnit.m_wordlist.size() == 3);
        assertEquals(1, MainApp.currentBook.currentUnit.m_wordlist.get(0).writeLevel);
        ((ListView) main.findViewById(R.id.lvWords)).performItemClick(null, 0, 0);
        page("WordMain");
        next("WordRead");
        next("WordWrite");
        type("apple");
        touch(main.findViewById(R.id.btOK));
        assertEquals("得分：100.0", text(R.id.tvScore));
        assertEquals(R.drawable.ic_star_on, drawable(R.id.ivStar2));
        AppHost.runUntil(() -> backend.wordResults.containsKey("5001") && backend.wordResults.get("5001").get("writescore").getAsInt() == 1000);
    }

    @Test
    public void theExercisesRefuseNoChoiceAndMarkAWrongOne() throws Exception {
        spell(0);
        next("WordExercise1");
        android.view.ViewGroup options = main.findViewById(R.id.llItems);
        assertEquals("B. bag", ((TextView) options.getChildAt(1)).getText().toString());
        main.findViewById(R.id.btNxt).performClick();
        assertEquals("请选择正确选项。", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        touch(options.getChildAt(1));
        assertEquals(R.drawable.ic_wrong, shadowOf(((TextView) options.getChildAt(1)).getCompoundDrawables()[0]).getCreatedFromResId());
        touch(options.getChildAt(0));
        // right at the second try: 60 + 40 * 1 / 2
        next("WordExercise2");
        assertEquals(800, MainApp.currentBook.currentUnit.m_wordlist.get(0).useScore1);
        assertEquals(4, MainApp.currentBook.currentUnit.m_wordlist.get(0).useLevel1);
        android.view.ViewGroup pictures = (android.view.ViewGroup) ((android.view.ViewGroup) main.findViewById(R.id.llQuestions)).getChildAt(0);
        touch(pictures.getChildAt(0));
        next("WordMain");
        assertEquals(1000, MainApp.currentBook.currentUnit.m_wordlist.get(0).useScore2);
        assertEquals("bag", text(R.id.tvWorden));
    }

    @Test
    public void theLastWordEndsTheRoundWithTheUnitsResults() throws Exception {
        openWordList();
        ((ListView) main.findViewById(R.id.lvWords)).performItemClick(null, 2, 2);
        page("WordMain");
        next("WordRead");
        readAloud();
        next("WordWrite");
        type("cat");
        touch(main.findViewById(R.id.btOK));
        assertEquals("结束", text(R.id.btNxt));
        next("WordFinish");
        assertTrue(text(R.id.tvResult).startsWith("本单元共3个单词，已掌握1个。"));
        // one scale: a voiced reading (6 of 10 or more) of one word of three, and its full-marks spelling
        java.util.regex.Matcher read = java.util.regex.Pattern.compile("读音(\\d+)分，拼写33分").matcher(text(R.id.tvResult));
        assertTrue(read.find() && Integer.parseInt(read.group(1)) >= 20);
        main.onSupportNavigateUp();
        page("WordList");
    }
}

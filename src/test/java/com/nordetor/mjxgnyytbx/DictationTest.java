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

/** The dictation column (听写助手), from the home grid. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DictationTest extends OnBookTest {
    void openUnits() throws Exception {
        StartTest.openColumn(main, "听写助手");
        page("DictationUnit");
        AppHost.runUntil(() -> ((ListView) main.findViewById(R.id.lvUnitlist)).getAdapter() != null);
    }

    /** The first unit, then the dictation of that button. */
    void open(int button, String page, int list) throws Exception {
        openUnits();
        ((ListView) main.findViewById(R.id.lvUnitlist)).performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        page(page);
        AppHost.runUntil(() -> ((ListView) main.findViewById(list)).getAdapter() != null);
    }

    @Test
    public void aFreeUnitOffersTheFourDictationsAndALockedOneAsksToBuy() throws Exception {
        openUnits();
        ListView units = main.findViewById(R.id.lvUnitlist);
        assertEquals(2, units.getAdapter().getCount());
        units.performItemClick(null, 1, 1);
        asksToBuy();
        units.performItemClick(null, 0, 0);
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.llText).getVisibility());
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.llWord).getVisibility());
        ShadowDialog.getLatestDialog().findViewById(R.id.btTextPaper).performClick();
        page("DTTextPaper");
    }

    void idle(long millis) {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    @Test
    public void paperTextDictationRepeatsEachSentenceWithItsIntervalThenMovesOn() throws Exception {
        open(R.id.btTextPaper, "DTTextPaper", R.id.lvTextlist);
        com.nordetor.mjxgnyytbx.columns.tingxie.DtTextPaper paper = (com.nordetor.mjxgnyytbx.columns.tingxie.DtTextPaper) main.fragmentState;
        ListView sentences = main.findViewById(R.id.lvTextlist);
        assertEquals(2, sentences.getAdapter().getCount());
        ((android.widget.SeekBar) main.findViewById(R.id.sbRepeat)).setProgress(1);
        ((android.widget.SeekBar) main.findViewById(R.id.sbInterval)).setProgress(2);
        sentences.performItemClick(null, 0, 0);
        // a sentence plays for its 1.5 s span, then waits the 2 s interval before playing again
        idle(3600);
        assertEquals(0, paper.mCurItem.position);
        assertEquals(1, paper.mRepeat);
        idle(3500);
        assertEquals(1, paper.mCurItem.position);
        assertEquals(0, paper.mRepeat);
    }

    @Test
    public void aSentenceWhoseSoundCouldNotBeReadIsReadAgainWhenPlayedAgain() throws Exception {
        open(R.id.btTextOnline, "DTTextOnline", R.id.lvTextlist);
        com.nordetor.mjxgnyytbx.columns.tingxie.DtTextOnline online = (com.nordetor.mjxgnyytbx.columns.tingxie.DtTextOnline) main.fragmentState;
        String sound = online.audioPath + MainApp.currentBook.currentUnit.m_dttextlist.get(0).audioFile;
        AppHost.unreadable(sound, online.mediaPlayer);
        ListView sentences = main.findViewById(R.id.lvTextlist);
        sentences.performItemClick(null, 0, 0);
        sentences.performItemClick(null, 0, 0);
        assertEquals(0, online.currentItem.position);
    }

    @Test
    public void aUnitWhoseDictationDataDidNotComeCanStillBeReordered() throws Exception {
        backend.data.getAsJsonObject("/v3/diandu2/dictationtext").getAsJsonObject("answers").add("101", com.google.gson.JsonNull.INSTANCE);
        backend.data.getAsJsonObject("/v3/bookdata/dictationword").getAsJsonObject("answers").add("101", com.google.gson.JsonNull.INSTANCE);
        openUnits();
        ((ListView) main.findViewById(R.id.lvUnitlist)).performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btTextPaper).performClick();
        for (String page : new String[] {"DTTextPaper", "DTTextOnline", "DTWordPaper", "DTWordOnline"}) {
            if (!page.equals("DTTextPaper")) main.navController.navigate(main.getResources().getIdentifier("id_" + page.toLowerCase(), "id", main.getPackageName()), null, null);
            page(page);
            main.findViewById(R.id.swOrder).performClick();
            idle(100);
        }
    }

    @Test
    public void paperWordDictationListsTheWordTypesChosen() throws Exception {
        open(R.id.btWordPaper, "DTWordPaper", R.id.lvWordlist);
        ListView words = main.findViewById(R.id.lvWordlist);
        // "dog" is of type 2, which no dictation chooses
        assertEquals(3, words.getAdapter().getCount());
        words.performItemClick(null, 2, 2);
        assertEquals("cat", ((com.nordetor.mjxgnyytbx.columns.tingxie.DtWordPaper) main.fragmentState).currentItem.word);
    }

    @Test
    public void onlineTextDictationGivesABlankForEachCharacterOfTheSentence() throws Exception {
        open(R.id.btTextOnline, "DTTextOnline", R.id.lvTextlist);
        ((ListView) main.findViewById(R.id.lvTextlist)).performItemClick(null, 1, 1);
        assertEquals("Nice to meet you.".length(), text(R.id.tvWorden).length());
        assertTrue(text(R.id.tvWorden).startsWith("_"));
    }

    @Test
    public void onlineWordDictationFillsTheBlanksFromTheLetterTiles() throws Exception {
        open(R.id.btWordOnline, "DTWordOnline", R.id.lvWordlist);
        ((ListView) main.findViewById(R.id.lvWordlist)).performItemClick(null, 0, 0);
        assertEquals("_ _ _ _ _ ", text(R.id.tvWorden));
        typeOn((ViewGroup) main.findViewById(R.id.llLetters), "ap");
        assertEquals("a p _ _ _ ", text(R.id.tvWorden));
    }

    /** Taps the letter tiles of the text, one a letter. */
    static void typeOn(ViewGroup rows, String letters) {
        for (char letter : letters.toCharArray())
            for (int r = 0; r < rows.getChildCount(); r++) {
                ViewGroup row = (ViewGroup) rows.getChildAt(r);
                for (int i = 0; i < row.getChildCount(); i++)
                    if (((TextView) row.getChildAt(i)).getText().toString().equals(String.valueOf(letter))) WordTest.touch(row.getChildAt(i));
            }
    }
}

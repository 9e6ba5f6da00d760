package com.nordetor.mjxgnyytbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.nordetor.mjxgnyytbx.columns.rhyme.rhymeMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Rhymes (经典童谣), textbook reading (课文详解) and dialogue reading (课文点读), from the home grid. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PlayerWithSpeed.class)
public class ReadingTest extends OnBookTest {
    /** A tap that asks to buy, and the prompt closed. */
    void asksToBuy(ListView list, int row) {
        list.performItemClick(null, row, row);
        asksToBuy();
    }

    @Test
    public void rhymeUnitsAndSectionsOpenTheFreeOnesAndAskToBuyTheRest() throws Exception {
        StartTest.openColumn(main, "经典童谣");
        page("RhymeHome");
        ListView units = list(R.id.lvUnitlist);
        // the last unit of the rhyme book is left out
        assertEquals(2, units.getAdapter().getCount());
        asksToBuy(units, 1);
        units.performItemClick(null, 0, 0);
        page("RhymeList");
        ListView rhymes = list(R.id.lvSectionlist);
        assertEquals(2, rhymes.getAdapter().getCount());
        // only the first is free
        asksToBuy(rhymes, 1);
        rhymes.performItemClick(null, 0, 0);
        page("RhymeMain");
        rhymeMain rhyme = (rhymeMain) main.fragmentState;
        AppHost.runUntil(() -> rhyme.itemCount == 2);
        assertEquals("http://books.example/media/twinkle.mp4&filename=twinkle.mp4", rhyme.videoView.videoPath);
    }

    @Test
    public void aRhymesLineIsReadAloudAndScored() throws Exception {
        StartTest.openColumn(main, "经典童谣");
        page("RhymeHome");
        list(R.id.lvUnitlist).performItemClick(null, 0, 0);
        page("RhymeList");
        list(R.id.lvSectionlist).performItemClick(null, 0, 0);
        page("RhymeMain");
        rhymeMain rhyme = (rhymeMain) main.fragmentState;
        AppHost.runUntil(() -> rhyme.itemCount == 2);
        VideoTest.prepare(rhyme.videoView, 8000);
        assertTrue(main.findViewById(R.id.btPronun).isShown());
        main.findViewById(R.id.btPronun).performClick();
        assertTrue(main.findViewById(R.id.llRecord).isShown());
        ((ListView) main.findViewById(R.id.lvTracklist)).performItemClick(null, 1, 1);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        AppHost.speak();
        main.findViewById(R.id.llRecord).performClick();
        AppHost.runUntil(() -> rhyme.videoItems.get(1).score >= 0);
        assertEquals(R.drawable.ic_shield_full_d, shadowOf(rhyme.shieldImage1.getDrawable()).getCreatedFromResId());
        // settings: English only
        main.findViewById(R.id.btSettings).performClick();
        android.app.Dialog settings = ShadowDialog.getLatestDialog();
        ((android.widget.RadioButton) settings.findViewById(R.id.rbEn)).setChecked(true);
        settings.findViewById(R.id.btOK).performClick();
        assertEquals(1, rhyme.videoItems.get(0).type);
        main.findViewById(R.id.btFullScreen).performClick();
        assertEquals(rhyme.videoView.videoPath, shadowOf(main).getNextStartedActivity().getStringExtra("url"));
    }

    /** The free textbook unit opened, its sentences in and their audio fetched. */
    com.nordetor.mjxgnyytbx.columns.textbook.TextbookMain openText() throws Exception {
        StartTest.openColumn(main, "课文详解");
        page("TextbookUnit");
        android.widget.GridView units = main.findViewById(R.id.gvUnitlist);
        AppHost.runUntil(() -> units.getAdapter() != null);
        assertEquals(2, units.getAdapter().getCount());
        units.performItemClick(null, 1, 1);
        asksToBuy();
        units.performItemClick(null, 0, 0);
        page("TextbookMain");
        return (com.nordetor.mjxgnyytbx.columns.textbook.TextbookMain) main.fragmentState;
    }

    @Test
    public void aTextIsReadSentenceBySentenceAndSectionBySection() throws Exception {
        com.nordetor.mjxgnyytbx.columns.textbook.TextbookMain text = openText();
        ListView sentences = list(R.id.lvSentancelist);
        assertEquals(2, sentences.getAdapter().getCount());
        assertEquals("Part A", ((TextView) main.findViewById(R.id.tvSectionTitle)).getText().toString());
        sentences.performItemClick(null, 0, 0);
        assertTrue(text.mediaPlayer.isPlaying());
        // the span's length, and reading on to the next sentence after the reading time
        assertEquals("0:00.400", ((TextView) main.findViewById(R.id.tvEnd)).getText().toString());
        AppHost.runUntil(() -> text.currentIndex == 1 && text.mediaPlayer.isPlaying());
        assertEquals(400, text.mediaPlayer.getCurrentPosition() / 100 * 100);
        main.findViewById(R.id.btNextSection).performClick();
        assertEquals("Part B", ((TextView) main.findViewById(R.id.tvSectionTitle)).getText().toString());
        assertEquals(1, sentences.getAdapter().getCount());
        main.findViewById(R.id.btPreSection).performClick();
        assertEquals("Part A", ((TextView) main.findViewById(R.id.tvSectionTitle)).getText().toString());
        assertEquals(2, sentences.getAdapter().getCount());
    }

    @Test
    public void aTextsSentenceIsRecordedAndScoredAndTheSettingsKept() throws Exception {
        com.nordetor.mjxgnyytbx.columns.textbook.TextbookMain text = openText();
        ListView sentences = list(R.id.lvSentancelist);
        main.findViewById(R.id.btPronun).performClick();
        sentences.performItemClick(null, 0, 0);
        assertEquals("Hello!", ((TextView) main.findViewById(R.id.tvPronunText)).getText().toString());
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        AppHost.speak();
        main.findViewById(R.id.llRecord).performClick();
        textdata.Sentence hello = (textdata.Sentence) sentences.getAdapter().getItem(0);
        AppHost.runUntil(() -> hello.shieldCount >= 0);
        assertEquals(R.drawable.ic_shield_full_d, shadowOf(text.shieldIcon1.getDrawable()).getCreatedFromResId());
        // the own recording plays back
        main.findViewById(R.id.llPlayrecord).performClick();
        assertTrue(text.currentAudioPath.endsWith("_1001.wav"));
        main.findViewById(R.id.btSettings).performClick();
        android.app.Dialog settings = ShadowDialog.getLatestDialog();
        // as wide as the app's other settings dialogs
        assertEquals((int) (com.nordetor.mjxgnyytbx.application.MainApp.screenWidth * 0.88), settings.getWindow().getAttributes().width);
        ((android.widget.RadioButton) settings.findViewById(R.id.rbEn)).setChecked(true);
        settings.findViewById(R.id.btOK).performClick();
        assertEquals(1, main.getSharedPreferences("YSMJFiles", 0).getInt("ShowTextMode", 0));
        assertEquals(1, hello.showTextMode);
    }

    /** The free unit's dialogue opened: its audio fetched and the lines played on by themselves. */
    com.nordetor.mjxgnyytbx.columns.diandu.DianduMain openDialogue() throws Exception {
        StartTest.openColumn(main, "课文点读");
        page("DianduUnit");
        ListView units = list(R.id.lvUnitlist);
        assertEquals(2, units.getAdapter().getCount());
        asksToBuy(units, 1);
        units.performItemClick(null, 0, 0);
        page("DianduSection");
        list(R.id.lvSectionlist).performItemClick(null, 0, 0);
        page("DianduMain");
        return (com.nordetor.mjxgnyytbx.columns.diandu.DianduMain) main.fragmentState;
    }

    @Test
    public void theDialoguePageOpensEmptyWhenNoUnitIsChosen() throws Exception {
        // as after the app was restored without its book's choices
        com.nordetor.mjxgnyytbx.application.MainApp.currentBook.currentUnit = null;
        main.navController.navigate(R.id.id_diandumain, null, null);
        page("DianduMain");
    }

    @Test
    public void aDialogueIsPlayedLineByLineAndItsSettingsKept() throws Exception {
        com.nordetor.mjxgnyytbx.columns.diandu.DianduMain dialogue = openDialogue();
        assertEquals("Amy; Mike; ", ((TextView) main.findViewById(R.id.tvSectionRole)).getText().toString());
        // reading all: the first line, then the next comes by itself
        AppHost.runUntil(() -> dialogue.section.dialogdatalist.size() == 2 && dialogue.currentItem.index == 1);
        // one line again and again
        ((android.widget.RadioButton) main.findViewById(R.id.rbRecycleOne)).setChecked(true);
        ((ListView) main.findViewById(R.id.lvContent)).performItemClick(null, 0, 0);
        AppHost.runUntil(() -> dialogue.playbackTimer != null && dialogue.currentItem.index == 0);
        Object first = dialogue.playbackTimer;
        AppHost.runUntil(() -> dialogue.playbackTimer != first && dialogue.currentItem.index == 0);
        main.findViewById(R.id.btSetting).performClick();
        android.app.Dialog settings = ShadowDialog.getLatestDialog();
        ((android.widget.RadioButton) settings.findViewById(R.id.rbEn)).setChecked(true);
        settings.findViewById(R.id.btOK).performClick();
        assertEquals(1, main.getSharedPreferences("YSMJFiles", 0).getInt("Diandu2ShowCN", 0));
        assertEquals(1, dialogue.showCnMode);
    }

    static int star(android.app.Dialog dialog, int id) {
        return shadowOf(((android.widget.ImageView) dialog.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aRoleIsChosenAndItsLineRecordedAndScored() throws Exception {
        com.nordetor.mjxgnyytbx.columns.diandu.DianduMain dialogue = openDialogue();
        AppHost.runUntil(() -> dialogue.section.dialogdatalist.size() == 2);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        main.findViewById(R.id.btRecord).performClick();
        android.app.Dialog roles = ShadowDialog.getLatestDialog();
        assertEquals(2, ((ListView) roles.findViewById(R.id.lvRoles)).getAdapter().getCount());
        ((android.widget.CheckBox) roles.findViewById(R.id.cbSelectAll)).setChecked(true);
        roles.findViewById(R.id.btOK).performClick();
        AppHost.runUntil(() -> "All".equals(dialogue.currentRole));
        assertEquals(1, dialogue.section.dialogdatalist.get(0).recordState);
        // the line's record dialog: recorded, scored, and on closing the line is the user's
        ListView lines = main.findViewById(R.id.lvContent);
        lines.getAdapter().getView(0, null, lines).findViewById(R.id.llUserRecord).performClick();
        android.app.Dialog record = ShadowDialog.getLatestDialog();
        // silence lights no star, a voice all three
        record.findViewById(R.id.ivRecord).performClick();
        AppHost.runUntil(() -> ((TextView) record.findViewById(R.id.tvScore)).getText().toString().startsWith("得分："));
        assertEquals(R.drawable.ic_star_off, star(record, R.id.ivscorestar1));
        // once the recording has played back
        AppHost.runUntil(() -> ((TextView) record.findViewById(R.id.tvRecordText)).getText().toString().startsWith("点击录音"));
        AppHost.speak();
        record.findViewById(R.id.ivRecord).performClick();
        Thread.sleep(2000); // the line's two seconds, spoken
        AppHost.runUntil(() -> star(record, R.id.ivscorestar3) == R.drawable.ic_star_on2);
        record.dismiss();
        com.nordetor.mjxgnyytbx.columns.diandu.DianduMain.DianduDialogLine amy = dialogue.section.dialogdatalist.get(0);
        AppHost.runUntil(() -> amy.side == 0);
        assertEquals(2, amy.recordState);
    }
}

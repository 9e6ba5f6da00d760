package com.nordetor.mjxgnyytbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.nordetor.mjxgnyytbx.application.MainApp;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The dictionary and the word book, from the home screen's shortcut bar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DictionaryTest extends OnBookTest {
    /** The text of every line of the entry's sections. */
    String sections() {
        StringBuilder all = new StringBuilder();
        LinearLayout boxes = main.findViewById(R.id.llDef);
        for (int i = 0; i < boxes.getChildCount(); i++) {
            LinearLayout box = (LinearLayout) boxes.getChildAt(i);
            for (int j = 0; j < box.getChildCount(); j++) all.append(((TextView) box.getChildAt(j)).getText()).append('\n');
        }
        return all.toString();
    }

    void lookUp(String word) {
        ((EditText) main.findViewById(R.id.edInput)).setText(word);
        main.findViewById(R.id.btQuery).performClick();
    }

    void openDictionary() throws Exception {
        main.findViewById(R.id.llDictionary).performClick();
        AppHost.runUntil(() -> "Dictionary".equals(main.fragmentState.text));
    }

    @Test
    public void anEnglishWordIsLookedUpAndAddedToTheWordBook() throws Exception {
        openDictionary();
        lookUp("apple");
        AppHost.runUntil(() -> text(R.id.tvWord).equals("apple 美: /ˈæpl/  英:/ˈæpl/"));
        assertTrue(sections().contains("【释义】\nn. 苹果\nn. 苹果树"));
        assertTrue(sections().contains("I eat an apple.\n我吃一个苹果。"));
        // the word's audio is fetched and played at once
        AppHost.runUntil(() -> new File(MainApp.filesDirPath + "/book1/audio/apple.mp3").length() > 0 && main.findViewById(R.id.tvWord).getTag() != null);
        main.findViewById(R.id.btAddword).performClick();
        AppHost.runUntil(() -> "添加单词“apple”成功。".equals(ShadowToast.getTextOfLatestToast()));

        main.onSupportNavigateUp();
        AppHost.runUntil(() -> "HOME".equals(main.fragmentState.text));
        main.findViewById(R.id.llWordBook).performClick();
        AppHost.runUntil(() -> "WordBook".equals(main.fragmentState.text) && ((ListView) main.findViewById(R.id.lvWords)).getAdapter() != null);
        ListView words = main.findViewById(R.id.lvWords);
        assertEquals(1, words.getAdapter().getCount());
        View row = words.getAdapter().getView(0, null, words);
        assertEquals("apple", ((TextView) row.findViewById(R.id.tvWord)).getText().toString());
        assertEquals("单词本（1/1页）", text(R.id.tvTitle));
        // 学习 opens the word card on the word book's first word
        main.findViewById(R.id.btStudy).performClick();
        AppHost.runUntil(() -> "WordMain".equals(main.fragmentState.text));
        assertEquals("apple", text(R.id.tvWorden));
        assertEquals("单词本（第1/1个）", text(R.id.tvTitle));
    }

    @Test
    public void aChineseWordIsTranslatedWithExamplesAndSpoken() throws Exception {
        openDictionary();
        lookUp("苹果");
        AppHost.runUntil(() -> sections().contains("I eat an apple."));
        assertEquals("苹果", text(R.id.tvWord));
        assertTrue(sections().contains("【释义】\nn. apple"));
        assertTrue(sections().contains("【近义词】\n苹果树;"));
        // the translation is spoken into the book's audio folder
        AppHost.runUntil(() -> new File(MainApp.filesDirPath + "/book1/audio").listFiles().length > 0);
        assertEquals(View.GONE, main.findViewById(R.id.btAddword).getVisibility());
    }

    @Test
    public void anUnknownWordIsNotFoundAndAnEmptyInputAsksNothing() throws Exception {
        openDictionary();
        lookUp("qwzx");
        AppHost.runUntil(() -> text(R.id.tvWord).equals("qwzx  抱歉，没有查到这个单词。"));
        String asked = ((com.nordetor.mjxgnyytbx.columns.Dictionary) main.fragmentState).pendingRequest;
        lookUp("  ");
        assertEquals(asked, ((com.nordetor.mjxgnyytbx.columns.Dictionary) main.fragmentState).pendingRequest);
    }

    @Test
    public void theWordBookShowsTwentyWordsAPage() throws Exception {
        JsonArray apple = backend.data.getAsJsonObject("words").getAsJsonArray("5001");
        for (int i = 0; i < 25; i++) {
            JsonArray row = apple.deepCopy();
            row.set(0, new com.google.gson.JsonPrimitive(6000 + i));
            row.set(2, new com.google.gson.JsonPrimitive("word" + i));
            backend.wordBook.add(row);
        }
        main.findViewById(R.id.llWordBook).performClick();
        AppHost.runUntil(() -> "WordBook".equals(main.fragmentState.text) && ((ListView) main.findViewById(R.id.lvWords)).getAdapter() != null && main.fragmentState.popupWindow == null);
        ListView words = main.findViewById(R.id.lvWords);
        assertEquals(20, words.getAdapter().getCount());
        assertEquals("单词本（1/2页）", text(R.id.tvTitle));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.tvPrepage).getVisibility());
        main.findViewById(R.id.tvNxtpage).performClick();
        AppHost.runUntil(() -> words.getAdapter().getCount() == 5);
        assertEquals("单词本（2/2页）", text(R.id.tvTitle));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.tvNxtpage).getVisibility());
        View row = words.getAdapter().getView(4, null, words);
        assertEquals("word24", ((TextView) row.findViewById(R.id.tvWord)).getText().toString());
        // a word's audio plays from its play icon
        row.findViewById(R.id.ivclickplay).performClick();
        assertTrue(shadowOf(((com.nordetor.mjxgnyytbx.columns.danci.WordBook) main.fragmentState).mediaPlayer).isReallyPlaying());
    }
}

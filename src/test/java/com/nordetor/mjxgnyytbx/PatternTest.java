package com.nordetor.mjxgnyytbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.nordetor.mjxgnyytbx.application.MainApp;

/** Key sentences (重点句型) and notes (学霸笔记), from the home grid. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PatternTest extends OnBookTest {
    /** The unit list of the column, then the first unit. */
    void openUnit(String column, String units, String unit) throws Exception {
        StartTest.openColumn(main, column);
        page(units);
        ListView list = list(R.id.lvUnitlist);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);
        asksToBuy();
        list.performItemClick(null, 0, 0);
        page(unit);
    }

    @Test
    public void aKeySentenceIsShownReadAloudAndScored() throws Exception {
        openUnit("重点句型", "PatternUnit", "PatternList");
        ListView sentences = list(R.id.lvSectionlist);
        assertEquals(2, sentences.getAdapter().getCount());
        sentences.performItemClick(null, 0, 0);
        page("PatternMain");
        assertEquals("What's this? It's a cat.", text(R.id.tvWorden));
        assertEquals("这是什么？这是一只猫。", text(R.id.tvWordcn));
        // recording time: 2 s and one more for each 12 letters
        assertEquals("点击录音，4秒后自动结束", text(R.id.tvRecordText));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        AppHost.speak();
        main.findViewById(R.id.rlRecord).performClick();
        // the score's comment, and the recording played back
        AppHost.runUntil(() -> text(R.id.tvComment).length() > 0);
        com.nordetor.mjxgnyytbx.columns.pattern.patternMain pattern = (com.nordetor.mjxgnyytbx.columns.pattern.patternMain) main.fragmentState;
        AppHost.runUntil(() -> pattern.lastClickedId == R.id.rlPlayRecord && pattern.mediaPlayer.isPlaying());
        // a sentence without a video to follow goes straight on to the next
        go(R.id.btNxt, "PatternMain");
        assertEquals("Hello! How are you?", text(R.id.tvWorden));
    }

    @Test
    public void aSentenceWhoseSoundCannotBeReadIsNotPlayed() throws Exception {
        openUnit("重点句型", "PatternUnit", "PatternList");
        list(R.id.lvSectionlist).performItemClick(null, 0, 0);
        page("PatternMain");
        com.nordetor.mjxgnyytbx.columns.pattern.patternMain pattern = (com.nordetor.mjxgnyytbx.columns.pattern.patternMain) main.fragmentState;
        String sound = (String) main.findViewById(R.id.ivAudio0).getTag();
        AppHost.unreadable(sound, pattern.mediaPlayer);
        main.findViewById(R.id.ivAudio0).performClick();
        assertEquals(0, pattern.recordState);
        assertTrue(!pattern.mediaPlayer.isPlaying());
    }

    @Test
    public void aSentenceWithAVideoIsFollowedThenTheNextOneComes() throws Exception {
        openUnit("重点句型", "PatternUnit", "PatternList");
        list(R.id.lvSectionlist).performItemClick(null, 1, 1);
        page("PatternMain");
        go(R.id.btNxt, "PatternFollow");
        com.nordetor.mjxgnyytbx.columns.pattern.patternFollow follow = (com.nordetor.mjxgnyytbx.columns.pattern.patternFollow) main.fragmentState;
        assertEquals("http://books.example/media/hello.mp4&filename=hello.mp4", shadowOf(follow.videoView).getVideoPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        AppHost.speak();
        main.findViewById(R.id.rlRecord).performClick();
        AppHost.runUntil(() -> text(R.id.tvScore).startsWith("得分："));
        go(R.id.btNxt, "PatternList");
    }

    @Test
    public void notesOfAUnitOpenOneByOne() throws Exception {
        openUnit("学霸笔记", "NotesUnit", "NotesList");
        ListView notes = list(R.id.lvSectionlist);
        assertEquals(2, notes.getAdapter().getCount());
        notes.performItemClick(null, 0, 0);
        page("NotesMain");
        assertEquals("问候语", text(R.id.tvTitle));
        main.findViewById(R.id.btNext).performClick();
        assertEquals("名词复数", text(R.id.tvTitle));
        // after the last note, back to the list
        go(R.id.btNext, "NotesList");
    }

    @Test
    public void aNotesPictureKeptOnTheDeviceIsShownFromThere() throws Exception {
        backend.data.getAsJsonObject("/v3/bookdata/XBNotes").getAsJsonObject("answers").add("101", com.google.gson.JsonParser.parseString("[[\"图\", \"<p><img src=\\\"http://books.example/media/cat.png\\\"/></p>\"], [\"名词复数\", \"\"]]"));
        java.io.File kept = new java.io.File(MainApp.filesDirPath + "/book" + MainApp.currentBook.curBook + "/Notes/cat.png");
        kept.getParentFile().mkdirs();
        java.nio.file.Files.write(kept.toPath(), new byte[] {1});
        openUnit("学霸笔记", "NotesUnit", "NotesList");
        list(R.id.lvSectionlist).performItemClick(null, 0, 0);
        page("NotesMain");
        android.webkit.WebView page = main.findViewById(R.id.wvText);
        org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(page).getLastLoadDataWithBaseURL();
        assertTrue(loaded.data.contains("file:///" + kept.getPath()));
        // a page of the note folder, allowed to read its files, can show the picture
        assertTrue(loaded.baseUrl.startsWith("file:///"));
        assertTrue(page.getSettings().getAllowFileAccess());
    }

    @Test
    public void wordVideosListAndPlayInThePortraitPlayer() throws Exception {
        // nothing in the app opens them; the navigation graph has them
        main.navController.navigate(R.id.id_wordvideounit, null, null);
        page("WordvideoUnit");
        ListView units = list(R.id.lvUnitlist);
        assertEquals(2, units.getAdapter().getCount());
        units.performItemClick(null, 1, 1);
        asksToBuy();
        units.performItemClick(null, 0, 0);
        page("WordVideoList");
        ListView words = list(R.id.lvWords);
        assertEquals(2, words.getAdapter().getCount());
        words.performItemClick(null, 0, 0);
        android.content.Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("http://books.example/media/apple.mp4", intent.getStringExtra("url"));
        com.nordetor.mjxgnyytbx.columns.wordvideo.FilmPlayPortrait player = org.robolectric.Robolectric.buildActivity(com.nordetor.mjxgnyytbx.columns.wordvideo.FilmPlayPortrait.class, intent.putExtra("time", 2000)).setup().get();
        assertEquals("apple", ((TextView) player.findViewById(R.id.video_title)).getText().toString());
        android.media.MediaPlayer media = new android.media.MediaPlayer();
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource("video"), new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(8000, 0));
        media.setDataSource("video");
        media.prepare();
        shadowOf(player.videoView).setDuration(8000);
        shadowOf(player.videoView).getOnPreparedListener().onPrepared(media);
        assertEquals(2000, player.videoView.getCurrentPosition());
        player.findViewById(R.id.left_tv).performClick();
        assertEquals(2000, shadowOf(player).getResultCode());
    }
}

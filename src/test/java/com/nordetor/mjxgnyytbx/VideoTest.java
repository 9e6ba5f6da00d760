package com.nordetor.mjxgnyytbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.columns.song.songMain;
import com.nordetor.mjxgnyytbx.utilitis.CustomVideoView;

/** Videos and songs (视频学习) and lessons (干货课堂), from the home grid. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoTest extends OnBookTest {
    /** The device's player has the video ready, of that length. */
    static void prepare(CustomVideoView view, int millis) throws Exception {
        MediaPlayer player = new MediaPlayer();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("video"), new ShadowMediaPlayer.MediaInfo(millis, 0));
        player.setDataSource("video");
        player.prepare();
        shadowOf(view).setDuration(millis);
        shadowOf(view).getOnPreparedListener().onPrepared(player);
    }

    void openSong(int row) throws Exception {
        StartTest.openColumn(main, "视频学习");
        page("SongUnit");
        list(R.id.lvUnitlist).performItemClick(null, 0, 0);
        page("SongList");
        list(R.id.lvSectionlist).performItemClick(null, row, row);
    }

    void idle(long millis) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** The song page of the first unit's first video, its subtitles in and its video ready. */
    songMain playSong() throws Exception {
        openSong(0);
        page("SongMain");
        songMain song = (songMain) main.fragmentState;
        AppHost.runUntil(() -> song.songCount > 0);
        prepare(song.videoView, 8000);
        return song;
    }

    @Test
    public void aFreeUnitListsItsVideosAndLockedOnesAskToBuy() throws Exception {
        // the unit list asked again, the backend answering an error: its message, the waiting window closed, back leaves
        AppHost.runUntil(() -> MainApp.currentBook.units != null && MainApp.currentBook.units.size() == 2);
        backend.server.createContext("/v3/bookdata/allunit", exchange -> {
            byte[] error = "[1, \"服务器忙，请稍后再试。\"]".getBytes(java.nio.charset.StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, error.length);
            exchange.getResponseBody().write(error);
            exchange.close();
        });
        MainApp.currentBook.units.clear();
        StartTest.openColumn(main, "视频学习");
        page("SongUnit");
        assertEquals("服务器忙，请稍后再试。", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        page("HOME");
        // asked again, now answered
        backend.server.removeContext("/v3/bookdata/allunit");
        StartTest.openColumn(main, "视频学习");
        page("SongUnit");
        ListView units = list(R.id.lvUnitlist);
        assertEquals(2, units.getAdapter().getCount());
        units.performItemClick(null, 1, 1);
        asksToBuy();
        units.performItemClick(null, 0, 0);
        page("SongList");
        ListView videos = list(R.id.lvSectionlist);
        assertEquals(2, videos.getAdapter().getCount());
        View locked = videos.getAdapter().getView(1, null, videos);
        assertEquals(View.VISIBLE, locked.findViewById(R.id.ivLock).getVisibility());
        videos.performItemClick(null, 1, 1);
        asksToBuy();
        videos.performItemClick(null, 0, 0);
        page("SongMain");
        AppHost.runUntil(() -> ((songMain) main.fragmentState).songCount == 3);
        assertEquals("http://books.example/media/hello.mp4&filename=hello.mp4", shadowOf(((songMain) main.fragmentState).videoView).getVideoPath());
    }

    @Test
    public void aSentenceReadAloudIsScoredAndTheSettingsAndFullScreenOpen() throws Exception {
        songMain song = playSong();
        // reading: the sentence chosen, then recorded to its end and scored
        assertTrue(main.findViewById(R.id.btPronun).isShown());
        main.findViewById(R.id.btPronun).performClick();
        assertTrue(main.findViewById(R.id.llRecord).isShown());
        ((ListView) main.findViewById(R.id.lvTracklist)).performItemClick(null, 0, 0);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        AppHost.speak();
        main.findViewById(R.id.llRecord).performClick();
        AppHost.runUntil(() -> song.songItems.get(0).shieldLevel >= 0);
        assertTrue(Double.parseDouble(song.songItems.get(0).score) > 5);
        assertEquals(R.drawable.ic_shield_full_d, shadowOf(((android.widget.ImageView) main.findViewById(R.id.ivShield1)).getDrawable()).getCreatedFromResId());
        // and the recording plays back
        assertEquals(DataSource.toDataSource(song.songItems.get(0).filePath), shadowOf(song.audioPlayer).getDataSource());
        // settings: English only, kept
        main.findViewById(R.id.btSettings).performClick();
        android.app.Dialog settings = ShadowDialog.getLatestDialog();
        ((android.widget.RadioButton) settings.findViewById(R.id.rbEn)).setChecked(true);
        settings.findViewById(R.id.btOK).performClick();
        assertEquals(1, main.getSharedPreferences("YSMJFiles", 0).getInt("VideoShowTextMode", 0));
        assertEquals(1, song.showTextMode);
        // full screen, with the video's address
        main.findViewById(R.id.btFullScreen).performClick();
        android.content.Intent full = shadowOf(main).getNextStartedActivity();
        assertEquals(com.nordetor.mjxgnyytbx.columns.video.FilmPlayOnActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(song.videoView.videoPath, full.getStringExtra("url"));
    }

    @Test
    public void theFullScreenPlayerStartsAtTheTimeGivenAndHandsBackItsPosition() throws Exception {
        android.content.Intent intent = new android.content.Intent(main, com.nordetor.mjxgnyytbx.columns.video.FilmPlayOnActivity.class)
                .putExtra("url", "http://books.example/media/hello.mp4").putExtra("title", "Hello").putExtra("time", 3000);
        com.nordetor.mjxgnyytbx.columns.video.FilmPlayOnActivity player = org.robolectric.Robolectric.buildActivity(com.nordetor.mjxgnyytbx.columns.video.FilmPlayOnActivity.class, intent).setup().get();
        assertEquals("Hello", ((TextView) player.findViewById(R.id.video_title)).getText().toString());
        assertTrue(player.getSupportActionBar() == null);
        MediaPlayer media = new MediaPlayer();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("video"), new ShadowMediaPlayer.MediaInfo(8000, 0));
        media.setDataSource("video");
        media.prepare();
        shadowOf(player.videoView).setDuration(8000);
        shadowOf(player.videoView).getOnPreparedListener().onPrepared(media);
        assertEquals(3000, player.videoView.getCurrentPosition());
        player.findViewById(R.id.left_tv).performClick();
        assertTrue(player.isFinishing());
        assertEquals(3000, shadowOf(player).getResultCode());
        assertEquals(3000, shadowOf(player).getResultIntent().getIntExtra("result", 0));
    }

    /** The older video pages' unit list (opened through the graph), then the first unit's videos. */
    void openUnitVideos() throws Exception {
        main.navController.navigate(R.id.id_videounit, null, null);
        page("VideoUnit");
        list(R.id.lvUnitlist).performItemClick(null, 0, 0);
        page("VideoList");
    }

    /** The search page, and its findings for "song". */
    void searchForSong() throws Exception {
        main.navController.navigate(R.id.id_findvideo, null, null);
        page("FindVideo");
        ((TextView) main.findViewById(R.id.edInput)).setText("song");
        main.findViewById(R.id.btQuery).performClick();
        AppHost.runUntil(() -> ((ListView) main.findViewById(R.id.lvSectionlist)).getAdapter() != null);
    }

    @Test
    public void theOlderVideoPagesListPlayAndKeepFavourites() throws Exception {
        // nothing in the app opens them; the navigation graph has them
        openUnitVideos();
        list(R.id.lvSectionlist).performItemClick(null, 0, 0);
        page("VideoMain");
        com.nordetor.mjxgnyytbx.columns.video.videoMain video = (com.nordetor.mjxgnyytbx.columns.video.videoMain) main.fragmentState;
        AppHost.runUntil(() -> video.segments != null && video.segments.size() == 3);
        main.findViewById(R.id.btAddsong).performClick();
        AppHost.runUntil(() -> backend.favourites.size() == 1);
        main.navController.navigate(R.id.id_favoritelist, null, null);
        page("FavoriteList");
        assertEquals(1, list(R.id.lvSectionlist).getAdapter().getCount());
        searchForSong();
        assertEquals(1, ((ListView) main.findViewById(R.id.lvSectionlist)).getAdapter().getCount());
        // the rhyme book's star is not this book's: nothing found, and the tip says so
        ((TextView) main.findViewById(R.id.edInput)).setText("star");
        main.findViewById(R.id.btQuery).performClick();
        AppHost.runUntil(() -> main.findViewById(R.id.tvTips).isShown());
        assertEquals("没有找到相关的视频，请换个词再试。", text(R.id.tvTips));
    }

    @Test
    public void aSearchKeepsItsFindingsApartFromTheUnitsOwnVideos() throws Exception {
        openUnitVideos();
        assertEquals(2, list(R.id.lvSectionlist).getAdapter().getCount());
        searchForSong();
        // a video found plays, and back from it is the search
        list(R.id.lvSectionlist).performItemClick(null, 0, 0);
        page("VideoMain");
        main.onSupportNavigateUp();
        page("FindVideo");
        openUnitVideos();
        assertEquals(2, list(R.id.lvSectionlist).getAdapter().getCount());
    }

    void openLessons() throws Exception {
        StartTest.openColumn(main, "干货课堂");
        page("ClassUnit");
        AppHost.runUntil(() -> ((android.widget.GridView) main.findViewById(R.id.gvUnitlist)).getCount() > 0);
        ((android.widget.GridView) main.findViewById(R.id.gvUnitlist)).performItemClick(null, 0, 0);
        page("ClassList");
    }

    @Test
    public void aFreeUnitListsItsLessonsAndALockedLessonAsksToBuy() throws Exception {
        openLessons();
        ListView lessons = list(R.id.lvSectionlist);
        assertEquals(2, lessons.getAdapter().getCount());
        lessons.performItemClick(null, 1, 1);
        asksToBuy();
    }

    /** The first lesson playing: its audio (6 s), slides and its question at 2 s. */
    com.nordetor.mjxgnyytbx.columns.ganhuo.classMain playLesson() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://books.example/media/lesson1.mp3&filename=lesson1.mp3"), new ShadowMediaPlayer.MediaInfo(6000, 0));
        openLessons();
        list(R.id.lvSectionlist).performItemClick(null, 0, 0);
        page("ClassMain");
        return (com.nordetor.mjxgnyytbx.columns.ganhuo.classMain) main.fragmentState;
    }

    @Test
    public void aLessonStopsAtItsQuestionWhichMarksAWrongAnswerAndItsTabsShowItsTexts() throws Exception {
        com.nordetor.mjxgnyytbx.columns.ganhuo.classMain lesson = playLesson();
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        AppHost.runUntil(() -> ShadowDialog.getLatestDialog() != before);
        android.app.Dialog question = ShadowDialog.getLatestDialog();
        assertTrue(lesson.audioPlayer.getCurrentPosition() >= 2000);
        assertTrue(!lesson.audioPlayer.isPlaying());
        android.view.ViewGroup options = question.findViewById(R.id.llItems);
        WordTest.touch(options.getChildAt(1));
        assertEquals(R.drawable.gradual_lblue, shadowOf(options.getChildAt(1).getBackground()).getCreatedFromResId());
        // the chosen option is crossed and the answer keyed
        assertTrue(((TextView) options.getChildAt(1)).getCompoundDrawables()[0] != null);
        assertEquals(shadowOf(main.getDrawable(R.drawable.ic_wrong)).getCreatedFromResId(), shadowOf(((TextView) options.getChildAt(1)).getCompoundDrawables()[0]).getCreatedFromResId());
        assertEquals(shadowOf(main.getDrawable(R.drawable.ic_key_answer)).getCreatedFromResId(), shadowOf(((TextView) options.getChildAt(0)).getCompoundDrawables()[0]).getCreatedFromResId());
        question.findViewById(R.id.btBack).performClick();
        // back to the lesson where it stopped
        AppHost.runUntil(lesson.audioPlayer::isPlaying);
        // the lesson's introduction and its teacher's text in the second and third tabs
        com.google.android.material.tabs.TabLayout tabs = main.findViewById(R.id.tlTitle);
        tabs.getTabAt(1).select();
        assertTrue(text(R.id.tvInfo).contains("学习用英语打招呼。"));
        tabs.getTabAt(2).select();
        assertTrue(text(R.id.tvInfo).contains("王老师，小学英语教师。"));
    }

    @Test
    public void slidesComeAtTheirOwnTimesEvenOnOnePictureAndALessonWithoutSlidesPlaysOn() throws Exception {
        com.google.gson.JsonObject slides = backend.data.getAsJsonObject("/v3/Lesson/slide").getAsJsonObject("answers");
        slides.add("401", com.google.gson.JsonParser.parseString("[[1, 0.2, \"unit1.png\", \"http://books.example/media/unit1.png\"], [2, 0.8, \"unit1.png\", \"http://books.example/media/unit1.png\"], [3, 1.4, \"unit2.png\", \"http://books.example/media/unit2.png\"]]"));
        com.nordetor.mjxgnyytbx.columns.ganhuo.classMain lesson = playLesson();
        AppHost.runUntil(() -> lesson.slideList != null && lesson.slideList.size() == 3);
        assertEquals(800, lesson.slideList.get(1).time);
        AppHost.runUntil(() -> lesson.currentImagePath != null && lesson.currentImagePath.endsWith("unit2.png"));
        slides.add("401", new com.google.gson.JsonArray());
        ((ListView) main.findViewById(R.id.lvLessonlist)).performItemClick(null, 0, 0);
        AppHost.runUntil(() -> lesson.slideList.isEmpty() && lesson.audioPlayer.getCurrentPosition() > 1000);
    }

    @Test
    public void aLessonWhoseQuestionsHaveNotComeCanBeSkippedAndSoughtAndPausesWithTheApp() throws Exception {
        com.google.gson.JsonObject questions = backend.data.getAsJsonObject("/v3/Lesson/slideexer").getAsJsonObject("answers");
        questions.remove("401");
        com.nordetor.mjxgnyytbx.columns.ganhuo.classMain lesson = playLesson();
        AppHost.runUntil(() -> lesson.slideList != null && lesson.audioPlayer.getCurrentPosition() > 500);
        main.findViewById(R.id.ibtNext).performClick();
        android.widget.SeekBar seek = main.findViewById(R.id.sbVideo);
        android.widget.SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seek);
        seek.setProgress(3000);
        drag.onStopTrackingTouch(seek);
        // a question of pictures named fewer than their addresses
        questions.add("401", com.google.gson.JsonParser.parseString("[[1, 5, 6, \"Which is red?\", \"red.png\", \"http://books.example/media/unit1.png\\r\\nhttp://books.example/media/unit2.png\", \"0\", \"\", \"\", 0, \"\"]]"));
        ((ListView) main.findViewById(R.id.lvLessonlist)).performItemClick(null, 0, 0);
        AppHost.runUntil(() -> lesson.exerciseList != null && lesson.exerciseList.size() == 1 && lesson.audioPlayer.isPlaying());
        AppHost.followed.pause();
        assertTrue(!lesson.audioPlayer.isPlaying());
        AppHost.followed.resume();
        assertTrue(lesson.audioPlayer.isPlaying());
    }

    @Test
    public void theLessonGoesFullScreenAndComesBackWhereItWas() throws Exception {
        com.nordetor.mjxgnyytbx.columns.ganhuo.classMain lesson = playLesson();
        AppHost.runUntil(() -> main.findViewById(R.id.tvFullScreen).getVisibility() == View.VISIBLE && lesson.audioPlayer.getCurrentPosition() > 500);
        main.findViewById(R.id.tvFullScreen).performClick();
        android.content.Intent intent = shadowOf(main).getNextStartedActivity();
        int at = intent.getIntExtra("currenttime", 0);
        assertTrue(at > 500);
        com.nordetor.mjxgnyytbx.columns.ganhuo.FullScreenClass full = org.robolectric.Robolectric.buildActivity(com.nordetor.mjxgnyytbx.columns.ganhuo.FullScreenClass.class, intent).setup().get();
        assertEquals(2, full.slideList.size());
        assertTrue(full.getSupportActionBar() == null);
        full.findViewById(R.id.tvFullScreen).performClick();
        assertTrue(full.isFinishing());
        int back = shadowOf(full).getResultCode();
        assertTrue(back >= at);
        shadowOf(main).receiveResult(intent, back, null);
        assertTrue(lesson.audioPlayer.isPlaying());
        assertTrue(lesson.audioPlayer.getCurrentPosition() >= back);
    }

    @Test
    public void subtitlesFollowThePlayAndReadingStopsAtTheSentencesEnd() throws Exception {
        songMain song = playSong();
        // the sentence whose time has come is the one shown: 2.6 s is in the second (2.5-5 s)
        song.videoView.seekTo(2600);
        idle(100);
        assertEquals(1, song.currentIndex);
        song.videoView.seekTo(5100);
        idle(100);
        assertEquals(2, song.currentIndex);
        assertTrue(!song.sentencePaused);
        // reading: a sentence tapped plays from its start and stops where the next begins
        main.findViewById(R.id.btPronun).performClick();
        ((ListView) main.findViewById(R.id.lvTracklist)).performItemClick(null, 0, 0);
        assertEquals(0, song.videoView.getCurrentPosition());
        idle(100);
        song.videoView.seekTo(2600);
        idle(100);
        assertTrue(song.sentencePaused);
        assertEquals(0, song.currentIndex);
    }

    @Test
    public void aLessonsQuestionAndSlidesComeOnlyOnceTheirTimeIsPassed() throws Exception {
        com.nordetor.mjxgnyytbx.columns.ganhuo.classMain lesson = playLesson();
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        AppHost.runUntil(() -> lesson.audioPlayer.getCurrentPosition() > 1500);
        assertTrue(ShadowDialog.getLatestDialog() == before);
        assertTrue(lesson.currentImagePath.endsWith("/unit1.png"));
        AppHost.runUntil(() -> ShadowDialog.getLatestDialog() != before);
        assertTrue(lesson.audioPlayer.getCurrentPosition() >= 2000);
        android.app.Dialog question = ShadowDialog.getLatestDialog();
        question.findViewById(R.id.btBack).performClick();
        // the second slide at 3 s; the one question is not asked again
        AppHost.runUntil(() -> lesson.audioPlayer.getCurrentPosition() > 3500);
        assertTrue(lesson.currentImagePath.endsWith("/unit2.png"));
        assertTrue(ShadowDialog.getLatestDialog() == question);
    }
}

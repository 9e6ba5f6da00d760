package com.nordetor.mjxgnyytbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Phonics (自然拼读) and phonetics (国际音标), from the home grid. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneticTest extends OnBookTest {
    @Test
    public void phonicsUnitsAndTheirVideosOpenTheFirstThreeFree() throws Exception {
        StartTest.openColumn(main, "自然拼读");
        page("PDHome");
        AppHost.runUntil(() -> ((ListView) main.findViewById(R.id.lvPindu)).getAdapter() != null);
        ListView units = main.findViewById(R.id.lvPindu);
        // the end mark is left out
        assertEquals(2, units.getAdapter().getCount());
        units.performItemClick(null, 1, 1);
        asksToBuy();
        units.performItemClick(null, 0, 0);
        page("PDMain");
        GridView videos = main.findViewById(R.id.gridView);
        AppHost.runUntil(() -> videos.getAdapter() != null && videos.getAdapter().getCount() == 4);
        assertEquals("ai", text(R.id.tt_tv));
        assertEquals("http://books.example/media/ai.mp4&filename=ai.mp4", shadowOf((android.widget.VideoView) main.findViewById(R.id.video_view)).getVideoPath());
        videos.performItemClick(null, 2, 2);
        assertEquals("rain", text(R.id.tt_tv));
        // the fourth and later are bought
        videos.performItemClick(null, 3, 3);
        asksToBuy();
        main.findViewById(R.id.qp_bt).performClick();
        assertEquals(com.nordetor.mjxgnyytbx.columns.video.FilmPlayOnActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void thePhonemeChartAsksToBuyALockedPhonemeAndPlaysTheIntroduction() throws Exception {
        StartTest.openColumn(main, "国际音标");
        page("PhoneticHome");
        // six vowels are free
        main.findViewById(R.id.tv_50438).performClick();
        asksToBuy();
        go(R.id.jieshao_bt, "PhoneticYulan");
        main.findViewById(R.id.play_iv).performClick();
        com.nordetor.mjxgnyytbx.columns.phonetic.PhoneticYulan intro = (com.nordetor.mjxgnyytbx.columns.phonetic.PhoneticYulan) main.fragmentState;
        AppHost.runUntil(() -> intro.mediaPlayer.isPlaying());
        main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        AppHost.runUntil(() -> main.fragmentState != intro);
        page("PhoneticHome");
        // another free one
        go(R.id.tv_50436, "PhoneticMain");
        assertEquals("ship", text(R.id.en_tv1));
    }

    @Test
    public void aPhonemeIsLearntReadFollowedPractisedAndSaidFast() throws Exception {
        StartTest.openColumn(main, "国际音标");
        page("PhoneticHome");
        go(R.id.tv_50435, "PhoneticMain");
        assertEquals("sheep", text(R.id.en_tv1));
        assertEquals("tea", text(R.id.en_tv2));
        go(R.id.continue_bt, "PhoneticRead");
        assertEquals(2, list(R.id.lvPhonetic).getAdapter().getCount());
        go(R.id.continue_bt, "PhoneticFollow");
        ListView follow = list(R.id.lvPhoneticFollow);
        assertEquals(2, follow.getAdapter().getCount());
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // silence lights one star (s4), a voice three (s4, s5, s6)
        follow.getAdapter().getView(1, null, follow).findViewById(R.id.fayin_iv).performClick();
        AppHost.runUntil(() -> ((auth.model.QueryState) follow.getAdapter().getItem(1)).lastPosition >= 0);
        assertEquals(android.view.View.GONE, follow.getAdapter().getView(1, null, follow).findViewById(R.id.iv_s5).getVisibility());
        AppHost.speak();
        follow.getAdapter().getView(0, null, follow).findViewById(R.id.fayin_iv).performClick();
        AppHost.runUntil(() -> ((auth.model.QueryState) follow.getAdapter().getItem(0)).lastPosition >= 0);
        assertEquals(android.view.View.VISIBLE, follow.getAdapter().getView(0, null, follow).findViewById(R.id.iv_s6).getVisibility());
        go(R.id.continue_bt, "PhoneticExercise");
        assertEquals("sheep 的元音是", text(R.id.tvQuestion));
        ListView options = main.findViewById(R.id.lvSelectItems);
        options.performItemClick(null, 1, 1);
        android.widget.ImageView mark = options.getAdapter().getView(1, null, options).findViewById(R.id.ivSelect);
        assertEquals(R.drawable.word_error, shadowOf(mark.getDrawable()).getCreatedFromResId());
        // and the right one is shown
        android.widget.ImageView right = options.getAdapter().getView(0, null, options).findViewById(R.id.ivSelect);
        assertEquals(R.drawable.word_correct, shadowOf(right.getDrawable()).getCreatedFromResId());
        go(R.id.continue_bt, "PhoneticSayfast");
        ListView lines = list(R.id.lvPhonetic);
        android.view.View line = lines.getAdapter().getView(0, null, lines);
        assertEquals("Please eat the meat.", ((TextView) line.findViewById(R.id.tv1)).getText().toString());
        lines.performItemClick(line, 0, 0);
        com.nordetor.mjxgnyytbx.columns.phonetic.PhoneticSayfast fast = (com.nordetor.mjxgnyytbx.columns.phonetic.PhoneticSayfast) main.fragmentState;
        AppHost.runUntil(() -> fast.mediaPlayer.isPlaying());
        go(R.id.continue_bt, "PhoneticHome");
    }
}

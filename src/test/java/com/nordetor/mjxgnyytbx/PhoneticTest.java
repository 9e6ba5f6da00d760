package com.nordetor.mjxgnyytbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.BackendServer;

/** Phonics (自然拼读) and phonetics (国际音标), from the home grid. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneticTest {
    BackendServer backend;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        backend = AppHost.startBackend();
        main = StartTest.startOnBook();
        ShadowDialog.getLatestDialog().dismiss();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    void page(String name) throws Exception {
        AppHost.runUntil(() -> name.equals(main.fragmentState.text) && main.fragmentState.popupWindow == null);
    }

    String buyButton() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.btSelect)).getText().toString();
    }

    @Test
    public void phonicsUnitsAndTheirVideosOpenTheFirstThreeFree() throws Exception {
        StartTest.openColumn(main, "自然拼读");
        page("PDHome");
        AppHost.runUntil(() -> ((ListView) main.findViewById(R.id.lvPindu)).getAdapter() != null);
        ListView units = main.findViewById(R.id.lvPindu);
        // the end mark is left out
        assertEquals(2, units.getAdapter().getCount());
        units.performItemClick(null, 1, 1);
        assertEquals("购买", buyButton());
        ShadowDialog.getLatestDialog().dismiss();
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
        assertEquals("购买", buyButton());
        ShadowDialog.getLatestDialog().dismiss();
        main.findViewById(R.id.qp_bt).performClick();
        assertEquals(com.nordetor.mjxgnyytbx.columns.video.FilmPlayOnActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}

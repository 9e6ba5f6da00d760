package com.nordetor.mjxgnyytbx;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import stubs.BackendServer;

/** Tests that start the app on the first book, with the backend stand-in up, and the page helpers they share. */
public abstract class OnBookTest {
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

    /** Waits for the page of that name, its waiting window gone. */
    void page(String name) throws Exception {
        AppHost.runUntil(() -> name.equals(main.fragmentState.text) && main.fragmentState.popupWindow == null);
    }

    /** The list, once it has rows. */
    ListView list(int id) throws Exception {
        AppHost.runUntil(() -> main.findViewById(id) != null && ((ListView) main.findViewById(id)).getAdapter() != null && ((ListView) main.findViewById(id)).getAdapter().getCount() > 0);
        return main.findViewById(id);
    }

    /** The latest dialog is the purchase prompt; it is closed. */
    void asksToBuy() {
        assertEquals("购买", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.btSelect)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
    }

    /** Taps the view and waits for the page of that name that it opens. */
    void go(int id, String name) throws Exception {
        Object old = main.fragmentState;
        main.findViewById(id).performClick();
        AppHost.runUntil(() -> main.fragmentState != old);
        page(name);
    }
}

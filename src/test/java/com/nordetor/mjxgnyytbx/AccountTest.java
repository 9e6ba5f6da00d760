package com.nordetor.mjxgnyytbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.TextView;

import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.wxapi.WXPayEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.BackendServer;

/** The drawer and account pages: purchase and its results, QR login, contact, product info, settings, market. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {
    BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = AppHost.startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void buyingWithWeChatCreatesAnOrderThatStaysUnpaid() throws Exception {
        MainActivity main = StartTest.startOnBook();
        ShadowDialog.getLatestDialog().findViewById(R.id.btSelect).performClick();
        AppHost.runUntil(() -> "GoBuy".equals(main.fragmentState.text) && text(main, R.id.tvNewprice).equals("￥19.90"));
        assertEquals("原价：29.90", text(main, R.id.tvOldprice));
        main.findViewById(R.id.btWXBuy).performClick();
        AppHost.runUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        WXPayEntryActivity pay = AppHost.follow(main);
        Button result = pay.findViewById(R.id.ButtonBack);
        AppHost.runUntil(() -> result.getText().toString().equals("支付出现问题，请稍后再试，点击返回。"));
        assertEquals(1, backend.orders.size());
        assertFalse(backend.orders.values().iterator().next().get("paid").getAsBoolean());
        assertFalse(MainApp.currentBook.isLoaded);
    }
}

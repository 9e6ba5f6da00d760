package com.nordetor.mjxgnyytbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import app.login.dialog.EnableModeClickListener;

import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.qcode.Qcodepay;
import com.nordetor.mjxgnyytbx.wxapi.WXEntryActivity;
import com.nordetor.mjxgnyytbx.wxapi.WXPayEntryActivity;

import auth.model.AdvData;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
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
        // the tap that the text asks for takes the app back to its start
        result.performClick();
        AppHost.runUntil(() -> shadowOf(pay).peekNextStartedActivity() != null);
        assertEquals(Advert.class.getName(), shadowOf(pay).peekNextStartedActivity().getComponent().getClassName());
        assertEquals(1, backend.orders.size());
        assertFalse(backend.orders.values().iterator().next().get("paid").getAsBoolean());
        assertFalse(MainApp.currentBook.isLoaded);
    }

    @Test
    public void buyingWithAlipayIsCheckedAfterTheCountdownAndTheOrderIsListed() throws Exception {
        MainActivity main = StartTest.startOnBook();
        ShadowDialog.getLatestDialog().findViewById(R.id.btSelect).performClick();
        AppHost.runUntil(() -> "GoBuy".equals(main.fragmentState.text) && text(main, R.id.tvNewprice).equals("￥19.90"));
        main.findViewById(R.id.btAliBuy).performClick();
        AppHost.runUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        com.nordetor.mjxgnyytbx.aliapi.Alipayresult pay = AppHost.follow(main);
        AppHost.runUntil(() -> text(pay, R.id.ButtonBack).equals("支付出现问题，请稍后再试，点击返回。"));
        pay.findViewById(R.id.ButtonBack).performClick();
        AppHost.runUntil(() -> shadowOf(pay).peekNextStartedActivity() != null);
        assertEquals(Advert.class.getName(), shadowOf(pay).peekNextStartedActivity().getComponent().getClassName());
        assertFalse(MainApp.currentBook.isLoaded);
        ((com.google.android.material.tabs.TabLayout) main.findViewById(R.id.tbLayout)).getTabAt(1).select();
        ListView orders = main.findViewById(R.id.lvOrderlist);
        AppHost.runUntil(() -> orders.getAdapter() != null);
        View row = orders.getAdapter().getView(0, null, orders);
        assertEquals("支付方式：支付宝支付", ((TextView) row.findViewById(R.id.tvUsertype)).getText().toString());
    }

    static void drawer(MainActivity main, int item) {
        main.navigationView.getMenu().performIdentifierAction(item, 0);
    }

    @Test
    public void qrPayIsCheckedWithTheBackendAndOnlyAPaidOrderUnlocksTheBook() throws Exception {
        MainActivity main = StartTest.startOnBook();
        ShadowDialog.getLatestDialog().findViewById(R.id.btSelect).performClick();
        AppHost.runUntil(() -> "GoBuy".equals(main.fragmentState.text) && text(main, R.id.tvNewprice).equals("￥19.90"));
        main.findViewById(R.id.btCodePay).performClick();
        Qcodepay qr = AppHost.follow(main);
        AppHost.runUntil(() -> qr.findViewById(R.id.ivWXCode).getVisibility() == View.VISIBLE && qr.findViewById(R.id.ivALICode).getVisibility() == View.VISIBLE);
        assertEquals("微信扫码付款", text(qr, R.id.tvWXCode));
        qr.findViewById(R.id.btAliComplete).performClick();
        AppHost.runUntil(() -> text(qr, R.id.btAliComplete).equals("支付出现问题，请稍后再试，点击返回。"));
        assertFalse(MainApp.currentBook.isLoaded);

        // the test pays the WeChat order itself: the check then reports it paid and the app restarts unlocked
        backend.orders.values().stream().filter(order -> order.get("paytype").getAsInt() == 2).forEach(order -> backend.markPaid(order.get("tradeno").getAsString()));
        qr.findViewById(R.id.btWXComplete).performClick();
        AppHost.runUntil(() -> text(qr, R.id.btWXComplete).equals("支付成功，正在返回。如未能返回请点击。"));
        AppHost.runUntil(() -> shadowOf(qr).peekNextStartedActivity() != null);
        MainActivity unlocked = StartTest.restart(qr);
        assertTrue(MainApp.currentBook.isLoaded);
        drawer(unlocked, R.id.menu_activateuse);
        AppHost.runUntil(() -> "GoBuy".equals(unlocked.fragmentState.text) && text(unlocked, R.id.tvOldprice).equals("本书您已购买"));
        assertEquals("打分支持", text(unlocked, R.id.btCodePay));
        unlocked.findViewById(R.id.btWXBuy).performClick();
        assertEquals("本用户已经购买此书，请勿重复购买。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void qrLoginFromTheStartShowsTheCodeThenSignsInAsTheChosenPaidRecord() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btAgree).performClick();
        AppHost.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tvCodeLogin) != null);
        Dialog login = ShadowDialog.getLatestDialog();
        ((RadioButton) login.findViewById(R.id.rbWX)).setChecked(true);
        login.findViewById(R.id.cbAgree).performClick();
        login.findViewById(R.id.tvCodeLogin).performClick();
        // the QR code is shown until it is scanned
        AppHost.runUntil(() -> ((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0) instanceof android.widget.ImageView);
        android.widget.ImageView code = (android.widget.ImageView) ((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(240, code.getDrawable().getIntrinsicWidth());
        AppHost.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.lvPayBook) != null);
        ListView records = ShadowDialog.getLatestDialog().findViewById(R.id.lvPayBook);
        assertEquals(3, records.getAdapter().getCount());
        records.performItemClick(null, 2, 2);
        assertEquals("本应用按设备授权，您已经在太多设备上重新登录此账号，请使用您购买本应用的设备登录。", ShadowToast.getTextOfLatestToast());
        records.performItemClick(null, 1, 1);
        EnableModeClickListener.FollowCompletionListener chooser = (EnableModeClickListener.FollowCompletionListener) ((android.widget.HeaderViewListAdapter) records.getAdapter()).getWrappedAdapter();
        assertTrue(chooser.items.get(0).checked);
        assertFalse(chooser.items.get(1).checked);

        // 登录 keeps the record's user and book and goes on to home on that book; the next start asks no sign-in
        ShadowDialog.getLatestDialog().findViewById(R.id.btLogin).performClick();
        StartTest.restart(splash);
        assertEquals(1, MainApp.currentBook.curBook);
        SplashActivity next = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppHost.runUntil(() -> shadowOf(next).peekNextStartedActivity() != null);
        assertEquals(Advert.class.getName(), shadowOf(next).peekNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void contactUsSharesThroughWeChatAndShowsTheServiceCode() throws Exception {
        MainActivity main = StartTest.startToHome();
        ShadowDialog.getLatestDialog().dismiss();
        drawer(main, R.id.menu_contactus);
        AppHost.runUntil(() -> "ContactUs".equals(main.fragmentState.text) && text(main, R.id.tvWXCode).equals("微信扫码联系客服"));
        main.findViewById(R.id.llService).performClick();
        AppHost.runUntil(() -> text(main, R.id.tvService).matches("[1-9][0-9]{5}"));
        main.findViewById(R.id.llReport).performClick();
        AppHost.runUntil(() -> text(main, R.id.tvReport).startsWith("如发现不良信息，请发邮件举报。"));
        main.findViewById(R.id.ivWXCode).performClick();
        WXEntryActivity wx = AppHost.follow(main);
        assertEquals("微信分享成功。", ShadowToast.getTextOfLatestToast());
        assertTrue(wx.isFinishing());
    }

    @Test
    public void productInfoShowsTheLicenceAndLeadsToBookSelection() throws Exception {
        MainActivity main = StartTest.startToHome();
        ShadowDialog.getLatestDialog().dismiss();
        drawer(main, R.id.menu_productinfo);
        AppHost.runUntil(() -> "ProductInfo".equals(main.fragmentState.text));
        assertEquals("版本：1.0.4(10000400)", text(main, R.id.tvVersion));
        main.findViewById(R.id.llLicense).performClick();
        AppHost.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tvLicense) != null);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvLicense)).getText().toString().contains("本应用供学习使用"));
        main.findViewById(R.id.llProduct).performClick();
        AppHost.runUntil(() -> "SelectBook".equals(main.fragmentState.text));
    }

    @Test
    public void aChangedSettingIsKeptAfterARestart() throws Exception {
        MainActivity main = StartTest.startToHome();
        ShadowDialog.getLatestDialog().dismiss();
        drawer(main, R.id.menu_sysinfo);
        AppHost.runUntil(() -> "SoundSetting".equals(main.fragmentState.text));
        assertFalse(((CompoundButton) main.findViewById(R.id.swAutonext)).isChecked());
        ((CompoundButton) main.findViewById(R.id.swAutonext)).setChecked(true);
        MainApp.settings = new AdvData();
        ((MainApp) RuntimeEnvironment.getApplication()).onCreate();
        assertTrue(MainApp.settings.autoNextEnabled);
    }

    @Test
    public void theUpdateIsDownloadedAndOfferedToTheInstaller() throws Exception {
        MainActivity main = StartTest.startToHome();
        ShadowDialog.getLatestDialog().dismiss();
        // a newer version is published
        backend.data.getAsJsonObject("/v3/Serve/appinfo").getAsJsonObject("answers").getAsJsonArray("*").set(1, new com.google.gson.JsonPrimitive(10000500));
        drawer(main, R.id.menu_sysinfo);
        AppHost.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tvDetail) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btOK).performClick();
        // not yet allowed to install: the app asks, and the user allows it in the system settings
        Dialog permission = ShadowDialog.getLatestDialog();
        ((android.app.AlertDialog) permission).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent settings;
        do settings = shadowOf(main).getNextStartedActivityForResult().intent; while (settings.getAction() == null);
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);

        // the system's download manager: fetch the file, then announce its completion
        DownloadManager manager = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(0)); // the first download
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.write(Paths.get(request.getDestination().getPath()), in.readAllBytes());
        }
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(Files.readAllBytes(Paths.get(request.getDestination().getPath())).length > 0);
    }

    @Test
    public void theAppMarketListsAppsWithScreenshotsAndEnlargesTheQrCode() throws Exception {
        MainActivity main = StartTest.startToHome();
        ShadowDialog.getLatestDialog().dismiss();
        drawer(main, R.id.menu_market);
        AppHost.runUntil(() -> "AppMarket".equals(main.fragmentState.text) && main.fragmentState.popupWindow == null);
        ListView apps = main.findViewById(R.id.lvApps);
        assertEquals(1, apps.getAdapter().getCount());
        assertTrue(new File(MainApp.filesDirPath + "/app/shot2.png").length() > 0);
        View row = apps.getAdapter().getView(0, null, apps);
        assertEquals("示例阅读", ((TextView) row.findViewById(R.id.tvAppTitle)).getText().toString());
        assertEquals(2, ((androidx.viewpager.widget.ViewPager) row.findViewById(R.id.vpAppImg)).getAdapter().getCount());
        row.findViewById(R.id.tvQcode).performClick();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ivBigimg) != null);
    }
}

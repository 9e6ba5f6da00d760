package com.nordetor.mjxgnyytbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.GridView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.nordetor.mjxgnyytbx.columns.HomeFragment;
import android.widget.RadioButton;
import android.widget.TextView;

import com.nordetor.mjxgnyytbx.aliapi.Alifind;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.wxapi.WXEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.BackendServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = AppHost.startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Splash → consent → app info → WeChat sign-in → Advert → MainActivity's home. */
    static MainActivity startToHome() throws Exception {
        return startToHome(R.id.rbWX);
    }

    static MainActivity startToHome(int signIn) throws Exception {
        Advert advert = signInToAdvert(signIn);
        AppHost.runUntil(() -> shadowOf(advert).peekNextStartedActivity() != null);
        return AppHost.follow(advert);
    }

    static Advert signInToAdvert(int signIn) throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog consent = ShadowDialog.getLatestDialog();
        // asked once: a later start goes straight to signing in, which the app does not keep
        if (consent.isShowing() && consent.findViewById(R.id.btAgree) != null) {
            assertEquals("欢迎使用同步英语。", ((TextView) consent.findViewById(R.id.tvWelcome)).getText().toString());
            consent.findViewById(R.id.btAgree).performClick();
        }
        AppHost.runUntil(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.btLogin) != null);
        assertEquals("wxd0a1b2c3d4e5f6a7", MainApp.wxAppId);

        Dialog login = ShadowDialog.getLatestDialog();
        ((RadioButton) login.findViewById(signIn)).setChecked(true);
        login.findViewById(R.id.cbAgree).performClick();
        login.findViewById(R.id.btLogin).performClick();
        ShadowActivity.IntentForResult request = shadowOf(splash).peekNextStartedActivityForResult();
        shadowOf(splash).getNextStartedActivity();
        Activity signedIn;
        if (signIn == R.id.rbWX) {
            assertEquals(12, request.requestCode);
            ActivityController<WXEntryActivity> wx = Robolectric.buildActivity(WXEntryActivity.class, request.intent).setup();
            wx.get().findViewById(R.id.btLogin).performClick();
            // WeChat answers through the same screen, on top of the stack
            wx.newIntent(shadowOf(wx.get()).getNextStartedActivity());
            signedIn = wx.get();
        } else {
            assertEquals(13, request.requestCode);
            signedIn = Robolectric.buildActivity(Alifind.class, request.intent).setup().get();
            signedIn.findViewById(R.id.btFind).performClick();
            AppHost.runUntil(signedIn::isFinishing);
        }
        assertTrue(signedIn.isFinishing());
        shadowOf(splash).callOnActivityResult(request.requestCode, shadowOf(signedIn).getResultCode(), shadowOf(signedIn).getResultIntent());

        return AppHost.follow(splash);
    }

    @Test
    public void startReachesHomeThroughConsentAndSignIn() throws Exception {
        MainActivity main = startToHome();
        assertEquals("HOME", main.fragmentState.text);
        assertEquals("请点击选择您的课本", main.titleView.getText().toString());
        // the banner advert of the app info, fetched at the start
        assertEquals(1, ((ViewPager) main.findViewById(R.id.vpBanner)).getAdapter().getCount());
        // no book yet: the home screen asks to choose one, and its empty unit list is no error
        assertEquals(null, org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals("请选择年级和课本", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void anAdvertThatOpensNothingDoesNotHoldUpTheStart() throws Exception {
        Advert advert = signInToAdvert(R.id.rbWX);
        advert.adInfo.linkType = 2;
        shadowOf(advert.getApplication()).checkActivities(true);
        advert.adImageView.performClick();
        assertEquals("您的手机没有安装Android应用市场。", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        AppHost.runUntil(() -> shadowOf(advert).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(advert).peekNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusingConsentEndsTheApp() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btReject).performClick();
        assertTrue(splash.isFinishing());
        assertTrue(MainApp.activities.isEmpty());
    }

    @Test
    public void alipaySignInReachesHomeToo() throws Exception {
        assertEquals("HOME", startToHome(R.id.rbALI).fragmentState.text);
    }

    /** From home with no book: 选择课本, the first book of the list, confirm; the app restarts on it. */
    static MainActivity startOnBook() throws Exception {
        MainActivity main = startToHome();
        ShadowDialog.getLatestDialog().findViewById(R.id.btSelect).performClick();
        AppHost.runUntil(() -> "SelectBook".equals(main.fragmentState.text) && ((GridView) main.findViewById(R.id.gvBooks)).getCount() > 0);
        TabLayout tabs = main.findViewById(R.id.tlTitle);
        assertEquals("小学英语", tabs.getTabAt(0).getText().toString());
        GridView books = main.findViewById(R.id.gvBooks);
        books.performItemClick(null, 0, 0);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("确认课本", ((TextView) confirm.findViewById(R.id.tvTitle)).getText().toString());
        confirm.findViewById(R.id.btOK).performClick();
        assertTrue(main.isFinishing());
        return restart(main);
    }

    /** The activity went back to Advert, which opens MainActivity again once the book info is in. */
    static MainActivity restart(Activity from) throws Exception {
        Advert advert = AppHost.follow(from);
        AppHost.runUntil(() -> shadowOf(advert).peekNextStartedActivity() != null);
        MainActivity restarted = AppHost.follow(advert);
        AppHost.runUntil(() -> ((GridView) restarted.findViewById(R.id.gvFunctions)).getCount() > 0);
        return restarted;
    }

    /** Taps the home grid's entry with that title. */
    static void openColumn(MainActivity main, String title) {
        java.util.List<?> items = ((HomeFragment) main.fragmentState).items;
        for (int i = 0; i < items.size(); i++) {
            if (((HomeFragment.FunctionItem) items.get(i)).title.equals(title)) {
                ((GridView) main.findViewById(R.id.gvFunctions)).performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no " + title + " on the home grid");
    }

    @Test
    public void choosingABookRestartsTheAppOnThatBook() throws Exception {
        MainActivity restarted = startOnBook();
        assertEquals(1, MainApp.currentBook.curBook);
        assertEquals("三年级英语上册", restarted.titleView.getText().toString());
        assertEquals("干货课堂", ((HomeFragment.FunctionItem) ((HomeFragment) restarted.fragmentState).items.get(0)).title);
        AppHost.runUntil(() -> MainApp.currentBook.units != null && MainApp.currentBook.units.size() == 2);
    }

    @Test
    public void drawerOpensAndBackOnHomeAsksBeforeExit() throws Exception {
        MainActivity main = startToHome();
        ShadowDialog.getLatestDialog().dismiss();
        main.onSupportNavigateUp();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // each frame's draw pass moves the drawer on
        AppHost.runUntil(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START);
        });
        for (int i = 0; i < 3; i++) main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("确定要退出吗？", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvTitle)).getText().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}

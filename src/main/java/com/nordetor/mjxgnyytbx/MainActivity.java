/*
 * Hosts the app's pages in one NavController inside a drawer layout with a toolbar, and routes the
 * toolbar, the drawer menu and the up button to navigation destinations. onCreate builds the
 * navigation, relabels the drawer menu, and hides some entries based on MainApp.currentBook and
 * MainApp.settings. It then starts an asynchronous server request whose reply arrives in
 * onServerResult. Up navigation, toolbar menu handling and the back-menu title all branch on
 * fragmentState.text, the name of the page on screen, while a showing fragmentState.popupWindow
 * blocks both touches and up navigation. closeOpenWindows runs before each navigation so the
 * drawer and keyboard do not stay over the next page.
 */
package com.nordetor.mjxgnyytbx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.ActionBar;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import app.agreement.dialog.policy.PurchaseDialog;
import appcore.widgets.common.base.ConfirmDialog;
import app.agreement.dialog.policy.ui.ServerRequest;

import com.google.android.material.navigation.NavigationView;
import com.nordetor.mjxgnyytbx.application.MainApp;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;
import com.nordetor.mjxgnyytbx.utilitis.BaseActivity;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;


public class MainActivity extends BaseActivity {
    public NavigationView navigationView;
    public AppBarConfiguration appBarConfiguration;
    public DrawerLayout drawerLayout;
    /**
     * Toolbar item whose title updateBackMenuTitle switches; it stays null until
     * onCreateOptionsMenu runs, which is why updateBackMenuTitle checks it first.
     */
    public MenuItem backMenuItem;
    public TextView titleView;
    public TextView subtitleView;
    public TextView userIdView;
    public int stateCounter;
    /**
     * Set from positions 1 and 3 of the reply to request 52 in onServerResult, or to an empty
     * string when the reply lacks those positions.
     */
    public String accessToken;
    public String accountName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        getDelegate().setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        // Destinations passed here count as top level, so the toolbar shows the drawer icon
        // instead of an up arrow on them, and setOpenableLayout lets that icon open drawerLayout.
        AppBarConfiguration.Builder builder = new AppBarConfiguration.Builder(R.id.id_home, R.id.nav_host_fragment);
        builder.setOpenableLayout(drawerLayout);
        appBarConfiguration = builder.build();
        View hostView;
        // From API 28, requireViewById throws by itself when the id is missing. Older versions use
        // findViewById and throw an IllegalArgumentException by hand, so both paths fail at once
        // if the layout lacks the host view.
        if (Build.VERSION.SDK_INT >= 28) {
            hostView = requireViewById(R.id.nav_host_fragment);
        } else {
            hostView = findViewById(R.id.nav_host_fragment);
            if (hostView == null) {
                throw new IllegalArgumentException("ID does not reference a View inside this Activity");
            }
        }
        // The NavHostFragment is looked up through the host view's id, and its controller must be
        // stored in navController before the two NavigationUI setup calls below, which both use
        // it.
        NavController controller = ((NavHostFragment) getSupportFragmentManager().findFragmentById(hostView.getId())).getNavController();
        if (controller == null) {
            throw new IllegalStateException("Activity " + this + " does not have a NavController set on 2131231322");
        }
        navController = controller;
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(navigationView, navController);
        // Set after setupWithNavController, this replaces the listener NavigationUI installed, so
        // drawer clicks reach destinations only through the explicit navigate calls in
        // NavigationItemListener.
        navigationView.setNavigationItemSelectedListener(new NavigationItemListener());
        DrawerStateListener drawerStateListener = new DrawerStateListener();
        drawerLayout.addDrawerListener(drawerStateListener);
        toolbar.setOnMenuItemClickListener(new ToolbarMenuListener());

        // Clicking the toolbar's first child view closes the drawer and keyboard, then goes to the
        // home destination unless the current page is already HOME.
        toolbar.getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeOpenWindows();
                // 不在HOME页时导航到首页
                if(!fragmentState.text.equals("HOME"))
                    navController.navigate(R.id.id_home, null, null);
            }
        });

        // The logo is scaled to a square whose sides are both App_size_dp48 in pixels; the false
        // filter flag means the scaling is not smoothed.
        Bitmap bmpSource = BitmapFactory.decodeResource(getResources(), R.drawable.logo_bar);
        int corner = getResources().getDimensionPixelSize(R.dimen.App_size_dp48);
        Bitmap bmpScaled = Bitmap.createScaledBitmap(bmpSource, corner, corner, false);
        toolbar.setLogo(new BitmapDrawable(getResources(), bmpScaled));

        userIdView = navigationView.getHeaderView(0).findViewById(R.id.tvUserID);
        userIdView.setTextColor(Color.WHITE);
        userIdView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        // For example, userId 5 and curBook 12 give "ID：C5-B12". DrawerStateListener builds the
        // same text each time the drawer opens, so later changes to either value show up there.
        String lbl = String.format(Locale.CHINESE, "ID：C%d-B%d", MainApp.settings.userId, MainApp.currentBook.curBook);
        userIdView.setText(lbl);

        // 1、使用设置
        MenuItem miSet = navigationView.getMenu().getItem(0);
        // Drawer items are reached by position: group 0 and group 1 each have three sub-items.
        // Reordering the menu resource would put these titles and visibility rules on the wrong
        // items.
        miSet.setTitle("使用设置");

        // 1.1 激活使用
        MenuItem miActivate = miSet.getSubMenu().getItem(0);
        miActivate.setTitle("激活使用");
        // Hidden only when autoNextPaused is set and no book is loaded; the same condition also
        // hides the market entry below.
        if(MainApp.autoNextPaused && !MainApp.currentBook.isLoaded)
            miActivate.setVisible(false);

        // 1.2 选择课本
        MenuItem miSelBook = miSet.getSubMenu().getItem(1);
        miSelBook.setTitle("选择课本");
        // Book 137 hides this entry. The title-bar click and NavigationItemListener check the same
        // value, so all three routes to the select-book page close together.
        if(MainApp.currentBook.curBook == 137)
            miSelBook.setVisible(false);

        // 1.3 系统设置
        MenuItem miSyslset = miSet.getSubMenu().getItem(2);
        miSyslset.setTitle("系统设置");

        // 2、应用信息
        MenuItem miInfo = navigationView.getMenu().getItem(1);
        miInfo.setTitle("应用信息");

        // 2.1 联系我们
        MenuItem miContact = miInfo.getSubMenu().getItem(0);
        miContact.setTitle("联系我们");

        MenuItem miProduct = miInfo.getSubMenu().getItem(1);
        miProduct.setTitle("产品信息");

        MenuItem miMarket = miInfo.getSubMenu().getItem(2);
        miMarket.setTitle("应用市场");

        // The LogTimes extra is parsed as an integer, and the market entry stays hidden while
        // launchCount is below it. For example, with "3" it is hidden at launchCount 1 and shown
        // from 3 on. Because && binds tighter than ||, the paused, no-book condition hides it on
        // its own regardless of LogTimes.
        String strLogTimes = MainApp.settings.extras.get("LogTimes");
        if(strLogTimes != null && MainApp.settings.launchCount < Integer.parseInt(strLogTimes)
            || MainApp.autoNextPaused && !MainApp.currentBook.isLoaded) {
                miMarket.setVisible(false);
        }

        // Titles are shown in the custom tvBarTitle and tvSubBarTitle views, so the built-in title
        // is turned off; titleView and subtitleView are assigned only in this branch.
        ActionBar compatActionBar = getSupportActionBar();
        if(compatActionBar != null) {
            compatActionBar.setDisplayShowTitleEnabled(false);
            titleView = findViewById(R.id.tvBarTitle);
            subtitleView = findViewById(R.id.tvSubBarTitle);
            setTitles(MainApp.currentBook.hintSelectBook, MainApp.currentBook.noBookHint);
            findViewById(R.id.llTitleBar).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The title bar only reacts while its main title still equals hintSelectBook,
                    // the text set just above. After setTitles puts another title there, clicks do
                    // nothing.
                    if(titleView.getText().toString().equals(MainApp.currentBook.hintSelectBook)) {
                        closeOpenWindows();
                        if(MainApp.currentBook.curBook != 137)
                            // 导航到选择课本页面
                            navController.navigate(R.id.id_selectBook, null, null);
                    }
                }
            });
        } else {
            Toast.makeText(this, "获取ActionBar失败", Toast.LENGTH_SHORT).show();
        }

        // The purchase dialog opens at launch whenever no book is loaded or curBook is 0.
        if(!MainApp.currentBook.isLoaded || MainApp.currentBook.curBook == 0)
            new PurchaseDialog(this).show();

        // Asynchronous request on ServerRequest.cachedExecutor carrying funcid 52. The reply is handled
        // in onServerResult.
        ServerRequest keyRequest = new ServerRequest(this);
        String funcId = String.valueOf(52);
        HashMap<String, String> params = new HashMap<>();
        params.put("funcid", funcId);
        keyRequest.signParams(params);
        keyRequest.mode = 1;
        keyRequest.url = "https://server.example/v3/Serve/gethwkey";
        // onServerResult handles requestId 52 in its own branch, storing accessToken and
        // accountName from the reply; every other id takes a different route there.
        keyRequest.executeOnExecutor(ServerRequest.cachedExecutor, new String[0]);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The options menu is created after onCreate, so the back item's title can only be set
        // here once the item exists.
        getMenuInflater().inflate(R.menu.main, menu);
        backMenuItem = menu.findItem(R.id.action_menu_back);
        updateBackMenuTitle();
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // While a popup is showing, up is consumed without navigating, returning true so the
        // system does nothing further, matching dispatchTouchEvent, which drops touches in the
        // same state.
        PopupWindow popupWindow = fragmentState.popupWindow;
        if(popupWindow != null && popupWindow.isShowing()) {
            return true;
        }
        closeOpenWindows();
        boolean handled = true;
        // Up is mapped from the current page name to a fixed parent destination instead of popping
        // the back stack; each navigate call pushes the parent as a new entry. Names not listed
        // reach the default branch and use NavigationUI's normal up handling below.
        switch (fragmentState.text) {
            case "PDHome":
            case "FindVideo":
            case "GameHome":
            case "LetterUnit":
            case "VideoUnit":
            case "NotesUnit":
            case "SpokenUnit":
            case "PatternUnit":
            case "WordBook":
            case "WordUnit":
            case "ListeningUnit":
            case "FavoriteList":
            case "PhoneticHome":
            case "LetterInduction":
            case "AbdcUnit":
            case "SongUnit":
            case "TextbookUnit":
            case "WordvideoUnit":
            case "RhymeHome":
            case "ClassUnit":
            case "DianduUnit":
            case "ExerBook":
            case "ExerUnit":
            case "DictationUnit":
            case "HBHome":
                navController.navigate(R.id.id_home, null, null);
                break;
            case "PDMain":
                navController.navigate(R.id.id_pinduhome, null, null);
                break;
            case "PatternFollow":
                navController.navigate(R.id.id_patternmain, null, null);
                break;
            case "GameLink":
            case "GameCross":
                navController.navigate(R.id.id_gameunit, null, null);
                break;
            case "GameUnit":
                navController.navigate(R.id.id_gamehome, null, null);
                break;
            case "WordWrite":
            case "WordMain":
            case "WordRead":
            case "WordExercise1":
            case "WordExercise2":
                // A current unit id of -100 sends the word pages back to the word book; any other
                // id sends them to the word list.
                if(MainApp.currentBook.currentUnit._id == -100)
                    navController.navigate(R.id.id_wordbook, null, null);
                else
                    navController.navigate(R.id.id_wordlist, null, null);
                break;
            case "DTWordOnline":
            case "DTTextOnline":
            case "DTTextPaper":
            case "DTWordPaper":
                navController.navigate(R.id.id_dictationunit, null, null);
                break;
            case "WordFinish":
                navController.navigate(R.id.id_wordlist, null, null);
                break;
            case "VideoList":
                navController.navigate(R.id.id_videounit, null, null);
                break;
            case "VideoMain":
                // Video pages return to find-video for unit id -300, to the favorite list for
                // -200, and to the video list otherwise.
                switch(MainApp.currentBook.currentUnit._id) {
                    case -300:
                        navController.navigate(R.id.id_findvideo, null, null);
                        break;
                    case -200:
                        navController.navigate(R.id.id_favoritelist, null, null);
                        break;
                    default:
                        navController.navigate(R.id.id_videolist, null, null);
                        break;
                }
                break;
            case "PhoneticSayfast":
                navController.navigate(R.id.id_phoneticexercise, null, null);
                break;
            case "NotesList":
                navController.navigate(R.id.id_notesunit, null, null);
                break;
            case "NotesMain":
                BookInfo.UnitInfo curItem = MainApp.currentBook.currentUnit;
                // When the current unit has exactly one note, up returns to the notes unit page. A
                // null unit, a null list or any other size goes to the notes list.
                if(curItem == null || curItem.m_noteslist == null || curItem.m_noteslist.size() != 1)
                    navController.navigate(R.id.id_noteslist, null, null);
                else
                    navController.navigate(R.id.id_notesunit, null, null);
                break;
            case "ExerFinish":
            case "ExerType1":
            case "ExerType2":
            case "ExerType3":
            case "ExerType4":
            case "ExerType5":
            case "ExerType6":
            case "ExerType7":
            case "ExerType8":
            case "ExerType9":
            case "ExerType11":
            case "ExerType14":
            case "ExerType15":
            case "ExerType16":
                // Exercise pages return to the exercise book when the unit id is -400, otherwise
                // to the exercise start page.
                if(MainApp.currentBook.currentUnit._id == -400)
                    navController.navigate(R.id.id_exerbook, null, null);
                else
                    navController.navigate(R.id.id_exerstart, null, null);
                break;
            case "PhoneticFollow":
                navController.navigate(R.id.id_phoneticread, null, null);
                break;
            case "PhoneticExercise":
                navController.navigate(R.id.id_phoneticfollow, null, null);
                break;
            case "PatternList":
                navController.navigate(R.id.id_patternunit, null, null);
                break;
            case "PatternMain":
                navController.navigate(R.id.id_patternlist, null, null);
                break;
            case "WordList":
                navController.navigate(R.id.id_wordunit, null, null);
                break;
            case "SelectBook":
                // The select-book page is the only mapped case that pops the back stack instead of
                // navigating forward.
                navController.popBackStack();
                break;
            case "PhoneticYulan":
            case "PhoneticMain":
                navController.navigate(R.id.id_phonetichome, null, null);
                break;
            case "DianduSection":
                navController.navigate(R.id.id_dianduunit, null, null);
                break;
            case "PhoneticRead":
                navController.navigate(R.id.id_phoneticmain, null, null);
                break;
            case "ExerStart":
                navController.navigate(R.id.id_exerciseunit, null, null);
                break;
            case "SongList":
                navController.navigate(R.id.id_songunit, null, null);
                break;
            case "SongMain":
                navController.navigate(R.id.id_songlist, null, null);
                break;
            case "TextbookMain":
                navController.navigate(R.id.id_textbookunit, null, null);
                break;
            case "RhymeList":
                navController.navigate(R.id.id_rhymehome, null, null);
                break;
            case "RhymeMain":
                navController.navigate(R.id.id_rhymelist, null, null);
                break;
            case "ClassList":
                navController.navigate(R.id.id_classunit, null, null);
                break;
            case "ClassMain":
                navController.navigate(R.id.id_classlist, null, null);
                break;
            case "DianduMain":
                navController.navigate(R.id.id_diandusection, null, null);
                break;
            default:
                handled = false;
                break;
        }
        if(handled) {
            return true;
        }

        // 其他页面交给导航控制器向上返回
        boolean navigatedUp = NavigationUI.navigateUp(navController, appBarConfiguration);
        // navigateUp opens the drawer on top-level destinations or pops the stack elsewhere; only
        // if it reports false does the activity's own handling run.
        return navigatedUp || super.onSupportNavigateUp();
    }

    /**
     * Choices are matched by title text, so these strings must match those set by
     * updateBackMenuTitle. The listener always returns false after acting.
     */
    public class ToolbarMenuListener implements Toolbar.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            closeOpenWindows();
            String title = menuItem.getTitle().toString();
            switch (title) {
                case "退出":
                    showExitDialog();
                    break;

                case "购买":
                    new PurchaseDialog(MainActivity.this).show();
                    break;

                case "首页":
                    navController.navigate(R.id.id_home, null, null);
                    break;
            }
            return false;
        }
    }

    public void showExitDialog() {
        String hint = "您将退出" +
                getString(R.string.app_name) +
                "。";
        // Listener id 9 passed here is the value ExitDialogListener checks; changing one without
        // the other stops the app from exiting on confirm.
        ConfirmDialog dialog = new ConfirmDialog(this,
                hint, "确定要退出吗？", null,
                9, new ExitDialogListener());
        dialog.show();
    }

    public static class ExitDialogListener implements ConfirmDialog.ResultListener {
        @Override
        public void onDialogResult(int resultCode, int listenerID, String jsonResult) {
            // The app exits only when dialog 9 reports result code 1; any other code or id is
            // ignored.
            if(listenerID == 9 && resultCode == 1)
                MainApp.exitApp();
        }
    }

    /** Closes the drawer and the soft keyboard before another page is shown. */
    public void closeOpenWindows() {
        // Any open drawer is closed, and the keyboard is hidden only when some view holds focus,
        // since its window token is needed.
        drawerLayout.closeDrawers();
        View focus = getCurrentFocus();
        if (focus != null)
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    // 设置标题栏的主标题和副标题
    public void setTitles(String title, String subtitle) {
        // A null argument leaves that line's current text unchanged, so either title can be
        // updated alone.
        if (title != null) {
            titleView.setText(title);
        }
        if (subtitle != null) {
            subtitleView.setText(subtitle);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning false drops every touch for the whole activity while the popup shows; the null
        // checks cover times when no page has set fragmentState.
        if (fragmentState != null && fragmentState.popupWindow != null && fragmentState.popupWindow.isShowing()) {
            return false; // 弹窗显示时不分发触摸事件
        } else {
            return super.dispatchTouchEvent(ev); // 让事件继续传递到下级
        }
    }

    public class NavigationItemListener implements NavigationView.OnNavigationItemSelectedListener {
        @Override
        public boolean onNavigationItemSelected(MenuItem menuItem) {
            closeOpenWindows();
            drawerLayout.closeDrawers();
            // The checked state is set here because replacing NavigationUI's listener means
            // nothing else marks the chosen item.
            navigationView.setCheckedItem(menuItem);
            int menuItemId = menuItem.getItemId();
            if(menuItemId == R.id.menu_sysinfo)
                navController.navigate(R.id.id_sysInfo, null, null);
            else if(menuItemId == R.id.menu_productinfo)
                navController.navigate(R.id.id_productInfo, null, null);
            else if(menuItemId == R.id.menu_selectbook) {
                // For book 137 select-book does nothing, matching the hidden drawer entry and the
                // title-bar check.
                if(MainApp.currentBook.curBook == 137)
                    return false;
                navController.navigate(R.id.id_selectBook, null, null);
            } else if(menuItemId == R.id.menu_activateuse) {
                navController.navigate(R.id.id_goBuy, null, null);
            } else if(menuItemId == R.id.menu_market) {
                navController.navigate(R.id.id_AppMarket, null, null);
            } else if(menuItemId == R.id.menu_contactus)
                navController.navigate(R.id.id_contactus, null, null);
            else
                return false;
            // Every branch returns false, handled or not; the highlighted item comes from the
            // setCheckedItem call above.
            return false;
        }
    }

    public class DrawerStateListener implements DrawerLayout.DrawerListener {
        @Override
        public void onDrawerOpened(View drawerView) {
            // Rebuilt on each open so the label reflects the current user and book, not the values
            // from onCreate.
            String lbl = String.format(Locale.CHINESE, "ID：C%d-B%d", MainApp.settings.userId, MainApp.currentBook.curBook);
            userIdView.setText(lbl);
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {}

        @Override
        public void onDrawerStateChanged(int newState) {}

        @Override
        public void onDrawerClosed(View drawerView) {}
    }

    /**
     * When paused or a book is loaded, the title is "退出" on HOME and "首页" elsewhere; otherwise it
     * is "购买". That branch reads fragmentState.text, so fragmentState must be set.
     */
    public void updateBackMenuTitle() {
        if(backMenuItem != null) {
            String menuTitle;
            if (MainApp.autoNextPaused || MainApp.currentBook.isLoaded)
                if(fragmentState.text.equals("HOME"))
                    menuTitle = "退出";
                else
                    menuTitle = "首页";
            else
                menuTitle = "购买";
            backMenuItem.setTitle(menuTitle);
        }
    }

    @Override
    public void onServerResult(int requestId, String requestUrl, JSONArray jsonResults, String contentType, byte[] data) {
        // For request 52, only positions 1 and 3 are kept; missing positions yield "". Ids 95 and
        // 96 go to the base class. Any other id goes to the current page with the byte data
        // replaced by null.
        if(requestId == 52) {
            if(jsonResults != null) {
                accessToken = jsonResults.optString(1, "");
                jsonResults.optString(2, "");
                accountName = jsonResults.optString(3, "");
                jsonResults.optString(4, "");
                if(accessToken != null && accessToken.length() > 3) {
                    if(accountName != null) {
                        accountName.length();
                    }
                }
            }
        } else if(requestId == 95 || requestId == 96) {
            super.onServerResult(requestId, requestUrl, jsonResults, contentType, data);
        } else {
            // With no current page the reply is dropped.
            if(fragmentState != null)
                fragmentState.onResult(requestId, requestUrl, jsonResults, contentType, null);
        }
    }

    @Override
    public void onFail() {
        // Failures are forwarded to the current page if there is one, otherwise ignored.
        if (fragmentState != null) fragmentState.onFail();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}

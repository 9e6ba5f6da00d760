package com.nordetor.mjxgnyytbx.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.danikula.videocache.HttpProxyCacheServer;
import com.nordetor.mjxgnyytbx.userdata.BookInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import java.util.ArrayList;
import java.util.HashMap;

import auth.model.AdvData;

/**
 * The application: paths, screen metrics, the current book, the user's settings and the registry
 * of running activities, all shared as static fields.
 */
public class MainApp extends Application {
    public static MainApp instance;
    public static HashMap<String, Activity> activities = new HashMap<>();
    public static BookInfo currentBook = new BookInfo();
    public static AdvData settings = new AdvData();
    // app files folder, without a trailing "/"
    public static String filesDirPath;
    // cached media, files "<book>_<name>", with a trailing "/"
    public static String videoCacheDir;
    public static HttpProxyCacheServer proxyServer;
    // screen width and height in pixels
    public static int screenWidth;
    public static int screenHeight;
    // screen density
    public static float density;
    // review mode: unlocks everything; nothing in the app turns it on
    public static boolean autoNextPaused = false;
    // device id, sent as deviceid
    public static String deviceId;
    // WeChat AppID, from the app info reply
    public static String wxAppId = "";
    // app version, sent as appversion
    public static String appVersion = "10000400";
    // key of the request signature
    public static String signKey = "YOUR_SIGN_KEY";
    // every request host is pointed here
    public static String serverHost = System.getProperty("app.server", "http://127.0.0.1:8765");

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        filesDirPath = getFilesDir().getPath();
        videoCacheDir = getCacheDir().getPath() + "/video/";
        new File(videoCacheDir).mkdirs();
        proxyServer = new HttpProxyCacheServer(this);
        // the letter sound bank that the word card spells from, shipped with the app
        File letters = new File(filesDirPath, "Letter.data");
        if (!letters.exists()) {
            try (InputStream in = getAssets().open("Letter.data"); OutputStream out = new FileOutputStream(letters)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        density = metrics.density;
        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (deviceId == null) deviceId = "";
        SharedPreferences sp = getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        settings.userId = sp.getInt("UserID", 0);
        settings.soundEnabled = sp.getBoolean("OpenAudio", true);
        settings.letterSound = sp.getBoolean("LetterSound", true);
        settings.autoNextEnabled = sp.getBoolean("AutoNext", false);
        settings.autoNextInterval = sp.getInt("AutoNextInterval", 2);
        settings.repeatCount = sp.getInt("AutoNextRepeat", 1);
        settings.launchCount = sp.getInt("LaunchCount", 0) + 1;
        sp.edit().putInt("LaunchCount", settings.launchCount).apply();
    }

    /** The same address with its scheme and host replaced by serverHost. */
    public static String toServer(String url) {
        return url == null ? null : url.replaceFirst("^https?://[^/]+", serverHost);
    }

    /** The video cache proxy: a playable address for a video that is not in videoCacheDir. */
    public static HttpProxyCacheServer getProxyServer() {
        return proxyServer;
    }

    /**
     * Would show an interstitial advert every everyN calls; no advert service is part of this
     * build, so there is nothing to show.
     */
    public void maybeShowInterstitial(Activity activity, int everyN) {
    }

    public void finishAllActivities() {
        for (Activity activity : new ArrayList<>(activities.values())) {
            activity.finish();
        }
        activities.clear();
    }

    public static void exitApp() {
        if (instance != null) instance.finishAllActivities();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}

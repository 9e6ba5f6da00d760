/*
 * A mutable bag of ad, playback and study settings shared through the static instance field, with
 * defaults set at declaration. Only saveUserId has behavior: it stores the user id in the field
 * and persists it to the private SharedPreferences file YSMJFiles under the key UserID.
 */
package auth.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public  class AdvData {

    /**
     * This is a static holder for the shared object; nothing in this class assigns it.
     */
    public static AdvData instance;
    public ArrayList<Item> items;
    public int adType;
    public String adId;
    public String adName;
    public String adLink;
    public int displayDuration;
    public String adTitle;
    public boolean enabled;
    public Map<String, String> extras = new HashMap<>();
    public boolean autoPlay = true;
    public int repeatMode = 1;
    public int sortType = 0;
    public int userId = 0;
    public boolean showSplash = true;
    public boolean loaded = false;
    public boolean soundEnabled = true;
    public boolean letterSound = true;
    public boolean autoNextEnabled = false;
    public int autoNextInterval = 2;
    public int repeatCount = 1;
    // word study: 0 study, 1 read aloud, 2 spell, 3 play on its own
    public int mode;
    public int launchCount;
    public String loginState = "";
    public String tradeNo = "";
    public static class Item {
        public int id;
        public String name;
        public int level;
        public String content;
        public int mediaType;
        public int linkType;
    }
    public int playCount;

    public void saveUserId(Context context, int userId) {
        // An id of 0, or one equal to the stored field, returns early, so repeated calls do not
        // rewrite preferences.
        if (userId == 0||this.userId==userId) return;
        this.userId=userId;
        // Going through the application context opens the same preferences file whichever Context
        // the caller passes.
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("UserID", userId);
        // apply writes in the background and reports no failure, unlike commit.
        editor.apply();
    }

    @Override
    public void finalize() {
    }
}

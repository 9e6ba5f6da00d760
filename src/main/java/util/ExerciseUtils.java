/*
 * Static helpers that join strings and ints into a String or StringBuilder, fill HashMaps with
 * string pairs and pass some of them to a ServerRequest's signParams, set up views and layouts,
 * check whether a file exists and open a SharedPreferences editor. The methods share no state and
 * each works only on its arguments. Several of them change a StringBuilder or map owned by the
 * caller and then return its full contents.
 */
package util;

import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.nordetor.mjxgnyytbx.MainActivity;

import java.io.File;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

import app.agreement.dialog.policy.ui.ServerRequest;

/**
 * Small helpers for string building, maps, views and preferences.
 */
public class ExerciseUtils {
    
    public static StringBuilder concatToBuilder(String first, String second) {
        return new StringBuilder().append(first).append(second);
    }
    
    public static String concatWithFragment(String prefix, Fragment fragment, String suffix) {
        return prefix + fragment + suffix;
    }
    
    /**
     * The fragment goes in through its toString, and the log line holds everything already in sb,
     * not just the fragment.
     */
    public static void appendFragmentAndLog(StringBuilder sb, Fragment fragment, String tag) {
        sb.append(fragment);
        Log.d(tag, sb.toString());
    }
    
    public static String concatWithInt(String prefix, int value, String suffix) {
        return prefix + value + suffix;
    }
    
    /**
     * A fresh map is built on each call. If k1 equals k2, the second put replaces the first, so
     * signParams gets one entry holding v2.
     */
    public static void putTwoAndSend(String k1, String v1, String k2, String v2, ServerRequest request) {
        HashMap<String, String> map = new HashMap<>();
        map.put(k1, v1);
        map.put(k2, v2);
        request.signParams(map);
    }
    
    public static String concat(String prefix, String suffix) {
        return prefix + suffix;
    }
    
    /**
     * This returns a raw HashMap, so callers get no type checks and must cast the values they
     * read.
     */
    public static HashMap singleEntryMap(String k1, String v1) {
        HashMap map = new HashMap();
        map.put(k1, v1);
        return map;
    }
    
    public static String concat3(String prefix, String mid, String suffix) {
        return prefix + mid + suffix;
    }
    
    public static void putIntAndPair(int value, HashMap map, String k1, String k2, String v2) {
        // The int is stored as its decimal text, so 42 becomes "42".
        map.put(k1, String.valueOf(value));
        map.put(k2, v2);
    }
    
    public static String appendIntAndString(StringBuilder sb, int value, String suffix) {
        sb.append(value);
        sb.append(suffix);
        return sb.toString();
    }
    
    public static StringBuilder newBuilder(String prefix) {
        return new StringBuilder().append(prefix);
    }
    
    public static void setBackgroundAndVisibility(View parent, int bg, int id, int visibility) {
        parent.setBackgroundResource(bg);
        // findViewById searches parent and its descendants. If no view has that id it returns
        // null, and setVisibility then throws NullPointerException.
        parent.findViewById(id).setVisibility(visibility);
    }
    
    public static boolean fileExists(String filename) {
        return new File(filename).exists();
    }
    
    public static String substringTrimEnd(StringBuilder sb, int trim, int start) {
        // With "abcdef", trim 2 and start 1, end is 6 - 2 = 4 and the result is "bcd". If start is
        // greater than length minus trim, this throws StringIndexOutOfBoundsException.
        return sb.substring(start, sb.length() - trim);
    }
    
    public static String appendTwoAndString(StringBuilder sb, String first, String second) {
        sb.append(first);
        sb.append(second);
        return sb.toString();
    }
    
    public static SharedPreferences.Editor preferencesEditor(MainActivity activity, String name, int mode) {
        // The preferences come from the application context, so they do not depend on the
        // activity's lifecycle.
        return activity.getApplicationContext().getSharedPreferences(name, mode).edit();
    }
    
    // Appends the string's length modulo mod, written in hex.
    public static String appendHexLength(String str, int mod, StringBuilder sb) {
        // For "hello" with mod 4, 5 % 4 = 1 gives "1". A length of 26 with mod 32 gives "1a". A
        // mod of 0 throws ArithmeticException.
        sb.append(Integer.toHexString(str.length() % mod));
        return sb.toString();
    }
    
    public static String concatInt(String str, int value) {
        return str + value;
    }
    
    public static void putIntAndSend(int value, HashMap map, String key, ServerRequest request, HashMap map2) {
        // The value goes into map, but signParams receives map2, so the value is signed only when
        // the caller passes the same map for both.
        map.put(key, String.valueOf(value));
        request.signParams(map2);
    }
    
    public static String appendIntAndTwo(StringBuilder sb, int value, String first, String second) {
        sb.append(value);
        sb.append(first);
        sb.append(second);
        return sb.toString();
    }
    
    public static String appendPositionDescription(XmlPullParser parser, StringBuilder sb, String suffix) {
        sb.append(parser.getPositionDescription());
        sb.append(suffix);
        return sb.toString();
    }
    
    public static LinearLayout.LayoutParams configureLayout(LinearLayout layout, int orientation, int gravity, int width, int height) {
        // The layout is changed in place. The returned params are new and not attached to any view
        // until the caller uses them.
        layout.setOrientation(orientation);
        layout.setGravity(gravity);
        return new LinearLayout.LayoutParams(width, height);
    }
    
    public static HashMap pairMap(String k1, String v1, String k2, String v2) {
        // Like putTwoAndSend, a duplicate key keeps only v2.
        HashMap map = new HashMap();
        map.put(k1, v1);
        map.put(k2, v2);
        return map;
    }
    
    public static StringBuilder concatThree(String a, String b, String c) {
        return new StringBuilder().append(a).append(b).append(c);
    }
}

/*
 * Stores and reads single string values by name and key, either in a JSON object fetched with
 * ExerInfo.readValue or in Android SharedPreferences. Values are passed through
 * DisableModeClickListener.home with basePath() on the way in and through
 * DisableModeClickListener.decrypt with the same basePath() on the way out. The two name-based
 * methods serialize on the class lock, and the Context-based pair takes no lock. Every method
 * swallows exceptions, and the readers report any failure as null.
 */
package com.alipay.apmobilesecuritysdk.f;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

import lib.store.util.ExerInfo;

import app.core.security.crypto.impl.codec.text.DisableModeClickListener;

public class a {

    /**
     * Does nothing for an empty name or key. Otherwise it parses the current text for name as a
     * JSON object, starting empty when there is none, and sets key to the transformed value. It
     * then clears the system property called name and removes .SystemConfig/name under external
     * storage when that is a plain file.
     */
    public static void a(String name, String key, String value) {
        synchronized (a.class) {
            if (ExerInfo.isEmpty(name) || ExerInfo.isEmpty(key)) {
                return;
            }
            try {
                String str = ExerInfo.readValue(name);
                JSONObject jsonObject = new JSONObject();
                if (ExerInfo.isNotEmpty(str)) {
                    try {
                        jsonObject = new JSONObject(str);
                    } catch (Exception e) {
                        jsonObject = new JSONObject();
                    }
                }
                jsonObject.put(key, DisableModeClickListener.home(DisableModeClickListener.basePath(), value));
                str = jsonObject.toString();
                try {
                    System.clearProperty(name);
                } catch (Throwable t) {
                }
                if (ExerInfo.isSdCardAvailable()) {
                    String id = ".SystemConfig" + File.separator + name;
                    try {
                        if (ExerInfo.isSdCardAvailable()) {
                            File dir = new File(Environment.getExternalStorageDirectory(), id);
                            if (dir.exists() && dir.isFile()) {
                                dir.delete();
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Returns null for an empty name or key, empty stored text, or an empty value. A missing key
     * also gives null, because getString throws and the catch falls through. Only a non-empty
     * value reaches decrypt.
     */
    public static String a(String name, String key) {
        synchronized (a.class) {
            if (ExerInfo.isEmpty(name) || ExerInfo.isEmpty(key)) {
                return null;
            }
            try {
                String str = ExerInfo.readValue(name);
                if (ExerInfo.isEmpty(str)) {
                    return null;
                }
                String value = new JSONObject(str).getString(key);
                if (ExerInfo.isEmpty(value)) {
                    return null;
                }
                return DisableModeClickListener.decrypt(DisableModeClickListener.basePath(), value);
            } catch (Throwable t) {
            }
        }
        return null;
    }

    /**
     * Takes no lock, unlike the name-based pair. The transformed value goes to
     * ExerInfo.writeSharedPrefs as a one-entry map.
     */
    public static void a(Context context, String sharePrefName, String key, String value) {
        if (ExerInfo.isEmpty(sharePrefName) || ExerInfo.isEmpty(key) || (context == null)) {
            return;
        }
        try {
            String en = DisableModeClickListener.home(DisableModeClickListener.basePath(), value);
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(key, en);
            ExerInfo.writeSharedPrefs(context, sharePrefName, map);
        } catch (Throwable t) {
        }
    }

    public static String a(Context context, String sharePrefName, String key) {
        if ((context == null) || ExerInfo.isEmpty(sharePrefName) || ExerInfo.isEmpty(key)) {
            return null;
        }
        try {
            // Mode 0 is MODE_PRIVATE. An absent key yields the default "", which becomes null
            // instead of being decrypted.
            String localValue = context.getSharedPreferences(sharePrefName, 0).getString(key, "");

            return ExerInfo.isEmpty(localValue) ? null : DisableModeClickListener.decrypt(DisableModeClickListener.basePath(), localValue);
        } catch (Throwable t) {
        }
        return null;
    }
}

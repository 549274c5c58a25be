/*
 * A process-wide singleton over the private file "app_prefs", fetched from the application on each
 * call; put writes in the background with apply, and putting a null value removes the key.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

import com.blankj.utilcode.util.Utils;

/**
 * The app's default preferences; an absent key reads as null.
 */
public final class PrefsUtil {
    private static final PrefsUtil INSTANCE = new PrefsUtil();

    public static PrefsUtil getInstance() {
        return INSTANCE;
    }

    private SharedPreferences preferences() {
        return Utils.getApp().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return preferences().getString(key, null);
    }

    public void put(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }
}

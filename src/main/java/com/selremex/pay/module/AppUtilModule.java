/*
 * Exposes Android device and app helpers to React Native JavaScript. They move to the home screen
 * or the launcher, finish the current activity, check the ROM and notification permission, open
 * settings screens, look up files and content URIs, and ask whether packages are installed.
 * Methods that answer take a Promise, and the file, URI and package lookups turn any exception
 * into a resolved false or null rather than a rejection. Navigation calls swallow exceptions
 * silently. printLog sets the shared LogConfig.enabled flag, which getPathFromUri reads before
 * collecting cursor column names.
 */
package com.selremex.pay.module;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.Utils;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.selremex.pay.MainActivity;

import java.io.File;

import common.LogConfig;
import common.NotificationHelper;

import util.ActivityUtil;
import util.CloseUtil;
import util.RomUtil;

public class AppUtilModule extends ReactContextBaseJavaModule {
    public AppUtilModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript finds the module by this exact string, so renaming it breaks every JS caller.
        return "AppUtilModule";
    }

    @ReactMethod
    public void goHome() {
        try {
            ActivityUtil.startHomeActivity();
        } catch (Exception ignored) {
        }
    }

    @ReactMethod
    public void startLauncherActivity() {
        try {
            // With no foreground activity, the launch goes to ActivityUtil; otherwise MainActivity
            // is started from the current activity with a plain intent and no extra flags.
            Activity currentActivity = getCurrentActivity();
            if (currentActivity == null) {
                ActivityUtil.startLauncherActivity();
                return;
            }
            Intent intent = new Intent(currentActivity, MainActivity.class);
            currentActivity.startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    @ReactMethod
    public void isHuawei(Promise promise) {
        promise.resolve(RomUtil.isHuawei());
    }

    @ReactMethod
    public void finishCurrentActivity() {
        try {
            Activity currentActivity = getCurrentActivity();
            // Having no current activity is a silent no-op, not an error.
            if (currentActivity == null) {
                return;
            }
            currentActivity.finish();
        } catch (Exception ignored) {
        }
    }

    @ReactMethod
    public void printLog(Boolean enable) {
        // A null from JavaScript counts as false, so logging is only switched on when true is
        // passed explicitly.
        LogConfig.enabled = enable != null && enable;
    }

    @ReactMethod
    public void launchAppDetailsSettings() {
        AppUtils.launchAppDetailsSettings();
    }

    @ReactMethod
    public void isNotificationEnabled(Promise promise) {
        promise.resolve(NotificationHelper.isNotificationEnabled());
    }

    @ReactMethod
    public void launchAppNotificationsSettings() {
        NotificationHelper.launchAppNotificationsSettings();
    }

    @ReactMethod
    public void checkNotificationEnabled(ReadableMap data) {
        Activity currentActivity = getCurrentActivity();
        // Nothing happens without a current activity, because the helper is handed that activity.
        if (currentActivity == null) {
            return;
        }
        // The four strings are read by key from the JS object and passed through to the helper
        // unchanged.
        String message = data.getString("message");
        String btnConfirm = data.getString("btnConfirm");
        String btnCancel = data.getString("btnCancel");
        String btnNeu = data.getString("btnNeu");
        NotificationHelper.checkNotificationEnabled(currentActivity, message, btnConfirm, btnCancel, btnNeu);
    }

    @ReactMethod
    public void existFile(String filePath, Promise promise) {
        try {
            // A null path makes the File constructor throw, and the catch resolves that as false,
            // the same answer as a path that does not exist.
            File file = new File(filePath);
            promise.resolve(file.exists());
        } catch (Exception e) {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void getExtensionFromUri(String uriString, Promise promise) {
        try {
            Uri uri = Uri.parse(uriString);
            // The MIME type comes from the content resolver, so a content URI with no extension in
            // its path still works; a provider reporting image/png gives png.
            String type = getReactApplicationContext().getContentResolver().getType(uri);
            promise.resolve(MimeTypeMap.getSingleton().getExtensionFromMimeType(type));
        } catch (Exception e) {
            promise.resolve(null);
        }
    }

    public static boolean isAppInstalled(String packageName) {
        try {
            // getApplicationInfo throws NameNotFoundException for a package that is not installed,
            // and the catch turns that into false; being static, this is also callable from other
            // Java code.
            ApplicationInfo applicationInfo = Utils.getApp().getPackageManager().getApplicationInfo(packageName, 0);
            return applicationInfo != null;
        } catch (Exception e) {
            return false;
        }
    }

    @ReactMethod
    public void existApp(String packageName, Promise promise) {
        promise.resolve(AppUtilModule.isAppInstalled(packageName));
    }

    @ReactMethod
    public void existGooglePlay(Promise promise) {
        // Reuses existApp with the Play Store's package name and resolves the same promise.
        existApp("com.android.vending", promise);
    }

    @ReactMethod
    public void getPathFromUri(String uriString, Promise promise) {
        // Declared outside the try so the finally block can close it whether the query returns
        // rows, returns none or throws.
        Cursor cursor = null;
        try {
            Uri uri = Uri.parse(uriString);
            cursor = getReactApplicationContext().getContentResolver()
                    .query(uri, null, null, null, null);
            // Only the first row is read; a null cursor or an empty result resolves null.
            if (cursor != null && cursor.moveToFirst()) {
                if (LogConfig.enabled) {
                    StringBuilder stringBuilder = new StringBuilder();
                    String[] columnNames = cursor.getColumnNames();
                    for (String columnName : columnNames) {
                        stringBuilder.append(columnName).append(", ");
                    }
                    new StringBuilder().append("getPathFromUri columnNames:").append(stringBuilder);
                }
                WritableMap map = Arguments.createMap();
                // Each value goes through getCursorString, so a provider lacking a column gives an
                // empty string for that key instead of throwing.
                map.putString("path", getCursorString(cursor, MediaStore.MediaColumns.DATA));
                map.putString("name", getCursorString(cursor, MediaStore.MediaColumns.DISPLAY_NAME));
                map.putString("mimeType", getCursorString(cursor, MediaStore.MediaColumns.MIME_TYPE));
                promise.resolve(map);
            } else {
                promise.resolve(null);
            }
        } catch (Exception e) {
            promise.resolve(null);
        } finally {
            CloseUtil.closeIO(cursor);
        }
    }

    private String getCursorString(Cursor cursor, String columnName) {
        // getColumnIndex returns -1 for an absent column, hence the check; a column that is
        // present but holds null still returns null.
        int index = cursor.getColumnIndex(columnName);
        return index > -1 ? cursor.getString(index) : "";
    }

    @ReactMethod
    public void getExtensionFromMimeType(String mimeType, Promise promise) {
        try {
            promise.resolve(MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType));
        } catch (Exception e) {
            promise.resolve(null);
        }
    }

    /**
     * No-op hooks that React Native's NativeEventEmitter calls on a native module; they keep no
     * state.
     */
    @ReactMethod
    public void addListener(String eventName) {
    }

    @ReactMethod
    public void removeListeners(Integer count) {
    }
}

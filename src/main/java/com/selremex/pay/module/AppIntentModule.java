/*
 * Starts system screens from React Native and turns their results into promise outcomes: saving a
 * local file to a location the user picks, asking for the unknown-sources install permission, and
 * opening an SMS composer. A method that launches a screen for a result stores its promise, and
 * for saving also the source path, in static fields. The activity listener registered in the
 * constructor then routes the matching request code to a handler that takes and clears them. The
 * save and install flows share one pending slot, so their calls must not overlap.
 */
package com.selremex.pay.module;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.FileInputStream;
import java.io.OutputStream;

import ioutil.IoUtils;

public class AppIntentModule extends ReactContextBaseJavaModule {
    /**
     * Each code selects its handler in the activity listener below; results with any other code
     * pass through untouched.
     */
    private static final int REQUEST_CODE_REQUEST_INSTALL = 1112;
    private static final int REQUEST_CODE_CREATE_DOCUMENT = 1111;


    /**
     * Only one request can be pending at a time. A new saveDocument or install prompt overwrites
     * the promise stored here, and the earlier promise is then never settled. It is held strongly
     * while the user is in another screen, since nothing else holds it.
     */
    public static Promise pendingPromise;
    /**
     * Source path for the pending save, set by saveDocument and read once by the save result
     * handler, which clears it.
     */
    public static String filePath;

    public AppIntentModule(ReactApplicationContext reactContext) {
        super(reactContext);
        reactContext.addActivityEventListener(new BaseActivityEventListener() {
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                super.onActivityResult(activity, requestCode, resultCode, data);
                switch (requestCode) {
                    case REQUEST_CODE_CREATE_DOCUMENT: {
                        onActivityResultBySaveDocument(requestCode, resultCode, data, activity);
                        break;
                    }
                    case REQUEST_CODE_REQUEST_INSTALL:{
                        onActivityResultByRequestInstall(requestCode, resultCode, data, activity);
                        break;
                    }
                }
            }
        });
    }

    @Override
    @NonNull
    public String getName() {
        return "AppIntentAndroid";
    }

    /**
     * Takes the pending promise and clears the slot, so a handler settles a promise at most once
     * and a later result with the same code finds null and returns.
     */
    private static Promise getPromise() {
        Promise promise = pendingPromise;
        pendingPromise = null;
        return promise;
    }

    @ReactMethod
    public void addListener(String eventName) {
        // Set up any upstream listeners or background tasks as necessary
    }

    @ReactMethod
    public void removeListeners(Integer count) {
        // Remove upstream listeners, stop unnecessary background tasks
    }


    @ReactMethod
    public void canRequestInstall(String title, String message, String cancelString, String okString, Promise promise) {
        try {
            Activity currentActivity = getCurrentActivity();
            // With no current activity the catch below settles the promise.
            if (currentActivity == null) throw new IllegalStateException("no current activity");
            // Below Android 8.0 (API 26) there is no per-app install permission to check, so the
            // answer is true at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                boolean canRequestInstalls = currentActivity.getPackageManager().canRequestPackageInstalls();
                if (!canRequestInstalls) {
                    // A non-cancelable dialog asks the user only when the permission is missing.
                    // Cancel resolves false at once, while OK stores the promise and opens this
                    // app's unknown-sources settings page, whose result settles it.
                    new AlertDialog.Builder(currentActivity)
                            .setTitle(title)
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton(okString, (di, i) -> {
                                di.dismiss();
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + currentActivity.getPackageName()));
                                pendingPromise = promise;
                                currentActivity.startActivityForResult(intent, REQUEST_CODE_REQUEST_INSTALL);
                            })
                            .setNegativeButton(cancelString, (di, i) -> {
                                di.dismiss();
                                promise.resolve(false);
                            })
                            .show();
                } else {
                    promise.resolve(true);
                }
            } else {
                promise.resolve(true);
            }
        } catch (Exception e) {
            // Failures resolve false rather than reject, so the caller sees them the same way as a
            // refused permission.
            promise.resolve(false);
            pendingPromise = null;
        }
    }

    private static void onActivityResultByRequestInstall(int requestCode, int resultCode, Intent data, Activity activity) {
        Promise promise = getPromise();
        if (promise == null) return;
        // Resolves true only when the settings screen returned RESULT_OK; any other result code
        // resolves false.
        promise.resolve(resultCode == Activity.RESULT_OK);
    }

    private static void onActivityResultBySaveDocument(int requestCode, int resultCode, Intent data, Activity activity) {
        Promise promise = getPromise();
        // Path and promise are both cleared before any check, so a stale path never carries into
        // the next save, even when no promise was pending.
        String tempFilePath = filePath;
        filePath = null;
        if (promise == null) return;
        // Each failure before copying has its own code: -1 when the picker was cancelled or
        // failed, -2 when there is no result intent, -3 when there is no target URI, and -4 when
        // the resolver gave no output stream.
        if (resultCode != Activity.RESULT_OK) {
            promise.reject("-1", "reject permission");
            return;
        }
        if (data == null) {
            promise.reject("-2", "data is null");
            return;
        }
        Uri uri = data.getData();

        if (uri == null) {
            promise.reject("-3", "uri is null");
            return;
        }


        FileInputStream fileInputStream = null;
        OutputStream outputStream = null;
        try {
            fileInputStream = new FileInputStream(tempFilePath);
            outputStream = activity.getContentResolver().openOutputStream(uri);
            if (outputStream == null) {
                promise.reject("-4", "OutputStream is null");
            } else {
                // Copies the source in 1 KB chunks until read reports end of file; a 2500-byte
                // file takes writes of 1024, 1024 and 452 bytes.
                byte[] buffer = new byte[1024];
                int len;
                while ((len = fileInputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, len);
                }
                // Resolves with only the path part of the chosen URI, which for a content URI is
                // not a filesystem path.
                promise.resolve(uri.getPath());
            }
        } catch (Exception e) {
            promise.reject(e);
        } finally {
            // Runs on success and failure alike, so both streams are handed to closeQuietly even
            // after the -4 rejection or an exception.
            IoUtils.closeQuietly(fileInputStream, outputStream);
        }
    }

    @ReactMethod
    public void saveDocument(String sourceFilePath, String type, String fileName, Promise promise) {
        try {
            Activity currentActivity = getCurrentActivity();
            if (currentActivity == null) throw new IllegalStateException("no current activity");
            // The path and promise are stored before launching so the result handler can find
            // them. If launching throws, the catch clears them again and rejects.
            filePath = sourceFilePath;
            pendingPromise = promise;
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(type);
            intent.putExtra(Intent.EXTRA_TITLE, fileName);
            currentActivity.startActivityForResult(intent, REQUEST_CODE_CREATE_DOCUMENT);
        } catch (Exception e) {
            filePath = null;
            pendingPromise = null;
            promise.reject(e);
        }
    }

    @ReactMethod
    public void sendSmsTo(String phone, String body, Promise promise) {
        try {
            Uri smsToUri = Uri.parse("smsto:" + phone);
            Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
            intent.putExtra("sms_body", body);
            Activity currentActivity = getCurrentActivity();
            if (currentActivity == null) {
                ReactApplicationContext reactContext = getReactApplicationContext();
                // starting from a non-activity context needs a new task
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                reactContext.startActivity(intent);
            } else {
                currentActivity.startActivity(intent);
            }
            // Resolves true as soon as the composer is launched; it does not report whether a
            // message was sent.
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject(e);
        }
    }
}

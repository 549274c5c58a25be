/*
 * Bridges app-level Android features to React Native: intents, notifications, clocks, ringer mode,
 * keeping the screen on, a foreground service and Firebase Cloud Messaging. The module registers
 * with the default EventBus when constructed and unregisters in invalidate. Between those points,
 * token and message events posted on the bus, as well as new intents delivered to the activity,
 * are turned into maps and pushed to JavaScript through sendEvent. Every pushed event uses the
 * single JavaScript event name "event" and carries its real name in the _eventName field. When no
 * activity is current, methods that need one do nothing, resolve a default or reject, depending on
 * the method.
 */
package com.selremex.pay.module;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.selremex.pay.MainActivity;
import com.selremex.pay.service.AppForegroundService;
import com.selremex.pay.service.MyFirebaseMessagingService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.Map;

public class AppModule extends ReactContextBaseJavaModule {

    public AppModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Registration lets the @Subscribe methods below receive FCM token and message events
        // posted anywhere in the app.
        EventBus.getDefault().register(this);
        reactContext.addActivityEventListener(new BaseActivityEventListener() {
            @Override
            public void onNewIntent(Intent intent) {
                // A new intent delivered to the running activity is sent as an onNewIntent event
                // with the same map shape that getIntent resolves.
                sendEvent(EVENT_NEW_INTENT, intentToMap(intent));

            }
        });
    }

    @Override
    @NonNull
    public String getName() {
        return "AppModule";
    }

    private static final String EVENT_NEW_INTENT = "onNewIntent";

    @Override
    public void invalidate() {
        // The bus holds this module until told otherwise, so a reloaded context drops it here.
        EventBus.getDefault().unregister(this);
        super.invalidate();
    }


    private void bundleToMap(String key, Bundle bundle, WritableMap writableMap) {
        // A null bundle adds nothing, so the key is absent rather than mapped to an empty map.
        if (bundle == null) return;
        WritableMap bundleChild = Arguments.createMap();
        // Nested bundles become nested maps and every other value is stringified, so extras {id:
        // 5, inner: {ok: true}} become {id: "5", inner: {ok: "true"}}. A null value becomes the
        // text "null", and a key whose value throws is skipped.
        for (String k : bundle.keySet()) {
            try {
                Object object = bundle.get(k);
                if (object instanceof Bundle) {
                    bundleToMap(k, (Bundle) object, bundleChild);
                } else {
                    String v = String.valueOf(object);
                    bundleChild.putString(k, v);
                }
            } catch (Exception e) {
            }
        }
        writableMap.putMap(key, bundleChild);
    }

    private WritableMap intentToMap(Intent intent) {
        WritableMap writableMap = Arguments.createMap();
        // A null intent yields an empty map. "data" is added only when the intent has a URI, while
        // action and type are always written, possibly as null.
        if (intent == null) return writableMap;
        writableMap.putString("action", intent.getAction());
        Uri uri = intent.getData();
        if (uri != null) {
            String data = uri.toString();
            writableMap.putString("data", data);
        }
        writableMap.putString("type", intent.getType());
        Bundle bundle = intent.getExtras();
        bundleToMap("extras", bundle, writableMap);
        return writableMap;
    }


    private void sendEvent(String eventName, WritableMap params) {
        // Adds the real event name to the caller's map, then emits under the fixed name "event",
        // so JavaScript listeners must dispatch on _eventName.
        params.putString("_eventName", eventName);
        ReactApplicationContext reactApplicationContext = getReactApplicationContext();
        reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("event", params);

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
    public void cancelAllNotification() {
        Activity activity = getCurrentActivity();
        if (activity != null) {
            NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels every notification this app has posted; with no current activity nothing is
            // cancelled.
            notificationManager.cancelAll();

        }
    }

    @ReactMethod
    public void elapsedRealtime(Promise promise) {
        // Milliseconds since boot including deep sleep, sent as a decimal string. The sync variant
        // returns the same value while blocking the JavaScript thread.
        promise.resolve("" + SystemClock.elapsedRealtime());
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String elapsedRealtimeSync() {

        return "" + SystemClock.elapsedRealtime();
    }

    @ReactMethod
    public void getFcmToken(Promise promise) {

        // The promise always resolves: with the fresh token when the Firebase task succeeds,
        // otherwise with whatever MyFirebaseMessagingService.getStoredToken returns.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            String token;
            if (task.isSuccessful()) {
                token = task.getResult();
            } else {
                token = MyFirebaseMessagingService.getStoredToken();
            }
            promise.resolve(token);
        });
    }


    @ReactMethod
    public void getIntent(Promise promise) {
        Activity currentActivity = getCurrentActivity();
        Intent intent =currentActivity == null ? null : currentActivity.getIntent();
        WritableMap writableMap = intentToMap(intent);
        promise.resolve(writableMap);
    }

    @ReactMethod
    public void getRingerMode(Promise promise) {
        try {
            Activity currentActivity = getCurrentActivity();
            // With no current activity the catch below rejects the promise.
            if (currentActivity == null) throw new IllegalStateException("no current activity");
            AudioManager audioManager = (AudioManager) currentActivity.getSystemService(Context.AUDIO_SERVICE);
            int ringerMode = audioManager.getRingerMode();
            // Resolves AudioManager's ringer mode constant: 0 for silent, 1 for vibrate, 2 for
            // normal.
            promise.resolve(ringerMode);

        } catch (Exception e) {
            e.printStackTrace();
            promise.reject(e);
        }
    }

    @ReactMethod
    public void isSaveInstanceState(Promise promise) {
        try {
            Activity currentActivity = getCurrentActivity();
            // Only MainActivity exposes the flag; any other activity, no activity or an exception
            // resolves false.
            if (currentActivity instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) currentActivity;
                promise.resolve(mainActivity.isSaveInstanceState);
                return;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        promise.resolve(false);
    }


    @ReactMethod
    public void keepScreenOn(boolean keepScreenOn) {
        try {
            Activity currentActivity = getCurrentActivity();
            if (currentActivity == null) return;
            // Window flags are changed on the UI thread, since React methods run on a background
            // thread.
            currentActivity.runOnUiThread(() -> {
                if (keepScreenOn) {
                    currentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    currentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by EventBus when a TokenEvent is posted, forwarding the token to JavaScript as an
     * fcmToken event.
     */
    @Subscribe
    public void onFcmEvent(MyFirebaseMessagingService.TokenEvent event) {
        WritableMap map = Arguments.createMap();
        map.putString("token", event.token);
        sendEvent("fcmToken", map);
    }

    @Subscribe
    public void onFcmMessageEvent(RemoteMessage remoteMessage) {
        WritableMap map = Arguments.createMap();

        // 消息唯一ID
        map.putString("messageId", remoteMessage.getMessageId());

        // 消息标题和正文（来自通知部分）
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // Title and content are set only when the message has a notification part; data-only
        // messages carry just messageId and extras.
        if (notification != null) {
            map.putString("title", notification.getTitle());
            map.putString("content", notification.getBody());
        }

        // 自定义数据
        WritableMap rawData = Arguments.createMap();
        // Every data payload entry is copied as a string into extras, which is an empty map when
        // there is no payload.
        Map<String, String> data = remoteMessage.getData();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            rawData.putString(entry.getKey(), entry.getValue());
        }
        map.putMap("extras", rawData);
        sendEvent("fcmMessage", map);
    }

    @ReactMethod
    public void startForegroundService(String title, String message) {
        try {
            Activity currentActivity = getCurrentActivity();
            if (currentActivity == null) return;
            // Starts the service from the UI thread, using the current activity as context; with
            // no activity the call does nothing.
            currentActivity.runOnUiThread(() -> {
                AppForegroundService.startForegroundTask(currentActivity, title, message);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void stopForegroundService() {
        try {
            Activity currentActivity = getCurrentActivity();
            if (currentActivity == null) return;
            currentActivity.runOnUiThread(() -> {
                AppForegroundService.stopForegroundTask(currentActivity);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

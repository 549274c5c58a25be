/*
 * Exposes an applet runtime (FinAppClient's applet API manager) to React Native JavaScript, and
 * lets native code push events back to JavaScript. Most calls from JavaScript pass straight
 * through to the manager and return their results through promises. Applet callback replies go to
 * AppletCallbackManager instead. Native code sends events through the static emit method, which
 * reaches JavaScript only while the context of the most recently constructed module is still
 * alive.
 */
package com.selremex.pay.applet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.interfaces.FinCallback;

import convert.BridgeConverter;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import bridge.AppletCallbackManager;

public class AppletModule extends ReactContextBaseJavaModule {


    public static final String EVENT_APPLET = "EVENT_APPLET";
    private static final String TAG = "AppletModule";
    /**
     * Static so emit can be called without a module instance. Each constructor overwrites it, and
     * the weak reference does not by itself keep the context from being collected.
     */
    private static WeakReference<ReactApplicationContext> reactApplicationContextRef;

    public AppletModule(@Nullable ReactApplicationContext reactContext) {
        super(reactContext);
        reactApplicationContextRef = new WeakReference<>(reactContext);
    }

    public static String getTag() {
        return TAG;
    }

    public static void emit(String event, Object params) {
        // Before any module is constructed, or after the context has been collected, the event is
        // dropped without notice.
        if (reactApplicationContextRef == null) return;

        ReactApplicationContext reactApplicationContext = reactApplicationContextRef.get();
        if (reactApplicationContext == null) return;

        DeviceEventManagerModule.RCTDeviceEventEmitter emitter = reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
        emitter.emit(event, params);
    }


    @Override
    @NonNull
    public String getName() {
        return TAG;
    }


    @ReactMethod
    public void addListener(String eventName) {
        // Set up any upstream listeners or background tasks as necessary
    }

    @ReactMethod
    public void removeListeners(Integer count) {
        // Remove upstream listeners, stop unnecessary background tasks
    }


    /**
     * 处理小程序回调
     *
     * @param message
     */
    @ReactMethod
    public void appletCallback(String message, String appletId, Promise promise) {
        try {
            // A false result means no callback matched this message and applet id, and that case
            // is reported as a rejection carrying the message. Exceptions from the manager also
            // reject.
            boolean isSuccess = AppletCallbackManager.handleCallback(message, appletId);
            if (isSuccess) {
                promise.resolve("success");
            } else {
                promise.reject(new RuntimeException("小程序回调不存在: " + message));
            }
        } catch (Exception e) {
            promise.reject(e);
        }
    }


    /**
     * 处理小程序回调
     *
     * @param message
     */
    @ReactMethod
    public void appletEmitSuccess(String message) {
        AppletCallbackManager.emitSuccess(message);
    }


    /**
     * 调用小程序中的 JS 方法
     *
     * @param methodName 方法名
     * @param params     参数
     * @param serviceId  serviceId
     * @param promise    回调
     */
    @ReactMethod
    public void callJS(String methodName, String params, String serviceId, Promise promise) {
        // The result arrives asynchronously through the callback, so the promise settles only when
        // the applet side answers.
        FinAppClient.INSTANCE.getAppletApiManager().callJS(methodName, params, serviceId, 1, new FinCallback<String>() {
            @Override
            public void onSuccess(String data) {
                promise.resolve(data);

            }

            @Override
            public void onError(int code, String message) {
                // Failures resolve rather than reject: JavaScript receives a map with code and
                // error instead of a string, and must check the type of the result to tell the two
                // apart.
                WritableMap writableMap = new WritableNativeMap();
                writableMap.putInt("code", code);
                writableMap.putString("error", message);
                promise.resolve(writableMap);
            }

            // Progress reports are ignored; only success or error settles the promise.
            @Override
            public void onProgress(int progress, String message) {
            }
        });

    }

    /**
     * 关闭小程序
     *
     * @param appletServiceId
     */
    @ReactMethod
    public void closeApplet(String appletServiceId) {
        FinAppClient.INSTANCE.getAppletApiManager().closeApplet(appletServiceId);
    }

    /**
     * 完成所有小程序
     */
    @ReactMethod
    public void finishAllRunningApplets() {
        FinAppClient.INSTANCE.getAppletApiManager().finishAllRunningApplets();
    }

    /**
     * 关闭指定小程序
     *
     * @param appId
     */
    @ReactMethod
    public void finishRunningApplet(String appId) {
        FinAppClient.INSTANCE.getAppletApiManager().finishRunningApplet(appId);
    }

    /**
     * 根据 AppId 查询 APP 信息
     *
     * @param appId
     * @param promise
     */
    @ReactMethod
    public void getAppletInfo(String appId, Promise promise) {
        try {
            FinAppInfo info = FinAppClient.INSTANCE.getAppletApiManager().getAppletInfo(appId);
            // A null info means the manager knows no applet with this id. Otherwise the info
            // object is converted into a bridge value before resolving.
            if (info == null) {
                promise.reject(new RuntimeException("applet not exist"));
            } else {
                promise.resolve(BridgeConverter.toBridgeValue(info));
            }
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    /**
     * 发送自定义事件
     *
     * @param eventId   eventId
     * @param eventData eventData
     */
    @ReactMethod
    public void sendCustomEvent(String eventId, String eventData) {
        FinAppClient.INSTANCE.getAppletApiManager().sendCustomEvent(eventId, eventData);
    }

    /**
     * 启动小程序
     *
     * @param appId   appId
     * @param options options
     * @param promise promise
     */
    @ReactMethod
    public void startApplet(String appId, ReadableMap options, Promise promise) {
        try {
            ReactApplicationContext reactApplicationContext = getReactApplicationContext();
            if (reactApplicationContext == null) {
                promise.reject(new RuntimeException("context is null"));
            } else {
                // Every option value is flattened to its toString text, so {debug: true, page:
                // "home"} becomes {"debug": "true", "page": "home"}. JavaScript numbers arrive as
                // doubles, so {count: 3} becomes "3.0".
                Iterator<Map.Entry<String, Object>> iterator = options.getEntryIterator();
                Map<String, String> param = new HashMap<>();
                while (iterator.hasNext()) {
                    Map.Entry<String, Object> entry = iterator.next();
                    param.put(entry.getKey(), entry.getValue().toString());
                }
                // The promise resolves once this call returns and carries no outcome of the launch
                // itself. Exceptions thrown while copying options or launching reject it.
                FinAppClient.INSTANCE.getAppletApiManager().startApplet(reactApplicationContext, appId, param, null);

                //回调处理
                promise.resolve("success");
            }
        } catch (Exception e) {
            //发生异常回调
            promise.reject(e);

        }
    }
}

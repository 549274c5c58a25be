/*
 * Lets JavaScript change how the current activity's window reacts to the soft keyboard. The
 * WindowManager adjust and state flags are exported as named constants, and setMode passes an int
 * built from them straight to the window on the UI thread.
 */
package com.selremex.pay.module;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.HashMap;
import java.util.Map;

public class SoftInputModule extends ReactContextBaseJavaModule {
    public SoftInputModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript looks the module up by this name, which differs from the class name.
        return "SoftInputModeAndroid";
    }

    @Override
    public Map<String, Object> getConstants() {
        // Adjust and state values sit in separate bit ranges and can be ORed in JS before calling
        // setMode, e.g. adjustResize (16) | stateHidden (2) gives 18.
        Map<String, Object> constants = new HashMap<>();
        constants.put("adjustPan", WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        constants.put("adjustResize", WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        constants.put("adjustNothing", WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        constants.put("adjustUnspecified", WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);

        constants.put("stateAlwaysHidden", WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        constants.put("stateAlwaysVisible", WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        constants.put("stateHidden", WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        constants.put("stateVisible", WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        constants.put("stateUnchanged", WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        constants.put("stateUnspecified", WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
        return constants;
    }

    @ReactMethod
    public void setMode(final int mode) {
        Activity currentActivity = getCurrentActivity();
        // Without a foreground activity there is no window to change, so the call is dropped.
        if (null == currentActivity) {
            return;
        }
        // React methods run off the main thread, and window attributes must be changed on the UI
        // thread, so the change is posted there.
        currentActivity.runOnUiThread(() -> {
            Window window = currentActivity.getWindow();
            window.setSoftInputMode(mode);
        });
    }

    @ReactMethod
    public void addListener(String eventName) {
    }

    @ReactMethod
    public void removeListeners(Integer count) {
    }
}

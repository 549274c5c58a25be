/*
 * Builds the app's five bridge modules, each on the given React context, for React Native to
 * register; the package contributes no view managers.
 */
package com.selremex.pay;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.selremex.pay.applet.AppletModule;
import com.selremex.pay.module.AppIntentModule;
import com.selremex.pay.module.AppModule;
import com.selremex.pay.module.AppUtilModule;
import com.selremex.pay.module.SoftInputModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's own bridge modules.
 */
public class AppPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new list and new module instances are made on each call.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new AppModule(reactContext));
        modules.add(new AppUtilModule(reactContext));
        modules.add(new AppIntentModule(reactContext));
        // AppletCallbackManager sends its EVENT_APPLET questions to JavaScript through
        // AppletModule.emit.
        modules.add(new AppletModule(reactContext));
        modules.add(new SoftInputModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}

/*
 * Sets up the process on launch. It loads React Native's native libraries and initialises the
 * utility library and Firebase. It then configures the applet runtime with one store and a user
 * id, both read from string resources, and installs a handler that passes unhandled applet API
 * calls to JavaScript through AppletCallbackManager. The nested React Native host turns off
 * developer support, loads three packages and starts from the "index" module.
 */
package com.selremex.pay;

import android.app.Application;
import android.util.Log;

import com.blankj.utilcode.util.Utils;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.google.firebase.FirebaseApp;
import com.syvonix.lib.applet.client.AppletHandler;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.interfaces.FinCallback;
import com.syvonix.lib.applet.loader.AdaptiveRegistry;

import org.json.JSONException;
import org.json.JSONObject;

import bridge.AppletCallbackManager;
import fingerprint.FingerprintPackage;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {
    /**
     * Created once with the application, and getReactNativeHost always returns this same host.
     */
    private final ReactNativeHost reactNativeHost = new AppReactNativeHost(this);

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // A failure is only logged, so the applet runtime and the other libraries still get
            // initialised.
            SoLoader.init(this, false);
        } catch (Throwable e) {
            // RN's native libraries exist only on Android devices
            Log.w("MainApplication", "SoLoader unavailable: " + e);
        }
        Utils.init(this);
        FirebaseApp.initializeApp(this);
        // The runtime is given a single store, the one defaultStore builds from resources.
        FinAppConfig finAppConfig = new FinAppConfig(Collections.singletonList(defaultStore()), getString(R.string.applet_user_id));
        finAppConfig.setJ2v8DownloadUrl(getString(R.string.applet_j2v8_download_url));
        FinAppClient.INSTANCE.init(this, finAppConfig);
        AdaptiveRegistry.INSTANCE.registerLifecycleCallbacks(this);
        // The handler is installed after init and replaces any handler set earlier.
        FinAppClient.INSTANCE.setAppletHandler(new AppletHandler() {
            /** Applet APIs that the runtime does not handle are asked of the app's JavaScript. */
            @Override
            public void invokeApi(String appId, String event, String params, FinCallback<String> callback) {
                try {
                    // params stays a string inside the message; for example, event "getLocation"
                    // with params "{}" gives {"event":"getLocation","params":"{}"}.
                    String message = new JSONObject().put("event", event).put("params", params).toString();
                    AppletCallbackManager.request(appId, message, callback);
                } catch (JSONException e) {
                    // When the message cannot be built, the callback fails at once with code -1
                    // and is never registered as pending.
                    callback.onError(-1, e.getMessage());
                }
            }
        });
    }

    /** The applet store the app's settings name. */
    private FinStoreConfig defaultStore() {
        FinStoreConfig store = new FinStoreConfig();
        store.setStoreName(getString(R.string.applet_store_name));
        store.setApiServer(getString(R.string.applet_store_api_server));
        store.setSdkKey(getString(R.string.applet_store_sdk_key));
        store.setSdkSecret(getString(R.string.applet_store_sdk_secret));
        store.setCryptType(getString(R.string.applet_store_crypt_type));
        return store;
    }

    public static class AppReactNativeHost extends DefaultReactNativeHost {
        AppReactNativeHost(Application application) {
            super(application);
        }

        @Override
        public boolean getUseDeveloperSupport() {
            // Developer support is always off, so no development server is used.
            return false;
        }

        @Override
        public List<ReactPackage> getPackages() {
            // The stock package comes first, then the app's own modules, then the fingerprint
            // package.
            return Arrays.asList(new MainReactPackage(), new AppPackage(), new FingerprintPackage());
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }
    }
}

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

import fingerprint.FingerprintPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {
    private final ReactNativeHost reactNativeHost = new AppReactNativeHost(this);

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            SoLoader.init(this, false);
        } catch (Throwable e) {
            // RN's native libraries exist only on Android devices
            Log.w("MainApplication", "SoLoader unavailable: " + e);
        }
        Utils.init(this);
        FirebaseApp.initializeApp(this);
    }

    public static class AppReactNativeHost extends DefaultReactNativeHost {
        AppReactNativeHost(Application application) {
            super(application);
        }

        @Override
        public boolean getUseDeveloperSupport() {
            return false;
        }

        @Override
        public List<ReactPackage> getPackages() {
            return Arrays.asList(new MainReactPackage(), new AppPackage(), new FingerprintPackage());
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }
    }
}

package com.syvonix.lib.applet.main.host;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.config.AppConfig;
import com.syvonix.lib.applet.lifecycle.LifecycleExtKt;
import com.syvonix.lib.applet.lifecycle.LifecycleRegistry;
import com.syvonix.lib.applet.main.FinContext;

/**
 * One running applet in its activity: what it is, how the app configured the runtime, the
 * applet's own configuration and its runtime context.
 */
public class Host {
    protected final FragmentActivity activity;
    protected final FinAppConfig finAppConfig;
    protected FinAppInfo finAppInfo;
    protected final AppConfig appConfig;
    private FinContext finContext;

    public Host(FragmentActivity activity, FinAppConfig finAppConfig, FinAppInfo finAppInfo) {
        this.activity = activity;
        this.finAppConfig = finAppConfig;
        this.finAppInfo = finAppInfo;
        this.appConfig = new AppConfig(finAppInfo);
    }

    /** Receives the applet's settings once they are read. */
    public interface AppConfigCallback {
        void onAppConfigLoaded(AppConfig appConfig);
    }

    public FragmentActivity getActivity() {
        return activity;
    }

    public FinAppConfig getFinAppConfig() {
        return finAppConfig;
    }

    public FinAppInfo getFinAppInfo() {
        return finAppInfo;
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    /** The applet's id, empty when the store gave none. */
    public String getAppId() {
        String appId = finAppInfo.getAppId();
        return appId == null ? "" : appId;
    }

    public synchronized FinContext getFinContext() {
        if (finContext == null) {
            finContext = new FinContext(this);
        }
        return finContext;
    }

    public FinContext appContext() {
        return getFinContext();
    }

    public FinContext getAppRuntime() {
        return getFinContext();
    }

    public FinContext getCrtCheckerProvider() {
        return getFinContext();
    }

    public LifecycleRegistry getLifecycleRegistry() {
        return LifecycleExtKt.getLifecycleRegistry(activity);
    }

    /** Told when the runtime context's state changes; subclasses that show it override this. */
    public void notifyStateChanged() {
    }
}

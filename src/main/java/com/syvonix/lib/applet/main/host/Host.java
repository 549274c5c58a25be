package com.syvonix.lib.applet.main.host;

import android.view.View;
import android.webkit.ValueCallback;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.config.AppConfig;
import com.syvonix.lib.applet.lifecycle.LifecycleExtKt;
import com.syvonix.lib.applet.lifecycle.LifecycleRegistry;
import com.syvonix.lib.applet.main.FinContext;
import com.syvonix.lib.applet.page.AppletPage;
import com.syvonix.lib.applet.service.AppService;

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
    private final AppService appService = new AppService();
    private AppletPage appletPage;
    private View currentPage;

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

    /**
     * Made on first use under the host's lock, so every thread gets the same context.
     */
    public synchronized FinContext getFinContext() {
        if (finContext == null) {
            finContext = new FinContext(this);
        }
        return finContext;
    }

    public LifecycleRegistry getLifecycleRegistry() {
        return LifecycleExtKt.getLifecycleRegistry(activity);
    }

    /** The applet's page now shown, null before the first. */
    public AppletPage getAppletPage() {
        return appletPage;
    }

    public void setAppletPage(AppletPage appletPage) {
        this.appletPage = appletPage;
    }

    /** The view of the page now shown, null before the first. */
    public View getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(View currentPage) {
        this.currentPage = currentPage;
    }

    /** The applet's service side, to which the runtime sends events. */
    public AppService getAppService() {
        return appService;
    }

    /** Sends an event with its JSON to the applet's service script. */
    public void sendToServiceJSBridge(String event, String params) {
        // Goes to all pages (viewId 0), and no one is told when it has gone.
        sendToServiceJSBridge(event, params, 0, null);
    }

    /** Sends an event to the service script of the page [viewId] (0: all); [callback] hears when it went. */
    public void sendToServiceJSBridge(String event, String params, int viewId, ValueCallback<String> callback) {
        // The event is sent first; the callback then gets null, which only means it was handed on,
        // not that the script ran it.
        appService.sendEvent(event, params, viewId);
        if (callback != null) {
            callback.onReceiveValue(null);
        }
    }

    /** Told when the runtime context's state changes; subclasses that show it override this. */
    public void notifyStateChanged() {
    }
}

package com.syvonix.lib.applet.main.host;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppInfo;

/**
 * One running applet in its activity: what it is and how the app configured the runtime.
 */
public class Host {
    protected final FragmentActivity activity;
    protected final FinAppConfig finAppConfig;
    protected FinAppInfo finAppInfo;

    public Host(FragmentActivity activity, FinAppConfig finAppConfig, FinAppInfo finAppInfo) {
        this.activity = activity;
        this.finAppConfig = finAppConfig;
        this.finAppInfo = finAppInfo;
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

    /** The applet's id, empty when the store gave none. */
    public String getAppId() {
        String appId = finAppInfo.getAppId();
        return appId == null ? "" : appId;
    }
}

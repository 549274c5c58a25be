package com.syvonix.lib.applet.service

import com.syvonix.lib.applet.main.host.AppHost
import org.json.JSONObject

/** What an applet's service script is told of its run: the applet, its user and its framework. */
object ServiceConfigProvider {
    /**
     * org.json's put with null removes the name, so a null userId leaves the key out entirely.
     */
    fun getConfig(appHost: AppHost): JSONObject = JSONObject()
        .put("appId", appHost.appId)
        .put("serviceId", appHost.serviceId)
        .put("userId", appHost.finAppConfig.userId)
        .put("frameworkVersion", appHost.finAppInfo.frameworkVersion)
        .put("appVersion", appHost.finAppInfo.appVersion)
}

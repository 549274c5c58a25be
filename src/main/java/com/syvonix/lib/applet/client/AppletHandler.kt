package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig

/**
 * What the app answers to the applet runtime's questions; each answer may be left out.
 */
interface AppletHandler {
    /** The app's own rules for choosing a gray version of the applet, sent with the device's. */
    fun getGrayAppletVersionConfigs(appId: String): List<GrayAppletVersionConfig>? = null

    /** Handles an API of the applet's that the runtime does not; by default none. */
    fun invokeApi(appId: String, event: String, params: String?, callback: FinCallback<String>) {
        // Fails every call with -1, so the applet's callback always gets an answer.
        callback.onError(-1, "not supported")
    }
}

package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig

/**
 * What the app answers to the applet runtime's questions; each answer may be left out.
 */
interface AppletHandler {
    /** The app's own rules for choosing a gray version of the applet, sent with the device's. */
    fun getGrayAppletVersionConfigs(appId: String): List<GrayAppletVersionConfig>? = null
}

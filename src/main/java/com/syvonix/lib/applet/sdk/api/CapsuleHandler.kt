package com.syvonix.lib.applet.sdk.api

import android.app.Activity
import com.syvonix.lib.applet.main.host.AppHost

/** The app's own answer to the capsule's more button, in place of the runtime's menu. */
interface CapsuleHandler {
    /**
     * Called in place of the runtime's menu; the handler carries the running applet's host.
     */
    fun onMoreButtonClick(activity: Activity, appId: String, handler: MoreButtonClickHandler)

    /** Gives the app's handler the running applet it was asked for. */
    class MoreButtonClickHandler(val appHost: AppHost)
}

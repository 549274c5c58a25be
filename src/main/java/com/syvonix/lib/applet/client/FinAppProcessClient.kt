package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.sdk.api.CapsuleHandler

/** What the app hands the applet process: a handler of the capsule's more button, if it has one. */
object FinAppProcessClient {
    /**
     * Null until the app sets one.
     */
    var capsuleHandler: CapsuleHandler? = null
}

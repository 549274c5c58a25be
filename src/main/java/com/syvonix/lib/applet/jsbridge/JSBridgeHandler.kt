package com.syvonix.lib.applet.jsbridge

/** The native side of an applet page's bridge. */
interface JSBridgeHandler {
    /**
     * Answers at once with a string; invokeAsync answers later under callbackId.
     */
    fun invokeSync(event: String?, param: String?): String?
    fun invokeAsync(event: String?, param: String?, callbackId: String)
    fun publish(event: String?, param: String?, callbackId: String?)
    fun invokeCallback(callbackId: String?, res: String?)
    fun getBridgeTag(): String
}

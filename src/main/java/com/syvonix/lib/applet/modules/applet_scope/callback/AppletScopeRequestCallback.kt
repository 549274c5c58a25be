package com.syvonix.lib.applet.modules.applet_scope.callback

/** A request waiting on the user's answer to a scope. */
fun interface AppletScopeRequestCallback {
    /**
     * true lets the next scope of the request be asked; false ends it.
     */
    fun allow(allowed: Boolean)
}

package com.syvonix.lib.applet.sdk.api

/** Measures a running applet's start. */
interface IAppletPerformanceManager {
    /** Time from the applet's open to its first content, in ms; -1 until it showed content. */
    fun getLaunchDuration(): Long
}

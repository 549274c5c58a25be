package com.syvonix.lib.applet.app.flag

import java.util.concurrent.ConcurrentHashMap

/** The applets flagged to use their main package as it is (stream load), by applet id. */
object AppFlagChecker {
    private val flags = ConcurrentHashMap<String, Boolean>()

    fun setFlag(appId: String, flag: Boolean) {
        flags[appId] = flag
    }

    /**
     * An id never set reads false, the same as one set to false.
     */
    fun isFlagged(appId: String) = flags[appId] == true
}

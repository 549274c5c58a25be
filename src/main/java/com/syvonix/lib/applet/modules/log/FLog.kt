package com.syvonix.lib.applet.modules.log

import android.util.Log

object FLog {
    /** Whether the SDK logs, e.g. also in the player service. */
    var enableLog = true

    /**
     * Reports enableLog under an is-prefixed name for Java callers.
     */
    fun isEnableLog() = enableLog

    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun e(tag: String, msg: String, throwable: Throwable? = null) {
        Log.e(tag, msg, throwable)
    }
}

package com.syvonix.lib.applet.misc.flag

/** Reads the flags of [com.syvonix.lib.applet.app.flag.AppFlagChecker]. */
object AppFlagChecker {
    fun isEnabled(appId: String) = com.syvonix.lib.applet.app.flag.AppFlagChecker.isFlagged(appId)
}

package com.syvonix.lib.applet.flags.check

/** Reads the flags of [com.syvonix.lib.applet.app.flag.AppFlagChecker]. */
object AppFlagChecker {
    fun isFlagSet(appId: String) = com.syvonix.lib.applet.app.flag.AppFlagChecker.isFlagged(appId)
}

package com.syvonix.lib.applet.utils

/**
 * Same output as MD5Utils.getMD5String: 32 lowercase hex characters, two per byte.
 */
object DigestUtil {
    /** The lower-case hex MD5 of [s]. */
    fun digest(s: String): String = MD5Utils.getMD5String(s)
}

/*
 * MD5 of the UTF-8 bytes as 32 lower-case hex digits.
 */
package com.syvonix.lib.applet.utils

import java.security.MessageDigest

object MD5Utils {
    fun getMD5String(s: String): String =
        MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}

package com.syvonix.lib.applet.utils

/**
 * Goes through CryptoService, unlike DigestUtil, which hashes locally with MD5.
 */
object HashUtil {
    /** The SHA-256 hex digest of [s]. */
    fun hash(s: String): String = CryptoService.instance.messageDigestBySHA(s)
}

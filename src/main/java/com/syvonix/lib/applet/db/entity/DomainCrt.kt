package com.syvonix.lib.applet.db.entity

/**
 * A domain's certificate as the store sends it with an applet's info: [crt] holds the PEM text,
 * encoded while stored; [expireTime] is in ms, 0 when it never expires.
 */
data class DomainCrt(val domain: String, var crt: String? = null, val expireTime: Long = 0) {
    /**
     * False for 0 or negative times, and for times not yet passed.
     */
    val expired: Boolean
        get() = expireTime in 1 until System.currentTimeMillis()

    fun deepCopy() = copy()
}

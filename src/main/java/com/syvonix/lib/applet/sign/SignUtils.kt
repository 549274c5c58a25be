package com.syvonix.lib.applet.sign

/**
 * Spreads the array into the vararg net.sign.
 */
object SignUtils {
    /** The store's signature of [params]: see [com.syvonix.lib.applet.net.sign]. */
    fun sign(sdkSecret: String, encryptionType: String, params: Array<String>): String =
        com.syvonix.lib.applet.net.sign(sdkSecret, encryptionType, *params)
}

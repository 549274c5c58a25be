package com.syvonix.mop.bluetooth

import java.util.Locale

/**
 * Locale.ROOT keeps the result the same under any device locale, e.g. Turkish.
 */
object UuidUtils {
    /** The UUID in the applet's uppercase form, so that UUIDs compare equal. */
    fun uuidToUpperCase(uuid: String): String = uuid.uppercase(Locale.ROOT)
}

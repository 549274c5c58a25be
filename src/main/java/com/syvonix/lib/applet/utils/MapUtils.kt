package com.syvonix.lib.applet.utils

/**
 * Scans all keys, because a plain map lookup is case-sensitive.
 */
object MapUtils {
    /** Whether [map] has [key], in any case, as header names are compared. */
    fun hasKey(map: Map<String, String>, key: String): Boolean = map.keys.any { it.equals(key, true) }
}

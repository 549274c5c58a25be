package com.syvonix.lib.applet.utils

import java.io.Closeable

/**
 * Closes in argument order; one that fails does not stop the rest.
 */
object StreamUtils {
    /** Closes each, ignoring nulls and failures to close. */
    fun closeAll(vararg closeables: Closeable?) = closeables.forEach { runCatching { it?.close() } }
}

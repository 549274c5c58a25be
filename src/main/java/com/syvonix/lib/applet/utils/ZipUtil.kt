package com.syvonix.lib.applet.utils

import java.nio.charset.Charset

object ZipUtil {
    /** Extracts [source] into [dest] (see [ZipUtils]) and tells [callback] how it went. */
    fun unzip(source: String, dest: String, password: String?, charset: Charset? = null, callback: UnzipCallback) {
        // Blocks on the caller's thread; the callback runs there before unzip returns.
        val error = ZipUtils.unzipOrError(source, dest, password, charset, null)
        if (error == null) callback.onSuccess() else callback.onFailure(error)
    }
}

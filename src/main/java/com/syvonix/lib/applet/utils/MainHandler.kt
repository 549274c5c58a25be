/*
 * Shares one main-looper Handler, created lazily on the first getHandler call.
 */
package com.syvonix.lib.applet.utils

import android.os.Handler
import android.os.Looper

object MainHandler {
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun getHandler(): Handler = mainHandler
}

package com.syvonix.lib.applet.rest.model

import java.util.UUID

/**
 * A request body that the store checks: sent with its time, a fresh id and its signature, which
 * [generateSign] makes with the store's secret before the request goes.
 */
abstract class BaseReq {
    var timestamp: Long = System.currentTimeMillis()
    var uuid: String = UUID.randomUUID().toString()
    /**
     * Empty until generateSign runs; the API provider signs every BaseReq argument before the
     * call.
     */
    var sign: String = ""

    abstract fun generateSign(sdkSecret: String, encryptionType: String)
}

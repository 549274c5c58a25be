package com.syvonix.lib.applet.net

import okhttp3.OkHttpClient

/** The runtime's own HTTP client, for what it fetches for itself rather than for an applet. */
class FinHttpManager private constructor() {
    /**
     * The manager and its client are both built on first use and then shared by every caller.
     */
    private val client by lazy { OkHttpClient() }

    fun getOkhttpClient(): OkHttpClient = client

    companion object {
        private val manager by lazy { FinHttpManager() }

        @JvmStatic
        fun getInstance(): FinHttpManager = manager
    }
}

package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.net.DomainCertVerifier
import com.syvonix.lib.applet.main.host.Host
import okhttp3.OkHttpClient

/** The running applet's HTTP client: hosts are verified against the applet's pinned certificates. */
class OkHttpUtil(private val host: Host) {
    /**
     * Built on first use, once per OkHttpUtil; each instance has its own client and connection
     * pool.
     */
    private val client by lazy { OkHttpClient.Builder().hostnameVerifier(DomainCertVerifier(host)).build() }

    fun getOkHttpClient(): OkHttpClient = client
}

package com.syvonix.lib.applet.api.download

import android.os.Build

/** The User-Agent of the applet's downloads: the system's HTTP agent and the runtime's name. */
object UserAgentProvider {
    /**
     * Without the http.agent property it reads "Android <release> SyvonixApplet".
     */
    fun getUserAgent(): String = (System.getProperty("http.agent") ?: "Android ${Build.VERSION.RELEASE}") + " SyvonixApplet"
}

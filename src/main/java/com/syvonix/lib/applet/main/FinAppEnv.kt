package com.syvonix.lib.applet.main

import android.app.Application
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig

/**
 * The applet side's view of the runtime: the configuration applets run with.
 */
object FinAppEnv {
    /**
     * Must be set before any applet screen is created; reading it earlier throws.
     */
    lateinit var finAppConfig: FinAppConfig

    /** Whether this process is one of its own for applets, apart from the app's main process. */
    fun isAppletProcess(): Boolean {
        // False also while the client has no Application yet.
        val application = FinAppClient.application ?: return false
        return Application.getProcessName() != application.packageName
    }
}

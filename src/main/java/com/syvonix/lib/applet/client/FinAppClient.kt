package com.syvonix.lib.applet.client

import android.app.Application
import com.syvonix.lib.applet.gray.GrayVersionManager
import com.syvonix.lib.applet.net.RetrofitHolder
import com.syvonix.lib.applet.main.FinAppEnv

/**
 * The applet runtime's entry point in the app, initialised once with the app's configuration.
 */
object FinAppClient {
    var application: Application? = null
        private set

    var finAppConfig: FinAppConfig? = null
        private set

    /**
     * Answers each question with its default until the app sets its own handler.
     */
    var appletHandler: AppletHandler = object : AppletHandler {}

    val appletApiManager = AppletApiManager()

    /** Takes the app's configuration; store clients made for an earlier one are dropped. */
    fun init(application: Application, finAppConfig: FinAppConfig) {
        // Set first, before the calls below that run with the new configuration.
        this.application = application
        this.finAppConfig = finAppConfig
        FinAppEnv.finAppConfig = finAppConfig
        // Drops clients built for an earlier configuration's stores.
        RetrofitHolder.reset()
        GrayVersionManager.putDeviceInfo()
    }
}

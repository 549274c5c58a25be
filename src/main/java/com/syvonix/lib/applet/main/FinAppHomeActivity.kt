/*
 * Runs one applet in its screen. onCreate rebuilds the applet's info from the intent's JSON,
 * builds its AppHost, prepares the runtime context and the loader, then starts the host. Resume,
 * activity results and destroy are passed on to that host, and the companion builds the intent
 * this screen reads.
 */
package com.syvonix.lib.applet.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.loader.AdaptiveRegistry
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.modules.common.gson
import com.syvonix.lib.applet.utils.OrientationUtil
import com.syvonix.lib.applet.utils.ThemeModeUtil

/** The screen an applet runs in. */
class FinAppHomeActivity : AppCompatActivity() {
    private lateinit var appHost: AppHost

    fun getAppHost(): AppHost = appHost

    override fun onCreate(savedInstanceState: Bundle?) {
        // This needs the JSON that intent() writes. Dark mode is set before super.onCreate, so the
        // mode already holds when the layout is first inflated.
        val finAppInfo = gson.fromJson(intent.getStringExtra(EXTRA_APP_INFO), FinAppInfo::class.java)
        ThemeModeUtil.configActivityDarkMode(this, FinAppEnv.finAppConfig.uiConfig, finAppInfo.appId)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_activity_home)
        OrientationUtil.configOrientation(this)
        // finAppConfig is lateinit in FinAppEnv, so it must be set before this screen starts.
        appHost = AppHost(this, FinAppEnv.finAppConfig, finAppInfo)
        FinAppClient.appletApiManager.onAppletStarted(appHost)
        // The runtime context is set up before the loader reads the config and before start(),
        // whose callback sets its domain checker.
        appHost.finContext.apply {
            init()
            setup(false)
            setDomainCrts()
        }
        AdaptiveRegistry.getMainAdaptive(this).apply {
            loadAppConfig()
            applyOrientation()
        }
        // start() is asynchronous: the content, or the failure, appears from its callback.
        appHost.start()
    }

    override fun onResume() {
        super.onResume()
        ThemeModeUtil.checkSystemThemeModeChange(this, appHost.getAppService(), appHost.appConfig)
    }

    @Deprecated("as AppCompatActivity's")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        appHost.getApiManager().onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        appHost.destroy()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_APP_INFO = "fin_app_info"

        /**
         * The applet id also goes in as a separate extra beside the JSON.
         */
        fun intent(context: Context, finAppInfo: FinAppInfo): Intent =
            Intent(context, FinAppHomeActivity::class.java)
                .putExtra(EXTRA_APP_INFO, finAppInfo.toJson())
                .putExtra("fin_app_id", finAppInfo.appId)
    }
}

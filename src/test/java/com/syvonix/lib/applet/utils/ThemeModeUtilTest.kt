/*
 * Checks ThemeModeUtil and OrientationUtil against the config given to FinAppClient.init. With
 * dark mode enabled in the applet's config, a system switch to night mode is stored and reported
 * once as an onThemeUpdate event. While the system is dark, themeStyle 2 picks the dark bottom
 * sheet and the dark part of a __theme__ config, and 0 picks the light ones. An orientation is
 * requested only when the UI config sets one.
 */
package com.syvonix.lib.applet.utils

import android.app.Activity
import android.content.pm.ActivityInfo
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.AppHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ThemeModeUtilTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same object is handed to FinAppClient.init, so the uiConfig changes below are what the
     * utilities read.
     */
    private val config = FinAppConfig(listOf(), "u1").also { FinAppClient.init(app, it) }

    @Test
    fun themeFollowsTheSystemAndTellsTheApplet() {
        val activity = Robolectric.buildActivity(FinAppHomeActivity::class.java).get()
        val host = AppHost(activity, config, FinAppInfo("app"))
        // The applet's config turns dark mode on; events records every onThemeUpdate payload.
        host.appConfig.initConfig(activity, host, """{"darkmode":true}""")
        val events = mutableListOf<String>()
        host.getAppService().getEventChannel().subscribe("onThemeUpdate") { events += it }

        assertEquals("light", ThemeModeUtil.getCurrentThemeMode(app))
        // The first check only stores the current light mode; the single event asserted below
        // shows it sends nothing.
        ThemeModeUtil.checkSystemThemeModeChange(app, host.getAppService(), host.appConfig)
        assertEquals("light", ThemeModeUtil.getStoredThemeMode(app))
        RuntimeEnvironment.setQualifiers("+night")
        // Of two checks after the switch to night, only the first finds a change, stores dark and
        // sends an event; the second finds nothing new.
        ThemeModeUtil.checkSystemThemeModeChange(app, host.getAppService(), host.appConfig)
        ThemeModeUtil.checkSystemThemeModeChange(app, host.getAppService(), host.appConfig)
        assertEquals(listOf("""{"theme":"dark"}"""), events)

        // following the system (2), now dark: the dark sheet and the dark theme config
        config.uiConfig.themeStyle = 2
        assertEquals(R.style.FinAppletTheme_BottomSheet_Dark, ThemeModeUtil.getBottomSheetStyle(config.uiConfig, app))
        val themed = JSONObject("""{"__theme__":{"dark":{"bg":"#000"},"light":{"bg":"#fff"}}}""")
        assertEquals("#000", ThemeModeUtil.getThemeModeConfig(app, themed)!!.getString("bg"))
        // themeStyle 0 gives the light sheet and the light config even though the system is still
        // in night mode.
        config.uiConfig.themeStyle = 0
        assertEquals(R.style.FinAppletTheme_BottomSheet, ThemeModeUtil.getBottomSheetStyle(config.uiConfig, app))
        assertEquals("#fff", ThemeModeUtil.getThemeModeConfig(app, themed)!!.getString("bg"))
    }

    @Test
    fun orientationOnlyWhenConfigured() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // With commonUISupportOrientation unset, the requested orientation stays unspecified.
        OrientationUtil.configOrientation(activity)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
        config.uiConfig.commonUISupportOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        OrientationUtil.configOrientation(activity)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
    }
}

package com.syvonix.lib.applet.main

import android.content.pm.ActivityInfo
import com.syvonix.lib.applet.model.GameConfig
import java.util.WeakHashMap

/** A game applet's progress in its screen: its config applied, its script injected, its service ready. */
class AppMainController private constructor(private val activity: FinAppHomeActivity) {
    var isGameJsInjected = false
        private set
    var isGameServiceReady = false
        private set

    /** Applies the game's orientation; false for a config that names none it knows. */
    fun applyGameConfig(gameConfig: GameConfig): Boolean {
        activity.requestedOrientation = when (gameConfig.deviceOrientation) {
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            else -> return false
        }
        return true
    }

    fun onGameJsInjected() {
        isGameJsInjected = true
    }

    fun onGameServiceReady() {
        isGameServiceReady = true
    }

    companion object {
        private val controllers = WeakHashMap<FinAppHomeActivity, AppMainController>()

        @JvmStatic
        fun getInstance(activity: FinAppHomeActivity): AppMainController =
            synchronized(controllers) { controllers.getOrPut(activity) { AppMainController(activity) } }
    }
}

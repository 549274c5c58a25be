package com.syvonix.lib.applet.main

import android.content.pm.ActivityInfo
import com.syvonix.lib.applet.game.engine.ExecutorScope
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
        // Landscape follows the sensor between the two landscape sides; any other value leaves the
        // orientation as it was.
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

    /** The game's JS engine scope, once its screen has made it. */
    private var executorScope: ExecutorScope? = null
    private val jsEngineReadyCallbacks = mutableListOf<(ExecutorScope) -> Unit>()

    /** Runs [callback] with the game's JS engine scope: now if it exists, otherwise once it does. */
    @Synchronized
    fun doOnJSEngineReady(callback: (ExecutorScope) -> Unit) {
        val scope = executorScope
        // The scope is read under the lock, so a callback is either run now or queued for
        // onJSEngineReady, never missed.
        if (scope != null) callback(scope) else jsEngineReadyCallbacks.add(callback)
    }

    @Synchronized
    fun onJSEngineReady(scope: ExecutorScope) {
        executorScope = scope
        // Callbacks run under the lock; one that calls doOnJSEngineReady runs its callback at
        // once, since the lock is reentrant and the scope is set.
        jsEngineReadyCallbacks.forEach { it(scope) }
        jsEngineReadyCallbacks.clear()
    }

    companion object {
        /**
         * One controller per activity, made on first request.
         */
        private val controllers = WeakHashMap<FinAppHomeActivity, AppMainController>()

        @JvmStatic
        fun getInstance(activity: FinAppHomeActivity): AppMainController =
            synchronized(controllers) { controllers.getOrPut(activity) { AppMainController(activity) } }
    }
}

/*
 * Base class for applet loaders that tracks the activity's orientation, uiMode and smallest screen
 * width and turns configuration changes into typed hooks. Constructing one attaches the shared
 * hook fragment and registers the loader as its listener, so a subclass only overrides the hooks
 * it needs.
 */
package com.syvonix.lib.applet.loader

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.main.FinAppHomeActivity

open class BaseAppletLoader(val activity: FragmentActivity) :
    ConfigurationHookFragment.ConfigurationChangeListener {

    /**
     * getOrCreate commits the fragment immediately, so this commit happens during construction and
     * needs a usable fragment manager.
     */
    val hooker = ConfigurationHookFragment.getOrCreate(activity).also { it.addListener(this) }

    val decorView: View
        get() = activity.window.decorView

    var orientation: Int = activity.resources.configuration.orientation
        private set

    var uiMode = activity.resources.configuration.uiMode
        private set

    private var smallestScreenWidth = activity.resources.configuration.smallestScreenWidthDp

    fun isFloatMode(): Boolean {
        return if (activity is FinAppHomeActivity) {
            // A null anywhere in the config chain yields false.
            activity.getAppHost().finAppConfig.uiConfig?.floatWindowConfig?.floatMode == true
        } else {
            false
        }
    }

    open fun onActivityCreated(savedInstanceState: Bundle?) {}

    open fun onStart() {}

    override fun onConfigurationChanged(newConfig: Configuration) {

        // Each hook receives the new value and then the old one, and it is called before the
        // stored field is updated, so inside a hook the property still holds the old value.
        // Turning from portrait to landscape calls onOrientationChanged(ORIENTATION_LANDSCAPE,
        // ORIENTATION_PORTRAIT).
        val newOrientation = newConfig.orientation
        if (newOrientation != orientation) {
            onOrientationChanged(newOrientation, orientation)
            orientation = newOrientation
        }

        val newUiMode = newConfig.uiMode
        if (newUiMode != uiMode) {
            onUiModeChanged(newUiMode, uiMode)
            uiMode = newUiMode
        }

        val newSmallestScreenWidth = newConfig.smallestScreenWidthDp
        if (smallestScreenWidth != newSmallestScreenWidth) {
            onSmallestScreenWidthChanged(newSmallestScreenWidth, smallestScreenWidth)
            smallestScreenWidth = newSmallestScreenWidth
        }
    }

    open fun onOrientationChanged(newOrientation: Int, oldOrientation: Int) {}

    open fun onUiModeChanged(newUiMode: Int, oldUiMode: Int) {}

    open fun onSmallestScreenWidthChanged(newSmallestScreenWidth: Int, oldSmallestScreenWidth: Int) {

    }

    open fun onDestroy() {

    }
}

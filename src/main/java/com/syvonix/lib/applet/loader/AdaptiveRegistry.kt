/*
 * Keeps one applet loader per FinAppHomeActivity and forwards that activity's lifecycle events to
 * it. Once the callbacks are registered on the Application, each activity event goes through
 * dispatchToAdaptive, which fetches the loader or lazily builds it via getMainAdaptive. The device
 * kind picks the loader class when the loader is first created. On destroy the entry is removed
 * from the map and the loader's onDestroy runs, and activities of any other type are ignored
 * throughout.
 */
package com.syvonix.lib.applet.loader

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.syvonix.lib.applet.loader.landscape.LandscapeAppletLoader
import com.syvonix.lib.applet.loader.portrait.PortraitAppletLoader
import com.syvonix.lib.applet.loader.scaled.ScaledAppletLoader
import com.syvonix.lib.applet.loader.television.TelevisionAdaptive
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.isCar
import com.syvonix.lib.applet.modules.ext.isTablet
import com.syvonix.lib.applet.modules.ext.isTelevision
import com.syvonix.lib.applet.utils.LayoutSize
import java.util.WeakHashMap

object AdaptiveRegistry {

    /**
     * Each call adds another callbacks instance, so calling it twice would dispatch every event
     * twice; the cast requires the application context to be an Application.
     */
    fun registerLifecycleCallbacks(context: Context) {
        (context.applicationContext as Application)
            .registerActivityLifecycleCallbacks(LifecycleCallbacks())
    }

    class LifecycleCallbacks : Application.ActivityLifecycleCallbacks {

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            dispatchToAdaptive(activity) {
                it.onActivityCreated(savedInstanceState)
            }
        }

        override fun onActivityDestroyed(activity: Activity) {
            removeAdaptive(activity)
        }

        override fun onActivityPaused(activity: Activity) {
            dispatchToAdaptive(activity) { }
        }

        override fun onActivityResumed(activity: Activity) {
            dispatchToAdaptive(activity) { }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            dispatchToAdaptive(activity) {

            }
        }

        override fun onActivityStarted(activity: Activity) {
            dispatchToAdaptive(activity) {
                it.onStart()
            }
        }

        override fun onActivityStopped(activity: Activity) {
            dispatchToAdaptive(activity) { }
        }

    }

    /**
     * getMainAdaptive creates the loader if none exists, so any dispatched event for a
     * FinAppHomeActivity leaves a loader in the map, even when the lambda body is empty.
     */
    private fun dispatchToAdaptive(activity: Activity, run: (BaseAppletLoader) -> Unit) {
        val adaptive = when (activity) {
            is FinAppHomeActivity -> getMainAdaptive(activity)
            else -> null
        }

        adaptive?.let(run)
    }

    /**
     * Removes before onDestroy; no loader is created when none exists.
     */
    private fun removeAdaptive(activity: Activity) {
        // The when yields either the removed loader or null, so onDestroy runs only for a
        // FinAppHomeActivity that had a loader.
        when (activity) {
            is FinAppHomeActivity -> adaptivesByActivity.remove(activity)
            else -> null
        }?.onDestroy()
    }

    private val adaptivesByActivity = WeakHashMap<Activity, BaseAppletLoader>()

    private fun getOrCreateAdaptive(
        activity: Activity,
        creator: (Activity) -> BaseAppletLoader,
    ): BaseAppletLoader {
        return adaptivesByActivity.getOrPut(activity) {
            creator(activity)
        }
    }

    fun getMainAdaptive(activity: FinAppHomeActivity): HomeAppletLoader {
        return getOrCreateAdaptive(activity) {
            // The checks run in order, so a device that is both a television and a tablet gets the
            // television loader.
            when {
                activity.isTelevision() -> TelevisionAdaptive(activity)
                activity.isCar() ->
                    LandscapeAppletLoader(activity)
                activity.isTablet() ->
                    ScaledAppletLoader(activity, LayoutSize(360, 640))
                else -> PortraitAppletLoader(activity)
            }
        } as HomeAppletLoader
    }
}

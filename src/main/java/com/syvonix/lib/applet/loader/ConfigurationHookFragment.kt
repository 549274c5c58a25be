/*
 * Attaches at most one view-less fragment per activity, found by its tag, and fans out its
 * onConfigurationChanged calls to registered listeners such as the applet loaders. Listeners are
 * deduplicated when added, and all of them are dropped when the fragment is destroyed.
 */
package com.syvonix.lib.applet.loader

import android.content.res.Configuration
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.modules.ext.forEachListener
import java.util.LinkedList

// Headless fragment that relays configuration changes of its activity to registered listeners.
class ConfigurationHookFragment : Fragment() {

    companion object HookFragmentFactory {
        private const val FRAGMENT_TAG = "com.syvonix.lib.applet.TAG_HOOKER"
        fun getOrCreate(activity: FragmentActivity): ConfigurationHookFragment {
            val fm = activity.supportFragmentManager
            val fragment = fm.findFragmentByTag(FRAGMENT_TAG) as? ConfigurationHookFragment
            return fragment ?: ConfigurationHookFragment().apply {
                // Committing now rather than later makes the fragment findable by its tag at once,
                // so a second call in the same activity reuses it. Allowing state loss lets this
                // run even after state has been saved.
                fm.beginTransaction().add(this, FRAGMENT_TAG).commitNowAllowingStateLoss()
            }
        }
    }

    private val listeners: LinkedList<ConfigurationChangeListener> = LinkedList()
    private var cache: HashMap<*, *>? = null

    fun clearCache() {
        cache?.clear()
    }

    fun addListener(callback: ConfigurationChangeListener) {
        // contains compares with equals, so adding the same loader again does not cause double
        // delivery.
        if (listeners.contains(callback)) {
            return
        }
        listeners.add(callback)
    }

    fun removeListener(callback: ConfigurationChangeListener) {
        listeners.remove(callback)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        listeners.forEachListener {
            it.onConfigurationChanged(newConfig)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        listeners.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    interface ConfigurationChangeListener {
        fun onConfigurationChanged(newConfig: Configuration)
    }
}

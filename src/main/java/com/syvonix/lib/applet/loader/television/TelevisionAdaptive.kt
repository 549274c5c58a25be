/*
 * Loads applets on televisions, forcing the screen into fixed landscape whatever orientation the
 * applet configures.
 */
package com.syvonix.lib.applet.loader.television

import android.content.pm.ActivityInfo
import com.syvonix.lib.applet.loader.HomeAppletLoader
import com.syvonix.lib.applet.main.FinAppHomeActivity

/** Loader for televisions, whose screens are landscape. */
class TelevisionAdaptive(activity: FinAppHomeActivity) : HomeAppletLoader(activity) {
    override fun applyOrientation() {
        // This is fixed landscape, not sensor landscape.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }
}

/*
 * A loader whose orientation step hands rotation to the user.
 */
package com.syvonix.lib.applet.loader.landscape

import android.content.pm.ActivityInfo
import com.syvonix.lib.applet.loader.HomeAppletLoader
import com.syvonix.lib.applet.main.FinAppHomeActivity

class LandscapeAppletLoader(activity: FinAppHomeActivity) : HomeAppletLoader(activity) {

    override fun applyOrientation() {
        super.applyOrientation()
        // Under a full-screen theme, the requested orientation is left unchanged.
        if (!isFullScreenTheme()) {
            activity.requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_USER
        }
    }
}

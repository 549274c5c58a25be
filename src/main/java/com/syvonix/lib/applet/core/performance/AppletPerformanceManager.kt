/*
 * Reports the applet's launch duration from its host's runtime context, or -1 when none has been
 * recorded.
 */
package com.syvonix.lib.applet.core.performance

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.sdk.api.IAppletPerformanceManager

class AppletPerformanceManager(private val host: Host) : IAppletPerformanceManager {
    override fun getLaunchDuration(): Long = host.finContext.let {
        if (it.isAppLaunchDurationRecorded) it.getAppLaunchDuration() else -1
    }
}

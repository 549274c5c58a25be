package com.syvonix.lib.applet.media.video.live

import android.view.View
import com.syvonix.lib.applet.main.host.Host

/** The controller of a `<live-pusher>` component. */
class LivePusherContext(host: Host, nativeViewId: String?, liveView: View?) : LiveContext(host, nativeViewId, liveView) {
    /** Starts the push over, e.g. after its view moved. */
    fun reset() {
        // Only marks the push stopped; resume starts it again.
        isRunning = false
    }
}

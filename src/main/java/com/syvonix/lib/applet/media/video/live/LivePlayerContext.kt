package com.syvonix.lib.applet.media.video.live

import android.view.View
import com.syvonix.lib.applet.main.host.Host

/** The controller of a `<live-player>` component. */
class LivePlayerContext(host: Host, nativeViewId: String?, liveView: View?) : LiveContext(host, nativeViewId, liveView)

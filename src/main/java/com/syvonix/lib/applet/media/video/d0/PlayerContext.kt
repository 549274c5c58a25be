package com.syvonix.lib.applet.media.video.d0

/** The video player context, under the name the window manager imports. */
typealias PlayerContext = com.syvonix.lib.applet.media.video.client.PlayerContext

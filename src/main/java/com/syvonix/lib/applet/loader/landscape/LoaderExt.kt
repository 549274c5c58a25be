package com.syvonix.lib.applet.loader.landscape

import android.view.WindowManager
import com.syvonix.lib.applet.loader.HomeAppletLoader

/** Whether the screen's window is full screen. */
internal fun HomeAppletLoader.isFullScreenTheme() =
    activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0

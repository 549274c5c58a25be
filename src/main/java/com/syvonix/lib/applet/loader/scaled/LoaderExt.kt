package com.syvonix.lib.applet.loader.scaled

import android.view.ViewGroup
import com.syvonix.lib.applet.loader.HomeAppletLoader

/** The view the applet's view is fitted into. */
internal fun HomeAppletLoader.container(): ViewGroup = appHost.getRootLayout()!!

/** The orientation the applet is designed for: "portrait", "landscape" or "auto". */
internal fun HomeAppletLoader.orientationOf() = appHost.appConfig.getDeviceOrientation()

/**
 * One of Configuration's ORIENTATION_ constants, not one of orientationOf's strings.
 */
internal fun HomeAppletLoader.currentOrientation() = activity.resources.configuration.orientation

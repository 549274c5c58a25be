/*
 * Applies the configured common UI orientation to an activity. It reads the config from FinAppEnv
 * inside the applet process and from FinAppClient otherwise.
 */
package com.syvonix.lib.applet.utils

import android.annotation.SuppressLint
import android.app.Activity
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.main.FinAppEnv

object OrientationUtil {

    @SuppressLint("WrongConstant")
    fun configOrientation(activity: Activity) {
        // -3 means no orientation is configured, so nothing is applied
        val orientation =
            if (FinAppEnv.isAppletProcess()) FinAppEnv.finAppConfig.uiConfig.commonUISupportOrientation
            else FinAppClient.finAppConfig?.uiConfig?.commonUISupportOrientation ?: -3
        if (orientation != -3) {
            // The config value goes straight into requestedOrientation without any mapping, which
            // is why the WrongConstant lint check is suppressed.
            activity.requestedOrientation = orientation
        }
    }

}

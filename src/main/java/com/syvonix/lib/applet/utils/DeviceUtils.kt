package com.syvonix.lib.applet.utils

import android.os.Build

/**
 * Empty string when the device lists no ABI; the result is never null.
 */
object DeviceUtils {
    /** The device's preferred ABI, e.g. `arm64-v8a`. */
    fun getCPUArch(): String = Build.SUPPORTED_ABIS.firstOrNull().orEmpty()
}

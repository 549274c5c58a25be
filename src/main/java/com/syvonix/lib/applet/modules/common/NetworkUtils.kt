/*
 * Names the active network's transport as a short text. Wi-Fi is checked before Ethernet, and
 * Ethernet before cellular, so a network with several transports takes the first match.
 */
package com.syvonix.lib.applet.modules.common

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object NetworkUtils {
    /** "wifi", "ethernet" or "mobile"; "unknown" without a connection. */
    fun getNetworkType(context: Context): String? {
        // Null only when the system gives no ConnectivityManager.
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return null
        // With no active network, the capabilities come back null, so the answer is "unknown".
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return "unknown"
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
            else -> "unknown"
        }
    }
}

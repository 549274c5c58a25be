/*
 * Builds the list of key-value configs for an applet's gray version check. It starts with device
 * details and the network type, kept in a shared map, then appends whatever configs the applet
 * handler returns for the app id.
 */
package com.syvonix.lib.applet.gray

import android.os.Build
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig

object GrayVersionManager {

    /**
     * Shared across calls and never cleared, so entries stay until overwritten; an unknown or null
     * network type keeps the previous netType.
     */
    private val extraInfo = mutableMapOf<String, Any>()

    /**
     * 更新 extraInfo 中的网络类型，在getGrayVersionConfigs里面调用
     */
    private fun putNetType() {
        val context = FinAppClient.application!!
        val networkType = NetworkUtils.getNetworkType(context)

        if (networkType != null && networkType != "unknown") {
            extraInfo["netType"] = networkType
        }
    }

    fun putDeviceInfo() {
        extraInfo["phoneModels"] = Build.MODEL
        extraInfo["aSysVer"] = Build.VERSION.RELEASE
        extraInfo["aRunTimeVer"] = "2.45.5"

        putNetType()
    }

    /**
     * Device fields appear only if putDeviceInfo ran earlier; netType is refreshed on every call,
     * and a null handler result adds nothing.
     */
    fun getGrayVersionConfigs(appId: String): List<GrayAppletVersionConfig> {

        putNetType()

        val grayAppletVersionConfigs = extraInfo.map {
            GrayAppletVersionConfig(it.key, it.value)
        }.toMutableList()

        grayAppletVersionConfigs.addAll(
            FinAppClient.appletHandler.getGrayAppletVersionConfigs(appId) ?: emptyList()
        )

        FLog.d("GrayVersionManager", "grayAppletVersionConfigs : $grayAppletVersionConfigs")
        return grayAppletVersionConfigs
    }
}

/*
 * Runs the applet's download calls. downloadFile goes to the handler together with the caller's
 * callback. Any other call, in practice cancelTask, is acknowledged at once and then cancels the
 * task named by taskId. Destroying the plugin cancels every download.
 */
package com.syvonix.lib.applet.api.download

import com.syvonix.lib.applet.api.AppletApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject

/** The running applet's downloads as a plugin: downloadFile, and cancelTask with the download's taskId. */
class DownloadApi(host: Host) : AppletApi(host.activity) {
    private val handler = DownloadModuleHandler(host)

    override fun apis() = arrayOf("downloadFile", "cancelTask")

    override fun invoke(appId: String, event: String, param: JSONObject, callback: ICallback) {
        if (event == "downloadFile") return handler.downloadFile(event, param, callback)
        // Success is sent before cancelling, and a missing taskId reaches cancelTask as "".
        callback.onSuccess(null)
        handler.cancelTask(param.optString("taskId"))
    }

    override fun onDestroy() = handler.cancelAll()
}

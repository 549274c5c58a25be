package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.client.FinAppInfo
import org.json.JSONObject

/** How a delegated network call ended. */
enum class DelegateResult { SUCCESS, FAILURE }

/** The applet network APIs that the app's settings apply to. */
enum class NetWorkAPI { DownloadFile }

/**
 * The app's own network stack, named by [com.syvonix.lib.applet.client.FinAppConfig.getNetWorkRequestHandlerClass]
 * (a class with a no-argument constructor): it takes over the applet APIs it delegates.
 */
interface IAppletNetWorkRequestHandler {
    enum class DelegateNetWorkAPI { DownloadFile }

    /**
     * The runtime's answer to the applet is built from what is dispatched here.
     */
    interface ResultDispatchCallback {
        /** [tempFilePath]: the downloaded local file. */
        fun dispatchResult(delegateResult: DelegateResult, statusCode: Int, tempFilePath: String?, headers: Map<String, List<String>>?, errMsg: String?)
    }

    interface ProgressDispatchCallback {
        /** Sent to the applet as onTaskProgressUpdate. */
        fun dispatchProgress(progressInfo: Map<String, Any>)
    }

    /**
     * Only an API this reports as delegated goes to the matching method below; the rest stay with
     * the runtime.
     */
    fun isAPIDelegated(api: DelegateNetWorkAPI): Boolean

    /** Downloads as the applet's downloadFile [param] asks. */
    fun getDownloadFileResult(info: FinAppInfo, param: JSONObject, result: ResultDispatchCallback, progress: ProgressDispatchCallback)
}

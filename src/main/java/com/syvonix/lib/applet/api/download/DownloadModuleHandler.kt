/*
 * Runs the applet's downloadFile requests. It checks the target path, then either hands the
 * download to a configured delegate handler or fetches the URL itself with OkHttp and writes the
 * body into a temp or user directory. Direct calls are kept in a concurrent map, keyed by taskId
 * or by a timestamp when there is none, so cancelTask and cancelAll can cancel them. Each finished
 * call removes its own entry. Headers go to the service JS bridge as onTaskHeadersReceived and
 * progress as onTaskProgressUpdate. The final result reaches the caller's ICallback on the main
 * thread through SuccessRunnable or FailureRunnable. Both paths share resolveFileName, isInsideDir
 * and buildFinfileUri to name the saved file, keep it inside its folder and report it.
 */
package com.syvonix.lib.applet.api.download

import android.text.format.DateUtils
import android.webkit.URLUtil
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.api.unknownHost
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.appletdir.AppletUsrDirProvider
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.gson
import com.syvonix.lib.applet.modules.ext.CertUtils
import com.syvonix.lib.applet.modules.log.FLog
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.Request
import okhttp3.Response
import com.syvonix.lib.applet.sdk.api.DelegateResult
import com.syvonix.lib.applet.sdk.api.IAppletNetWorkRequestHandler
import com.syvonix.lib.applet.sdk.api.NetWorkAPI
import com.facebook.stetho.okhttp3.StethoInterceptor
import com.syvonix.lib.applet.utils.ClientUtils
import com.syvonix.lib.applet.utils.HeaderParser
import com.syvonix.lib.applet.utils.MainHandler
import com.syvonix.lib.applet.utils.MapUtils
import com.syvonix.lib.applet.utils.ProgressListener
import com.syvonix.lib.applet.utils.ProgressRequests
import com.syvonix.lib.applet.utils.RefererUtils
import com.syvonix.lib.applet.utils.StreamUtils
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLPeerUnverifiedException

class DownloadModuleHandler(private val host: Host) {

    /**
     * Live direct calls only; delegated downloads never enter this map. The progress listener
     * looks up the raw taskId here, so a call stored under a timestamp key, because no taskId was
     * given, sends no progress events.
     */
    private val requests = ConcurrentHashMap<String, Call>()

    /**
     * Lazy, so each directory provider is built from the host activity and app config only on
     * first use.
     */
    private val tempDirLazy = lazy { AppletTempDirProvider.createByAppConfig(host.getActivity(), host.getAppConfig()) }
    private val usrDirLazy = lazy { AppletUsrDirProvider.createByAppConfig(host.getActivity(), host.getAppConfig()) }

    private val tempDirProvider by tempDirLazy
    private val usrDirProvider by usrDirLazy

    /**
     * Reads filePath, taskId, url, timeout and header from param. The path check and folder choice
     * come first and apply to both paths. The url, timeout and domain checks run only for direct
     * downloads, because the delegate branch returns before them.
     */
    fun downloadFile(event: String, param: JSONObject, callback: ICallback) {
        val config = host.getFinAppConfig()
        val info = host.getFinAppInfo()

        val filePath: String? = param.optString("filePath")
        if (!filePath.isNullOrEmpty() && !filePath.startsWith("finfile://usr/")) {
            fail(callback, "permission denied, open $filePath")
            return
        }
        val taskId = param.optString("taskId")

        // 指定了 filePath 时保存到用户目录
        var internalFilePath = tempDirProvider.getDirForWrite().absolutePath
        if (!filePath.isNullOrEmpty()) {
            internalFilePath = usrDirProvider.getDirForWrite().absolutePath
        }

        if (internalFilePath.isEmpty()) {
            callback.onFail()
            return
        }

        // A delegate takes over the whole download and receives param as it came in.
        val handler = findDelegatedHandler(event, config)
        if (handler != null) {
            dispatchDownload(handler, info, param, callback, taskId, filePath, internalFilePath)
            return
        }

        val url = param.optString("url")
        if (url.isNullOrBlank()) {
            callback.onFail()
            return
        }
        // The timeout is in milliseconds; a missing, zero or negative value becomes 60000 and is
        // used for connect, read and write.
        var timeout = param.optLong("timeout")
        if (timeout <= 0) {
            timeout = DateUtils.MINUTE_IN_MILLIS
        }
        if (!URLUtil.isValidUrl(url)) {
            callback.onFail(apiFail(event, "Not a web url($url)"))
            return
        }

        // Without a domain checker the call fails with no message rather than skipping the check.
        val checker = host.finContext.domainChecker
        if (checker == null) {
            callback.onFail()
            return
        } else {
            val checkResult = checker.checkUrl(url)
            if (!checkResult.isAllowed()) {
                illegalDomain(callback, event, checkResult)
                return
            }
        }

        val headerObj = param.optJSONObject("header")
        // Later putAll calls overwrite earlier keys, so the order is default User-Agent, then
        // config headers, then request headers; a request "User-Agent" replaces the default.
        // Referer is added only when no such key exists and the value is non-empty.
        val headerMap = mutableMapOf<String, String>()
        headerMap["User-Agent"] = UserAgentProvider.getUserAgent()
        headerMap.putAll(config.getHeader().orEmpty())
        headerMap.putAll(HeaderParser.toMap(headerObj))
        val referer: CharSequence = RefererUtils.getReferer(info)
        if (!MapUtils.hasKey(headerMap, "Referer") && referer.isNotEmpty()) {
            headerMap.put("Referer", referer.toString())
        }

        val request = Request.Builder()
            .headers(Headers.of(headerMap))
            .url(url)
            .build()

        val listener = object : ProgressListener {

            // Starts at 0, so the first progress event always passes the 200 ms throttle.
            private var lastUpdate: Long = 0

            override fun onProgress(bytesRead: Long, contentLength: Long, done: Boolean) {
                val currentTimeMillis = System.currentTimeMillis()
                val tooSoon = currentTimeMillis - lastUpdate < 200
                // Events closer than 200 ms apart are dropped, except the final one with done set.
                if (tooSoon && !done) return
                lastUpdate = currentTimeMillis

                if (!requests.containsKey(taskId)) return

                val params = mutableMapOf<String, Any>("taskId" to taskId)
                // A length of 0 divides by 1. An unknown length of -1 makes progress negative,
                // which is clamped to 0, and reports 0 expected bytes. Example: 512 of 2048 bytes
                // gives 100*512/2048 = 25.
                val totalSize = if (contentLength != 0L) contentLength else 1L
                var progress = 100 * bytesRead / totalSize
                if (progress < 0) {
                    progress = 0
                }
                var totalBytesExpectedToWrite = contentLength
                if (totalBytesExpectedToWrite < 0) {
                    totalBytesExpectedToWrite = 0
                }
                params["progress"] = progress
                params["totalBytesWritten"] = bytesRead
                params["totalBytesExpectedToWrite"] = totalBytesExpectedToWrite
                host.sendToServiceJSBridge("onTaskProgressUpdate", gson.toJson(params), 0, null)
            }
        }
        val okHttpClient = host.finContext.okHttpUtil.getOkHttpClient()
        // The progress-wrapped client gets the timeouts and a Stetho interceptor, then
        // download-specific config; certificate checks are skipped only when the config asks for
        // it.
        val clientBuilder = ProgressRequests.withProgress(okHttpClient, listener).newBuilder()
            .connectTimeout(timeout, TimeUnit.MILLISECONDS)
            .readTimeout(timeout, TimeUnit.MILLISECONDS)
            .writeTimeout(timeout, TimeUnit.MILLISECONDS)
            .addInterceptor(StethoInterceptor())
        val configuredClient = ClientUtils.applyConfig(clientBuilder, config, NetWorkAPI.DownloadFile)
        if (config.isIgnoreWebviewCertAuth()) {
            CertUtils.ignoreCertAuth(configuredClient)
        }
        val client = configuredClient.build()
        val call = client.newCall(request)
        // A repeated taskId overwrites the earlier map entry, so cancelTask then reaches only the
        // newest call.
        val key = if (taskId.isNullOrEmpty()) System.currentTimeMillis().toString() else taskId
        requests[key] = call

        call.enqueue(DownloadCallback(
            callback, event, key, taskId,
            filePath.orEmpty(), internalFilePath
        ))
    }

    private fun resolveFileName(originFileName: String, filePath: String?): String {
        val fileName = "tmp_${System.currentTimeMillis()}$originFileName"
        return if (filePath.orEmpty().isNotEmpty()) {
            filePath?.substringAfter("finfile://usr/")
        } else {
            fileName
        }.orEmpty()
    }

    /**
     * Canonical paths collapse ".." and links before comparing. The target must lie strictly below
     * dir plus a separator, so "../x", the dir itself and a sibling such as "usr2" are all
     * rejected.
     */
    private fun isInsideDir(dir: String?, file: File): Boolean {
        val basePath = File(dir.orEmpty()).canonicalFile.path
        val targetPath = file.canonicalFile.path
        return targetPath.startsWith(basePath + File.separator)
    }

    private fun buildFinfileUri(file: File?, filePath: String?): String? {
        return if (file == null || !file.exists()) {
            null
        } else {
            var uri = "finfile://${file.name}"
            if (filePath.orEmpty().isNotEmpty()) {
                uri = "finfile://usr/" + file.name
            }
            uri
        }
    }

    /**
     * OkHttp callback for one direct download. It writes the body to disk on OkHttp's thread,
     * posts the outcome to the main thread and removes requestKey on every exit.
     */
    private inner class DownloadCallback(
        private val callback: ICallback,
        private val event: String,
        private val requestKey: String,
        private val taskId: String?,
        private val filePath: String?,
        private val internalFilePath: String?
    ) : Callback {

        override fun onFailure(call: Call, e: IOException) {
            MainHandler.getHandler().post(FailureRunnable(e, call))
            requests.remove(requestKey)
        }

        /**
         * Headers are sent to JS before the body is read, whatever the status code. A non-2xx body
         * is also saved and reported as success with that status.
         */
        override fun onResponse(call: Call, response: Response) {
            val statusCode = response.code()
            // 解析response
            val header = ResponseHeaderParser.parse(ResponseHeaderParser.toMultimap(response.headers()))
            postHeadersReceived(statusCode, header, taskId)

            var tempFile: File? = null
            var inStream: InputStream? = null
            var outStream: FileOutputStream? = null
            try {
                val fileName = ClientUtils.getFileName(response)
                val tempFilePath = resolveFileName(fileName, filePath)
                val file = File(internalFilePath, tempFilePath)
                if (!isInsideDir(internalFilePath, file)) {
                    throw IOException("permission denied, open $filePath")
                }
                file.parentFile?.mkdirs()
                inStream = response.body()!!.byteStream()
                outStream = FileOutputStream(file)

                // Copies in 4 KiB chunks until read returns -1 at the end of the body.
                val buf = ByteArray(4 * 1024)
                while (true) {
                    val read = inStream.read(buf)
                    if (read < 0) break
                    outStream.write(buf, 0, read)
                }
                outStream.flush()
                tempFile = file
            } catch (e: IOException) {
                // A name outside the folder, a failed write or a cut-off body fails the call with its
                // cause (e.g. "permission denied, open …", "abort"), as onFailure does.
                MainHandler.getHandler().post(FailureRunnable(e, call))
                requests.remove(requestKey)
                return
            } finally {
                // Runs on both exits, so the streams close even after an error.
                StreamUtils.closeAll(inStream, outStream)
            }
            val tempFilePath = buildFinfileUri(tempFile, filePath)
            postDownloadSuccess(
                tempFilePath,
                statusCode,
                filePath,
                header,
                callback
            )
            requests.remove(requestKey)
        }

        /**
         * Turns an IOException into one failure message on the main thread and logs it.
         */
        inner class FailureRunnable(
            private val e: IOException,
            private val call: Call
        ) : Runnable {

            override fun run() {
                // The order matters. An unknown host is checked first, then cancellation, so a
                // cancelled call reports "abort" even when the exception is a timeout.
                if (e is UnknownHostException) {
                    unknownHost(callback, "downloadFile:fail download fail:")
                } else {
                    if (call.isCanceled()) {
                        fail(callback, "abort")
                    } else if (e is SocketTimeoutException) {
                        fail(callback, "fail:time out")
                    } else if (e is SSLPeerUnverifiedException) {
                        callback.onFail(apiFail(event, e))
                    } else {
                        fail(callback, e.message.orEmpty())
                    }
                }
                FLog.e(TAG, "download onFailure : " + e.localizedMessage)
            }
        }
    }

    /**
     * Copies headers and cookies out first; the JSON is built and sent on the main thread.
     */
    private fun postHeadersReceived(
        statusCode: Int,
        header: ResponseHeaders,
        taskId: String?
    ) {
        val headers = header.header
        val cookies = header.cookies
        MainHandler.getHandler().post(object : Runnable {
            override fun run() {
                val arg = JSONObject()
                    .put("statusCode", statusCode)
                    .put("taskId", taskId)
                    .put("header", headers)
                    .put("cookies", cookies)
                    .toString()
                host.sendToServiceJSBridge("onTaskHeadersReceived", arg, 0, null)
            }
        })
    }

    /**
     * The delegate downloads the file itself and reports a local path. That file is copied into
     * the target folder using the same naming and confinement as the direct path. Progress maps
     * are forwarded unchanged on the main thread. There is no requests entry, so cancelTask and
     * cancelAll do not reach these downloads.
     */
    private fun dispatchDownload(
        handler: IAppletNetWorkRequestHandler,
        info: FinAppInfo,
        param: JSONObject,
        callback: ICallback,
        taskId: String,
        filePath: String?,
        internalFilePath: String
    ) {
        handler.getDownloadFileResult(info, param, object : IAppletNetWorkRequestHandler.ResultDispatchCallback {
            override fun dispatchResult(
                delegateResult: DelegateResult,
                statusCode: Int,
                tempFilePath: String?,
                headers: Map<String, List<String>>?,
                errMsg: String?
            ) {
                if (delegateResult != DelegateResult.SUCCESS) {
                    fail(callback, errMsg.orEmpty())
                    return
                }

                if (tempFilePath.isNullOrEmpty()) {
                    fail(callback, "downloadFile path is not empty")
                    return
                }

                try {
                    val downloadFile = File(tempFilePath)
                    // Headers go to JS only when the reported file exists as a regular file.
                    if (downloadFile.exists() && downloadFile.isFile) {
                        val header = ResponseHeaderParser.parse(headers.orEmpty())
                        postHeadersReceived(statusCode, header, taskId)
                        val fileName = resolveFileName(downloadFile.name, filePath)
                        val file = File(internalFilePath, fileName)
                        if (!isInsideDir(internalFilePath, file)) {
                            fail(callback, "permission denied, open $filePath")
                            return
                        }

                        // Overwrites any file of the same name and leaves the delegate's own file
                        // in place.
                        downloadFile.copyTo(file, true)
                        val newTempFilePath = buildFinfileUri(file, filePath)

                        postDownloadSuccess(
                            newTempFilePath,
                            statusCode,
                            filePath,
                            header,
                            callback
                        )
                    } else {
                        fail(callback, "downloadFile is not exists")
                    }
                } catch (e: Exception) {
                    // Any exception, including from copyTo, ends the request with its message.
                    e.printStackTrace()
                    fail(callback, e.message.orEmpty())
                }
            }
        }, object : IAppletNetWorkRequestHandler.ProgressDispatchCallback {
            override fun dispatchProgress(progressInfo: Map<String, Any>) {
                MainHandler.getHandler().post(object : Runnable {
                    override fun run() {
                        host.sendToServiceJSBridge(
                            "onTaskProgressUpdate",
                            gson.toJson(progressInfo),
                            0,
                            null
                        )
                    }
                })
            }
        })
    }

    /**
     * Builds the success result on the main thread. A blank URI gives a plain onFail. The result
     * carries either the caller's original filePath or tempFilePath, never both.
     */
    private class SuccessRunnable(
        private val tempFilePath: String?,
        private val statusCode: Int,
        private val header: ResponseHeaders,
        private val filePath: String?,
        private val callback: ICallback
    ) : Runnable {
        override fun run() {
            if (tempFilePath.isNullOrBlank()) {
                callback.onFail()
                return
            }

            val result = JSONObject()
            try {
                result.put("statusCode", statusCode)
                result.put("header", header.header)
                result.put("cookies", header.cookies)
                // 指定了 filePath 时返回 filePath，否则返回 tempFilePath
                if (filePath.isNullOrEmpty()) {
                    result.put("tempFilePath", tempFilePath)
                } else {
                    result.put("filePath", filePath)
                }
                callback.onSuccess(result)
            } catch (e: JSONException) {
                FLog.e(TAG, "downloadFile assemble result exception!")
                callback.onFail()
            }
        }
    }

    /**
     * Posts the result so that ICallback is invoked on the main thread.
     */
    private fun postDownloadSuccess(
        tempFilePath: String?,
        statusCode: Int,
        filePath: String?,
        header: ResponseHeaders,
        callback: ICallback
    ) {
        MainHandler.getHandler().post(
            SuccessRunnable(
                tempFilePath,
                statusCode,
                header,
                filePath,
                callback
            )
        )
    }

    /**
     * Delegation applies only when the event is exactly "downloadFile" and the handler reports
     * DownloadFile as delegated; any other event name always downloads directly.
     */
    private fun findDelegatedHandler(event: String, config: FinAppConfig): IAppletNetWorkRequestHandler? {
        val handler = HandlerFactory.getHandler(config.getNetWorkRequestHandlerClass())
        if ("downloadFile" == event) {
            if (handler != null && handler.isAPIDelegated(IAppletNetWorkRequestHandler.DelegateNetWorkAPI.DownloadFile)) {
                return handler
            }
        }
        return null
    }

    /**
     * Cancelling makes OkHttp report a cancelled failure, which FailureRunnable reports as
     * "abort". An unknown id does nothing, and the later removal by the callback is harmless.
     */
    fun cancelTask(taskId: String) {

        // 取消该任务
        val call = requests[taskId]
        call?.cancel()
        requests.remove(taskId)
    }

    /**
     * Cancels every direct call; each one then fails with "abort" through its own callback.
     */
    fun cancelAll() {
        // 取消所有请求中的任务
        for (call in requests.values) {
            call.cancel()
        }
        requests.clear()
    }

    companion object {
        private const val TAG = "DownloadModuleHandler"
    }
}

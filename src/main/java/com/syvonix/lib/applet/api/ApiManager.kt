/*
 * Handles the running applet's asynchronous API calls. callAsync picks the first plugin whose
 * apis() lists the call's name, gives it the params as JSON and tags its answer "<name>:ok" or
 * "<name>:fail". Names no plugin lists go to FinAppClient's appletHandler, which MainApplication
 * sets to ask JavaScript. Each answer returns through the bridge under the event's callbackId.
 * Activity results and destruction are forwarded to every plugin.
 */
package com.syvonix.lib.applet.api

import android.content.Intent
import com.syvonix.lib.applet.api.download.DownloadApi
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.jsbridge.JSBridgeHandler
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.Event
import com.syvonix.mop.bluetooth.BluetoothPlugin
import org.json.JSONObject

/**
 * Dispatches the running applet's API calls: to the plugin whose [AppletApi.apis] names the call,
 * else to the app's applet handler; the answer goes back to the page.
 */
class ApiManager(val host: Host) {
    /**
     * Built on first use, so plugins are created and get onCreate only when a call, activity
     * result or destroy first touches the list.
     */
    private val plugins: List<AppletApi> by lazy {
        listOf(DownloadApi(host), BluetoothPlugin(host)).onEach { it.onCreate() }
    }

    /** Answers an API that has no synchronous form. */
    fun callSync(event: Event): String =
        JSONObject().put("errMsg", "${event.name}:fail not supported synchronously").toString()

    fun callAsync(event: Event, bridge: JSBridgeHandler) {
        // An event with no name is answered at once with errMsg ":fail no api".
        val name = event.name ?: return bridge.invokeCallback(event.callbackId, failure("", "no api"))
        val plugin = plugins.firstOrNull { name in it.apis() }
        if (plugin != null) {
            // Missing or blank params become an empty object, while text that is not a JSON object
            // throws from here.
            val param = event.params?.takeIf { it.isNotBlank() }?.let(::JSONObject) ?: JSONObject()
            return plugin.invoke(host.appId, name, param, object : ICallback {
                override fun onSuccess(result: JSONObject?) =
                    bridge.invokeCallback(event.callbackId, (result ?: JSONObject()).put("errMsg", "$name:ok").toString())
                override fun onFail(result: JSONObject?) =
                    bridge.invokeCallback(event.callbackId, (result ?: JSONObject()).apply { if (!has("errMsg")) put("errMsg", "$name:fail") }.toString())
            })
        }
        // Reached only when no plugin matched, because the plugin branch returns; the raw params
        // string goes out and the result string comes back unchanged.
        FinAppClient.appletHandler.invokeApi(host.appId, name, event.params, object : FinCallback<String> {
            override fun onSuccess(result: String) = bridge.invokeCallback(event.callbackId, result)
            // For example, name "scan" with a null error gives errMsg "scan:fail null".
            override fun onError(code: Int, error: String?) = bridge.invokeCallback(event.callbackId, failure(name, error))
            override fun onProgress(progress: Int, info: String?) {}
        })
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Plugins require a non-null Intent, so null data becomes an empty one, and their callback
        // answers are dropped.
        plugins.forEach { it.onActivityResult(requestCode, resultCode, data ?: Intent(), IGNORED) }
    }

    fun onDestroy() = plugins.forEach { it.onDestroy() }

    private fun failure(name: String, error: String?) = JSONObject().put("errMsg", "$name:fail $error").toString()

    private companion object {
        val IGNORED = object : ICallback {
            override fun onSuccess(result: JSONObject?) {}
            override fun onFail(result: JSONObject?) {}
        }
    }
}

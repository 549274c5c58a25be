package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.jsbridge.JSBridgeHandler
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.Event
import org.json.JSONObject

/**
 * Dispatches the running applet's API calls: an API the runtime does not handle goes to the app's
 * applet handler, and its answer back to the page.
 */
class ApiManager(val host: Host) {
    /** Answers an API that has no synchronous form. */
    fun callSync(event: Event): String =
        JSONObject().put("errMsg", "${event.name}:fail not supported synchronously").toString()

    fun callAsync(event: Event, bridge: JSBridgeHandler) {
        val name = event.name ?: return bridge.invokeCallback(event.callbackId, failure("", "no api"))
        FinAppClient.appletHandler.invokeApi(host.appId, name, event.params, object : FinCallback<String> {
            override fun onSuccess(result: String) = bridge.invokeCallback(event.callbackId, result)
            override fun onError(code: Int, error: String?) = bridge.invokeCallback(event.callbackId, failure(name, error))
            override fun onProgress(progress: Int, info: String?) {}
        })
    }

    private fun failure(name: String, error: String?) = JSONObject().put("errMsg", "$name:fail $error").toString()
}

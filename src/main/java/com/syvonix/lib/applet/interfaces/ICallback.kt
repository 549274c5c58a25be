package com.syvonix.lib.applet.interfaces

import org.json.JSONObject

/** The answer of one applet API call, as JSON for the page. */
interface ICallback {
    fun onSuccess(result: JSONObject?)
    /**
     * The result may be left out when the failure has no details.
     */
    fun onFail(result: JSONObject? = null)
}

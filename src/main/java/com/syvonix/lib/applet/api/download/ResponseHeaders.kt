/*
 * Response headers as a JSON object plus cookies as an array.
 */
package com.syvonix.lib.applet.api.download

import org.json.JSONArray
import org.json.JSONObject

internal class ResponseHeaders(
    val cookies: JSONArray,
    val header: JSONObject
)

/*
 * Turns OkHttp headers into a name-to-values map and then into ResponseHeaders. Each Set-Cookie
 * value, in any letter case, becomes its own cookie entry. Other headers join their values with
 * commas, so Accept [a, b] becomes "a,b".
 */
package com.syvonix.lib.applet.api.download

import okhttp3.Headers
import org.json.JSONArray
import org.json.JSONObject

/** Splits response headers into the cookies they set and the rest. */
internal object ResponseHeaderParser {
    fun toMultimap(headers: Headers): Map<String, List<String>> = headers.toMultimap()

    fun parse(headers: Map<String, List<String>>): ResponseHeaders {
        val cookies = JSONArray()
        val header = JSONObject()
        headers.forEach { (name, values) ->
            if (name.equals("Set-Cookie", true)) values.forEach { cookies.put(it) } else header.put(name, values.joinToString(","))
        }
        return ResponseHeaders(cookies, header)
    }
}

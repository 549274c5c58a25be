package com.syvonix.lib.applet.utils

import org.json.JSONObject

/** An applet's header object as a map of names to values. */
object HeaderParser {
    /**
     * A null object gives an empty map; values that are not strings become their string form.
     */
    fun toMap(obj: JSONObject?): Map<String, String> =
        obj?.keys()?.asSequence()?.associateWith { obj.optString(it) }.orEmpty()
}

package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/** Fails the call as not authorised by the user. */
fun ICallback.unauthorized(msg: String) = onFail(JSONObject().put("errMsg", "auth deny $msg".trim()))

package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.core.domain.DomainChecker
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/** Fails the call as not authorised by the user. */
fun ICallback.unauthorized(msg: String) = onFail(JSONObject().put("errMsg", "auth deny $msg".trim()))

/** Fails the call with [errMsg] as the page reads it. */
fun fail(callback: ICallback, errMsg: String) = callback.onFail(JSONObject().put("errMsg", errMsg))

/** The failure of the API [event]: `<event>:fail <msg>`. */
fun apiFail(event: String, msg: String): JSONObject = JSONObject().put("errMsg", "$event:fail $msg")

/**
 * A Throwable without a message gives "<event>:fail " with a trailing space.
 */
fun apiFail(event: String, e: Throwable): JSONObject = apiFail(event, e.message.orEmpty())

/** Fails a call whose URL's domain the applet may not reach. */
fun illegalDomain(callback: ICallback, event: String, checkResult: DomainChecker.Result) =
    callback.onFail(apiFail(event, "url not in domain list"))

/** Fails a call whose host has no address. */
fun unknownHost(callback: ICallback, msg: String) = fail(callback, "$msg unknown host")

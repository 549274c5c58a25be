package com.syvonix.lib.applet.interfaces

/** The answer of an asynchronous runtime call. */
interface FinCallback<T> {
    fun onSuccess(result: T)
    /**
     * The failure's code and message; the message may be null.
     */
    fun onError(code: Int, error: String?)
    fun onProgress(progress: Int, info: String?)
}

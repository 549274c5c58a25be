/*
 * Reports a result or an error code; progress reports default to nothing.
 */
package com.syvonix.lib.applet.modules.callback

interface FinSimpleCallback<T> {
    fun onSuccess(result: T)
    fun onError(code: Int, error: String?)
    fun onProgress(status: Int, info: String?) {}
}

/*
 * Reports how a job ended; ZipUtils gives onFailure the failure's message.
 */
package com.syvonix.lib.applet.utils

interface DownloadCallback {
    fun onSuccess()
    fun onFailure(msg: String?)
}

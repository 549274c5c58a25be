/*
 * Result of ZipUtil.unzip; onFailure gets the failure's message or text.
 */
package com.syvonix.lib.applet.utils

interface UnzipCallback {
    fun onFailure(error: String?)
    fun onSuccess()
}

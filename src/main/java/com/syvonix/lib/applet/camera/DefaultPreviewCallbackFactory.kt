/*
 * Supplies a new DefaultPreviewCallback on each call, with YUV rotation and posted frame delivery
 * enabled.
 */
package com.syvonix.lib.applet.camera

internal object DefaultPreviewCallbackFactory : () -> DefaultPreviewCallback {
    override fun invoke(): DefaultPreviewCallback {
        return DefaultPreviewCallback(
            rotateYuv = true,
            postOnPreviewFrame = true
        )
    }
}

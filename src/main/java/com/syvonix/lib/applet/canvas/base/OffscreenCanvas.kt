package com.syvonix.lib.applet.canvas.base

import android.graphics.Bitmap

/** A 2D canvas that draws into a bitmap. */
interface OffscreenCanvas : Canvas2D {
    /**
     * The bitmap this canvas's frames are drawn into.
     */
    val bitmap: Bitmap

    fun isReady(): Boolean
}

package com.syvonix.lib.applet.canvas.bitmap

import android.graphics.Bitmap

/** Anything that gives the canvas API a bitmap. */
interface BitmapSource {
    /**
     * The bitmap the canvas API takes from this source.
     */
    val bitmap: Bitmap
}

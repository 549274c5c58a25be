/*
 * Wraps a bitmap and, on the first read of data, copies its pixels into a direct byte buffer
 * rewound to position zero for reading.
 */
package com.syvonix.lib.applet.canvas.bitmap

import android.graphics.Bitmap

import java.nio.ByteBuffer
import java.util.UUID

class BitmapBuffer(override val bitmap: Bitmap) : BitmapSource {

    private val dataLazy = lazy {
        val buffer = ByteBuffer.allocateDirect(bitmap.byteCount)
        bitmap.copyPixelsToBuffer(buffer)
        buffer.rewind()
        buffer
    }

    val data by dataLazy

    private val type: String = UUID.randomUUID().toString()
}

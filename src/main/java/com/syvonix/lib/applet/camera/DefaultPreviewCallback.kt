package com.syvonix.lib.applet.camera

import com.syvonix.lib.applet.utils.MainHandler

/**
 * The Camera1 preview callback of a [RealisticCamera1]: hands each NV21 frame to [camera], turned
 * upright when [rotateYuv], on the main thread when [postOnPreviewFrame].
 */
class DefaultPreviewCallback(private val rotateYuv: Boolean, private val postOnPreviewFrame: Boolean) : android.hardware.Camera.PreviewCallback {
    var camera: RealisticCamera1? = null

    override fun onPreviewFrame(data: ByteArray?, hardware: android.hardware.Camera) {
        // Frames that come before a camera is attached are dropped.
        val target = camera ?: return
        val size = hardware.parameters.previewSize
        // With rotateYuv off, frames arrive in the sensor's orientation.
        val degrees = if (rotateYuv) target.displayDegrees else 0
        val frame = rotateNv21(data ?: return, size.width, size.height, degrees)
        val deliver = Runnable {
            // At 90 or 270 degrees width and height swap: a 640x480 frame arrives as 480x640.
            if (degrees % 180 == 0) target.onFrame(frame, size.width, size.height) else target.onFrame(frame, size.height, size.width)
        }
        if (postOnPreviewFrame) MainHandler.getHandler().post(deliver) else deliver.run()
    }

    companion object {
        /** The NV21 frame turned clockwise by [degrees] (0, 90, 180 or 270). */
        fun rotateNv21(data: ByteArray, width: Int, height: Int, degrees: Int): ByteArray {
            // Returns the same array, not a copy.
            if (degrees % 360 == 0) return data
            val out = ByteArray(data.size)
            // Row length of the turned frame, for luma bytes and chroma pairs alike.
            val outWidth = if (degrees % 180 == 0) width else height
            fun turn(x: Int, y: Int, w: Int, h: Int) = when (degrees) {
                90 -> Pair(h - 1 - y, x)
                180 -> Pair(w - 1 - x, h - 1 - y)
                else -> Pair(y, w - 1 - x)
            }
            // Width and height must be even, and data must hold width*height*3/2 bytes.
            for (y in 0 until height) for (x in 0 until width) {
                val (nx, ny) = turn(x, y, width, height)
                out[ny * outWidth + nx] = data[y * width + x]
            }
            // The V/U pairs, one for each 2x2 block, follow the luma plane
            val luma = width * height
            for (y in 0 until height / 2) for (x in 0 until width / 2) {
                val (nx, ny) = turn(x, y, width / 2, height / 2)
                // Chroma rows hold width/2 V/U pairs, so a pair's byte offset is twice its column.
                val to = luma + ny * outWidth + nx * 2
                val from = luma + y * width + x * 2
                out[to] = data[from]
                out[to + 1] = data[from + 1]
            }
            return out
        }
    }
}

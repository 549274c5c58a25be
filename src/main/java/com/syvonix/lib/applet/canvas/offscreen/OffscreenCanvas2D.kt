/*
 * Backs a 2D drawing context with an in-memory ARGB_8888 bitmap sized to the physical pixel size,
 * with no window surface. The init block creates the bitmap, wraps it in an Android Canvas, builds
 * the context, then scales the canvas by densityX and densityY so drawing uses logical units.
 * Locking and logic resizing do nothing here.
 */
package com.syvonix.lib.applet.canvas.offscreen

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas

import com.syvonix.lib.applet.canvas.base.Canvas2D
import com.syvonix.lib.applet.canvas.base.OffscreenCanvas
import com.syvonix.lib.applet.canvas.context.CanvasContext
import com.syvonix.lib.applet.canvas.context.OffscreenCanvasContext
import com.syvonix.lib.applet.modules.ext.px2dp
import com.syvonix.lib.applet.utils.LayoutSize
import com.syvonix.lib.applet.utils.LayoutSizeF

class OffscreenCanvas2D(
        override val androidContext: Context,
        override val canvasId: String,
        override val physicalSize: LayoutSize,
        override val logicSize: LayoutSizeF = LayoutSizeF(
                px2dp(physicalSize.width, androidContext),
                px2dp(physicalSize.height, androidContext)
        )
) : OffscreenCanvas {

    override val bitmap: Bitmap
    override val androidCanvas: Canvas
    override val canvasContext: CanvasContext
    private val ready = true

    override val screenType: Int
        get() = 1

    init {
        bitmap = Bitmap.createBitmap(physicalSize.width, physicalSize.height, Bitmap.Config.ARGB_8888)
        androidCanvas = Canvas(bitmap)
        canvasContext = OffscreenCanvasContext(this)
        androidCanvas.scale(densityX, densityY)
    }

    /**
     * Copies the size and context from an existing canvas and adds an -offscreen suffix to its id;
     * the logic size is passed as is rather than recomputed.
     */
    constructor(canvas: Canvas2D) : this(canvas.androidContext, canvas.canvasId + "-offscreen", canvas.physicalSize, canvas.logicSize)

    override fun isReady(): Boolean {
        return ready
    }

    override fun setLogicSize(width: Float, height: Float) {
    }

    override fun unlock() {
    }

    /**
     * After this call the bitmap can no longer be drawn on or read.
     */
    fun recycle() {
        bitmap.recycle()
    }

    companion object
}

package com.syvonix.lib.applet.canvas.base

import android.content.Context
import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.context.CanvasContext
import com.syvonix.lib.applet.utils.LayoutSize
import com.syvonix.lib.applet.utils.LayoutSizeF

/** The native side of a JS `canvas type="2d"`: pixels of [physicalSize], drawn in units of [logicSize]. */
interface Canvas2D {
    val androidContext: Context
    val canvasId: String
    val physicalSize: LayoutSize
    val logicSize: LayoutSizeF
    val androidCanvas: Canvas
    val canvasContext: CanvasContext

    /** 0 on the screen, 1 off it. */
    val screenType: Int

    /** Physical pixels per logic unit. */
    val densityX: Float
        get() = androidContext.resources.displayMetrics.density
    /**
     * Both axes use the screen density: at 2.75, a 100-unit logic width is 275 pixels.
     */
    val densityY: Float
        get() = androidContext.resources.displayMetrics.density

    fun setLogicSize(width: Float, height: Float)

    /** Ends a frame: what was drawn on [androidCanvas] is shown. */
    fun unlock()

    /**
     * By default a canvas counts its surface as always valid.
     */
    fun isSurfaceValid(): Boolean = true
}

package com.syvonix.lib.applet.canvas.context

import android.graphics.Canvas
import android.graphics.Paint
import com.syvonix.lib.applet.canvas.base.Canvas2D

/** The native side of a JS CanvasRenderingContext2D: draws in logic units on its canvas. */
abstract class CanvasContext(val canvas: Canvas2D) {
    /**
     * Private setter: [reset] swaps in a new Paint, so read [paint] each time rather than keeping
     * an earlier one.
     */
    var paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private set

    /** Draws [command] as one frame. */
    open fun draw(command: (Canvas, Paint) -> Unit) {
        command(canvas.androidCanvas, paint)
        // Unlocked after the command, so its drawing shows as one frame.
        canvas.unlock()
    }

    /** Back to the first drawing state. */
    open fun reset() {
        paint = Paint(Paint.ANTI_ALIAS_FLAG)
    }
}

package com.syvonix.lib.applet.canvas.context

import android.graphics.Canvas
import android.graphics.Paint
import com.syvonix.lib.applet.canvas.base.Canvas2D

/** Keeps what was drawn, so that a new or resized surface can be drawn again; draws only while the surface is there. */
class OnscreenCanvasContext(canvas: Canvas2D) : CanvasContext(canvas) {
    private val commands = mutableListOf<(Canvas, Paint) -> Unit>()
    private var surfaceAvailable = false

    fun setSurfaceAvailable(available: Boolean) {
        surfaceAvailable = available
    }

    override fun draw(command: (Canvas, Paint) -> Unit) {
        // Kept even with no surface, so [redraw] can replay it once one is there.
        commands += command
        if (surfaceAvailable) super.draw(command)
    }

    /** Draws everything drawn so far as one frame. */
    fun redraw() {
        if (!surfaceAvailable) return
        // Replayed in the order drawn, all sharing the current paint, before a single unlock.
        commands.forEach { it(canvas.androidCanvas, paint) }
        canvas.unlock()
    }
}

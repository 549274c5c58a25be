/*
 * Keeps one per-activity registry of 2D canvases by canvas id; attach and detach maintain it, and
 * getCanvas looks one up.
 */
package com.syvonix.lib.applet.canvas

import android.app.Activity
import com.syvonix.lib.applet.canvas.base.Canvas2D
import java.util.WeakHashMap

/** The on-screen canvases of one activity, by their JS canvas id. */
class FinCanvasManager private constructor() {
    private val canvases = HashMap<String, Canvas2D>()

    fun attachCanvas(canvas: Canvas2D) {
        canvases[canvas.canvasId] = canvas
    }

    fun detachCanvas(canvas: Canvas2D) {
        // Removes only while the id still maps to this canvas, so a newer canvas attached under
        // that id stays.
        canvases.remove(canvas.canvasId, canvas)
    }

    fun getCanvas(canvasId: String): Canvas2D? = canvases[canvasId]

    companion object {
        private val managers = WeakHashMap<Activity, FinCanvasManager>()

        fun getInstance(activity: Activity): FinCanvasManager = managers.getOrPut(activity) { FinCanvasManager() }
    }
}

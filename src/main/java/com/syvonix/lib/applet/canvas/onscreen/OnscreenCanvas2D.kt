/*
 * Draws a 2D canvas context onto a SurfaceView surface. On each surface change, the surface
 * callback marks the context available, resets it, resizes it and redraws it; when the surface is
 * destroyed, the callback marks the context unavailable. Drawing code reads androidCanvas, which
 * locks a surface canvas on demand, and unlock() posts that canvas. Both share surfaceCanvas, so
 * each lock must be paired with one unlock before the next frame. Attaching to and detaching from
 * the window registers the view with a manager obtained for the hosting activity.
 */
package com.syvonix.lib.applet.canvas.onscreen

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.view.SurfaceHolder
import android.view.SurfaceView

import com.syvonix.lib.applet.canvas.FinCanvasManager
import com.syvonix.lib.applet.canvas.base.Canvas2D
import com.syvonix.lib.applet.canvas.context.OnscreenCanvasContext
import com.syvonix.lib.applet.modules.ext.px2dp
import com.syvonix.lib.applet.modules.ext.getActivity
import com.syvonix.lib.applet.utils.MutableSize
import com.syvonix.lib.applet.utils.MutableSizeF

@SuppressLint("ViewConstructor")
class OnscreenCanvas2D(
        context: Context,
        override val canvasId: String
) : SurfaceView(context), Canvas2D {

    override val screenType: Int = 0

    val type = "2d"
    override val canvasContext: OnscreenCanvasContext
    override val androidContext: Context
        get() = context
    override val physicalSize: MutableSize
        get() = physicalSizeLazy.value
    override val logicSize: MutableSizeF
        get() = logicSizeLazy.value
    /**
     * The size is captured lazily on first access, so later size changes must go through set on
     * this same object rather than rereading width and height.
     */
    private val physicalSizeLazy = lazy { MutableSize(width, height) }
    private val logicSizeLazy = lazy {
        MutableSizeF(
                px2dp(measuredWidth, androidContext),
                px2dp(measuredHeight, androidContext)
        )
    }
    // Canvas locked from the surface holder until unlock() posts it
    private var surfaceCanvas: Canvas? = null
    /**
     * This is cleared once a logic size is set explicitly, after which resize no longer overwrites
     * the logic size.
     */
    private var ready = true
    private val finCanvasManager by lazy {
        FinCanvasManager.getInstance(getActivity(context) as Activity)
    }

    init {
        canvasContext = OnscreenCanvasContext(this)
        holder.setFormat(PixelFormat.RGBA_8888)
        holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                // Reading the property locks and prepares a surface canvas before the context
                // redraws.
                androidCanvas
                canvasContext.setSurfaceAvailable(true)
                canvasContext.reset()
                resize(measuredWidth, measuredHeight)
                canvasContext.redraw()
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                // A canvas still locked is posted while this surface lasts, so the next surface
                // locks its own.
                canvasContext.setSurfaceAvailable(false)
                surfaceCanvas?.let(holder::unlockCanvasAndPost)
                surfaceCanvas = null
            }

            override fun surfaceCreated(holder: SurfaceHolder) {
            }
        })
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        finCanvasManager.attachCanvas(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        finCanvasManager.detachCanvas(this)
    }

    /**
     * The physical size always follows the view, while the logic size is pixels divided by density
     * only while still ready; for example, 1080 pixels at density 3 gives 360.
     */
    fun resize(width: Int, height: Int) {
        val unitX = densityX
        val unitY = densityY
        physicalSize.set(width, height)
        if (isReady()) {
            logicSize.set(width / unitX, height / unitY)
        }
    }

    override fun setLogicSize(width: Float, height: Float) {
        logicSize.set(width, height)
        ready = false
    }

    override val androidCanvas: Canvas
        get() {
            // The surface is locked only once per frame; repeated reads return the same canvas
            // until unlock clears it.
            if (surfaceCanvas == null) {
                surfaceCanvas = holder.lockCanvas()
                surfaceCanvas?.drawColor(Color.WHITE)
                surfaceCanvas?.scale(densityX, densityY)
                // Saves a full-size layer above the white background and density scale, so that
                // restoreToCount(1) in unlock composites the layer back and undoes the scale.
                surfaceCanvas?.saveLayer(
                        0f,
                        0f,
                        surfaceCanvas!!.width.toFloat(),
                        surfaceCanvas!!.height.toFloat(),
                        Paint(),
                        Canvas.ALL_SAVE_FLAG
                )
            }
            return surfaceCanvas!!
        }

    override fun unlock() {
        // When the surface is invalid, this returns without posting and leaves surfaceCanvas set.
        if (!isSurfaceValid()) {
            return
        }
        val canvas = surfaceCanvas ?: return
        canvas.restoreToCount(1)
        holder.unlockCanvasAndPost(canvas)
        surfaceCanvas = null
    }

    override fun isSurfaceValid(): Boolean {
        return holder.surface.isValid
    }

    fun isReady(): Boolean {
        return ready
    }

    companion object
}

package com.syvonix.lib.applet.media.video

import android.content.Context
import android.view.Surface
import android.view.SurfaceView
import android.widget.FrameLayout

/** The view one video renders into, for the `<video>` [playerId] of page [pageId]. */
class VideoPlayerView(context: Context) : FrameLayout(context) {
    /**
     * Both ids are set by PlayerContext.replaceVideoPlayerView.
     */
    var pageId = 0
    var playerId = ""
    /**
     * Only recorded; applySameLayerConfig sets the surface's order on its own.
     */
    private var sameLayer = false
    /**
     * Added without params, so it fills this view.
     */
    private val surfaceView = SurfaceView(context).also { addView(it) }

    /** Whether the view is drawn in the page's WebView layer ("same-layer" rendering). */
    fun isSameLayer() = sameLayer

    fun setSameLayer(sameLayer: Boolean) {
        this.sameLayer = sameLayer
    }

    /** A same-layer view's surface sits over the window, as media over the page. */
    fun applySameLayerConfig(sameLayer: Boolean) = surfaceView.setZOrderMediaOverlay(sameLayer)

    /** Hands this view's surface, once it has one, to [callback] to render into. */
    fun withSurface(callback: (Surface) -> Unit) {
        // The callback runs now or never; a surface that appears later is not handed over.
        surfaceView.holder.surface?.let(callback)
    }
}

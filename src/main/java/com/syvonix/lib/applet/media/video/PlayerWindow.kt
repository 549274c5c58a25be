package com.syvonix.lib.applet.media.video

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.client.PlayerContext
import com.syvonix.lib.applet.media.video.live.LiveContext
import com.syvonix.lib.applet.media.video.live.LivePlayerContext
import com.syvonix.lib.applet.media.video.live.LivePusherContext
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager

/**
 * The activity's overlay over its content: the fullscreen video view, and the floating
 * picture-in-picture windows of a video, a live player and a live pusher.
 */
class PlayerWindow(host: Host) : FrameLayout(host.activity) {
    /** The fullscreen view; shown while a video renders into it. */
    val videoPlayerView = VideoPlayerView(context).also {
        // Added first, so the floating windows added later draw above it.
        it.visibility = View.INVISIBLE
        addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
    /**
     * Not a child until setPlayerContext floats it; releasePlayerContext removes it again.
     */
    private val pipVideoView = VideoPlayerView(context)
    private var playerContext: PlayerContext? = null
    private var livePlayer: Floating? = null
    private var livePusher: Floating? = null

    /** A live component's view moved here from its page, to go back there on release. */
    private inner class Floating(val live: LiveContext, val view: View, rect: Rect) {
        /**
         * Taken before init removes the view, as the parent, slot and params are gone afterwards.
         * With no parent, index is -1 and back() re-adds nothing.
         */
        private val parent = view.parent as? ViewGroup
        private val index = parent?.indexOfChild(view) ?: -1
        private val params = view.layoutParams

        init {
            // The view has to leave its page first: adding a view that still has a parent throws.
            parent?.removeView(view)
            float(view, rect)
            live.setInPipMode(true)
        }

        fun back() {
            // Leaves the overlay before going back, for the same reason, into its old slot with
            // its old params.
            removeView(view)
            parent?.addView(view, index, params)
            live.setInPipMode(false)
        }
    }

    /**
     * The margins place the view at the rect's corner, e.g. Rect(10, 20, 110, 220) floats a
     * 100×200 view at (10, 20).
     */
    private fun float(view: View, rect: Rect) = addView(view, LayoutParams(rect.width(), rect.height()).apply {
        leftMargin = rect.left
        topMargin = rect.top
    })

    fun currentVideoPlayerView() = videoPlayerView

    /** The video PiP window hides while a video is fullscreen. */
    fun screenChange() {
        pipVideoView.visibility = if (PlayerWindowManager.isInFullscreenMode()) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Release the previous context first: pipVideoView is still a child then, and adding it again
     * throws.
     */
    fun setPlayerContext(playerContext: PlayerContext, startRect: Rect) {
        this.playerContext = playerContext
        float(pipVideoView, startRect)
        // Renders only if the surface exists now; one created later is not handed over.
        pipVideoView.withSurface(playerContext::setSurface)
    }

    fun releasePlayerContext() {
        removeView(pipVideoView)
        playerContext?.setPipMode(false)
        playerContext = null
    }

    fun hasVideoPlayerContext() = playerContext != null

    /** The user closes the video PiP: the video pauses. */
    fun close() {
        // Pauses before the release drops the reference.
        playerContext?.pause()
        releasePlayerContext()
    }

    fun setLivePlayerContext(livePlayerContext: LivePlayerContext, startRect: Rect) {
        // A component without a liveView does not float, and the previous value stays.
        livePlayer = Floating(livePlayerContext, livePlayerContext.liveView ?: return, startRect)
    }

    fun releaseLivePlayerContext() {
        livePlayer?.back()
        livePlayer = null
    }

    fun hasLivePlayerContext() = livePlayer != null

    /**
     * Stops the component before its view goes back to the page.
     */
    fun closeLivePlayer() = closeLive(livePlayer).also { releaseLivePlayerContext() }

    fun setLivePusherContext(livePusherContext: LivePusherContext, startRect: Rect) {
        livePusher = Floating(livePusherContext, livePusherContext.liveView ?: return, startRect)
    }

    fun releaseLivePusherContext() {
        livePusher?.back()
        livePusher = null
    }

    fun hasLivePusherContext() = livePusher != null

    fun closePusher() = closeLive(livePusher).also { releaseLivePusherContext() }

    /** The user closes a live PiP: the component stops. */
    private fun closeLive(floating: Floating?) = floating?.live?.run {
        // drawView goes false first, or pause would keep the component running.
        setDrawView(false)
        pause()
    }
}

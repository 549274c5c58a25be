package com.syvonix.lib.applet.media.video.client

import android.view.Surface
import android.view.View
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.Player
import com.syvonix.lib.applet.media.video.VideoPlayerView

/**
 * The controller of one `<video>` component over its [player]. Once out of use it may be recycled
 * for a component with the same tag, under that component's page and player id.
 */
class PlayerContext(val host: Host, val player: Player) {
    /**
     * Start as the player's ids; the setters move a recycled context to another component, while
     * the player keeps the ids it was made with.
     */
    private var pageId = player.pageId
    private var playerId = player.playerId
    private var tag: String? = null
    /**
     * A new context is in use until setInUse(false).
     */
    private var inUse = true
    private var released = false
    private var fullscreen = false
    private var pipMode = false
    private var controlHidden = false
    private var enterFullScreenIconShown = false

    /** The view the video renders into. */
    var videoPlayerView: VideoPlayerView? = null
        private set

    fun getPageId() = pageId

    fun setPageId(pageId: Int) {
        this.pageId = pageId
    }

    fun getPlayerId() = playerId

    fun setPlayerId(playerId: String) {
        this.playerId = playerId
    }

    fun getTag() = tag

    fun setTag(tag: String?) {
        this.tag = tag
    }

    fun setInUse(inUse: Boolean) {
        this.inUse = inUse
    }

    /**
     * Only an unused context that is not released can be recycled.
     */
    fun isRecyclable() = !inUse && !released

    /**
     * Follows setPlayerId.
     */
    fun componentId() = playerId

    /** Renders into [view] from now on, which takes this context's ids; the previous view hides. */
    fun replaceVideoPlayerView(view: VideoPlayerView) {
        // The ids are copied so that findVideoPlayerViewById finds this view under the context's
        // current ids.
        view.pageId = pageId
        view.playerId = playerId
        // Hidden, not removed. Passing the current view again leaves it visible, as the next line
        // runs after.
        videoPlayerView?.visibility = View.INVISIBLE
        view.visibility = View.VISIBLE
        videoPlayerView = view
        view.withSurface(::setSurface)
    }

    /**
     * A null surface detaches the player's output.
     */
    fun setSurface(surface: Surface?) = player.mediaPlayer.setSurface(surface)

    fun isFullscreen() = fullscreen

    fun setFullscreen(fullscreen: Boolean) {
        this.fullscreen = fullscreen
    }

    fun isPipMode() = pipMode

    fun setPipMode(pipMode: Boolean) {
        this.pipMode = pipMode
    }

    fun isControlHidden() = controlHidden

    fun hideControl(hide: Boolean) {
        controlHidden = hide
    }

    fun isEnterFullScreenIconShown() = enterFullScreenIconShown

    fun showEnterFullScreenIcon() {
        enterFullScreenIconShown = true
    }

    /** Bit 1 playing, bit 2 paused (prepared, not playing); 0 once released. */
    fun playStatus() = when {
        // Released is checked first, so the player is not asked once released.
        released -> 0
        player.mediaPlayer.isPlaying -> 1
        else -> 2
    }

    fun pause() {
        // A player that is not playing is left as it is.
        if (player.mediaPlayer.isPlaying) player.mediaPlayer.pause()
    }

    /** Back to a fresh player, e.g. before recycling. */
    fun reset() {
        // The ids, tag, use, control state and release flag stay; the caller sets those.
        player.mediaPlayer.reset()
        fullscreen = false
        pipMode = false
    }

    fun isReleased() = released

    fun release() {
        // Nothing clears this flag: playStatus stays 0 and the context is never recyclable again.
        released = true
        player.mediaPlayer.release()
    }
}

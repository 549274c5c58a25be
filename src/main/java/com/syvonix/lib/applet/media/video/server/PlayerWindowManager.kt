/*
 * Coordinates fullscreen and picture-in-picture display for video players, live players and live
 * pushers inside a host activity. One PlayerWindow view, found or created by obtainPlayerWindow
 * under the activity's content root, hosts whichever player is shown fullscreen or floating.
 * Entering fullscreen snapshots the activity's window state into pendingFullscreenInfo, moves the
 * player onto the window's own view and notifies registered callbacks. Leaving fullscreen puts
 * back the page's view, taken from the VideoPlayerContainer registered for that page. Each PiP
 * kind is tracked in its own volatile field, and its enter or leave is sent to the script side
 * over the host's JS bridge.
 */
package com.syvonix.lib.applet.media.video.server

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.graphics.Rect
import android.os.Build
import android.util.SparseArray
import android.view.WindowManager
import android.widget.FrameLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.PlayerWindow
import com.syvonix.lib.applet.media.video.VideoPlayerContainer
import com.syvonix.lib.applet.media.video.VideoPlayerView
import com.syvonix.lib.applet.media.video.VideoUtils
import com.syvonix.lib.applet.media.video.client.PlayerContext
import com.syvonix.lib.applet.media.video.live.LivePlayerContext
import com.syvonix.lib.applet.media.video.live.LivePusherContext
import com.syvonix.lib.applet.modules.ext.TaskUtils
import com.syvonix.lib.applet.modules.ext.ViewUtils
import com.syvonix.lib.applet.page.view.PageLayout
import com.syvonix.lib.applet.utils.MainHandler
import org.json.JSONObject
import java.util.LinkedList

/**
 * All state lives in this process-wide singleton, so it is shared by every host and page that
 * calls in.
 */
object PlayerWindowManager {

    private const val TAG = "PlayerWindowManager"

    /**
     * Keyed by page core id; registering a second container with the same id replaces the first,
     * and stopFullscreenMode looks containers up here by the fullscreen page id.
     */
    private val vpcMap = SparseArray<VideoPlayerContainer>()

    /**
     * The player currently floating in the window, or null; set by the start method for its kind
     * and cleared by the stop and close methods.
     */
    @Volatile
    var videoPlayerInPipMode: PlayerContext? = null

    @Volatile
    var livePlayerInPipMode: LivePlayerContext? = null

    @Volatile
    var livePusherInPipMode: LivePusherContext? = null

    /**
     * Kept free of duplicates by registerOnFullscreenStateCallback.
     */
    private val fullscreenStateCallbacks = LinkedList<OnFullscreenStateCallback>()

    /**
     * Non-null exactly while a player is fullscreen; both isInFullscreenMode overloads read only
     * this field.
     */
    private var pendingFullscreenInfo: PendingFullscreenInfo? = null

    /**
     * Orientation restored on exit. It is captured only when the requested player is not already
     * fullscreen, so re-entering with a new direction keeps the first value: portrait, then 90,
     * then -90 for the same player still restores portrait.
     */
    private var notFullscreenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

    /**
     * Snapshot of the activity's window state taken at fullscreen entry, plus the ids of the
     * player that went fullscreen.
     */
    data class PendingFullscreenInfo(
            val pageId: Int,
            val playerId: String,
            var pendingFullscreen: Boolean,
            var oldOrientationIfNeedRotate: Int,
            val oldSystemUiVisibility: Int,
            val cutoutMode: Int
    )

    /**
     * orientation is the activity's requested orientation on entry and 0 on exit.
     */
    interface OnFullscreenStateCallback {
        fun onFullscreenStateChanged(
                pageId: Int,
                videoPlayerView: VideoPlayerView,
                playerId: String,
                isFullscreen: Boolean,
                orientation: Int
        )
    }

    /**
     * Does nothing unless a video is floating; lets the window react to the screen change after
     * fullscreen switches.
     */
    fun pipViewScreenChange(host: Host) {
        if (videoPlayerInPipMode != null) {
            obtainPlayerWindow(host).screenChange()
        }
    }

    fun registerOnFullscreenStateCallback(callback: OnFullscreenStateCallback) {
        if (fullscreenStateCallbacks.contains(callback)) {
            return
        }
        fullscreenStateCallbacks.add(callback)
    }

    fun unregisterOnFullscreenStateCallback(callback: OnFullscreenStateCallback) {
        if (!fullscreenStateCallbacks.contains(callback)) {
            return
        }
        fullscreenStateCallbacks.remove(callback)
    }

    /**
     * Only "switchTab" has an effect; any other type leaves the floating players untouched.
     */
    fun keepPipMode(type: String) {
        if (type == "switchTab") {
            videoPlayerInPipMode?.hideControl(true)
            videoPlayerInPipMode?.showEnterFullScreenIcon()
            livePlayerInPipMode?.setDrawView(true)
            livePusherInPipMode?.setDrawView(true)
        }
    }

    fun closeAllPipMode(host: Host) {
        closeVideoPipMode(host)
        closeLivePlayerPipMode(host)
        closeLivePusherPipMode(host)
    }

    /**
     * direction -1, the default, lets the video decide the orientation.
     */
    fun startFullscreenMode(
            host: Host,
            pageId: Int,
            playerId: String,
            direction: Int = -1
    ) {
        val activity = host.activity

        if (!isInFullscreenMode(pageId, playerId)) {
            notFullscreenOrientation = activity.requestedOrientation
        }
        // Unlike notFullscreenOrientation, this is taken on every call, even when the player is
        // already fullscreen.
        val oldOrientationIfNeedRotate = activity.requestedOrientation
        val window = activity.window
        val oldSystemUiVisibility = window.decorView.systemUiVisibility
        // layoutInDisplayCutoutMode exists only from API 28 (P). Older devices record the default.
        val cutoutMode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode
        } else {
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
        }
        // Stored before the player context is looked up, so a later isInFullscreenMode(pageId,
        // playerId) call matches this player.
        pendingFullscreenInfo = PendingFullscreenInfo(
                pageId = pageId,
                playerId = playerId,
                pendingFullscreen = true,
                oldOrientationIfNeedRotate = oldOrientationIfNeedRotate,
                oldSystemUiVisibility = oldSystemUiVisibility,
                cutoutMode = cutoutMode
        )

        PlayerServiceManager.obtainPlayerContext(host.appId, pageId, playerId) { playerContext ->
            val playerWindow = obtainPlayerWindow(host)

            // -1 picks the orientation from the video, otherwise the direction is given in degrees
            val requestOrientation = when (direction) {
                -1 -> VideoUtils.getAutoOrientation(playerContext)
                -90 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                // Example: 90 gives LANDSCAPE, -90 gives REVERSE_LANDSCAPE, and any other value
                // such as 0 or 180 falls through to PORTRAIT.
                90 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            activity.requestedOrientation = requestOrientation

            val videoPlayerView = playerWindow.videoPlayerView
            // The window's view copies the player's same-layer setting, treating a missing view as
            // false, and reapplies the config only when the setting differs.
            val isSameLayer = playerContext.videoPlayerView?.isSameLayer() ?: false
            if (videoPlayerView.isSameLayer() != isSameLayer) {
                videoPlayerView.setSameLayer(isSameLayer)
                videoPlayerView.applySameLayerConfig(isSameLayer)
            }
            // From here on the player draws into the window's view instead of its view inside the
            // page.
            playerContext.replaceVideoPlayerView(videoPlayerView)
            playerContext.setFullscreen(true)

            val page = host.currentPage
            if (page is PageLayout) {
                // Posted so the layout change runs on the page's message queue after the current
                // work.
                page.post {
                    page.changeFullContentLayout(true, true)
                }
            }

            TaskUtils.notifyListeners(fullscreenStateCallbacks) {
                // Reads the orientation back from the activity, so listeners get the value that
                // was actually requested.
                it.onFullscreenStateChanged(pageId, videoPlayerView, playerId, true, activity.requestedOrientation)
            }

            pipViewScreenChange(host)
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    fun stopFullscreenMode(host: Host) {
        val activity = host.activity
        // A no-op when nothing is fullscreen.
        pendingFullscreenInfo?.run {
            // Cleared first, so isInFullscreenMode already reports false while callbacks run and
            // during pipViewScreenChange.
            pendingFullscreenInfo = null
            pendingFullscreen = false

            val playerWindow = obtainPlayerWindow(host)
            val videoPlayerView = playerWindow.currentVideoPlayerView()

            activity.requestedOrientation = notFullscreenOrientation

            // The context is found from the ids of the view the window currently shows, while the
            // view handed back comes from the ids in the snapshot.
            val playerContext = PlayerServiceManager.getPlayerContext(host.appId, videoPlayerView.pageId, videoPlayerView.playerId)
            val vpc = vpcMap[pageId]
            val vpcPlayerView = vpc.findVideoPlayerViewById(playerId)
            playerContext?.replaceVideoPlayerView(vpcPlayerView)
            playerContext?.setFullscreen(false)

            val page = host.currentPage
            if (page is PageLayout) {
                page.post {
                    page.changeFullContentLayout(false, false)
                }
            }

            TaskUtils.notifyListeners(fullscreenStateCallbacks) {
                it.onFullscreenStateChanged(pageId, vpcPlayerView, playerId, false, 0)
            }

            pipViewScreenChange(host)
        }
    }

    fun isInFullscreenMode(): Boolean {
        return pendingFullscreenInfo != null
    }

    fun isInFullscreenMode(pageId: Int, playerId: String): Boolean {
        if (isInFullscreenMode()) {
            return pendingFullscreenInfo?.pageId ==pageId && pendingFullscreenInfo?.playerId == playerId
        }
        return false
    }

    /**
     * Must be called for a page before one of its players leaves fullscreen, so stopFullscreenMode
     * can find the page's own view.
     */
    fun registerVideoPlayerContainer(vpc: VideoPlayerContainer) {
        vpcMap.put(vpc.pageCoreId, vpc)
    }

    fun unregisterVideoPlayerContainer(vpc: VideoPlayerContainer) {
        vpcMap.remove(vpc.pageCoreId)
    }

    fun startVideoPipMode(
            host: Host,
            pageId: Int,
            playerId: String,
            isPop: Boolean
    ) {
        // Only one video can float at a time; a second request returns without changes.
        if (isVideoInPipMode(host)) {
            return
        }

        val playerWindow = obtainPlayerWindow(host)
        val playerContext = PlayerServiceManager.getPlayerContext(host.appId, pageId, playerId)
        // Proceeds only when VideoUtils.hasPlayStatus reports status 3 for the context and the
        // context has a view.
        if (playerContext != null && VideoUtils.hasPlayStatus(playerContext, 3)) {
            val videoPlayerView = playerContext.videoPlayerView
            if (videoPlayerView != null) {
                val location =
                        ViewUtils.getLocationInView(videoPlayerView, android.R.id.content)
                // Start bounds relative to the content view: a 300x200 view at (20, 100) gives
                // Rect(20, 100, 320, 300).
                val startRect = Rect(location.x, location.y,
                        location.x + videoPlayerView.width, location.y + videoPlayerView.height)
                if (isPop) {
                    playerContext.hideControl(true)
                    playerContext.showEnterFullScreenIcon()
                }
                // The script side is told before the window takes the player and the PiP flag is
                // set.
                videoNotifyEnterOrLeave(host, playerContext, true)
                playerWindow.setPlayerContext(playerContext, startRect)
                playerContext.setPipMode(true)
                videoPlayerInPipMode = playerContext
            }
        }
    }

    fun stopVideoPipMode(host: Host) {
        videoPlayerInPipMode?.let {
            // Returns early without clearing the field when the context no longer reports PiP
            // mode.
            if (!it.isPipMode()) {
                return
            }
            obtainPlayerWindow(host).releasePlayerContext()
            videoNotifyEnterOrLeave(host, it, false)
            // Gives the surface of the player's own view back to the player, unless the player has
            // been released.
            if (!it.isReleased()) {
                it.videoPlayerView?.withSurface { surface ->
                    it.setSurface(surface)
                }
            }
            it.hideControl(false)
        }
        videoPlayerInPipMode = null
    }

    fun isVideoInPipMode(host: Host): Boolean {
        return obtainPlayerWindow(host).hasVideoPlayerContext()
    }

    /**
     * Closes through the window only when a video is tracked; the field is cleared either way.
     */
    fun closeVideoPipMode(host: Host) {
        videoPlayerInPipMode?.let {
            obtainPlayerWindow(host).close()
        }
        videoPlayerInPipMode = null
    }

    fun startLivePlayerPipMode(
            livePlayerContext: LivePlayerContext,
            isPop: Boolean
    ) {
        val host = livePlayerContext.host
        if (isLivePlayerInPipMode(host)) {
            return
        }
        val playerWindow = obtainPlayerWindow(host)
        // Nothing happens when the context has no live view.
        livePlayerContext.liveView?.let {
            val location = ViewUtils.getLocationInView(it, android.R.id.content)
            val startRect = Rect(location.x, location.y,
                    location.x + it.width, location.y + it.height)
            if (isPop) {
                livePlayerContext.setDrawView(true)
            }
            liveComponentNotifyEnterOrLeave(livePlayerContext.host, livePlayerContext.nativeViewId, true)
            playerWindow.setLivePlayerContext(livePlayerContext, startRect)
            livePlayerInPipMode = livePlayerContext
        }
    }

    /**
     * The resumed context is the optional argument, not the one tracked in livePlayerInPipMode.
     */
    fun stopLivePlayerPipMode(host: Host, livePlayerContext: LivePlayerContext? = null) {
        livePlayerInPipMode?.let {
            if (!it.isInPipMode()) {
                return
            }
            obtainPlayerWindow(host).releaseLivePlayerContext()
            liveComponentNotifyEnterOrLeave(host, it.nativeViewId, false)
            livePlayerContext?.resume()
        }
        livePlayerInPipMode = null
    }

    fun isLivePlayerInPipMode(host: Host): Boolean {
        return obtainPlayerWindow(host).hasLivePlayerContext()
    }

    fun startLivePusherPipMode(livePusherContext: LivePusherContext, isPop: Boolean) {
        val host = livePusherContext.host
        if (isLivePusherInPipMode(host)) {
            return
        }
        val playerWindow = obtainPlayerWindow(host)
        livePusherContext.liveView?.let {
            val location = ViewUtils.getLocationInView(it, android.R.id.content)
            val startRect = Rect(location.x, location.y,
                    location.x + it.width, location.y + it.height)
            if (isPop) {
                livePusherContext.setDrawView(true)
            }
            liveComponentNotifyEnterOrLeave(host, livePusherContext.nativeViewId, true)
            playerWindow.setLivePusherContext(livePusherContext, startRect)
            livePusherInPipMode = livePusherContext
        }
    }

    fun stopLivePusherPipMode(host: Host, livePusherContext: LivePusherContext, success: Boolean) {
        // On failure the PiP state is left alone and the pusher just resumes after 500 ms.
        if (!success) {
            MainHandler.getHandler().postDelayed({
                livePusherContext.resume()
            }, 500)
            return
        }

        livePusherInPipMode?.let {
            if (!it.isInPipMode()) {
                return
            }
            obtainPlayerWindow(host).releaseLivePusherContext()
            liveComponentNotifyEnterOrLeave(it.host, it.nativeViewId, false)
            // On success the pusher is reset, then resumed 800 ms later on the main handler.
            livePusherContext.reset()
            MainHandler.getHandler().postDelayed({
                livePusherContext.resume()
            }, 800)
        }
        livePusherInPipMode = null
    }

    fun isLivePusherInPipMode(host: Host): Boolean {
        return obtainPlayerWindow(host).hasLivePusherContext()
    }

    fun closeLivePlayerPipMode(host: Host) {
        livePlayerInPipMode?.let {
            obtainPlayerWindow(host).closeLivePlayer()
        }
        livePlayerInPipMode = null
    }

    fun closeLivePusherPipMode(host: Host) {
        livePusherInPipMode?.let {
            obtainPlayerWindow(host).closePusher()
        }
        livePusherInPipMode = null
    }

    fun isInPipMode(host: Host): Boolean {
        return isVideoInPipMode(host) || isLivePlayerInPipMode(host) || isLivePusherInPipMode(host)
    }

    /**
     * The window is tagged with a fixed id, so each activity gets at most one, sized to fill the
     * content root.
     */
    fun obtainPlayerWindow(host: Host): PlayerWindow {
        val activity = host.activity
        val rootView = activity.findViewById<FrameLayout>(android.R.id.content)
        var playerWindow: PlayerWindow? =
                rootView.findViewById(R.id.fin_applet_player_window)
        if (playerWindow == null) {
            playerWindow = PlayerWindow(host)
            playerWindow.id = R.id.fin_applet_player_window
            rootView.addView(
                    playerWindow,
                    FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                    )
            )
        }
        return playerWindow
    }

    /**
     * Same as obtainPlayerWindow.
     */
    fun takeControl(host: Host): PlayerWindow {
        return obtainPlayerWindow(host)
    }

    /**
     * Sends liveComponentPictureInPictureStatus with type "enter" or "leave"; a null nativeViewId
     * makes JSONObject.put drop that key.
     */
    fun liveComponentNotifyEnterOrLeave(host: Host, nativeViewId: String?, isStart: Boolean) {
        val obj = JSONObject()
        obj.put("type", if (isStart) "enter" else "leave")
        obj.put("nativeViewId", nativeViewId)
        host.sendToServiceJSBridge("liveComponentPictureInPictureStatus", obj.toString(), 0, null)
    }

    /**
     * The event name carries the component id and state: component "v1" entering sends
     * "pictureInPictureStatus_v1_enter" with {"type":"enter"}.
     */
    fun videoNotifyEnterOrLeave(host: Host, playerContext: PlayerContext, enter: Boolean) {
        val obj = JSONObject()
        val state = if (enter) "enter" else "leave"
        obj.put("type", state)
        host.sendToServiceJSBridge(
                "pictureInPictureStatus_" + playerContext.componentId() + "_" + state,
                obj.toString(), 0, null
        )
    }

}

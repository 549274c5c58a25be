/*
 * Tests PlayerServiceManager and PlayerWindowManager, both shared objects, against a PlayerService
 * bound through Robolectric. The init block wraps the real service's binder in a stub that counts
 * getPlayer calls, keeps the death recipient and reports liveness from a flag, so a test can kill
 * the binding. The tests cover context caching and reuse per app, page and player id, fullscreen
 * entry and exit with the saved orientation, and picture-in-picture for video, live player and
 * live pusher components. Because both managers keep state between tests, @After closes PiP and
 * kills the binder.
 */
package com.syvonix.lib.applet.media.video.server

import android.content.ComponentName
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE as LAND
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT as PORT
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE as REV
import android.os.IBinder
import android.os.Looper
import android.view.View
import android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
import android.widget.FrameLayout
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.media.video.IPlayerService
import com.syvonix.lib.applet.media.video.VideoPlayerContainer
import com.syvonix.lib.applet.media.video.VideoPlayerView
import com.syvonix.lib.applet.media.video.client.PlayerContext
import com.syvonix.lib.applet.media.video.live.LivePlayerContext
import com.syvonix.lib.applet.media.video.live.LivePusherContext
import com.syvonix.lib.applet.page.view.PageLayout
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * visible() attaches the window, so setContentView, window flags and requestedOrientation
     * behave as on a device.
     */
    private val activity = Robolectric.buildActivity(FinAppHomeActivity::class.java).visible().get()
    /**
     * The app id "app" is the first part of every key passed to getPlayerContext and
     * destroyPlayerContext below.
     */
    private val host = AppHost(activity, FinAppConfig(listOf(), "u1"), FinAppInfo("app"))
    private val events = mutableListOf<String>()
    /**
     * Counts getPlayer calls to the service, so a test can tell a newly fetched player from a
     * cached or reused context.
     */
    private var players = 0
    private var alive = true
    /**
     * Set when the manager links to death; calling binderDied on it simulates the service process
     * going away.
     */
    private var death: IBinder.DeathRecipient? = null
    private val psm = PlayerServiceManager
    private val pwm = PlayerWindowManager

    init {
        // The real service's binder is wrapped rather than bound directly, so that liveness and
        // death notification stay under the test's control.
        val service = IPlayerService.Stub.asInterface(Robolectric.buildService(PlayerService::class.java).create().get().onBind(null))
        // the service's binder, as a remote one: it can die
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlayerService::class.java), object : IPlayerService.Stub() {
            // Forwards to the real service and counts each call, so the count is the number of
            // players the service actually handed out.
            override fun getPlayer(appId: String, pageId: Int, playerId: String) = service.getPlayer(appId, pageId, playerId).also { players++ }
            override fun linkToDeath(recipient: IBinder.DeathRecipient, flags: Int) { death = recipient }
            override fun isBinderAlive() = alive
        })
        // Page events are logged as "event data", and the PiP test filters these entries by
        // prefix.
        host.appService.pageSink = { event, data, _ -> events += "$event $data" }
    }

    @After
    fun dies() {
        // PiP is closed while the binder is still alive; then the binder is marked dead and its
        // death is delivered, and idling runs the resulting main-thread work so the next test
        // starts unbound.
        pwm.closeAllPipMode(host)
        alive = false
        death?.binderDied()
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The callback fires only after the main looper idles; null means no context was delivered.
     */
    private fun create(pageId: Int, playerId: String, tag: String? = null, reusable: PlayerContext? = null): PlayerContext? {
        var got: PlayerContext? = null
        psm.createPlayerContext(host, pageId, playerId, tag, reusable) { got = it }
        idle()
        return got
    }

    @Test
    fun contextsPerKeyOverTheBoundService() {
        val got = mutableListOf<PlayerContext>()
        // These three requests arrive before the service is bound and stay unanswered until the
        // looper idles, which shows they are queued until the connection exists.
        psm.createPlayerContext(host, 1, "v1") { got += it }
        psm.createPlayerContext(host, 1, "v1") { got += it }
        psm.obtainPlayerContext("app", 1, "v1") { got += it }
        assertEquals(listOf<PlayerContext>(), got)
        assertFalse(psm.isReady())
        idle()
        // Idling binds the service and also starts it by name.
        assertEquals(PlayerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // in the app's process: the service's binder and its MediaPlayers work only there
        assertEquals(app.packageName, app.packageManager.getServiceInfo(ComponentName(app, PlayerService::class.java), 0).processName)
        // All three queued requests are answered with one context for the key ("app", 1, "v1").
        assertEquals(3, got.size)
        assertSame(got[0], got[1])
        assertSame(got[0], got[2])
        assertSame(got[0], create(1, "v1"))
        // Four requests for the same key caused one getPlayer call, because later ones are served
        // from the cache.
        assertEquals(1, players)
        // out of use, it serves a component of the same tag under the new key
        val first = got[0].apply { setTag("t"); setInUse(false) }
        // The tag "u" does not match the reusable context's "t", so it is not taken over; a new
        // player is fetched instead and the count rises to 2.
        assertNotSame(first, create(1, "v0", "u", first))
        // The tags match and the context is out of use, so it moves to page 2, "v2" without
        // another getPlayer call, and the count stays at 2.
        assertSame(first, create(2, "v2", "t", first))
        assertEquals(2, players)
        // Moving the context removes its old key and renames its player id.
        assertNull(psm.getPlayerContext("app", 1, "v1"))
        assertSame(first, psm.getPlayerContext("app", 2, "v2"))
        assertEquals("v2", first.getPlayerId())
        // Destroying the context releases it and drops it from the map.
        psm.destroyPlayerContext("app", 2, "v2")
        assertTrue(first.isReleased())
        assertNull(psm.getPlayerContext("app", 2, "v2"))
        val third = create(3, "v3")!!
        // When the binder dies, every live context is released and removed, and the manager stops
        // reporting ready.
        alive = false
        death!!.binderDied()
        idle()
        assertTrue(third.isReleased())
        assertNull(psm.getPlayerContext("app", 3, "v3"))
        assertFalse(psm.isReady())
    }

    @Test
    fun fullscreenRestoresTheOrientationSavedOnEntry() {
        // A page layout, a registered container holding a view, and the context set to that view
        // are all needed before fullscreen can move the view.
        val context = create(1, "v1")!!
        val page = PageLayout(activity).also { activity.setContentView(it); host.currentPage = it }
        val view = VideoPlayerView(activity)
        VideoPlayerContainer(activity, 1).apply { addView(view); pwm.registerVideoPlayerContainer(this) }
        context.replaceVideoPlayerView(view)
        val heard = mutableListOf<String>()
        pwm.registerOnFullscreenStateCallback(object : PlayerWindowManager.OnFullscreenStateCallback {
            override fun onFullscreenStateChanged(pageId: Int, videoPlayerView: VideoPlayerView, playerId: String, isFullscreen: Boolean, orientation: Int) {
                heard += "$pageId $playerId $isFullscreen $orientation ${videoPlayerView === view}"
            }
        })
        // This portrait setting is the orientation saved when fullscreen is first entered.
        activity.requestedOrientation = PORT
        // The first call enters fullscreen with 90, which maps to LAND; the second call, with -90
        // while already fullscreen, maps to REV. Both are reported with the window's own view, not
        // the page's.
        pwm.startFullscreenMode(host, 1, "v1", 90)
        pwm.startFullscreenMode(host, 1, "v1", -90)
        idle()
        // While fullscreen, the shared player window shows the context's view and is visible.
        val window = pwm.obtainPlayerWindow(host)
        assertSame(window.videoPlayerView, context.videoPlayerView)
        assertEquals(View.VISIBLE, window.videoPlayerView.visibility)
        assertTrue(pwm.isInFullscreenMode(1, "v1"))
        assertTrue(context.isFullscreen())
        assertEquals(FLAG_FULLSCREEN, activity.window.attributes.flags and FLAG_FULLSCREEN)
        // Fullscreen sets FLAG_FULLSCREEN on the window and clears fitsSystemWindows on the
        // current page.
        assertFalse(page.fitsSystemWindows)
        pwm.stopFullscreenMode(host)
        idle()
        // Exit restores PORT, not LAND, so the second entry did not overwrite the orientation
        // saved by the first.
        assertEquals(PORT, activity.requestedOrientation)
        assertSame(view, context.videoPlayerView)
        assertEquals(View.INVISIBLE, window.videoPlayerView.visibility)
        assertFalse(context.isFullscreen())
        assertEquals(0, activity.window.attributes.flags and FLAG_FULLSCREEN)
        // The exit callback reports orientation 0 and the original page view, which is the "true"
        // at the end.
        assertEquals(listOf("1 v1 true $LAND false", "1 v1 true $REV false", "1 v1 false 0 true"), heard)
    }

    @Test
    fun pictureInPictureForVideoAndLiveComponents() {
        val context = create(1, "v1")!!
        val page = FrameLayout(activity).also { activity.setContentView(it) }
        context.replaceVideoPlayerView(VideoPlayerView(activity).also { page.addView(it) })
        val player = LivePlayerContext(host, "lp", View(activity).also { page.addView(it) })
        val pusher = LivePusherContext(host, "ls", View(activity).also { page.addView(it) })
        // With true passed, the video context also reports its controls hidden; the live pusher is
        // started with false.
        pwm.startVideoPipMode(host, 1, "v1", true)
        pwm.startLivePlayerPipMode(player, true)
        pwm.startLivePusherPipMode(pusher, false)
        assertSame(context, pwm.videoPlayerInPipMode)
        assertTrue(context.isPipMode() && context.isControlHidden() && player.isInPipMode() && pusher.isInPipMode())
        assertTrue(pwm.isVideoInPipMode(host) && pwm.isLivePlayerInPipMode(host) && pwm.isLivePusherInPipMode(host))
        // The live player's view is moved into the shared player window while in PiP.
        assertSame(pwm.obtainPlayerWindow(host), player.liveView!!.parent)
        // a tab switch hides the page: the PiP windows stay and keep drawing
        pwm.keepPipMode("switchTab")
        player.pause()
        pusher.pause()
        assertTrue(player.isRunning && pusher.isRunning && pwm.isInPipMode(host))
        pwm.stopVideoPipMode(host)
        pwm.stopLivePlayerPipMode(host, player)
        assertFalse(context.isPipMode() || context.isControlHidden() || player.isInPipMode() || pwm.isVideoInPipMode(host))
        // Leaving PiP puts the live player's view back into its original page.
        assertSame(page, player.liveView!!.parent)
        // With false the pusher stays in PiP; with true it leaves PiP and stops, which also ends
        // PiP for the host.
        pwm.stopLivePusherPipMode(host, pusher, false)
        assertTrue(pusher.isInPipMode())
        pwm.stopLivePusherPipMode(host, pusher, true)
        assertFalse(pusher.isRunning || pwm.isInPipMode(host))
        // The pusher runs again once the delayed main-looper work within 800 ms has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        assertTrue(pusher.isRunning)
        // Video PiP sends one enter event and one leave event, each named with the player id "v1".
        assertEquals(listOf("pictureInPictureStatus_v1_enter {\"type\":\"enter\"}", "pictureInPictureStatus_v1_leave {\"type\":\"leave\"}"), events.filter { it.startsWith("pic") })
        // There are four live-component events: enter and leave for both the player and the
        // pusher.
        assertEquals(4, events.count { it.startsWith("liveComponentPictureInPictureStatus") })
        // closing stops them
        pwm.startLivePlayerPipMode(player, false)
        pwm.startVideoPipMode(host, 1, "v1", false)
        // closeAllPipMode ends every PiP component, stops the live player and clears the video
        // held in PiP.
        pwm.closeAllPipMode(host)
        assertFalse(player.isRunning || pwm.isInPipMode(host) || pwm.videoPlayerInPipMode != null)
    }
}

/*
 * Tests a general app module that exposes intent data, device state, notifications, push messages
 * and a foreground service to JS. moduleWith first resumes the given activity on the React context
 * so the module finds it as current, and only then builds the module. Push tests run the messaging
 * service under Robolectric with a shadowed Arguments class and wait on the main looper for
 * events. The service test resets a static lifecycle tracker so that foreground and background
 * detection follows only this test's activity.
 */
package com.selremex.pay.module

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import com.facebook.react.bridge.JavaOnlyMap
import com.selremex.pay.JsHost
import com.selremex.pay.JsPromise
import com.selremex.pay.MainActivity
import com.selremex.pay.R
import com.selremex.pay.ShadowArguments
import com.selremex.pay.service.AppForegroundService
import com.selremex.pay.service.MyFirebaseMessagingService
import com.syvonix.lib.applet.awaitMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import util.ThreadUtil
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppModuleTest {
    @get:Rule
    val js = JsHost()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Passing null leaves no activity registered, for calls that need none.
     */
    private fun moduleWith(activity: Activity?): AppModule {
        activity?.let { js.context.onHostResume(it) }
        return AppModule(js.context)
    }

    @Test
    fun getIntentAndNewIntentsAsMaps() {
        val intent = Intent("com.selremex.pay.OPEN", Uri.parse("pay://order/7"))
            .putExtra("count", 3)
            .putExtra("inner", Bundle().apply { putString("k", "v") })
        val activity = Robolectric.buildActivity(Activity::class.java, intent).setup().get()
        val module = moduleWith(activity)

        // getIntent maps the intent to action, data string and a null type. Extras become strings,
        // so 3 turns into "3", and nested Bundles become nested maps.
        val map = JsPromise().also(module::getIntent).value as JavaOnlyMap
        assertEquals("com.selremex.pay.OPEN", map.getString("action"))
        assertEquals("pay://order/7", map.getString("data"))
        assertNull(map.getString("type"))
        assertEquals("3", map.getMap("extras")!!.getString("count"))
        assertEquals("v", map.getMap("extras")!!.getMap("inner")!!.getString("k"))

        // A new intent delivered to the context is emitted once as onNewIntent with the same
        // mapping, so the Long 9 becomes "9".
        js.context.onNewIntent(activity, Intent("com.selremex.pay.NEXT").putExtra("id", 9L))
        val event = js.emitted("onNewIntent").single()
        assertEquals("com.selremex.pay.NEXT", event.getString("action"))
        assertEquals("9", event.getMap("extras")!!.getString("id"))
    }

    @Test
    fun deviceHelpers() {
        // with no activity in front, the promise is rejected rather than left waiting
        assertEquals("EUNSPECIFIED", JsPromise().also(AppModule(js.context)::getRingerMode).code)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val module = moduleWith(activity)

        // Robolectric's clock only moves when advanced. The value read here therefore equals the
        // module's, returned as a string both by the promise and by the sync call.
        val now = SystemClock.elapsedRealtime().toString()
        assertEquals(now, JsPromise().also(module::elapsedRealtime).value)
        assertEquals(now, module.elapsedRealtimeSync())

        (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).ringerMode = AudioManager.RINGER_MODE_VIBRATE
        // The ringer mode is read from the audio manager and resolves as the raw int.
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, JsPromise().also(module::getRingerMode).value)

        // keepScreenOn sets and then clears FLAG_KEEP_SCREEN_ON on the resumed activity's window.
        module.keepScreenOn(true)
        assertEquals(FLAG_KEEP_SCREEN_ON, activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON)
        module.keepScreenOn(false)
        assertEquals(0, activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON)

        val notifications = app.getSystemService(NotificationManager::class.java)!!
        notifications.notify(1, Notification.Builder(app, "c").setSmallIcon(R.drawable.ic_notification).build())
        // cancelAllNotification leaves no notification posted.
        module.cancelAllNotification()
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
    }

    @Test
    fun isSaveInstanceStateReadsMainActivityOnly() {
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        // RN's JS engine is native: on this host creation stops when the delegate loads the app
        runCatching { controller.create() }
        controller.start().resume().pause().saveInstanceState(Bundle())
        // The flag is true for MainActivity after it saves state. Any other activity resolves
        // false.
        assertEquals(true, JsPromise().also(moduleWith(controller.get())::isSaveInstanceState).value)

        val other = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertEquals(false, JsPromise().also(moduleWith(other)::isSaveInstanceState).value)
    }

    @Test
    @Config(shadows = [ShadowArguments::class], instrumentedPackages = ["com.facebook.react.bridge.Arguments"])
    fun pushTokensAndMessagesReachJs() {
        val module = moduleWith(null)
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()

        // A new token is stored statically and emitted once as fcmToken.
        service.onNewToken("token-1")
        assertEquals("token-1", MyFirebaseMessagingService.getStoredToken())
        assertEquals("token-1", js.emitted("fcmToken").single().getString("token"))

        // a push message as the device delivers it: a broadcast to the manifest's receiver, which binds the service
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MyFirebaseMessagingService::class.java),
            service.onBind(Intent("com.google.firebase.MESSAGING_EVENT")))
        // The message id becomes messageId, and the title and body keys become title and content.
        // The plain orderId key lands in extras.
        app.sendBroadcast(Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.packageName).putExtras(Bundle().apply {
            putString("google.message_id", "m-1")
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "Paid")
            putString("gcm.n.body", "1.00 USD")
            putString("orderId", "7")
        }))
        // Delivery goes through the bound service, so the test waits on the main looper until the
        // event appears.
        awaitMain { js.emitted("fcmMessage").isNotEmpty() }
        val message = js.emitted("fcmMessage").single()
        assertEquals("m-1", message.getString("messageId"))
        assertEquals("Paid", message.getString("title"))
        assertEquals("1.00 USD", message.getString("content"))
        assertEquals("7", message.getMap("extras")!!.getString("orderId"))

        // Firebase refuses the placeholder project's API key, so the token request fails and the stored token is given
        val promise = JsPromise()
        module.getFcmToken(promise)
        // The test waits until the promise settles, because the failed token request answers
        // asynchronously.
        awaitMain { promise.settled }
        assertEquals("token-1", promise.value)
    }

    @Test
    fun foregroundServiceRepeatsItsTaskOnlyInTheBackground() {
        // The tracker is reset before the activity is built, so its counts start from this
        // activity alone.
        resetAppStatus()
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        val module = moduleWith(activity.get())

        module.startForegroundService("Paying", "Order 7")
        // startForegroundService starts AppForegroundService through an intent. Creating the
        // service from that intent and sending a start command puts it in the foreground with id
        // 101 on channel_foreground, using the given title and text.
        val started = shadowOf(app).nextStartedService
        assertEquals(AppForegroundService::class.java.name, started.component!!.className)
        val controller = Robolectric.buildService(AppForegroundService::class.java, started).create().startCommand(0, 1)
        val service = controller.get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(101, shadowOf(service).lastForegroundNotificationId)
        assertEquals("channel_foreground", notification.channelId)
        assertEquals("Paying", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Order 7", notification.extras.getString(Notification.EXTRA_TEXT))

        val handler = ThreadUtil.getMainHandler()
        // While the activity is in front, delayTask is not posted. Stopping the activity posts it.
        // It is still pending after 3 seconds, so it posts itself again while the app is in the
        // background, and resuming removes it.
        assertFalse(handler.hasCallbacks(service.delayTask))
        activity.pause().stop()
        assertTrue(handler.hasCallbacks(service.delayTask))
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertTrue(handler.hasCallbacks(service.delayTask))
        activity.restart().start().resume()
        assertFalse(handler.hasCallbacks(service.delayTask))

        activity.pause().stop()
        module.stopForegroundService()
        // stopForegroundService stops that same component. Destroying the service leaves no
        // delayTask posted.
        assertEquals(started.component, shadowOf(app).nextStoppedService.component)
        controller.destroy()
        assertFalse(handler.hasCallbacks(service.delayTask))
    }

    @Test
    fun foregroundNotificationWithoutTitleUsesStringResources() {
        // A null title makes the service take both title and text from string resources, and the
        // given text is not shown.
        AppForegroundService.startForegroundTask(app, null, "ignored")
        val service = Robolectric.buildService(AppForegroundService::class.java).create().startCommand(0, 1).get()
        val extras = shadowOf(service).lastForegroundNotification.extras
        assertEquals("Pay is running", extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Tap to return to the app", extras.getString(Notification.EXTRA_TEXT))
    }

    /** blankj counts started activities in a static that outlives each test's application. */
    private fun resetAppStatus() {
        val impl = Class.forName("com.blankj.utilcode.util.UtilsActivityLifecycleImpl")
        val instance = impl.getDeclaredField("INSTANCE").apply { isAccessible = true }.get(null)
        // Zeroing both counts and setting the background flag puts the tracker in the state of an
        // app with no started activity.
        impl.getDeclaredField("mForegroundCount").apply { isAccessible = true }.setInt(instance, 0)
        impl.getDeclaredField("mConfigCount").apply { isAccessible = true }.setInt(instance, 0)
        impl.getDeclaredField("mIsBackground").apply { isAccessible = true }.setBoolean(instance, true)
    }
}

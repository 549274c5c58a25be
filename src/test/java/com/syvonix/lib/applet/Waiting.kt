package com.syvonix.lib.applet

import android.content.Intent
import android.os.Looper
import com.facebook.react.bridge.JavaOnlyMap
import com.selremex.pay.JsPromise
import com.selremex.pay.applet.AppletModule
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Runs the main looper until [done] holds: answers of the runtime's calls arrive there. */
fun awaitMain(done: () -> Boolean) {
    // The wait gives up after 10 seconds of wall-clock time.
    val deadline = System.currentTimeMillis() + 10_000
    var ok = done()
    while (!ok && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        // The sleep lets work on other threads post its answer to the main looper.
        Thread.sleep(10)
        ok = done()
    }
    // A timeout fails the test instead of letting it hang.
    assertTrue("timed out", ok)
}

/** Starts [appId] as the app's JS does and opens the applet screen that the runtime asked for. */
fun AppletModule.openApplet(appId: String, options: JavaOnlyMap = JavaOnlyMap()): ActivityController<FinAppHomeActivity> {
    assertEquals("success", JsPromise().also { startApplet(appId, options, it) }.value)
    val screen = FinAppHomeActivity::class.java.name
    var intent: Intent? = null
    awaitMain {
        // Each read pops a started intent, so starts of other screens are consumed and dropped
        // while waiting.
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            ?.takeIf { it.component?.className == screen }?.also { intent = it } != null
    }
    return Robolectric.buildActivity(FinAppHomeActivity::class.java, intent).setup()
}

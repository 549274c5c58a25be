package com.syvonix.lib.applet.page.view.moremenu

import android.content.res.Configuration
import android.view.View
import com.facebook.react.bridge.JavaOnlyMap
import com.selremex.pay.JsHost
import com.selremex.pay.applet.AppletModule
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.awaitMain
import com.syvonix.lib.applet.openApplet
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.view.CapsuleView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.store.StoreServer

@RunWith(RobolectricTestRunner::class)
class MoreMenuTest {
    @get:Rule
    val js = JsHost()
    private val app = RuntimeEnvironment.getApplication()
    private val store = StoreServer(0, "key", "secret", "SM")

    init {
        FinAppClient.init(app, FinAppConfig(listOf(FinStoreConfig("store", store.url(), sdkKey = "key", sdkSecret = "secret", cryptType = "SM")), "u1"))
        store.publish("notes", "Notes", "1.0.0", StoreServer.offlineWebPackage("notes", "Notes", "<p>notes</p>"))
    }

    @After
    fun tearDown() = store.close()

    /** The menu's row showing [text] after a tap on the capsule's more button, if it is shown. */
    private fun FinAppHomeActivity.item(text: String): View? {
        findViewById<CapsuleView>(R.id.capsuleView).moreButton.performClick()
        return ArrayList<View>().also { window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.singleOrNull()
    }

    @Test
    fun favoritesAndFeedback() {
        val activity = AppletModule(js.context).openApplet("notes").get()

        var add: View? = null
        awaitMain { activity.item("Add to favorites")?.also { add = it } != null }
        add!!.performClick()
        awaitMain { store.favorites["u1"]?.containsKey("notes") == true }
        awaitMain { activity.item("Remove from favorites") != null }

        val menu = activity.getAppHost().offlineWebManager!!.run {
            onOrientationChanged(Configuration.ORIENTATION_LANDSCAPE)
            (0 until container.childCount).map { container.getChildAt(it) }.single { it is AbsMoreMenu } as AbsMoreMenu
        }
        assertEquals(activity.resources.displayMetrics.widthPixels / 2, menu.getChildAt(0).layoutParams.width)

        activity.item("Feedback and complaints")!!.performClick()
        val feedback = shadowOf(app).nextStartedActivity
        assertEquals("com.syvonix.lib.applet.modules.feedback.FeedBackAppletActivity", feedback.component!!.className)
        assertEquals("notes", feedback.getStringExtra("fin_app_id"))
        assertTrue(menu.visibility == View.GONE)
    }
}

/*
 * Opens an offline web applet published to a local StoreServer and drives the capsule's more menu.
 * Adding and then removing the favorite must show up in the store for the configured user. In
 * landscape, the menu's first child must take half the display width. The feedback row must start
 * the feedback activity with the applet id and hide the menu. The init block publishes the package
 * before any test opens it, and tearDown closes the server.
 */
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
    private val store = StoreServer(0, app.getString(R.string.applet_store_sdk_key), app.getString(R.string.applet_store_sdk_secret),
        app.getString(R.string.applet_store_crypt_type))
    /** The app's own config, its user from the app's settings; only its store is this test's stand-in. */
    private val config = FinAppClient.finAppConfig!!.apply { finStoreConfigs.first().apiServer = store.url() }

    init {
        store.publish("notes", "Notes", "1.0.0", StoreServer.offlineWebPackage("notes", "Notes", "<p>notes</p>"))
    }

    @After
    fun tearDown() = store.close()

    /** The menu's row showing [text] after a tap on the capsule's more button, if it is shown. */
    private fun FinAppHomeActivity.item(text: String): View? {
        // The more button is tapped on every lookup, so the menu is opened again before each
        // search.
        findViewById<CapsuleView>(R.id.capsuleView).moreButton.performClick()
        // singleOrNull gives null when no view shows the text and also when several do, which
        // makes awaitMain keep waiting.
        return ArrayList<View>().also { window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.singleOrNull()
    }

    @Test
    fun favoritesAndFeedback() {
        val activity = AppletModule(js.context).openApplet("notes").get()

        // The first row adds the favorite, after which the menu shows the remove row; kept is
        // whether the store should then list notes for the user.
        for ((row, kept) in listOf("Add to favorites" to true, "Remove from favorites" to false)) {
            var tapped: View? = null
            // awaitMain repeats the lookup until the row appears; tapped keeps the view because
            // the lambda returns only a boolean.
            awaitMain { activity.item(row)?.also { tapped = it } != null }
            tapped!!.performClick()
            awaitMain { store.favorites[config.userId]?.containsKey("notes") == kept }
        }

        // After the landscape change, single finds the one AbsMoreMenu among the container's
        // children and fails the test if there is none or more than one.
        val menu = activity.getAppHost().offlineWebManager!!.run {
            onOrientationChanged(Configuration.ORIENTATION_LANDSCAPE)
            (0 until container.childCount).map { container.getChildAt(it) }.single { it is AbsMoreMenu } as AbsMoreMenu
        }
        // The first child takes half the display width, e.g. 360 pixels on a 720-pixel-wide
        // display.
        assertEquals(activity.resources.displayMetrics.widthPixels / 2, menu.getChildAt(0).layoutParams.width)

        activity.item("Feedback and complaints")!!.performClick()
        // Robolectric records started activities instead of launching them, so the intent is read
        // back from the application shadow.
        val feedback = shadowOf(app).nextStartedActivity
        assertEquals("com.syvonix.lib.applet.modules.feedback.FeedBackAppletActivity", feedback.component!!.className)
        assertEquals("notes", feedback.getStringExtra("fin_app_id"))
        assertTrue(menu.visibility == View.GONE)
    }
}

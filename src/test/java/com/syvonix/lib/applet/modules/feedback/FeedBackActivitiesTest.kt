/*
 * Walks the feedback screens reached from the more-menu: the menu, the success screens for each
 * kind of feedback, and the complaint hint. The config set up in the field initializer is passed
 * to FinAppClient, and every screen must then come up in night mode and landscape. The open helper
 * builds whichever activity a captured intent names, so the test follows the real navigation. It
 * also checks that taps are throttled and that the back button closes the screen.
 */
package com.syvonix.lib.applet.modules.feedback

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FeedBackActivitiesTest {
    private val config = FinAppConfig(listOf(), "u1").also {
        // The test expects each feedback screen to use night mode with this theme value and
        // landscape with the orientation value.
        it.uiConfig.themeStyle = 1
        it.uiConfig.commonUISupportOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        FinAppClient.init(RuntimeEnvironment.getApplication(), it)
    }

    /** Starts the screen the intent names, as the system would. */
    private fun open(intent: Intent): AppCompatActivity {
        // The class is loaded from the intent's component; asSubclass throws if the screen is not
        // an AppCompatActivity.
        val screen = Class.forName(intent.component!!.className).asSubclass(AppCompatActivity::class.java)
        return Robolectric.buildActivity(screen, intent).setup().get()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.title() = findViewById<NavigationBar>(R.id.navigationBar).titleView.text.toString()
    /**
     * nextStartedActivity removes the intent from the shadow's queue, and returns null once the
     * queue is empty.
     */
    private fun Activity.next() = shadowOf(this).nextStartedActivity

    @Test
    fun menuLeadsToEachNextScreen() {
        val hostActivity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The menu is started from an ordinary host activity, and its intent is taken from that
        // activity's queue.
        MoreMenuHelper.goToFeedbackPage(Host(hostActivity, config, FinAppInfo("app1")))
        val menu = open(hostActivity.next())
        assertEquals("Feedback and complaints", menu.title())
        assertEquals("Something does not work", menu.text(R.id.ll_function_error))
        assertEquals("Suggestions", menu.text(R.id.ll_suggestion))
        assertEquals("Report a complaint", menu.text(R.id.ll_report))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, menu.delegate.localNightMode)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, menu.requestedOrientation)

        // one tap in 500 ms
        val functionError = menu.findViewById<TextView>(R.id.ll_function_error)
        functionError.performClick()
        val submitted = open(menu.next())
        // A second tap right after the first starts nothing.
        functionError.performClick()
        assertNull(menu.next())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // After 500 ms the same item accepts a tap again.
        functionError.performClick()
        assertTrue(menu.next() != null)
        assertEquals("Feedback and complaints", submitted.title())
        assertEquals("Feedback submitted", submitted.text(R.id.tv_submit_success_title))
        assertEquals("Thank you for your feedback.", submitted.text(R.id.tv_submit_success_desc))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, submitted.delegate.localNightMode)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, submitted.requestedOrientation)

        menu.findViewById<TextView>(R.id.ll_suggestion).performClick()
        assertEquals("Feedback submitted", open(menu.next()).text(R.id.tv_submit_success_title))

        // a complaint: the combined hint over its success texts (the last started comes first)
        menu.findViewById<TextView>(R.id.ll_report).performClick()
        // One tap on the complaint item starts two screens, and they come off the queue in this
        // order.
        val hint = open(menu.next())
        val complained = open(menu.next())
        assertEquals("Complaint submitted", complained.text(R.id.tv_submit_success_title))
        assertEquals("We will look into your complaint and deal with it.", complained.text(R.id.tv_submit_success_desc))
        assertEquals("Complaints about applets and games", hint.title())
        // The hint screen receives the applet id as the "fin_app_id" extra.
        assertEquals("app1", hint.intent.getStringExtra("fin_app_id"))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, hint.delegate.localNightMode)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, hint.requestedOrientation)

        // the bar's back button closes the screen
        hint.findViewById<NavigationBar>(R.id.navigationBar).leftButton.performClick()
        assertTrue(hint.isFinishing)
    }
}

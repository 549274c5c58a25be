/*
 * Drives AppletScopeManager's permission dialog for applet "app1". The request helper asks for a
 * scope, idles the main looper and returns the dialog that appeared, or null if no new dialog is
 * showing. The tests check the dialog texts built from the app info and the stored purpose text.
 * They check that a repeat request waits on the open dialog, that the notice page's two links open
 * the privacy page and the feedback screen, and which value Allow, Deny, the background-location
 * picker and host destruction leave in the applet's scope preferences.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.app.Dialog
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.store.PrivacySetting
import com.syvonix.lib.applet.db.store.StoreManager
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.feedback.FeedBackAppletActivity
import com.syvonix.lib.applet.modules.webview.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppletScopeDialogTest {
    private val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
    private val activity = controller.get()
    private val host = Host(activity, FinAppConfig(listOf(), "u1"), FinAppInfo("app1", "trial").apply {
        appTitle = "Notes"
        privacySettingType = 2
    })
    private val manager = AppletScopeManager(activity, "app1")
    private val answers = mutableListOf<Boolean>()
    /**
     * Decisions are stored here as strings keyed by scope name, and the asserts read them straight
     * from these preferences.
     */
    private val stored = activity.getSharedPreferences("fin_applet_scope_app1", 0)

    /** Requests [scope]; returns the dialog it shows, if any. */
    private fun request(scope: String): Dialog? {
        // The latest dialog is remembered first, so a dialog that was already shown is not
        // reported as the answer to this request.
        val before = ShadowDialog.getLatestDialog()
        manager.requestScope(host, ScopeRequest().addScope(scope)) { answers += it }
        shadowOf(Looper.getMainLooper()).idle()
        // Returns null when no dialog was opened, or when the latest one is the old one or is not
        // showing.
        return ShadowDialog.getLatestDialog().takeIf { it !== before && it.isShowing }
    }

    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Dialog.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun allowAnswersEveryWaitingRequestAndTheNoticeOpensAndCloses() {
        // The purpose saved for scope.camera becomes the "The developer states" detail line in the
        // dialog.
        StoreManager.getInstance(RuntimeEnvironment.getApplication()).getPrivacySettingStore()
            .savePrivacySetting("app1", PrivacySetting(scopePurposes = mapOf("scope.camera" to "scan codes")))
        val dialog = request("scope.camera")!!
        assertEquals(listOf("Notes", "trial", "Use the camera", "The developer states: scan codes"),
            listOf(R.id.finTvTitle, R.id.finTvAppType, R.id.finTvDesc, R.id.finTvDetail).map { dialog.text(it) })
        // A second request for the same scope while the dialog is open opens no new dialog; its
        // callback waits and later receives the same answer.
        assertEquals(null, request("scope.camera"))

        val switcher = dialog.findViewById<ViewSwitcher>(R.id.finViewSwitcher)
        // The info icon flips the switcher to the notice page, which is child 1.
        dialog.click(R.id.finIvAuthInfo)
        assertEquals(1, switcher.displayedChild)
        val notice = dialog.findViewById<TextView>(R.id.finTvAuthNotice)
        val text = notice.text as Spanned
        assertEquals("The applet asks you to allow: Use the camera. Its developer handles your information as " +
            "《Notes Privacy Guide》 describes. If it misuses it, tell us through feedback and complaints.", text.toString())
        // Each clickable span is clicked in order and the activity it started is captured: the
        // first opens the privacy page in WebViewActivity, the second opens feedback.
        val started = text.getSpans(0, text.length, ClickableSpan::class.java).map {
            it.onClick(notice)
            shadowOf(activity).nextStartedActivity
        }
        assertEquals(listOf(WebViewActivity::class.java.name, FeedBackAppletActivity::class.java.name), started.map { it.component!!.className })
        assertEquals("https://pay.example.com/applet-privacy.html", started[0].getStringExtra("url"))
        // Delayed main-looper work from the link clicks runs before the back button is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        dialog.click(R.id.finIvBack)
        assertEquals(0, switcher.displayedChild)

        // Allow answers both waiting callbacks with true, stores ALLOW and dismisses the dialog.
        dialog.click(R.id.finBtnAllow)
        assertEquals(listOf(true, true), answers)
        assertEquals("ALLOW", stored.getString("scope.camera", null))
        assertFalse(dialog.isShowing)
        // decided: answered at once, not asked again
        manager.requestScope(host, ScopeRequest().addScope("scope.camera")) { answers += it }
        assertEquals(listOf(true, true, true), answers)
        assertSame(dialog, ShadowDialog.getLatestDialog())
    }

    @Test
    fun denyThePickerAndTheHostDestroyed() {
        // Deny stores DISALLOW and answers false, and isAllowed reads the stored decision.
        request("scope.record")!!.click(R.id.finBtnDeny)
        assertEquals("DISALLOW", stored.getString("scope.record", null))
        assertFalse(manager.isAllowed(AppletScopeBean.getBean("scope.record")!!))

        // A background-location request shows the extra row of location choices.
        val picker = request("scope.userLocationBackground")!!
        assertEquals(View.VISIBLE, picker.findViewById<View>(R.id.finLlLocationBackground).visibility)
        // Picking "allow while using" before Allow stores ALLOW_WHEN_USING and answers true.
        picker.click(R.id.finRlAllowUsing)
        picker.click(R.id.finBtnAllow)
        assertEquals("ALLOW_WHEN_USING", stored.getString("scope.userLocationBackground", null))
        assertEquals(listOf(false, true), answers)

        val dialog = request("scope.bluetooth")!!
        // Destroying the host closes the dialog without calling back and without storing a
        // decision, so answers and the stored value stay as they were.
        controller.pause().stop().destroy()
        assertFalse(dialog.isShowing)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(false, true), answers)
        assertEquals(null, stored.getString("scope.bluetooth", null))
    }
}

/*
 * Tests a module that asks the user for install permission and a document to save into, and opens
 * the SMS composer, through a foreground AppCompatActivity. Each picker or settings request starts
 * an activity for result. The test answers by passing onActivityResult to the React context, which
 * lets the module settle the pending promise. The activity is registered with the context through
 * onHostResume as the module is built, before any call.
 */
package com.selremex.pay.module

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.selremex.pay.JsHost
import com.selremex.pay.JsPromise
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.PromiseImpl
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppIntentModuleTest {
    @get:Rule
    val js = JsHost()
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val module = AppIntentModule(js.context).also { js.context.onHostResume(activity) }

    /**
     * Passes the dialog's title, message and the labels of the two buttons.
     */
    private fun askInstall() = JsPromise().also { module.canRequestInstall("Install", "Allow installs?", "Cancel", "OK", it) }

    /**
     * Presses a button on the latest AlertDialog, then idles the main looper so the button's
     * listener work has run.
     */
    private fun click(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun canRequestInstallAsksThroughTheSettingsScreen() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // When installs are already allowed, the promise resolves true with no dialog.
        assertEquals(true, askInstall().value)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val viaSettings = askInstall()
        // Otherwise a dialog shows, and its positive button opens the unknown-sources settings
        // screen for this package. An OK result from that screen resolves true.
        click(AlertDialog.BUTTON_POSITIVE)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, request.intent.action)
        assertEquals("package:${app.packageName}", request.intent.dataString)
        js.context.onActivityResult(activity, request.requestCode, Activity.RESULT_OK, null)
        assertEquals(true, viaSettings.value)

        val cancelled = askInstall()
        // The negative button resolves the promise false.
        click(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(false, cancelled.value)
    }

    @Test
    fun saveDocumentCopiesIntoTheChosenDocument() {
        // The byte values wrap as they pass 127, so the copy is compared byte for byte over 3000
        // varied bytes.
        val source = File.createTempFile("statement", ".pdf").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        val chosen = Uri.parse("content://com.android.externalstorage.documents/document/statement.pdf")
        val written = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(chosen, written)

        val promise = JsPromise()
        module.saveDocument(source.path, "application/pdf", "statement.pdf", promise)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        assertEquals("application/pdf", request.intent.type)
        assertEquals("statement.pdf", request.intent.getStringExtra(Intent.EXTRA_TITLE))
        // The picker result carries the chosen URI. The module writes the source file into it and
        // resolves with the URI's path.
        js.context.onActivityResult(activity, request.requestCode, Activity.RESULT_OK, Intent().setData(chosen))
        assertEquals("/document/statement.pdf", promise.value)
        assertArrayEquals(source.readBytes(), written.toByteArray())
    }

    @Test
    fun saveDocumentRejectsWhatThePickerDidNotGive() {
        val source = File.createTempFile("statement", ".txt")
        // Each case pairs a picker result with a rejection code: cancelled gives -1, OK with no
        // intent gives -2, and OK with an intent that has no data gives -3.
        val cases = listOf(
            Triple(Activity.RESULT_CANCELED, Intent().setData(Uri.parse("content://x/1")), "-1"),
            Triple(Activity.RESULT_OK, null, "-2"),
            Triple(Activity.RESULT_OK, Intent(), "-3"),
        )
        for ((resultCode, data, code) in cases) {
            val promise = JsPromise()
            module.saveDocument(source.path, "text/plain", "statement.txt", promise)
            // The result is sent with request code 1111, which is the code these saves answer to.
            js.context.onActivityResult(activity, 1111, resultCode, data)
            assertEquals(code, promise.code)
        }
    }

    @Test
    fun aPromiseWaitingOnThePickerOutlivesGarbageCollection() {
        val chosen = Uri.parse("content://com.android.externalstorage.documents/document/kept.txt")
        shadowOf(app.contentResolver).registerOutputStream(chosen, ByteArrayOutputStream())
        val answers = mutableListOf<Any?>()
        // as the bridge makes it: nothing but the module holds the promise
        module.saveDocument(File.createTempFile("statement", ".txt").path, "text/plain", "kept.txt",
            PromiseImpl(object : Callback { override fun invoke(vararg args: Any?) { answers += args[0] } }, null))
        // Garbage collection runs while the picker is open. The callback must still get the path
        // afterwards, so the module keeps the promise reachable until the result arrives.
        System.gc()
        js.context.onActivityResult(activity, 1111, Activity.RESULT_OK, Intent().setData(chosen))
        assertEquals(listOf<Any?>("/document/kept.txt"), answers)
    }

    @Test
    fun sendSmsToOpensTheComposer() {
        // sendSmsTo resolves true and starts a SENDTO composer with an smsto: URI, putting the
        // text in the sms_body extra.
        assertEquals(true, JsPromise().also { module.sendSmsTo("5550100", "Paid 7.00", it) }.value)
        val sms = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        assertEquals("smsto:5550100", sms.dataString)
        assertEquals("Paid 7.00", sms.getStringExtra("sms_body"))
    }
}

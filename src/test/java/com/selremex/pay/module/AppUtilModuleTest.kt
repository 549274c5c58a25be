/*
 * Checks the app utility module of the React Native bridge under Robolectric. Each test calls the
 * module directly: the JsHost rule supplies the React context, and JsPromise records what a
 * promise-taking method resolves to. Side effects are read back through Robolectric shadows, such
 * as started intents, the latest dialog, the package manager and the notification manager. Methods
 * that act on an activity need one made current through onHostResume first; before that, launches
 * are seen on the application's shadow. The URI helpers run against the Documents provider, which
 * is registered inside the test that uses it.
 */
package com.selremex.pay.module

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore.MediaColumns
import android.provider.Settings
import android.webkit.MimeTypeMap
import com.facebook.react.bridge.JavaOnlyMap
import com.selremex.pay.JsHost
import com.selremex.pay.JsPromise
import com.selremex.pay.MainActivity
import common.LogConfig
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
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppUtilModuleTest {
    /**
     * Declared before module, so js.context already exists when module is constructed from it.
     */
    @get:Rule
    val js = JsHost()
    private val app = RuntimeEnvironment.getApplication()
    private val module = AppUtilModule(js.context)

    /** A document provider as another app would offer one: one row per URI, none for "empty". */
    class Documents : ContentProvider() {
        override fun onCreate() = true
        // Every URI reports image/png, both here and in the MIME column of query, so either source
        // leads to the png extension.
        override fun getType(uri: Uri) = "image/png"
        // Each query ignores projection, selection and sort and returns the same three columns.
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(arrayOf(MediaColumns.DATA, MediaColumns.DISPLAY_NAME, MediaColumns.MIME_TYPE)).apply {
                if (uri.lastPathSegment != "empty") addRow(arrayOf("/sdcard/receipt.png", "receipt.png", "image/png"))
            }
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun appAndActivityHelpers() {
        module.goHome()
        val home = shadowOf(app).nextStartedActivity
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME))

        // With no current activity, the launcher intent is recorded on the application's shadow.
        module.startLauncherActivity()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Once this activity is the host's current one, the same call is recorded on the
        // activity's shadow instead.
        js.context.onHostResume(activity)
        module.startLauncherActivity()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        module.finishCurrentActivity()
        assertTrue(activity.isFinishing)

        // Only the manufacturer string is changed, and isHuawei resolves true from it.
        ShadowBuild.setManufacturer("HUAWEI")
        assertEquals(true, JsPromise().also(module::isHuawei).value)

        module.printLog(true)
        assertTrue(LogConfig.enabled)
        // A null argument turns logging off, just as false would.
        module.printLog(null)
        assertFalse(LogConfig.enabled)

        val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${app.packageName}"))
        // Without a registered ResolveInfo, the shadow package manager resolves no activity for
        // the details intent.
        shadowOf(app.packageManager).addResolveInfoForIntent(details, ResolveInfo())
        module.launchAppDetailsSettings()
        assertEquals(details.data, shadowOf(app).nextStartedActivity.data)

        // A package named com.android.vending is what existGooglePlay finds, while existApp
        // resolves false for a name that was never installed.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.android.vending" })
        assertEquals(true, JsPromise().also(module::existGooglePlay).value)
        assertEquals(false, JsPromise().also { module.existApp("com.example.absent", it) }.value)
    }

    @Test
    fun notificationsOffAsksToTurnThemOn() {
        // Robolectric reports notifications as enabled until this call turns them off.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        assertEquals(false, JsPromise().also(module::isNotificationEnabled).value)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The dialog is an AlertDialog, so it needs an activity window to show in.
        js.context.onHostResume(activity)

        // The four keys give the message and the positive, negative and neutral button labels, as
        // the assertions below read them.
        module.checkNotificationEnabled(JavaOnlyMap.of("message", "Turn on notifications", "btnConfirm", "Settings", "btnCancel", "Later", "btnNeu", "Never"))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Turn on notifications", shadowOf(dialog).message)
        assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        assertEquals("Never", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The settings launch is read only after the main looper has run, so anything the click
        // posted has been handled.
        shadowOf(Looper.getMainLooper()).idle()
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(app.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun notificationsOnShowNothing() {
        // Nothing turns notifications off here, so the check resolves true and no dialog is built.
        assertEquals(true, JsPromise().also(module::isNotificationEnabled).value)
        js.context.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())
        module.checkNotificationEnabled(JavaOnlyMap.of("message", "m", "btnConfirm", "c", "btnCancel", "x", "btnNeu", "n"))
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun filesAndUris() {
        Robolectric.setupContentProvider(Documents::class.java, "com.selremex.pay.test.documents")
        // Robolectric's MimeTypeMap starts with no entries, so png is mapped for the extension
        // lookups.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png")
        val file = File.createTempFile("receipt", ".png")

        assertEquals(true, JsPromise().also { module.existFile(file.path, it) }.value)
        assertEquals(false, JsPromise().also { module.existFile(file.path + ".gone", it) }.value)
        assertEquals("png", JsPromise().also { module.getExtensionFromMimeType("image/png", it) }.value)
        assertEquals("png", JsPromise().also { module.getExtensionFromUri("content://com.selremex.pay.test.documents/7", it) }.value)
        // No provider serves this authority, and the lookup resolves null instead of failing.
        assertNull(JsPromise().also { module.getExtensionFromUri("content://com.selremex.pay.unknown/7", it) }.value)

        // The map carries the provider's DATA, DISPLAY_NAME and MIME_TYPE columns as path, name
        // and mimeType.
        val path = JsPromise().also { module.getPathFromUri("content://com.selremex.pay.test.documents/7", it) }.value as JavaOnlyMap
        assertEquals("/sdcard/receipt.png", path.getString("path"))
        assertEquals("receipt.png", path.getString("name"))
        assertEquals("image/png", path.getString("mimeType"))
        // A cursor with no rows still settles the promise, with a null value.
        val empty = JsPromise().also { module.getPathFromUri("content://com.selremex.pay.test.documents/empty", it) }
        assertTrue(empty.settled)
        assertNull(empty.value)
    }
}

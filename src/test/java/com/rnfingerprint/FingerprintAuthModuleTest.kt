/*
 * Drives FingerprintAuthModule with Robolectric's shadow fingerprint manager playing the sensor
 * and JsHost playing the JavaScript host. setUp gives the context a resumed activity and the
 * sensor hardware with one enrolled finger; each test then calls the module and reads the outcomes
 * that both callbacks append to answers.
 */
package com.rnfingerprint

import android.app.Activity
import android.hardware.fingerprint.FingerprintManager
import android.widget.TextView
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.JavaOnlyMap
import com.selremex.pay.JsHost
import fingerprint.FingerprintPackage
import fingerprint.FingerprintResources
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowFingerprintManager
import stubs.keystore.AndroidKeyStoreProvider

@RunWith(RobolectricTestRunner::class)
class FingerprintAuthModuleTest {
    @get:Rule
    val js = JsHost()
    private val app = RuntimeEnvironment.getApplication()
    private val sensor: ShadowFingerprintManager = Shadow.extract(app.getSystemService(FingerprintManager::class.java))
    private val answers = mutableListOf<List<Any?>>()
    /**
     * Each entry is the callback's tag followed by its arguments, e.g. ["error", message, code],
     * so index 2 is the error code.
     */
    private val onError = Callback { answers += listOf("error") + it }
    private val onSuccess = Callback { answers += listOf("success") + it }
    private lateinit var module: FingerprintAuthModule

    @Before
    fun setUp() {
        AndroidKeyStoreProvider.install()
        js.context.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())
        // single() also checks that the package creates exactly one module.
        module = FingerprintPackage().createNativeModules(js.context).single() as FingerprintAuthModule
        sensor.setIsHardwareDetected(true)
        sensor.setDefaultFingerprints(1)
    }

    private fun authenticate(): android.app.Dialog {
        module.authenticate("Confirm the payment", JavaOnlyMap.of("title", "Pay", "cancelText", "Not now"), onError, onSuccess)
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun authenticatesBehindTheDialog() {
        module.isSupported(onError, onSuccess)
        // removeAt takes isSupported's answer off the list, so single() below sees only
        // authenticate's.
        assertEquals(listOf("success", "Fingerprint"), answers.removeAt(0))

        val dialog = authenticate()
        assertEquals("Pay", dialog.findViewById<TextView>(FingerprintResources.titleRes)!!.text)
        assertEquals("Confirm the payment", dialog.findViewById<TextView>(FingerprintResources.descriptionRes)!!.text)
        assertEquals("Not now", dialog.findViewById<TextView>(FingerprintResources.cancelButtonRes)!!.text)
        sensor.authenticationSucceeds()
        assertEquals(listOf("success", "Successfully authenticated."), answers.single())
        assertFalse(dialog.isShowing)
    }

    @Test
    fun failureAndCancelReachTheErrorCallbackOnce() {
        authenticate()
        sensor.authenticationFails()
        // single() shows the failed read produced exactly one answer, an error, and no success.
        assertEquals("AUTHENTICATION_FAILED", answers.single()[2])

        val dialog = authenticate()
        dialog.findViewById<TextView>(FingerprintResources.cancelButtonRes)!!.performClick()
        // the sensor's request is cancelled with the dialog
        assertThrows(IllegalStateException::class.java) { sensor.authenticationFails() }
        assertEquals(listOf("error", "Authentication was canceled", "USER_CANCELED"), answers[1])
        // Two answers in all, the failure and the cancel, and none from the sensor after
        // cancelling.
        assertEquals(2, answers.size)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun unavailableSensorsAreReported() {
        // Zero enrolled fingers makes isSupported answer NOT_ENROLLED; then no hardware makes
        // authenticate answer NOT_SUPPORTED, even with a null config.
        sensor.setDefaultFingerprints(0)
        module.isSupported(onError, onSuccess)
        sensor.setIsHardwareDetected(false)
        module.authenticate("Confirm the payment", null, onError, onSuccess)
        // Both reach onError, one answer each, in call order.
        assertEquals(listOf("NOT_ENROLLED", "NOT_SUPPORTED"), answers.map { it[2] })
    }
}

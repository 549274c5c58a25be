/*
 * Tests an applet module driven from JS against a local store server. Each test publishes packages
 * to the server and opens them through the module. It then waits on the main looper until the
 * applet's home activity shows content or its failure view. The checks cover the entry URL and
 * views, the loader chosen per device type, info lookups, closing by id, and messages between the
 * web page and the app's JS. The client and the "bills" package are set up in init for each test
 * instance, and the server is closed after each test.
 */
package com.selremex.pay.applet

import android.content.res.Configuration
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.facebook.react.bridge.JavaOnlyMap
import com.selremex.pay.JsHost
import com.selremex.pay.JsPromise
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.awaitMain
import com.syvonix.lib.applet.openApplet
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.loader.AdaptiveRegistry
import com.syvonix.lib.applet.loader.landscape.LandscapeAppletLoader
import com.syvonix.lib.applet.loader.portrait.PortraitAppletLoader
import com.syvonix.lib.applet.loader.scaled.ScaledAppletLoader
import com.syvonix.lib.applet.loader.television.TelevisionAdaptive
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.page.view.webview.FinPageWebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import stubs.store.StoreServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppletModuleTest {
    @get:Rule
    val js = JsHost()
    private val app = RuntimeEnvironment.getApplication()
    private val store = StoreServer(0, "key", "secret", "SM")
    private val module = AppletModule(js.context)

    /**
     * The client must know the store before any test opens an applet, so this runs before every
     * test body.
     */
    init {
        FinAppClient.init(app, FinAppConfig(listOf(FinStoreConfig("store", store.url(), sdkKey = "key", sdkSecret = "secret", cryptType = "SM")), "u1"))
        store.publish("bills", "Bills", "1.0.0", StoreServer.offlineWebPackage("bills", "Bills", "<p>due</p>"))
    }

    @After
    fun tearDown() = store.close()

    /**
     * The "from" start param is expected later in finContext.startParams. The returned controller
     * gives the home activity the applet opened.
     */
    private fun start(appId: String) = module.openApplet(appId, JavaOnlyMap.of("from", "test"))

    /**
     * An applet counts as shown once its offline web manager has an entry URL. A null manager or a
     * null URL means it is still loading.
     */
    private fun FinAppHomeActivity.shown(): Boolean = getAppHost().offlineWebManager?.entryUrl != null

    /**
     * Waits until the failure view becomes visible and then returns its text. The tests match that
     * text by its numeric prefix.
     */
    private fun failure(controller: ActivityController<FinAppHomeActivity>): String {
        awaitMain { controller.get().findViewById<View>(R.id.fin_applet_failure).visibility == View.VISIBLE }
        return controller.get().findViewById<TextView>(R.id.fin_applet_failure).text.toString()
    }

    @Test
    fun startsAnOfflineWebApplet() {
        val controller = start("bills")
        val activity = controller.get()
        awaitMain { activity.shown() }
        val source = activity.getAppHost().appConfig.getMiniAppSourcePath(activity)
        val manager = activity.getAppHost().offlineWebManager!!
        // The entry URL is built from the unpacked source path plus index.html and a from=store
        // query. The web view must have loaded exactly that URL.
        assertEquals("https://local-content.example/finofflineweb$source/index.html?from=store", manager.entryUrl)
        assertEquals(manager.entryUrl, shadowOf(manager.webLayout.webView).lastLoadedUrl)
        assertEquals("Bills", activity.findViewById<NavigationBar>(R.id.navigationBar).titleView.text)
        // Once content shows, the loading page view is removed from the hierarchy, so findViewById
        // returns null.
        assertEquals(null, activity.findViewById<View>(R.id.fin_applet_loading_page))
        // localFile maps the URL path back to the file under the source folder.
        assertEquals(File(source, "index.html"), manager.webLayout.localFile("/finofflineweb$source/index.html"))
        assertEquals("test", activity.getAppHost().finContext.startParams!!.params["from"])

        // With default qualifiers the portrait loader is chosen. A configuration change to
        // landscape desk mode must update that same loader's orientation and uiMode.
        val loader = AdaptiveRegistry.getMainAdaptive(activity)
        assertTrue(loader is PortraitAppletLoader)
        val landscape = Configuration(activity.resources.configuration).apply {
            orientation = Configuration.ORIENTATION_LANDSCAPE
            uiMode = Configuration.UI_MODE_NIGHT_NO or Configuration.UI_MODE_TYPE_DESK
        }
        controller.configurationChange(landscape)
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, loader.orientation)
        assertEquals(landscape.uiMode, loader.uiMode)

        // an unchanged applet is not unzipped again: what lies in its folder stays
        val marker = File(source, "marker").apply { writeText("kept") }
        // Opening bills a second time starts a new activity. The marker must survive that open.
        val again = start("bills").get()
        awaitMain { again.shown() }
        assertTrue(marker.exists())
    }

    @Test
    fun brokenAndMissingPackagesFail() {
        // One package holds bytes that are not a zip, and one is published with no bytes. Each
        // ends in the failure view, and their code prefixes tell them apart.
        store.publish("broken", "Broken", "1.0.0", "not a zip".toByteArray())
        assertTrue(failure(start("broken")).startsWith("13004: "))
        store.publish("missing", "Missing", "1.0.0", null)
        assertTrue(failure(start("missing")).startsWith("13015: "))
    }

    @Test
    @Config(qualifiers = "car")
    fun carsGetTheLandscapeLoader() {
        // Each of these three tests sets one resource qualifier, and the registry must pick the
        // matching loader for the opened activity.
        assertTrue(AdaptiveRegistry.getMainAdaptive(start("bills").get()) is LandscapeAppletLoader)
    }

    @Test
    @Config(qualifiers = "sw720dp")
    fun tabletsGetTheScaledLoader() {
        assertTrue(AdaptiveRegistry.getMainAdaptive(start("bills").get()) is ScaledAppletLoader)
    }

    @Test
    @Config(qualifiers = "television")
    fun televisionsGetTheirLoader() {
        assertTrue(AdaptiveRegistry.getMainAdaptive(start("bills").get()) is TelevisionAdaptive)
    }

    @Test
    fun appletInfoAndClosing() {
        store.publish("shop", "Shop", "2.0.0", StoreServer.offlineWebPackage("shop", "Shop", "<p>buy</p>"))
        val first = start("bills").get()
        val shop = start("shop").get()
        // Bills is opened twice, so two activities run under the same id with shop between them.
        val second = start("bills").get()

        val info = JsPromise().also { module.getAppletInfo("shop", it) }.value as JavaOnlyMap
        assertEquals("Shop", info.getString("appTitle"))
        assertEquals("2.0.0", info.getString("appVersion"))
        // An unknown id rejects with the message "applet not exist".
        assertEquals("applet not exist", JsPromise().also { module.getAppletInfo("nope", it) }.message)

        // JS names a running applet by the id it started it with
        module.closeApplet("bills")
        // closeApplet finishes both bills activities and leaves shop running.
        // finishAllRunningApplets then finishes shop.
        assertEquals(listOf(true, false, true), listOf(first, shop, second).map { it.isFinishing })
        module.finishAllRunningApplets()
        assertTrue(shop.isFinishing)
    }

    @Test
    fun webAppletPagesReachTheApp() {
        val activity = start("bills").get()
        awaitMain { activity.shown() }
        val webView = activity.getAppHost().offlineWebManager!!.webLayout.webView
        // The main looper is drained first so that posted evaluateJavascript calls have run before
        // the shadow's last script is read.
        fun lastScript() = shadowOf(Looper.getMainLooper()).idle().let { shadowOf(webView).lastEvaluatedJavascript }
        val bridge = shadowOf(webView).getJavascriptInterface(FinPageWebView.BRIDGE_NAME) as FinPageWebView.Bridge

        // A page call with callback id 5 is sent to the app's JS as an applet event carrying the
        // applet id and a module callbackId. Answering with that callbackId resolves "success" and
        // runs the page handler with id 5 and the data.
        bridge.invokeAsync("payBill", """{"id":2}""", "5")
        val asked = js.events.last { it.first == AppletModule.EVENT_APPLET }.second as JavaOnlyMap
        assertEquals("bills", asked.getString("appletId"))
        val answer = """{"callbackId":"${asked.getString("callbackId")}","data":{"paid":true}}"""
        assertEquals("success", JsPromise().also { module.appletCallback(answer, "bills", it) }.value)
        assertEquals("""ServiceJSBridge.invokeCallbackHandler(5,{"paid":true})""", lastScript())

        // callJS evaluates a window lookup of the named function. The value passed to the
        // evaluation callback, here "3", resolves the promise.
        val due = JsPromise().also { module.callJS("getDue", "{}", "bills", it) }
        assertTrue(lastScript().contains("window[\"getDue\"]"))
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("3")
        assertEquals("3", due.value)
        // A custom event reaches the page as a subscribeHandler call with the event name, its JSON
        // and 0.
        module.sendCustomEvent("paid", "{}")
        assertEquals("""ServiceJSBridge.subscribeHandler("paid",{},0)""", lastScript())
    }
}

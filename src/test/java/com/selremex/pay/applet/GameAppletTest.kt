/*
 * Tests a game applet end to end against a local store that serves a framework zip and a game
 * package. Opening the applet through the module stores the framework on disk and loads its frame
 * page, with the start params, into the game container's web view. It also applies game.json and
 * injects game.js once the layout settles. Further checks cover serving local files to the page,
 * bridge calls in both directions, app callbacks answered once, callJS failure codes and custom
 * events. Each test waits until the host's gameContainer exists before touching its web view.
 */
package com.selremex.pay.applet

import android.content.pm.ActivityInfo
import android.net.Uri
import android.webkit.WebResourceRequest
import android.os.Looper
import com.facebook.react.bridge.JavaOnlyMap
import com.selremex.pay.JsHost
import com.selremex.pay.JsPromise
import com.syvonix.lib.applet.awaitMain
import com.syvonix.lib.applet.openApplet
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.AppMainController
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.view.webview.FinPageWebView
import com.syvonix.lib.applet.utils.StorageUtil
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
import org.robolectric.shadows.ShadowLooper
import stubs.store.StoreServer
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class GameAppletTest {
    @get:Rule
    val js = JsHost()
    private val app = RuntimeEnvironment.getApplication()
    private val store = StoreServer(0, "key", "secret", "SM")
    private val module = AppletModule(js.context)

    init {
        FinAppClient.init(app, FinAppConfig(listOf(FinStoreConfig("store", store.url(), sdkKey = "key", sdkSecret = "secret")), "u1"))
        // The framework for version 1.0.0 holds the game frame page. Its "frame" body text is
        // checked later in the loaded data.
        store.frameworks["1.0.0"] = arrayOf(StoreServer.zip("framework", "fw-pass", mapOf("script/game-frame.html" to "<html><head></head><body>frame</body></html>")), "fw-pass")
        // The package is marked as a game rather than offline web and is tied to framework 1.0.0.
        // Its game.json asks for landscape.
        store.publish("tetris", "Tetris", "1.0.0", StoreServer.appletPackage("tetris",
            mapOf("game.js" to "start()", "game.json" to """{"deviceOrientation":"landscape"}"""))).apply {
            game = true
            offlineWeb = false
            frameworkVersion = "1.0.0"
        }
    }

    @After
    fun tearDown() = store.close()

    /**
     * The level=1 start param shows up later as the query in the frame data.
     */
    private fun start(): FinAppHomeActivity {
        val activity = module.openApplet("tetris", JavaOnlyMap.of("level", "1")).get()
        awaitMain { activity.getAppHost().gameContainer != null }
        return activity
    }

    /**
     * The main looper is idled first so posted script evaluations have run before the last one is
     * read.
     */
    private fun FinPageWebView.lastScript(): String {
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(this).lastEvaluatedJavascript
    }

    @Test
    fun gameAppletsRunInTheFrameworksFrame() {
        val activity = start()
        val host = activity.getAppHost()
        val webView = host.gameContainer!!.webView
        // The framework is kept on disk under the store name and its version.
        assertTrue(StorageUtil.getFrameworkVersionFile(app, "store", "1.0.0").exists())
        val source = host.appConfig.getMiniAppSourcePath(activity)
        val frame = shadowOf(webView).lastLoadDataWithBaseURL
        // The frame is loaded as data with the applet's source folder as a file base URL, so
        // relative paths in the page resolve inside that folder.
        assertEquals("file://$source/", frame.baseUrl)
        assertTrue(frame.data.contains("\"query\":{\"level\":\"1\"}") && frame.data.contains("frame"))
        // the game's script, in a page of a local file, reads no other local file for any origin
        assertFalse(webView.settings.allowFileAccessFromFileURLs || webView.settings.allowUniversalAccessFromFileURLs)

        // game.json applied; game.js injected once the layout settled
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        // Advancing the main clock by 300 ms lets the delayed injection run. The script then
        // inserts into the body and loads game.js from the source folder.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        assertTrue(webView.lastScript().contains("window.injectHtml(document.body") && webView.lastScript().contains("$source/game.js"))
        assertTrue(AppMainController.getInstance(activity).isGameJsInjected)

        // local files with the code's headers
        val usr = File(host.appConfig.getLocalFileAbsolutePath(activity, "finfile://usr/save.json")).apply { parentFile!!.mkdirs(); writeText("{}") }
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("finfile://usr/save.json")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // The web view client intercepts the finfile request itself and returns the file's
        // contents with a wildcard origin header and no-store, no-cache caching. The file is left
        // in place.
        val response = shadowOf(webView).webViewClient.shouldInterceptRequest(webView, request)!!
        assertEquals("{}", response.data.reader().readText())
        assertEquals("*", response.responseHeaders["Access-Control-Allow-Origin"])
        assertEquals("no-store, no-cache", response.responseHeaders["Cache-Control"])
        assertTrue(usr.exists())

        // the page's script through the bridge the code gave the web view
        val bridge = shadowOf(webView).getJavascriptInterface(FinPageWebView.BRIDGE_NAME) as FinPageWebView.Bridge
        // A synchronous call to an API nothing handles returns a result containing getScore:fail
        // rather than null.
        assertTrue(bridge.invokeSync("getScore", "{}")!!.contains("getScore:fail"))
        // Publishing the gameServiceReady custom event sets the controller's ready flag.
        bridge.publish("custom_event_gameServiceReady", "{}", null)
        assertTrue(AppMainController.getInstance(activity).isGameServiceReady)
        // Sub package progress reaches the page as an onLoadSubPackageTaskStateChange event
        // carrying the task id and state.
        host.gameContainer!!.sendSubPackageState(1, "level2", "success")
        assertTrue(webView.lastScript().contains("\"onLoadSubPackageTaskStateChange\",{\"taskId\":1,\"state\":\"success\""))
    }

    @Test
    fun appAndAppletMessages() {
        val host = start().getAppHost()
        val webView = host.gameContainer!!.webView
        val bridge = shadowOf(webView).getJavascriptInterface(FinPageWebView.BRIDGE_NAME) as FinPageWebView.Bridge

        // an API the app handles: asked of the app's JS, answered through appletCallback
        bridge.invokeAsync("payOrder", """{"id":7}""", "3")
        val asked = js.events.last { it.first == AppletModule.EVENT_APPLET }.second as JavaOnlyMap
        assertEquals("tetris", asked.getString("appletId"))
        // The message holds the event name, with its params as an escaped JSON string.
        assertEquals("""{"event":"payOrder","params":"{\"id\":7}"}""", asked.getString("message"))
        val answer = """{"callbackId":"${asked.getString("callbackId")}","data":{"paid":true}}"""
        assertEquals("success", JsPromise().also { module.appletCallback(answer, "tetris", it) }.value)
        assertEquals("""ServiceJSBridge.invokeCallbackHandler(3,{"paid":true})""", webView.lastScript())
        // A second answer with the same callbackId is rejected with a message that quotes the
        // answer, so a callbackId is used up by its first answer.
        assertTrue(JsPromise().also { module.appletCallback(answer, "tetris", it) }.message!!.contains(answer))
        bridge.invokeAsync("payOrder", "{}", "4")
        val again = js.events.last { it.first == AppletModule.EVENT_APPLET }.second as JavaOnlyMap
        // appletEmitSuccess carries the applet id and callbackId inside its JSON. The data "ok" is
        // placed into the script unquoted.
        module.appletEmitSuccess("""{"appletId":"tetris","callbackId":"${again.getString("callbackId")}","data":"ok"}""")
        assertEquals("ServiceJSBridge.invokeCallbackHandler(4,ok)", webView.lastScript())

        // the app's JS calls into the applet, which answers
        val score = JsPromise()
        module.callJS("getScore", "{}", "tetris", score)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("window[\"getScore\"]"))
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("42")
        assertEquals("42", score.value)
        // the failures that callJS resolves as {code, error}
        val codes = mutableListOf<Int>()
        val failure = object : FinCallback<String> {
            override fun onSuccess(result: String) {}
            override fun onError(code: Int, error: String?) { codes += code }
            override fun onProgress(progress: Int, info: String?) {}
        }
        // A call to an applet id that is not running fails with -1. A call to a function the page
        // lacks fails with -2, once the evaluation reports the no-method marker string.
        FinAppClient.appletApiManager.callJS("getScore", "{}", "stopped", 1, failure)
        FinAppClient.appletApiManager.callJS("nothing", "{}", "tetris", 1, failure)
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("\"__fin_no_method__\"")
        assertEquals(listOf(-1, -2), codes)

        // The custom event goes to the page as subscribeHandler with its JSON unchanged and 0.
        module.sendCustomEvent("promo", """{"off":10}""")
        assertEquals("""ServiceJSBridge.subscribeHandler("promo",{"off":10},0)""", webView.lastScript())
    }
}

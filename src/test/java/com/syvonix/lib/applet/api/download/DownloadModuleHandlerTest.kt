/*
 * Drives the downloadFile and cancelTask APIs of a running game applet from end to end. A
 * StoreServer serves the framework and the tetris package, AppletModule opens the applet, and a
 * MockWebServer acts as the remote file host. Each call goes in through the page's JavaScript
 * interface, and its answer is parsed from the script the web view last evaluated. Task events are
 * gathered from the service's event channel. Naming a handler class in the config partway through
 * a test hands later downloads to that handler, which sends no request to the mock server.
 */
package com.syvonix.lib.applet.api.download

import android.os.Looper
import com.facebook.react.bridge.JavaOnlyMap
import com.selremex.pay.JsHost
import com.selremex.pay.applet.AppletModule
import com.syvonix.lib.applet.awaitMain
import com.syvonix.lib.applet.openApplet
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.page.view.webview.FinPageWebView
import com.syvonix.lib.applet.sdk.api.DelegateResult
import com.syvonix.lib.applet.sdk.api.IAppletNetWorkRequestHandler
import com.syvonix.lib.applet.utils.RefererUtils
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONObject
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
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/** The app's own network stack, as an app names it in its config. */
class AppDownloader : IAppletNetWorkRequestHandler {
    /**
     * Answers true for every API, so each one it is asked about counts as delegated.
     */
    override fun isAPIDelegated(api: IAppletNetWorkRequestHandler.DelegateNetWorkAPI) = true

    override fun getDownloadFileResult(
        info: FinAppInfo, param: JSONObject,
        result: IAppletNetWorkRequestHandler.ResultDispatchCallback, progress: IAppletNetWorkRequestHandler.ProgressDispatchCallback
    ) {
        // Progress is dispatched before the result, which is why the delegated case expects the
        // progress event ahead of the headers event.
        progress.dispatchProgress(mapOf("taskId" to param.optString("taskId"), "progress" to 100))
        val file = File.createTempFile("app", ".txt").apply { writeText("by the app") }
        // This headers map is what the page receives as header, so X-By comes back as app.
        result.dispatchResult(DelegateResult.SUCCESS, 200, file.path, mapOf("X-By" to listOf("app")), null)
    }
}

@RunWith(RobolectricTestRunner::class)
class DownloadModuleHandlerTest {
    @get:Rule
    val js = JsHost()
    private val app = RuntimeEnvironment.getApplication()
    private val store = StoreServer(0, "key", "secret", "SM")
    private val server = MockWebServer()
    private val config = FinAppConfig(listOf(FinStoreConfig("store", store.url(), sdkKey = "key", sdkSecret = "secret")), "u1")
    /**
     * A copy-on-write list, so reads during assertions never clash with appends from event
     * callbacks.
     */
    private val events = CopyOnWriteArrayList<Pair<String, JSONObject>>()
    private lateinit var activity: FinAppHomeActivity
    private lateinit var host: AppHost
    private lateinit var bridge: FinPageWebView.Bridge
    /**
     * Incremented for every call, so each answer can be matched to its callback id.
     */
    private var callbackId = 0

    init {
        // Set before FinAppClient.init; downloadsIntoTempAndUsrWithHeadersAndEvents expects this
        // X-App header on the request it sends.
        config.header = mapOf("X-App" to "pay")
        FinAppClient.init(app, config)
        // Publishes framework 1.0.0 and a game build of tetris that names it, so openApplet can
        // load both from the store.
        store.frameworks["1.0.0"] = arrayOf(StoreServer.zip("framework", "fw-pass", mapOf("script/game-frame.html" to "<html></html>")), "fw-pass")
        store.publish("tetris", "Tetris", "1.0.0", StoreServer.appletPackage("tetris", mapOf("game.js" to "start()")))
            .apply { game = true; offlineWeb = false; frameworkVersion = "1.0.0" }
    }

    @After
    fun tearDown() {
        server.shutdown()
        store.close()
    }

    /** A started game applet that may reach localhost and nosuchhost.invalid. */
    private fun start() {
        activity = AppletModule(js.context).openApplet("tetris").get()
        // The game container appears only after the screen opens, so host is read once it exists.
        awaitMain { activity.getAppHost().gameContainer != null }
        host = activity.getAppHost()
        host.appConfig.initConfig(activity, host, """{"domains":["localhost","nosuchhost.invalid"]}""")
        listOf("onTaskHeadersReceived", "onTaskProgressUpdate").forEach { name ->
            host.appService.getEventChannel().subscribe(name) { events += name to JSONObject(it) }
        }
        // Calls made on this object below act as the page's own calls.
        bridge = shadowOf(host.gameContainer!!.webView).getJavascriptInterface(FinPageWebView.BRIDGE_NAME) as FinPageWebView.Bridge
    }

    /** The page's call of [api], and the answer the page gets. */
    private fun call(api: String, param: String): JSONObject {
        val id = ++callbackId
        bridge.invokeAsync(api, param, "$id")
        val prefix = "ServiceJSBridge.invokeCallbackHandler($id,"
        var script = ""
        // Waits until the web view's last script is this call's callback; the JSON between the
        // prefix and the closing parenthesis is the answer.
        awaitMain { shadowOf(host.gameContainer!!.webView).lastEvaluatedJavascript.also { script = it }.startsWith(prefix) }
        return JSONObject(script.removePrefix(prefix).removeSuffix(")"))
    }

    private fun download(param: String) = call("downloadFile", param)

    private fun file(finfile: String) = File(host.appConfig.getLocalFileAbsolutePath(activity, finfile))

    @Test
    fun downloadsIntoTempAndUsrWithHeadersAndEvents() {
        start()
        server.enqueue(MockResponse().setBody("hello").addHeader("Set-Cookie", "a=1").addHeader("X-Id", "7"))
        server.enqueue(MockResponse().setBody("saved"))
        // Two responses are queued, one for each direct download in this test; the delegated third
        // download never reaches the server.
        val temp = download("""{"url":"${server.url("/f.txt")}","taskId":"t1","header":{"X-Req":"1"}}""")
        assertEquals("downloadFile:ok", temp.getString("errMsg"))
        assertEquals(200, temp.getInt("statusCode"))
        assertEquals("a=1", temp.getJSONArray("cookies").getString(0))
        // Response header names come back in lower case, so X-Id is read as x-id.
        assertEquals("7", temp.getJSONObject("header").getString("x-id"))
        // The temporary name is tmp_, then digits, then f.txt, the last segment of the URL.
        assertTrue(temp.getString("tempFilePath").matches(Regex("finfile://tmp_\\d+f\\.txt")))
        assertEquals("hello", file(temp.getString("tempFilePath")).readText())
        val sent = server.takeRequest()
        // The sent request carries the runtime's user agent, the config header and the call's own
        // header together.
        assertEquals(UserAgentProvider.getUserAgent(), sent.getHeader("User-Agent"))
        assertEquals("pay", sent.getHeader("X-App"))
        assertEquals("1", sent.getHeader("X-Req"))
        assertEquals(RefererUtils.getReferer(host.finAppInfo).toString(), sent.getHeader("Referer"))
        // The default Referer points at page-frame.html under this applet's id and version.
        assertTrue(sent.getHeader("Referer")!!.endsWith("/tetris/1.0.0/page-frame.html"))
        val headersEvent = events.first { it.first == "onTaskHeadersReceived" }.second
        val progressEvent = events.last { it.first == "onTaskProgressUpdate" }.second
        assertEquals("t1", headersEvent.getString("taskId"))
        assertEquals("a=1", headersEvent.getJSONArray("cookies").getString(0))
        assertEquals(100, progressEvent.getInt("progress"))
        // totalBytesWritten is 5, the length of hello.
        assertEquals(5, progressEvent.getInt("totalBytesWritten"))

        // a filePath under usr; the applet's Referer wins
        val usr = download("""{"url":"${server.url("/x")}","filePath":"finfile://usr/saves/a.txt","header":{"referer":"page"}}""")
        // A path under usr is returned as given, not swapped for a temporary name.
        assertEquals("finfile://usr/saves/a.txt", usr.getString("filePath"))
        assertEquals("saved", file("finfile://usr/saves/a.txt").readText())
        assertEquals("page", server.takeRequest().getHeader("Referer"))

        // the app's handler takes the download over
        config.netWorkRequestHandlerClass = AppDownloader::class.java.name
        events.clear()
        val delegated = download("""{"url":"${server.url("/f")}","taskId":"t2"}""")
        assertEquals("app", delegated.getJSONObject("header").getString("X-By"))
        assertEquals("by the app", file(delegated.getString("tempFilePath")).readText())
        // Since events was cleared, only the handler's two events arrive, in the order it
        // dispatched them.
        assertEquals(listOf("onTaskProgressUpdate", "onTaskHeadersReceived"), events.map { it.first })
        // Still two, so the delegated download sent nothing to the mock server.
        assertEquals(2, server.requestCount)
    }

    @Test
    fun failuresAndCancel() {
        start()
        val url = server.url("/f.txt")
        // A path outside usr is refused as a permission error that quotes the path back.
        assertEquals("permission denied, open finfile://f.txt", download("""{"url":"$url","filePath":"finfile://f.txt"}""").getString("errMsg"))
        server.enqueue(MockResponse().setBody("x"))
        // Using .. to climb out of usr is refused in the same way.
        assertEquals("permission denied, open finfile://usr/../../f.txt",
            download("""{"url":"$url","filePath":"finfile://usr/../../f.txt"}""").getString("errMsg"))
        assertEquals("downloadFile:fail Not a web url(f.txt)", download("""{"url":"f.txt"}""").getString("errMsg"))
        assertEquals("downloadFile:fail url not in domain list",
            download("""{"url":"http://127.0.0.1:${server.port}/f.txt"}""").getString("errMsg"))
        // nosuchhost.invalid passes the domain check but cannot be resolved, since the .invalid
        // domain never resolves.
        assertEquals("downloadFile:fail download fail: unknown host", download("""{"url":"http://nosuchhost.invalid/f"}""").getString("errMsg"))
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        // With no response, the 300 ms timeout given in the call ends the download, and this
        // message has no downloadFile prefix.
        assertEquals("fail:time out", download("""{"url":"$url","timeout":300}""").getString("errMsg"))

        // cancelTask (answered ok) ends a running download
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        // Called directly instead of through call(), because two requests are in flight and only
        // the download's answer is awaited.
        bridge.invokeAsync("downloadFile", """{"url":"$url","taskId":"t9"}""", "90")
        bridge.invokeAsync("cancelTask", """{"taskId":"t9"}""", "91")
        // The NO_RESPONSE policy keeps the download open until cancelTask ends it, and callback 90
        // must then be exactly abort.
        awaitMain { shadowOf(host.gameContainer!!.webView).lastEvaluatedJavascript == """ServiceJSBridge.invokeCallbackHandler(90,{"errMsg":"abort"})""" }
    }
}

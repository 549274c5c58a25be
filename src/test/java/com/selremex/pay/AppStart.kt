/*
 * Drives the whole app in one Robolectric run: start() prepares the device shadows, builds
 * MainActivity, collects the bridge modules by name and feeds them the calls list through invoke,
 * which supplies JS's callbacks or promise and waits for the answer. startApplet then serves an
 * applet from a StoreServer, opens its screen and prints what it shows, askApp runs a round trip
 * from the page to the app's JS and back, and startGame repeats this for a game applet. All steps
 * share the JsHost rule's recorded events and the shadow application's queues of started
 * activities and services.
 */
package com.selremex.pay

import android.hardware.fingerprint.FingerprintManager
import android.os.Looper
import android.view.View
import android.view.WindowManager.LayoutParams
import android.widget.TextView
import android.webkit.MimeTypeMap
import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.selremex.pay.applet.AppletModule
import com.selremex.pay.service.MyFirebaseMessagingService
import common.LogConfig
import com.syvonix.lib.applet.awaitMain
import com.syvonix.lib.applet.loader.AdaptiveRegistry
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.view.CapsuleView
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.page.view.webview.FinPageWebView
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowFingerprintManager
import stubs.keystore.AndroidKeyStoreProvider
import stubs.store.StoreServer

/**
 * The app's start on this machine (README): runs MainApplication under Robolectric, launches
 * MainActivity as far as the host allows, takes the bridge modules from the package list of
 * MainApplication's ReactNativeHost and calls them as the app's JavaScript would, printing each
 * call and its result. Not a test: surefire runs it only when asked with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    /**
     * The rule mocks Arguments for the run so modules get JavaOnlyMaps, and records every emitted
     * event, which the final print and askApp read.
     */
    @get:Rule
    val js = JsHost()

    /** A call from JS; [meanwhile] is what the user or the device does before the answer comes. */
    private class Call(
        val module: String, val method: String, val args: List<Any?>,
        val meanwhile: (() -> Unit)? = null, val effect: (() -> Any?)? = null,
    )

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        println("application: ${app.javaClass.name}")
        // the device: its key store, a fingerprint sensor with one finger enrolled, its MIME types
        AndroidKeyStoreProvider.install()
        val sensor: ShadowFingerprintManager = Shadow.extract(app.getSystemService(FingerprintManager::class.java))
        sensor.setIsHardwareDetected(true)
        sensor.setDefaultFingerprints(1)
        // Robolectric's MIME map starts empty; this mapping is what
        // getExtensionFromMimeType("application/pdf") finds later.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf")

        // Built with the launcher intent, so AppModule.getIntent reads the intent a home-screen
        // launch would give.
        val controller = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName))
        // RN's JS engine is native: on this host creation stops when the delegate loads the app
        val created = runCatching { controller.create() }
        println("MainActivity created: ${created.exceptionOrNull()?.let { "as far as the host allows ($it)" } ?: "yes"}")
        // Continues from whatever create reached; start and resume still run when create threw.
        val activity = controller.start().resume().get()

        // Makes this activity the context's current one; the keepScreenOn and setMode effects read
        // its window.
        val context = js.context.apply { onHostResume(activity) }
        val host = app.reactNativeHost as MainApplication.AppReactNativeHost
        // RN's own package gives its modules lazily by name; the app's packages list theirs
        val modules = host.packages.filter { it !is BaseReactPackage }
            .flatMap { it.createNativeModules(context) }.associateBy { it.name }
        println("bridge modules: ${modules.keys.sorted()}")

        // Firebase hands the app a token as it does on a device
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onNewToken("token-from-firebase")
        // Reading nextStartedActivity also removes it from the shadow's queue; an intent with an
        // action prints that, others their class name.
        val started = { "started ${shadowOf(app).nextStartedActivity?.let { it.action ?: it.component?.shortClassName }}" }
        // A trailing lambda fills effect, the last parameter; meanwhile is given only by name.
        val calls = listOf(
            Call("AppModule", "getIntent", listOf()),
            Call("AppModule", "elapsedRealtime", listOf()),
            Call("AppModule", "elapsedRealtimeSync", listOf()),
            Call("AppModule", "getRingerMode", listOf()),
            Call("AppModule", "keepScreenOn", listOf(true)) { "window keeps the screen on: ${activity.window.attributes.flags and LayoutParams.FLAG_KEEP_SCREEN_ON != 0}" },
            Call("AppModule", "isSaveInstanceState", listOf()),
            Call("AppModule", "getFcmToken", listOf()),
            Call("AppModule", "startForegroundService", listOf("Pay", "Payments are kept up to date")) {
                "started ${shadowOf(app).nextStartedService?.component?.shortClassName}"
            },
            Call("AppModule", "stopForegroundService", listOf()) { "stopped ${shadowOf(app).nextStoppedService?.component?.shortClassName}" },
            Call("AppModule", "cancelAllNotification", listOf()),
            Call("AppUtilModule", "isHuawei", listOf()),
            Call("AppUtilModule", "isNotificationEnabled", listOf()),
            Call("AppUtilModule", "existFile", listOf(app.filesDir.path)),
            Call("AppUtilModule", "existGooglePlay", listOf()),
            Call("AppUtilModule", "getExtensionFromMimeType", listOf("application/pdf")),
            Call("AppUtilModule", "printLog", listOf(true)) { "LogConfig.enabled=${LogConfig.enabled}" },
            Call("AppUtilModule", "goHome", listOf(), effect = started),
            Call("AppIntentAndroid", "sendSmsTo", listOf("5550100", "Paid 7.00")),
            Call("FingerprintAuth", "isSupported", listOf()),
            Call("FingerprintAuth", "authenticate", listOf("Confirm the payment", JavaOnlyMap.of("title", "Pay")),
                meanwhile = { sensor.authenticationSucceeds() }),
            Call("SoftInputModeAndroid", "getConstants", listOf()),
            Call("SoftInputModeAndroid", "setMode", listOf(LayoutParams.SOFT_INPUT_ADJUST_RESIZE or LayoutParams.SOFT_INPUT_STATE_HIDDEN)) {
                "window softInputMode=${activity.window.attributes.softInputMode}"
            },
        )
        for (call in calls) {
            print("${call.module}.${call.method}${call.args.joinToString(", ", "(", ")")} -> ")
            // A returned value prints as is; a void method gives null, so the effect or "done"
            // prints instead, e.g. keepScreenOn prints the window's FLAG_KEEP_SCREEN_ON check if
            // it returns nothing.
            println(invoke(modules.getValue(call.module), call) ?: call.effect?.invoke() ?: "done")
        }
        println("events sent to JS: ${js.events}")
        startApplet(app, modules.getValue("AppletModule"))
    }

    /** Starts the store stand-in where the app's settings put the store, and an applet from it. */
    private fun startApplet(app: MainApplication, module: NativeModule) {
        // URL.port is -1 when the URL names no port, so the configured store address must give
        // one.
        val port = java.net.URL(app.getString(R.string.applet_store_api_server)).port
        // Built from the same string resources the app is configured with; use closes the server
        // only after startGame finishes.
        StoreServer(port, app.getString(R.string.applet_store_sdk_key), app.getString(R.string.applet_store_sdk_secret),
            app.getString(R.string.applet_store_crypt_type)).use { store ->
            store.publish("demo-applet", "Demo", "1.0.0", StoreServer.offlineWebPackage("demo-applet", "Demo", "<h1>Demo</h1>"))
            println("store stand-in at ${store.url()} with applet demo-applet")
            print("AppletModule.startApplet(demo-applet, {}) -> ")
            println(invoke(module, Call("AppletModule", "startApplet", listOf("demo-applet", JavaOnlyMap()))))
            var intent: android.content.Intent? = null
            val applet = FinAppHomeActivity::class.java.name
            // Repeats through awaitMain until a started activity is the applet screen, keeping its
            // intent; other started activities are consumed and dropped.
            awaitMain { shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == applet }?.also { intent = it } != null }
            val activity = Robolectric.buildActivity(FinAppHomeActivity::class.java, intent).setup().get()
            // Waits until the entry URL is set before the web manager is read below.
            awaitMain { activity.getAppHost().offlineWebManager?.entryUrl != null }
            val web = activity.getAppHost().offlineWebManager!!
            println("applet screen: ${activity.javaClass.simpleName}, loader ${AdaptiveRegistry.getMainAdaptive(activity).javaClass.simpleName}")
            println("  title: ${activity.findViewById<NavigationBar>(com.syvonix.lib.applet.R.id.navigationBar).titleView.text}")
            println("  web view loads: ${shadowOf(web.webLayout.webView).lastLoadedUrl}")
            // Maps the entry URL's path back to the local file behind it and prints its contents,
            // here the published <h1>Demo</h1>.
            println("  which serves: ${web.webLayout.localFile(java.net.URL(web.entryUrl).path)?.readText()}")
            val rows = ArrayList<View>()
            // Clicks the capsule's more button on each pass until a view showing "favorites"
            // appears; findViewsWithText appends matches into rows, whose first is printed.
            awaitMain {
                activity.findViewById<CapsuleView>(com.syvonix.lib.applet.R.id.capsuleView).moreButton.performClick()
                activity.window.decorView.findViewsWithText(rows, "favorites", View.FIND_VIEWS_WITH_TEXT)
                rows.isNotEmpty()
            }
            println("  more menu shows: ${(rows[0] as TextView).text} (user ${app.getString(R.string.applet_user_id)})")
            askApp(web.webLayout.webView, module, "demo-applet")
            print("AppletModule.getAppletInfo(demo-applet) -> ")
            println(invoke(module, Call("AppletModule", "getAppletInfo", listOf("demo-applet"))))
            startGame(app, store, module)
        }
    }

    /** A game applet: its framework fetched and installed, its page asking the app through the bridge. */
    private fun startGame(app: MainApplication, store: StoreServer, module: NativeModule) {
        // The framework archive, protected with "fw-pass", is offered as version 1.0.0, the
        // frameworkVersion the game is published with below.
        store.frameworks["1.0.0"] = arrayOf(StoreServer.zip("framework", "fw-pass",
            mapOf("script/game-frame.html" to "<html><head></head><body></body></html>")), "fw-pass")
        // game true and offlineWeb false lead this applet to the game container rather than the
        // offline web manager, which the wait below relies on.
        store.publish("demo-game", "Demo game", "1.0.0", StoreServer.appletPackage("demo-game", mapOf("game.js" to "start()")))
            .apply { game = true; offlineWeb = false; frameworkVersion = "1.0.0" }
        print("AppletModule.startApplet(demo-game, {}) -> ")
        println(invoke(module, Call("AppletModule", "startApplet", listOf("demo-game", JavaOnlyMap()))))
        val applet = FinAppHomeActivity::class.java.name
        var intent: android.content.Intent? = null
        awaitMain { shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == applet }?.also { intent = it } != null }
        val activity = Robolectric.buildActivity(FinAppHomeActivity::class.java, intent).setup().get()
        awaitMain { activity.getAppHost().gameContainer != null }
        val webView = activity.getAppHost().gameContainer!!.webView
        // The frame is loaded as data with a base URL, so that base URL is what prints.
        println("game screen loads the framework's frame at ${shadowOf(webView).lastLoadDataWithBaseURL.baseUrl}")
        askApp(webView, module, "demo-game")
    }

    /** The applet's page asks the app through its bridge, and the app's JS answers. */
    private fun askApp(webView: FinPageWebView, module: NativeModule, appletId: String) {
        val bridge = shadowOf(webView).getJavascriptInterface(FinPageWebView.BRIDGE_NAME) as FinPageWebView.Bridge
        println("page: FinJSBridge.invokeAsync(payOrder, {\"id\":7}, 1)")
        bridge.invokeAsync("payOrder", "{\"id\":7}", "1")
        // last picks the newest EVENT_APPLET, so the game's question is not mistaken for the first
        // applet's; it throws if none was sent.
        val asked = js.events.last { it.first == AppletModule.EVENT_APPLET }.second as JavaOnlyMap
        println("  app's JS hears EVENT_APPLET $asked")
        // The answer carries the event's callbackId so it matches the question, e.g.
        // {"callbackId":"…","data":{"paid":true}}.
        val answer = "{\"callbackId\":\"${asked.getString("callbackId")}\",\"data\":{\"paid\":true}}"
        print("AppletModule.appletCallback($answer, $appletId) -> ")
        println(invoke(module, Call("AppletModule", "appletCallback", listOf(answer, appletId))))
        // Runs tasks the answer posted to the main looper, so the evaluated JavaScript is there to
        // print.
        shadowOf(Looper.getMainLooper()).idle()
        println("  page gets: ${shadowOf(webView).lastEvaluatedJavascript}")
    }

    /** Calls the method as RN's bridge does, JS's promise or callbacks last, and waits for their answer. */
    private fun invoke(module: NativeModule, call: Call): Any? {
        // Picks the first public method of that name with room for the given arguments; with
        // overloads, reflection's order decides. Example: authenticate with two arguments matches
        // a four-parameter method, leaving two parameters for callbacks.
        val method = module.javaClass.methods.first { it.name == call.method && it.parameterCount >= call.args.size }
        var answer: Any? = null
        // Each parameter past the given arguments gets a Promise or a Callback; all of them set
        // the same answer, and the wait ends at the first one called.
        val answers = method.parameterTypes.drop(call.args.size).map {
            if (it == Promise::class.java) PromiseImpl({ answer = "resolved ${it.toList()}" }, { answer = "rejected ${it.toList()}" })
            else Callback { args -> answer = "called back ${args.toList()}" }
        }
        val result = method.invoke(module, *call.args.toTypedArray(), *answers.toTypedArray())
        // With nothing to answer through, the method's return value is the whole result.
        if (answers.isEmpty()) return result
        // Runs only after the call, while the request is pending, e.g. the sensor succeeding after
        // authenticate opened its dialog.
        call.meanwhile?.invoke()
        // Idles the main looper every 20 ms for up to 20 seconds so posted answers run; on timeout
        // null is returned and the caller prints the effect or "done".
        val deadline = System.currentTimeMillis() + 20_000
        while (answer == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return answer
    }
}

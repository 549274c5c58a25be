/*
 * Checks how the shared HTTP client routes requests by store. A request names its store in a JSON
 * config carried in the fin-applet-store-config-json header, and the test expects the client to
 * send it to that store's server. The header is expected to be dropped and replaced by the store's
 * key, fingerprint, crypt type and language headers, with the default store used when the header
 * is missing or unreadable. Two MockWebServer instances act as the default store and a second
 * store. FinAppClient knows only the default one, so the second can be reached only through the
 * header; gzip bodies, relative redirects and digest signing are covered too.
 */
package com.syvonix.lib.applet.net

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.modules.common.gson
import com.syvonix.lib.applet.remote.api.AppletApiServiceProvider
import com.syvonix.lib.applet.utils.CryptoService
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import okio.GzipSource
import okio.Okio
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoreClientTest {
    private val defaultServer = MockWebServer()
    private val storeServer = MockWebServer()
    /**
     * trimEnd('/') drops the trailing slash of url("/"), so a path appended by the client yields
     * /api/... rather than //api/....
     */
    private val defaultStore = FinStoreConfig("default", defaultServer.url("/").toString().trimEnd('/'), sdkKey = "default-key")
    /**
     * The third argument is this store's APM server under /apm; the test expects APM report paths
     * to go there instead of to the API server.
     */
    private val store = FinStoreConfig("other", storeServer.url("/").toString().trimEnd('/'), storeServer.url("/apm").toString(),
        sdkKey = "other-key", fingerprint = "fp", cryptType = "SM")

    init {
        // Initialisers and init blocks run in declaration order, so FinAppClient is set up before
        // the client property below asks RetrofitHolder for its call factory.
        FinAppClient.init(RuntimeEnvironment.getApplication(), FinAppConfig(listOf(defaultStore), "u1"))
    }

    @After
    fun tearDown() {
        defaultServer.shutdown()
        storeServer.shutdown()
    }

    /**
     * The OkHttp client behind the Retrofit instance, so requests built by hand go through the
     * same client the API services use.
     */
    private val client = RetrofitHolder.getRetrofit(RetrofitHolder).callFactory() as OkHttpClient
    /**
     * Builds against the default server's /api/v1/mop/ prefix; a null header or encoding leaves
     * that header off, and a null body makes a GET, any body a POST.
     */
    private fun call(path: String, header: String?, body: RequestBody? = null, encoding: String? = null) =
        client.newCall(Request.Builder().url(defaultServer.url("/api/v1/mop/$path"))
            .apply { header?.let { header("fin-applet-store-config-json", it) } }
            .apply { encoding?.let { header("Content-Encoding", it) } }
            .method(if (body == null) "GET" else "POST", body).build()).execute()

    @Test
    fun callsGoToTheStoreTheyName() {
        storeServer.enqueue(MockResponse().setBody("""{"data":{"isFavorite":true}}"""))
        // The other store is named only through its serialized config here, because FinAppClient
        // was initialised with the default store alone.
        val answer = AppletApiServiceProvider.getInstance().getFavoriteState(gson.toJson(store), "app-1", "u1", null).execute()
        assertEquals(true, answer.body()!!.data!!.isFavorite)
        val request = storeServer.takeRequest()
        // The query is kept, the config header must not leave the client, and the store's sdkKey,
        // fingerprint and cryptType reappear as mop- headers.
        assertEquals("/api/v1/mop/runtime/favorite/state?appId=app-1&userId=u1", request.path)
        assertNull(request.getHeader("fin-applet-store-config-json"))
        assertEquals("other-key", request.getHeader("mop-sdk-key"))
        assertEquals("fp", request.getHeader("mop-sdk-fingerprint"))
        assertEquals("SM", request.getHeader("mop-crypt-type"))
        // The lang header carries the JVM default locale as a BCP 47 tag.
        assertEquals(java.util.Locale.getDefault().toLanguageTag(), request.getHeader("lang"))

        storeServer.enqueue(MockResponse())
        // A data-report APM path goes to the store's APM server, so the /apm path of that URL
        // stays in front of the request path.
        call("runtime/data-report/apm/private", gson.toJson(store)).close()
        assertEquals("/apm/api/v1/mop/runtime/data-report/apm/private", storeServer.takeRequest().path)
    }

    @Test
    fun withoutAReadableHeaderTheDefaultStoreApplies() {
        // Both an absent header and one that fails to parse as JSON must fall back to
        // defaultStore, so its key is sent and no config header leaks.
        for (header in listOf(null, "{not json")) {
            defaultServer.enqueue(MockResponse())
            call("runtime/x", header).close()
            val request = defaultServer.takeRequest()
            assertEquals("default-key", request.getHeader("mop-sdk-key"))
            assertNull(request.getHeader("fin-applet-store-config-json"))
        }
    }

    @Test
    fun gzipBodiesAndRedirects() {
        defaultServer.enqueue(MockResponse())
        // With Content-Encoding gzip the client is expected to compress the body; reading it back
        // through GzipSource must give the original text.
        call("runtime/report", null, RequestBody.create(MediaType.parse("text/plain"), "report"), "gzip").close()
        val gzipped = defaultServer.takeRequest()
        assertEquals("gzip", gzipped.getHeader("Content-Encoding"))
        assertEquals("report", Okio.buffer(GzipSource(gzipped.body)).readUtf8())

        // The relative Location resolves against /api/v1/mop/runtime/old, so "moved" becomes
        // /api/v1/mop/runtime/moved; the first takeRequest below discards the original request.
        defaultServer.enqueue(MockResponse().setResponseCode(302).setHeader("Location", "moved"))
        defaultServer.enqueue(MockResponse().setBody("here"))
        assertEquals("here", call("runtime/old", null).body()!!.string())
        defaultServer.takeRequest()
        assertEquals("/api/v1/mop/runtime/moved", defaultServer.takeRequest().path)
    }

    @Test
    fun signaturesDigestWithTheStoresCryptType() {
        // Expected values come from CryptoService and are uppercased, the form sign is expected to
        // return. With the secret already in the last part, the digest must still match the first
        // one, so the secret is not appended twice.
        val sm = CryptoService.instance.messageDigestBySM("a=1&b=2&secret=s").uppercase()
        assertEquals(sm, sign("s", "SM", "a=1", "b=2"))
        assertEquals(sm, sign("s", "SM", "a=1", "b=2&secret=s"))
        // Crypt type MD is expected to digest with SHA rather than SM.
        assertEquals(CryptoService.instance.messageDigestBySHA("a=1&secret=s").uppercase(), sign("s", "MD", "a=1"))
        // signWithConfig and digest take the secret and crypt type from a serialized store config
        // instead of separate arguments.
        val json = gson.toJson(FinStoreConfig(sdkSecret = "s", cryptType = "SM"))
        assertEquals(sm, signWithConfig(json, "a=1", "b=2"))
        assertEquals(CryptoService.instance.messageDigestBySM("body").uppercase(), digest(json, "body"))
    }
}

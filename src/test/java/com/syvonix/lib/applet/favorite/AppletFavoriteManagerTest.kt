/*
 * Checks AppletFavoriteManager against a StoreServer that holds one applet, app-1. The manager is
 * a single shared instance with a per-user cache that isFavorite reads: null means never fetched,
 * and fetches, adds and removes update it from the store's answers. Those answers arrive on the
 * main looper and are awaited. Helper functions build hosts so that each test changes only the
 * user, app, type or store config. Every callback appends to answers, so the counts show how often
 * each call answered.
 */
package com.syvonix.lib.applet.favorite

import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.awaitMain
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.favorite.resp.FavoriteAppletListResp
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.store.StoreServer

@RunWith(RobolectricTestRunner::class)
class AppletFavoriteManagerTest {
    private val store = StoreServer(0, "key", "secret", "SM").apply { applets["app-1"] = arrayOf("Pay bills", "logo.png") }
    /**
     * A shared instance, so its cache outlives each test; favoritesFollowTheStore uses a fresh
     * user so its state starts unknown.
     */
    private val manager = AppletFavoriteManager.instance
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).get()
    private val answers = mutableListOf<String>()

    init {
        FinAppClient.init(RuntimeEnvironment.getApplication(), FinAppConfig(listOf(storeConfig()), "u1"))
    }

    @After
    fun tearDown() = store.close()

    private fun storeConfig(url: String = store.url(), key: String = "key") =
        FinStoreConfig("store", url, sdkKey = key, sdkSecret = "secret", cryptType = "SM")

    /**
     * The defaults give a release build of app-1 for user u1 on the local store.
     */
    private fun host(userId: String? = "u1", appId: String = "app-1", type: String = "release", store: FinStoreConfig = storeConfig()) =
        Host(activity, FinAppConfig(listOf(store), userId), FinAppInfo(appId, type, store))

    private fun add(host: Host) = manager.addFavorite(host, { answers += "success" }, { answers += "error" })

    @Test
    fun favoritesFollowTheStore() {
        // Unique for each run, so no earlier cache entry exists for this user.
        val user = "user-${System.nanoTime()}"
        val host = host(user)
        assertNull(manager.isFavorite(user, "app-1"))
        manager.fetchFavoriteState(host)
        // A fetch for a user with no favorites resolves the state to false.
        awaitMain { manager.isFavorite(user, "app-1") == false }

        add(host)
        awaitMain { answers.isNotEmpty() }
        assertEquals(listOf("success"), answers)
        assertEquals(true, manager.isFavorite(user, "app-1"))
        // The store files the favorite under the user's plain id.
        assertTrue(store.favorites[user]!!.containsKey("app-1"))

        var list: FavoriteAppletListResp? = null
        // Asks for page 1 with ten entries per page.
        manager.fetchFavoriteList(host, 1, 10, { list = it }, { answers += "error" })
        awaitMain { list != null }
        assertEquals(listOf("app-1"), list!!.list.map { it.appId })
        assertEquals("Pay bills", list!!.list[0].name)

        manager.removeFavorite(host, { answers += "removed" }, { answers += "error" })
        // Waits for the second answer, removed, after the first success.
        awaitMain { answers.size == 2 }
        assertEquals(false, manager.isFavorite(user, "app-1"))
        assertFalse(store.favorites[user]!!.containsKey("app-1"))
    }

    @Test
    fun encryptedUserIdsNeverGoInPlain() {
        val spy = MockWebServer()
        spy.enqueue(MockResponse().setBody("""{"data":{"isFavorite":true}}"""))
        // With encryptUserId set, the user id stays out of the path and out of the userId query
        // parameter, and the spy's single canned answer still sets the cache to true.
        val encrypting = storeConfig(spy.url("/").toString().trimEnd('/')).apply { encryptUserId = true }
        manager.fetchFavoriteState(host("secret-user", store = encrypting))
        val request = spy.takeRequest()
        assertFalse(request.path!!.contains("secret-user"))
        assertNull(request.requestUrl!!.queryParameter("userId"))
        awaitMain { manager.isFavorite("secret-user", "app-1") == true }
        spy.shutdown()

        // With encryption on, the real store still files the favorite under secret-user.
        add(host("secret-user", store = storeConfig().apply { encryptUserId = true }))
        awaitMain { answers.isNotEmpty() }
        assertTrue(store.favorites["secret-user"]!!.containsKey("app-1"))
    }

    @Test
    fun aListAnsweredWithNoContentIsAnEmptySuccess() {
        // A 204 response carries no body, and the success callback receives null.
        val empty = MockWebServer().apply { enqueue(MockResponse().setResponseCode(204)) }
        manager.fetchFavoriteList(host(store = storeConfig(empty.url("/").toString().trimEnd('/'))), 1, 10,
            { answers += "success $it" }, { answers += "error" })
        awaitMain { answers.isNotEmpty() }
        assertEquals(listOf("success null"), answers)
        empty.shutdown()
    }

    @Test
    fun eachRefusedCallAnswersOnce() {
        // a hidden favorite menu asks the store nothing, so the state stays unknown
        val hidden = host("hidden-user").apply { finAppConfig.uiConfig.isHideFavoriteMenu = true }
        manager.fetchFavoriteState(hidden)

        val offline = storeConfig().apply { isOffline = true }
        // Five refusals: an offline store, a trial build, an empty user id, an empty app id and a
        // wrong SDK key. Each must answer through the error callback once.
        val hosts = listOf(host(store = offline), host(type = "trial"), host(userId = ""), host(appId = ""), host(store = storeConfig(key = "wrong")))
        hosts.forEach { add(it) }
        awaitMain { answers.size == hosts.size }
        assertEquals(List(hosts.size) { "error" }, answers)
        assertNull(manager.isFavorite("hidden-user", "app-1"))
    }
}

/*
 * Keeps an in-memory cache of whether a user has favorited an applet and syncs it with the remote
 * favorite API through asynchronous Retrofit calls. Each request reads the store config, app info
 * and user id from the supplied Host, checks its preconditions, sends either the raw or the
 * CryptoService-encoded user id, and serializes the store config to JSON as the first argument.
 * Successful state fetches, adds and removes overwrite the cached FavoriteItem for the (userId,
 * appId) pair, so isFavorite reflects only calls that have already completed. Listing favorites
 * bypasses the cache and hands the page straight to a callback.
 */
package com.syvonix.lib.applet.favorite

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.syvonix.lib.applet.feature.favorite.model.FavoriteItem
import com.syvonix.lib.applet.remote.api.AppletApiServiceProvider
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.gson
import com.syvonix.lib.applet.modules.favorite.req.AppletFavoriteStateChangeReq
import com.syvonix.lib.applet.modules.favorite.resp.AppletFavoriteStateChangeResp
import com.syvonix.lib.applet.modules.favorite.resp.AppletFavoriteStateResp
import com.syvonix.lib.applet.modules.favorite.resp.FavoriteAppletListResp
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.utils.CryptoService
import java.util.Vector

/**
 * Singleton: the private constructor means the shared cache is reached only through instance.
 */
class AppletFavoriteManager private constructor() {
    // Cached favorite state per user and applet
    private val favorites = Vector<FavoriteItem>()

    companion object {
        // Kotlin's default lazy is synchronized, so concurrent first accesses still build a single
        // manager.
        val instance by lazy { AppletFavoriteManager() }
    }

    /**
     * Linear scan returning the first entry matching both ids; a null id on either side always
     * yields null rather than matching a null field.
     */
    private fun findFavorite(userId: String?, appId: String?): FavoriteItem? {
        if (userId != null && appId != null) {
            for (item in favorites) {
                if (item.userId == userId && item.appId == appId) {
                    return item
                }
            }
        }
        return null
    }

    /**
     * Three results: true or false once a call has cached a state, null when nothing is cached for
     * the pair, which callers should treat as unknown.
     */
    fun isFavorite(userId: String?, appId: String?): Boolean? {
        return findFavorite(userId, appId)?.isFavorite
    }

    /**
     * Fire-and-forget refresh of the cache; it takes no callbacks, so every skipped precondition
     * and every failure is silent apart from the log.
     */
    fun fetchFavoriteState(host: Host) {
        val appInfo = host.finAppInfo
        val appConfig = host.finAppConfig
        val storeConfig = appInfo.finStoreConfig

        // Offline stores and applets whose appType is not "release" are never queried.
        if (storeConfig.isOffline || appInfo.appType != "release") {
            return
        }

        val uiConfig = appConfig.uiConfig
        // Only this fetch honours the hidden favorite menu; addFavorite and removeFavorite do not
        // check it.
        if (uiConfig.isHideFavoriteMenu) {
            return
        }

        // A null user id becomes "" so the emptiness check below rejects it along with a blank
        // one.
        val userId = appConfig.userId ?: ""
        val appId = host.appId
        if (userId.isEmpty() || appId.isEmpty()) {
            return
        }

        // Either the plain or the encrypted user id is sent, never both
        val encryptedUserId: String?
        val rawUserId: String?
        if (storeConfig.encryptUserId) {
            encryptedUserId = CryptoService.instance.encodeContentBySM(userId)
            rawUserId = null
        } else {
            encryptedUserId = null
            rawUserId = userId
        }

        AppletApiServiceProvider.getInstance().getFavoriteState(
                gson.toJson(storeConfig),
                appId,
                rawUserId,
                encryptedUserId
        ).enqueue(object : Callback<ApiResponse<AppletFavoriteStateResp>> {
            override fun onFailure(call: Call<ApiResponse<AppletFavoriteStateResp>>, t: Throwable) {
                FLog.d("RestUtil", "request onFailure:${t.localizedMessage}")
            }

            override fun onResponse(call: Call<ApiResponse<AppletFavoriteStateResp>>, response: Response<ApiResponse<AppletFavoriteStateResp>>) {
                if (response.isSuccessful) {
                    // The body is asserted non-null on success; if data or isFavorite is null the
                    // cache is left unchanged.
                    response.body()!!.data?.isFavorite?.let { isFavorite ->
                        val newFavoriteItem = FavoriteItem(userId, appId, isFavorite)
                        // Removing the old entry before adding keeps at most one item per (userId,
                        // appId), since every write here follows this pattern.
                        val oldFavoriteItem = findFavorite(userId, appId)
                        oldFavoriteItem?.let { favorites.remove(it) }
                        favorites.add(newFavoriteItem)
                    }
                } else {
                    FLog.d("RestUtil", "response is not successful:${response}")
                    // Builds an error whose message falls back to bodyError when errorMsg is
                    // blank.
                    ApiError.convert(response).run {
                        Throwable(errorMsg.ifBlank { bodyError })
                    }.localizedMessage
                }
            }
        })
    }

    /**
     * Marks the host's applet as a favorite; onSuccess runs after the cache holds true, onError on
     * any failure.
     */
    fun addFavorite(
            host: Host,
            onSuccess: () -> Unit,
            onError: () -> Unit
    ) {
        val appInfo = host.finAppInfo
        val appConfig = host.finAppConfig
        val storeConfig = appInfo.finStoreConfig

        // Precondition failures call onError synchronously, before any network request is made.
        if (storeConfig.isOffline || appInfo.appType != "release") {
            onError()
            return
        }

        val userId = appConfig.userId ?: ""
        val appId = host.appId
        if (userId.isEmpty() || appId.isEmpty()) {
            onError()
            return
        }

        val encryptedUserId: String?
        val rawUserId: String?
        if (storeConfig.encryptUserId) {
            encryptedUserId = CryptoService.instance.encodeContentBySM(userId)
            rawUserId = null
        } else {
            encryptedUserId = null
            rawUserId = userId
        }

        AppletApiServiceProvider.getInstance().addFavoriteState(
                gson.toJson(storeConfig),
                AppletFavoriteStateChangeReq(appId, rawUserId, encryptedUserId)
        ).enqueue(object : Callback<ApiResponse<AppletFavoriteStateChangeResp>> {
            override fun onResponse(
                    call: Call<ApiResponse<AppletFavoriteStateChangeResp>>,
                    response: Response<ApiResponse<AppletFavoriteStateChangeResp>>
            ) {
                if (response.isSuccessful) {
                    response.body()!!.run {
                        // The cache is set to true from the request's intent, not from fields of
                        // the response body. For example, adding user "u1" and applet "a1" makes
                        // isFavorite("u1", "a1") return true.
                        val newFavoriteItem = FavoriteItem(userId, appId, true)
                        val oldFavoriteItem = findFavorite(userId, appId)
                        oldFavoriteItem?.let { favorites.remove(it) }
                        favorites.add(newFavoriteItem)

                        onSuccess()
                    }
                } else {
                    FLog.d("RestUtil", "response is not successful:${response}")
                    ApiError.convert(response).run {
                        Throwable(errorMsg.ifBlank { bodyError })
                    }.apply {
                        // onError runs on the error path; the built Throwable is not passed to the
                        // caller.
                        onError()
                    }.localizedMessage
                }
            }

            override fun onFailure(call: Call<ApiResponse<AppletFavoriteStateChangeResp>>, t: Throwable) {
                FLog.d("RestUtil", "request onFailure:${t.localizedMessage}")
                onError()
            }
        })
    }

    /**
     * Convenience overload that removes the favorite for the host's own applet.
     */
    fun removeFavorite(
            host: Host,
            onSuccess: () -> Unit,
            onError: () -> Unit
    ) {
        removeFavorite(host.appId, host, onSuccess, onError);
    }
    /**
     * Lets a caller unfavorite any appId, for example an entry from the favorite list, while still
     * taking user id and store config from the host.
     */
    fun removeFavorite(
            appId: String,
            host: Host,
            onSuccess: () -> Unit,
            onError: () -> Unit
    ) {
        val appInfo = host.finAppInfo
        val appConfig = host.finAppConfig
        val storeConfig = appInfo.finStoreConfig

        if (storeConfig.isOffline || appInfo.appType != "release") {
            onError()
            return
        }

        val userId = appConfig.userId ?: ""
        if (userId.isEmpty() || appId.isEmpty()) {
            onError()
            return
        }

        val encryptedUserId: String?
        val rawUserId: String?
        if (storeConfig.encryptUserId) {
            encryptedUserId = CryptoService.instance.encodeContentBySM(userId)
            rawUserId = null
        } else {
            encryptedUserId = null
            rawUserId = userId
        }

        AppletApiServiceProvider.getInstance().removeFavoriteState(
                gson.toJson(storeConfig),
                AppletFavoriteStateChangeReq(appId, rawUserId, encryptedUserId)
        ).enqueue(object : Callback<ApiResponse<AppletFavoriteStateChangeResp>> {
            override fun onResponse(
                    call: Call<ApiResponse<AppletFavoriteStateChangeResp>>,
                    response: Response<ApiResponse<AppletFavoriteStateChangeResp>>
            ) {
                if (response.isSuccessful) {
                    response.body()!!.run {
                        // Caches false, so after removing "a1" for "u1", isFavorite("u1", "a1")
                        // returns false instead of null.
                        val newFavoriteItem = FavoriteItem(userId, appId, false)
                        val oldFavoriteItem = findFavorite(userId, appId)
                        oldFavoriteItem?.let { favorites.remove(it) }
                        favorites.add(newFavoriteItem)
                        onSuccess()
                    }
                } else {
                    FLog.d("RestUtil", "response is not successful:${response}")
                    ApiError.convert(response).run {
                        Throwable(errorMsg.ifBlank { bodyError })
                    }.apply {
                        onError()
                    }.localizedMessage
                }
            }

            override fun onFailure(call: Call<ApiResponse<AppletFavoriteStateChangeResp>>, t: Throwable) {
                FLog.d("RestUtil", "request onFailure:${t.localizedMessage}")
                onError()
            }
        })
    }

    /**
     * Fetches one page of the user's favorites; page and pageSize are passed through unchanged,
     * null included.
     */
    fun fetchFavoriteList(
            host: Host,
            page: Int?,
            pageSize: Int?,
            onSuccess: (FavoriteAppletListResp?) -> Unit,
            onError: () -> Unit
    ) {
        val appConfig = host.finAppConfig
        val appInfo = host.finAppInfo
        val storeConfig = appInfo.finStoreConfig

        val userId = appConfig.userId ?: ""
        // Unlike the other calls, this one checks neither offline mode, appType nor appId, only
        // that a user id exists.
        if (userId.isEmpty()) {
            onError()
            return
        }

        val encryptedUserId: String?
        val rawUserId: String?
        if (storeConfig.encryptUserId) {
            encryptedUserId = CryptoService.instance.encodeContentBySM(userId)
            rawUserId = null
        } else {
            encryptedUserId = null
            rawUserId = userId
        }

        // Result handling is delegated to FavoriteAppletListCallback, which leaves the cache
        // untouched.
        AppletApiServiceProvider.getInstance().getFavoriteList(
                gson.toJson(storeConfig),
                rawUserId,
                encryptedUserId,
                page,
                pageSize
        ).enqueue(FavoriteAppletListCallback(onSuccess, onError))
    }
}

/*
 * Declares the store's runtime endpoints as a Retrofit interface and hands out a dynamic proxy of
 * it. Every method takes the store's config as JSON in a header as its first argument. The proxy
 * parses that JSON to sign any BaseReq body with that store's secret and crypt type. It then
 * forwards the call, unchanged otherwise, to the Retrofit service.
 */
package com.syvonix.lib.applet.remote.api

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.net.RetrofitHolder
import com.syvonix.lib.applet.modules.common.gson
import com.syvonix.lib.applet.modules.favorite.req.AppletFavoriteStateChangeReq
import com.syvonix.lib.applet.modules.favorite.resp.AppletFavoriteStateChangeResp
import com.syvonix.lib.applet.modules.favorite.resp.AppletFavoriteStateResp
import com.syvonix.lib.applet.modules.favorite.resp.FavoriteAppletListResp
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.AppletInfoReq
import com.syvonix.lib.applet.rest.model.BaseReq
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import retrofit2.http.Path
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query
import java.lang.reflect.Proxy

/** The header that names the store a call goes to; StoreConfigInterceptor takes it off. */
internal const val STORE_CONFIG_HEADER = "fin-applet-store-config-json"

/** The store's API under /api/v1/mop/. Each call names its store first, as JSON. */
internal interface AppletApiService {
    @POST("runtime/applet/info")
    fun getAppletInfo(
        @Header(STORE_CONFIG_HEADER) storeConfigJson: String,
        @Body req: AppletInfoReq
    ): Call<ApiResponse<FinAppInfo>>

    /**
     * Retrofit encodes the version into the path segment.
     */
    @GET("runtime/framework/{version}")
    fun getFrameworkInfo(
        @Header(STORE_CONFIG_HEADER) storeConfigJson: String,
        @Path("version") version: String
    ): Call<ApiResponse<FrameworkInfo>>

    /**
     * Retrofit leaves a null query value out of the url, so only the ids actually given are sent.
     */
    @GET("runtime/favorite/state")
    fun getFavoriteState(
        @Header(STORE_CONFIG_HEADER) storeConfigJson: String,
        @Query("appId") appId: String,
        @Query("userId") userId: String?,
        @Query("encryptedUserId") encryptedUserId: String?
    ): Call<ApiResponse<AppletFavoriteStateResp>>

    @POST("runtime/favorite/add")
    fun addFavoriteState(
        @Header(STORE_CONFIG_HEADER) storeConfigJson: String,
        @Body req: AppletFavoriteStateChangeReq
    ): Call<ApiResponse<AppletFavoriteStateChangeResp>>

    @POST("runtime/favorite/remove")
    fun removeFavoriteState(
        @Header(STORE_CONFIG_HEADER) storeConfigJson: String,
        @Body req: AppletFavoriteStateChangeReq
    ): Call<ApiResponse<AppletFavoriteStateChangeResp>>

    /**
     * A null page or pageSize is likewise left out of the query.
     */
    @GET("runtime/favorite/list")
    fun getFavoriteList(
        @Header(STORE_CONFIG_HEADER) storeConfigJson: String,
        @Query("userId") userId: String?,
        @Query("encryptedUserId") encryptedUserId: String?,
        @Query("page") page: Int?,
        @Query("pageSize") pageSize: Int?
    ): Call<ApiResponse<FavoriteAppletListResp>>
}

internal object AppletApiServiceProvider {
    /**
     * The store API on the app's store client. A request body that signs itself ([BaseReq]) is
     * signed with the secret of the store that the call names before the call is made.
     */
    fun getInstance(): AppletApiService {
        // A new service and a new proxy are built on each getInstance call, so callers that keep
        // the result avoid rebuilding them.
        val service = RetrofitHolder.getRetrofit(RetrofitHolder).create(AppletApiService::class.java)
        return Proxy.newProxyInstance(
            AppletApiService::class.java.classLoader, arrayOf(AppletApiService::class.java)
        ) { _, method, args ->
            val arguments = args.orEmpty()
            // Each BaseReq body is signed in place before the Call is created, so its sign goes
            // out with the timestamp and uuid it got when it was constructed.
            arguments.filterIsInstance<BaseReq>().forEach {
                // All six methods declare the header first, so the store JSON is always at index
                // 0; it is parsed once for each signed body.
                val store = gson.fromJson(arguments[0] as String, FinStoreConfig::class.java)
                it.generateSign(store.sdkSecret, store.cryptType)
            }
            // Returns the Retrofit Call unexecuted; running it is left to the caller.
            method.invoke(service, *arguments)
        } as AppletApiService
    }
}

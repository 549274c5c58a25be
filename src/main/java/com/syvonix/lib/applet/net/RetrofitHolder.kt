/*
 * Builds and caches the Retrofit instances for the store API, each over an OkHttpClient with
 * 30-second timeouts and the store-config and gzip interceptors. The two instances differ only in
 * the path appended to the base URL. reset drops both, so the next access rebuilds them from the
 * current config, which comes from FinAppEnv inside the applet process and from FinAppClient
 * otherwise.
 */
package com.syvonix.lib.applet.net

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.ext.CertUtils
import com.syvonix.lib.applet.modules.ext.PasswordUtils
import java.util.concurrent.TimeUnit

/**
 * Two clients are cached: cachedRetrofit (v1 path, held in retrofitCache) and
 * cachedDebugRetrofit (v2 path, held in debugRetrofitCache). Each is built once under lock using
 * double-checked locking.
 */
internal object RetrofitHolder {
    @Volatile
    private var retrofitCache: Retrofit? = null
    @Volatile
    private var debugRetrofitCache: Retrofit? = null

    private val lock = Any()

    fun getRetrofit(holder: RetrofitHolder): Retrofit {
        return holder.cachedRetrofit
    }

    fun getDebugRetrofit(holder: RetrofitHolder): Retrofit {
        return holder.cachedDebugRetrofit
    }

    private val cachedRetrofit: Retrofit
        get() {
            // Reading the volatile field once into a local skips the lock on every call after the
            // first build.
            val cache = retrofitCache
            if (cache != null) {
                return cache
            }
            synchronized(lock) {
                if (retrofitCache == null) {
                    retrofitCache = createRetrofit(false)
                }
                return retrofitCache!!
            }
        }

    private val cachedDebugRetrofit: Retrofit
        get() {
            val cache = debugRetrofitCache
            if (cache != null) {
                return cache
            }
            synchronized(lock) {
                if (debugRetrofitCache == null) {
                    debugRetrofitCache = createRetrofit(true)
                }
                return debugRetrofitCache!!
            }
        }

    fun reset() {
        // It shares the lock with the getters, so a reset never lands between a getter's null
        // check and its return.
        synchronized(lock) {
            retrofitCache = null
            debugRetrofitCache = null
        }
    }

    private val appConfig: FinAppConfig?
        get() {
            return if (FinAppEnv.isAppletProcess()) FinAppEnv.finAppConfig else FinAppClient.finAppConfig
        }

    private fun createRetrofit(isDebug: Boolean): Retrofit {
        // StoreConfigInterceptor is added before GzipRequestInterceptor, so the header and URL
        // rewrite happens before the body is compressed.
        val builder =
            OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(
                    StoreConfigInterceptor()
                )
                .addInterceptor(
                    GzipRequestInterceptor()
                )

        val client = CertUtils.configureClient(
            CertUtils.configureCertificates(
                builder,
                appConfig?.isDebugMode ?: false
            )
        ).build()
        // Only the first store config's apiServer feeds the base URL; StoreConfigInterceptor may
        // still swap the server per request.
        val url: String? = appConfig?.finStoreConfigs?.firstOrNull()?.apiServer


        return Retrofit.Builder()
            .client(client)
            .baseUrl(
                PasswordUtils.orDefault(url, "https://")
                        + (if (isDebug) "/api/v2/mop/" else "/api/v1/mop/")
            )
            .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
            .build()
    }
}

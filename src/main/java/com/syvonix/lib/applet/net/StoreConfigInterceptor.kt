/*
 * Rewrites each outgoing request from a store config passed as JSON in the STORE_CONFIG_HEADER
 * header, which is removed before sending. With no parseable config the builder gets
 * CertUtils.applyStoreConfig with defaults. Otherwise it gets the config's sdkKey, fingerprint and
 * cryptType, and the URL prefix may be swapped for the config's server. Every request also gets a
 * lang header.
 */
package com.syvonix.lib.applet.net

import com.syvonix.lib.applet.client.FinStoreConfig
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import com.syvonix.lib.applet.modules.common.gson
import com.syvonix.lib.applet.modules.ext.CertUtils
import com.syvonix.lib.applet.remote.api.STORE_CONFIG_HEADER
import com.syvonix.lib.applet.utils.LocaleUtil
import java.io.IOException

internal class StoreConfigInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest: Request = chain.request()
        var builder: Request.Builder = originalRequest.newBuilder()
        val finAppStoreConfigJson: String? = originalRequest.header(STORE_CONFIG_HEADER)
        // Gson returns null for a null string, so a missing header and a malformed one both lead
        // to the default branch.
        val storeConfig = try {
            gson.fromJson(finAppStoreConfigJson, FinStoreConfig::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        builder.removeHeader(STORE_CONFIG_HEADER)

        if (storeConfig == null) {
            builder = CertUtils.applyStoreConfig(builder)
        } else {
            val encodedPath: String = originalRequest.url().encodedPath()

            //根据FinStoreConfig里的配置决定请求服务器地址，
            val url: String? = if (encodedPath.contains("runtime/data-report/apm/private")) {
                storeConfig.apmServer
            } else {
                storeConfig.apiServer
            }
            if (!url.isNullOrEmpty()) {
                val originalUrl: String = originalRequest.url().toString()
                // Example: for P/api/v1/mop/x the prefix is P, and with server S the new URL is
                // S/api/v1/mop/x. If neither marker is present, the prefix is the whole URL, which
                // S then replaces entirely.
                val urlPrefix: String = originalUrl.substringBefore(
                    "/api/v1/mop/",
                    originalUrl.substringBefore("/api/v2/mop/")
                )
                val newUrl: String = originalUrl.replace(urlPrefix, url)
                // If the rewritten string does not parse, the original URL is kept.
                val httpUrl: HttpUrl? = HttpUrl.parse(newUrl)
                CertUtils.applyStoreConfig(builder, storeConfig.sdkKey, storeConfig.fingerprint, storeConfig.cryptType)
                httpUrl?.let {
                    builder.url(it)
                }
            } else {
                builder = CertUtils.applyStoreConfig(builder, storeConfig.sdkKey, storeConfig.fingerprint, storeConfig.cryptType)
            }
        }
        val request: Request = builder.apply {
            header("lang", LocaleUtil.getLang())
        }.build()
        return chain.proceed(request)
    }

}

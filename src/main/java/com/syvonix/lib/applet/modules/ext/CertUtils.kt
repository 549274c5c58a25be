package com.syvonix.lib.applet.modules.ext

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.net.RedirectInterceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager

/**
 * Sets up the store clients: their certificates, their redirects and the headers by which a store
 * knows the app.
 */
object CertUtils {
    /**
     * applyStoreConfig always sets all three headers, with an empty value where one is missing.
     */
    const val HEADER_SDK_KEY = "mop-sdk-key"
    const val HEADER_FINGERPRINT = "mop-sdk-fingerprint"
    const val HEADER_CRYPT_TYPE = "mop-crypt-type"

    /** In debug mode any certificate is accepted; otherwise the platform's trust store decides. */
    fun configureCertificates(builder: OkHttpClient.Builder, isDebug: Boolean): OkHttpClient.Builder =
        if (isDebug) ignoreCertAuth(builder) else builder

    /** Redirects are followed by [RedirectInterceptor] rather than by OkHttp. */
    fun configureClient(builder: OkHttpClient.Builder): OkHttpClient.Builder =
        builder.followRedirects(false).addInterceptor(RedirectInterceptor())

    fun ignoreCertAuth(builder: OkHttpClient.Builder): OkHttpClient.Builder {
        val trustAll = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
        }
        val context = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustAll), SecureRandom()) }
        return builder.sslSocketFactory(context.socketFactory, trustAll).hostnameVerifier { _, _ -> true }
    }

    /** The key headers of the app's default store (the first of its configuration). */
    fun applyStoreConfig(builder: Request.Builder): Request.Builder {
        // Without a configuration or stores, the request goes unchanged, without key headers.
        val store = FinAppClient.finAppConfig?.finStoreConfigs?.firstOrNull() ?: return builder
        return applyStoreConfig(builder, store.sdkKey, store.fingerprint, store.cryptType)
    }

    /**
     * header() replaces any value already set under the same name.
     */
    fun applyStoreConfig(builder: Request.Builder, sdkKey: String?, fingerprint: String?, cryptType: String?): Request.Builder =
        builder.header(HEADER_SDK_KEY, sdkKey.orEmpty())
            .header(HEADER_FINGERPRINT, fingerprint.orEmpty())
            .header(HEADER_CRYPT_TYPE, cryptType.orEmpty())
}

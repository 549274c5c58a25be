package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.sdk.api.NetWorkAPI
import okhttp3.OkHttpClient
import okhttp3.Response

/** Clients and responses of the applet's network APIs. */
object ClientUtils {
    /** The app's settings for [api]'s client: the app's config has none beyond those its callers apply. */
    fun applyConfig(builder: OkHttpClient.Builder, config: FinAppConfig, api: NetWorkAPI): OkHttpClient.Builder = builder

    /** The name Content-Disposition gives, else the URL's last path segment. */
    fun getFileName(response: Response): String =
        response.header("Content-Disposition")?.substringAfter("filename=", "")?.trim('"', ' ')?.takeIf { it.isNotEmpty() }
            ?: response.request().url().pathSegments().last()
}

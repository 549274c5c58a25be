/*
 * Follows redirects by hand. While the response is a redirect, the Location header is resolved
 * against the current response URL, and the request is resent with that URL and its other fields
 * unchanged.
 */
package com.syvonix.lib.applet.net

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * 重定向拦截器
 *
 */
internal class RedirectInterceptor : Interceptor {


    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        var response = chain.proceed(request)
        var newRequest: Request = request
        while (response.isRedirect) {

            val location = response.header("Location")
            // 重定向问题，手动处理
            if (!location.isNullOrEmpty()) {
                // A relative Location is resolved against the current URL; a missing, empty or
                // unresolvable Location returns the redirect response itself.
                response.request().url().resolve(location)
                    ?.let {
                        newRequest = newRequest.newBuilder().url(it.toString()).build()

                        //发起重定向请求
                        response.close()
                        response = chain.proceed(newRequest)
                    }
                    // 无法解析重定向地址时直接返回
                    ?: return response
            } else {
                return response
            }
        }
        return response
    }
}

/*
 * Adapts a Retrofit callback for the favorite-list request to two plain lambdas. Success passes
 * the response data through, possibly null, and a transport failure or a non-successful HTTP
 * status logs and calls onError.
 */
package com.syvonix.lib.applet.favorite

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.syvonix.lib.applet.modules.favorite.resp.FavoriteAppletListResp
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse

class FavoriteAppletListCallback(
        private val onSuccess: (FavoriteAppletListResp?) -> Unit,
        private val onError: () -> Unit
): Callback<ApiResponse<FavoriteAppletListResp>> {

    /**
     * Network or conversion failures reach here; the cause is only logged.
     */
    override fun onFailure(call: Call<ApiResponse<FavoriteAppletListResp>>, t: Throwable) {
        FLog.d("RestUtil", "request onFailure:${t.localizedMessage}")
        onError()
    }

    override fun onResponse(
            call: Call<ApiResponse<FavoriteAppletListResp>>,
            response: Response<ApiResponse<FavoriteAppletListResp>>
    ) {
        if (response.isSuccessful) {
            // The body, or its data, may be null even on success, so onSuccess must accept a
            // null list.
            onSuccess(response.body()?.data)
        } else {
            FLog.d("RestUtil", "response is not successful:${response}")
            // The error message falls back to bodyError when errorMsg is blank, but onError
            // receives no arguments.
            ApiError.convert(response).run {
                Throwable(errorMsg.ifBlank { bodyError })
            }.apply {
                onError()
            }.localizedMessage
        }

    }
}

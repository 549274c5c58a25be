package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.modules.common.gson
import retrofit2.Response

/** An unsuccessful store answer: the store's own message, and the body it came in. */
class ApiError(val errorMsg: String, val bodyError: String) {
    companion object {
        fun convert(response: Response<*>): ApiError {
            // An error body can be read only once; its text is kept in bodyError.
            val body = response.errorBody()?.string().orEmpty()
            val message = try {
                // A body that is not the store's JSON gives an empty message, not an exception.
                gson.fromJson(body, ApiResponse::class.java)?.error
            } catch (e: Exception) {
                null
            }
            return ApiError(message.orEmpty(), body)
        }
    }
}

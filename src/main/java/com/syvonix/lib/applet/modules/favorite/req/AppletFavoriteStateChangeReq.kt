/*
 * Carries an applet id with plain and encrypted user ids, and builds a signature with the SDK
 * secret over appId, currentUserId, timestamp and uuid.
 */
package com.syvonix.lib.applet.modules.favorite.req

import com.syvonix.lib.applet.sign.SignUtils
import com.syvonix.lib.applet.rest.model.BaseReq

internal data class AppletFavoriteStateChangeReq(
    val appId: String,
    val currentUserId: String?,
    val encryptedUserId: String?
) : BaseReq() {

    override fun generateSign(sdkSecret: String, encryptionType: String) {
        // encryptedUserId is left out of the signed fields, and a null currentUserId is signed as
        // the text "null".
        sign = SignUtils.sign(
            sdkSecret, encryptionType, arrayOf(
                "appId=$appId",
                "currentUserId=$currentUserId",
                "timestamp=$timestamp",
                "uuid=$uuid"
            )
        )
    }
}

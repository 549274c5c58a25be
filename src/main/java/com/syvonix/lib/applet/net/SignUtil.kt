/*
 * Produces uppercase digests of request parameters or content. It uses the SM digest from
 * CryptoService when cryptType is SM and HashUtil otherwise.
 */
package com.syvonix.lib.applet.net

import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.modules.common.gson
import com.syvonix.lib.applet.utils.CryptoService
import com.syvonix.lib.applet.utils.HashUtil
import java.util.Locale

/**
 * 通过客户端配置，对参数进行签名
 *
 * @param finAppStoreConfigJson FinStoreConfig的json
 * @param params 参数，每个参数按a=b的方式传入，以&拼接后在末尾追加“&secret=”+secret（已包含“&secret=”时不追加）
 *
 */
fun signWithConfig(
    finAppStoreConfigJson: String,
    vararg params: String
): String {
    val storeConfig = gson.fromJson(finAppStoreConfigJson, FinStoreConfig::class.java)
    return sign(storeConfig.sdkSecret, storeConfig.cryptType, *params)
}

fun sign(
    sdkSecret: String,
    encryptionType: String,
    vararg params: String
): String {

    // Example: params a=1 and b=2 with secret S give a=1&b=2&secret=S before hashing. Params are
    // not sorted, so the caller's order is the signed order.
    var list: String = params.joinToString("&")
    if (!list.contains("&secret=") ) {
        list += "&secret=${sdkSecret}"
    }

    var digestStr = when (encryptionType) {
        "SM" -> {
            CryptoService.instance.messageDigestBySM(list)
        }

        else -> {
            HashUtil.hash(list)
        }
    }
    return digestStr.toUpperCase(Locale.getDefault())
}

//摘要：大写
fun digest(finAppStoreConfigJson: String, content: String): String {
    // Uses the same digest choice as sign, but over the raw content with no secret appended.
    val storeConfig = gson.fromJson(finAppStoreConfigJson, FinStoreConfig::class.java)
    val digestStr = when (storeConfig.cryptType) {
        "SM" -> {
            CryptoService.instance.messageDigestBySM(content)
        }

        else -> {
            HashUtil.hash(content)
        }
    }
    return digestStr.toUpperCase(Locale.getDefault())
}

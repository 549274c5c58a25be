/*
 * Static facade that forwards SM2 decryption, SM2 key retrieval and messageDigestBySHA hashing to
 * the object returned by CryptoService.get().
 */
package com.syvonix.lib.applet.utils

import org.jetbrains.annotations.NotNull
import org.jetbrains.annotations.Nullable

object LicenseServiceUtils {

    @Nullable
    fun decodeBySM2(data: String, base64PrivateKey: String): String? {
        return CryptoService.get().decodeBySM2(data, base64PrivateKey)
    }

    @NotNull
    fun getSM2Key(): Map<String, String> {
        return CryptoService.get().getSM2Key()
    }

    @NotNull
    fun messageDigestSha256(data: String): String {
        return CryptoService.get().messageDigestBySHA(data)
    }
}

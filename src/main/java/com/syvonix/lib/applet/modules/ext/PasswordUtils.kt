package com.syvonix.lib.applet.modules.ext

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object PasswordUtils {
    /**
     * An empty value counts as missing, as null does.
     */
    fun orDefault(value: String?, default: String): String = if (value.isNullOrEmpty()) default else value

    /**
     * Decrypts a password that the store sent encrypted: Base64 of AES (ECB, PKCS5 padding) under
     * the UTF-8 bytes of [key]. Null when it cannot be decrypted.
     */
    fun decrypt(cipherText: String?, key: String): String? = try {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        // The key's UTF-8 bytes must number 16, 24 or 32; another length, bad Base64 or a null
        // text all give null.
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key.toByteArray(), "AES"))
        String(cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP)))
    } catch (e: Exception) {
        null
    }
}

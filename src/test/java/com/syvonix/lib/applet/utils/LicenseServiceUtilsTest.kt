/*
 * Checks the SM2 helpers against Bouncy Castle. getSM2Key gives a different base64 key pair on
 * each call shown, and text encrypted with Bouncy Castle to the public key must decode with the
 * matching private key. decodeBySM2 must return null for another pair's private key or for input
 * that is not SM2 ciphertext. The SHA-256 helper must return lowercase hex.
 */
package com.syvonix.lib.applet.utils

import android.util.Base64
import org.bouncycastle.asn1.gm.GMNamedCurves
import org.bouncycastle.crypto.engines.SM2Engine
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.crypto.params.ECPublicKeyParameters
import org.bouncycastle.crypto.params.ParametersWithRandom
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.SecureRandom

@RunWith(RobolectricTestRunner::class)
class LicenseServiceUtilsTest {
    @Test
    fun sm2KeysDecodeWhatWasEncryptedToThem() {
        val keys = LicenseServiceUtils.getSM2Key()
        // Two calls must differ, so the pair is generated, not fixed.
        assertNotEquals(keys, LicenseServiceUtils.getSM2Key())

        val curve = GMNamedCurves.getByName("sm2p256v1")
        val domain = ECDomainParameters(curve.curve, curve.g, curve.n, curve.h)
        // The engine writes the C1C3C2 ciphertext layout, the one the test expects decodeBySM2 to
        // read.
        val engine = SM2Engine(SM2Engine.Mode.C1C3C2)
        // The public key is base64 of an encoded point on the sm2p256v1 curve, decoded with the
        // same flag used to encode the ciphertext.
        val publicKey = ECPublicKeyParameters(curve.curve.decodePoint(Base64.decode(keys["publicKey"], Base64.NO_WRAP)), domain)
        engine.init(true, ParametersWithRandom(publicKey, SecureRandom()))
        val secret = "licence-42".toByteArray()
        val encrypted = Base64.encodeToString(engine.processBlock(secret, 0, secret.size), Base64.NO_WRAP)

        assertEquals("licence-42", LicenseServiceUtils.decodeBySM2(encrypted, keys["privateKey"]!!))
        assertNull(LicenseServiceUtils.decodeBySM2(encrypted, LicenseServiceUtils.getSM2Key()["privateKey"]!!))
        assertNull(LicenseServiceUtils.decodeBySM2("bm90IHNtMg==", keys["privateKey"]!!))
    }

    @Test
    fun sha256Digest() {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", LicenseServiceUtils.messageDigestSha256("abc"))
    }
}

package com.syvonix.lib.applet.utils;

import android.util.Base64;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.util.encoders.Hex;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * The runtime's cryptography: SM2 (curve sm2p256v1, C1C3C2 ciphertexts), SM3 and SHA-256, done with
 * Bouncy Castle. Keys and ciphertexts travel as Base64; digests as lower-case hex.
 */
public final class CryptoService {
    /**
     * Single shared instance; get() returns the same object.
     */
    public static final CryptoService instance = new CryptoService();

    /** The store's SM2 public key (uncompressed point): user ids go to the store encrypted to it. */
    private static final String STORE_PUBLIC_KEY =
            "BGFMlzryUIAJWqcSsHgjeEo2skXTgXdDzuLNbqxfS+FJ1oHZsSz6Jz5WE3u/P++UBERh6mTvWWLQBqu7SA3/P6M=";

    private static final ECDomainParameters SM2_DOMAIN;

    static {
        // The curve parameters are built once and shared by every key and cipher.
        X9ECParameters curve = GMNamedCurves.getByName("sm2p256v1");
        SM2_DOMAIN = new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(), curve.getH());
    }

    private CryptoService() {
    }

    public static CryptoService get() {
        return instance;
    }

    public static CoreManager getCoreManager() {
        return CoreManager.INSTANCE;
    }

    /** Keys as the runtime stores them: Base64 of their text. */
    public static final class CoreManager {
        private static final CoreManager INSTANCE = new CoreManager();

        /** The stored key's text; null when it is not Base64. */
        public String decodeKey(String key) {
            // Android's decoder throws IllegalArgumentException on bad Base64, which becomes null
            // here.
            try {
                return new String(decode(key), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }

    public String messageDigestBySM(String data) {
        SM3Digest digest = new SM3Digest();
        byte[] input = data.getBytes(StandardCharsets.UTF_8);
        digest.update(input, 0, input.length);
        // SM3 gives 32 bytes, written as 64 hex characters.
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return Hex.toHexString(out);
    }

    public String messageDigestBySHA(String data) {
        try {
            // Every Java platform must provide SHA-256, so the wrapped exception is not expected
            // here.
            return Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Encrypts [plain] to the store's SM2 key; null when it cannot. */
    public String encodeContentBySM(String plain) {
        try {
            // Both sides must use the C1C3C2 order; a peer expecting C1C2C3 cannot decrypt this.
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            ECPublicKeyParameters key = new ECPublicKeyParameters(
                    SM2_DOMAIN.getCurve().decodePoint(decode(STORE_PUBLIC_KEY)), SM2_DOMAIN);
            // Fresh randomness on each call, so the same text encrypts to a different ciphertext
            // each time.
            engine.init(true, new ParametersWithRandom(key, new SecureRandom()));
            byte[] input = plain.getBytes(StandardCharsets.UTF_8);
            return encode(engine.processBlock(input, 0, input.length));
        } catch (Exception e) {
            // Any failure, including a key that is not a valid point, gives null instead of an
            // exception.
            return null;
        }
    }

    /** Decrypts SM2 [data] with the private key; null for data that the key cannot decrypt. */
    public String decodeBySM2(String data, String base64PrivateKey) {
        try {
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            // The key bytes are read as an unsigned big-endian number, so the leading zero byte
            // that toByteArray may add does no harm.
            engine.init(false, new ECPrivateKeyParameters(new BigInteger(1, decode(base64PrivateKey)), SM2_DOMAIN));
            byte[] input = decode(data);
            return new String(engine.processBlock(input, 0, input.length), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** A fresh SM2 key pair: "publicKey" (uncompressed point) and "privateKey". */
    public Map<String, String> getSM2Key() {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(SM2_DOMAIN, new SecureRandom()));
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        Map<String, String> keys = new HashMap<>();
        // Uncompressed point: a 0x04 byte, then x and y, 65 bytes in all.
        keys.put("publicKey", encode(((ECPublicKeyParameters) pair.getPublic()).getQ().getEncoded(false)));
        // toByteArray is signed, so the key may be 33 bytes with a leading zero or fewer than 32.
        // decodeBySM2 reads it back unsigned.
        keys.put("privateKey", encode(((ECPrivateKeyParameters) pair.getPrivate()).getD().toByteArray()));
        return keys;
    }

    private static byte[] decode(String base64) {
        // NO_WRAP adds no line breaks, so the values fit in headers and JSON.
        return Base64.decode(base64, Base64.NO_WRAP);
    }

    private static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}

/*
 * Lazily builds and caches an AES/CBC/PKCS7 cipher for encryption with a key held in the Android
 * key store. getCipher returns the cached cipher when one exists. Otherwise it calls
 * createKeyStore, which generates a key under the alias "example_key" that requires user
 * authentication, then fetches that key by the same alias and initializes the cipher with it. Any
 * exception leaves the field null and makes getCipher return null, so the next call starts over
 * and generates a key again.
 */
package fingerprint;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

public class FingerprintCipherProvider {
    /**
     * Null until a cipher has been fully initialized; every later getCipher call returns this same
     * instance.
     */
    public Cipher cipher;

    public Cipher getCipher() {
        if (cipher != null) {
            return cipher;
        }

        try {
            final KeyStore keyStore = createKeyStore();

            cipher = Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_CBC + "/"
                            + KeyProperties.ENCRYPTION_PADDING_PKCS7);

            keyStore.load(null);
            // The alias must match the one given to KeyGenParameterSpec.Builder in createKeyStore,
            // and the key store takes no password here.
            final Key secretKey = keyStore.getKey("example_key", null);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);

            return cipher;
        } catch (Exception e) {
            // a cipher whose init failed cannot be used, so none is kept
            cipher = null;
        }
        // Only reached through the catch block, so this always returns null.
        return cipher;
    }

    // Generates a fresh AES key in the Android key store that requires user authentication.
    public final KeyStore createKeyStore()
            throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchProviderException,
            NoSuchAlgorithmException, CertificateException {

        final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        final KeyGenerator keyGenerator =
                KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // A KeyStore instance must be loaded before use; the Android key store takes a null
        // stream.
        keyStore.load(null);

        // The block mode and padding must match the transformation requested in getCipher, or the
        // key cannot be used with that cipher.
        keyGenerator.init(
                new KeyGenParameterSpec.Builder("example_key",
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(
                                KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build());

        keyGenerator.generateKey();

        return keyStore;
    }
}

package app.ui;

import android.security.keystore.KeyPermanentlyInvalidatedException;

import java.security.KeyStore;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * Checks that a key of the Android key store can still be used with a cipher.
 */
public final class CipherHelper {

    private CipherHelper() {
    }

    /**
     * Loads the key store and inits the cipher for encryption with the secret key under keyName.
     * False when the key is missing, not a secret key, or was invalidated (e.g. new fingerprints
     * were enrolled).
     */
    public static boolean isKeyUsable(Cipher cipher, String keyName, KeyStore keyStore) {
        try {
            keyStore.load(null);
            Key key = keyStore.getKey(keyName, null);
            if (!(key instanceof SecretKey)) {
                return false;
            }
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            return false;
        } catch (Exception e) {
            TdLog.logError(CipherHelper.class, "isKeyUsable: " + e.getMessage());
            return false;
        }
    }
}

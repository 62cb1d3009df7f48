// Stand-in for the device's AndroidKeyStore, used by runs and tests (Robolectric has none).
// KeyGenerator "AES" of provider "AndroidKeyStore".
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Takes only a KeyGenParameterSpec (as on the device). generateKey() makes a random AES key of
 * getKeySize() bits (256 when unset), stores it under getKeystoreAlias(), replacing any entry
 * there, and returns it as a plain SecretKeySpec, which the JDK's "AES/GCM/NoPadding" accepts.
 */
final class AesKeyGeneratorSpi extends KeyGeneratorSpi {
    private static final int DEFAULT_KEY_SIZE = 256;

    private String alias;
    private int keySize;
    private SecureRandom random;

    @Override
    protected void engineInit(SecureRandom random) {
        throw new UnsupportedOperationException("AndroidKeyStore AES needs a KeyGenParameterSpec");
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random) {
        throw new UnsupportedOperationException("AndroidKeyStore AES needs a KeyGenParameterSpec");
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("AndroidKeyStore AES needs a KeyGenParameterSpec, got "
                    + (params == null ? "null" : params.getClass().getName()));
        }
        final KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
        final String requestedAlias = spec.getKeystoreAlias();
        if (requestedAlias == null || requestedAlias.isEmpty()) {
            throw new InvalidAlgorithmParameterException("KeyGenParameterSpec has no keystore alias");
        }
        final int requestedSize = spec.getKeySize() > 0 ? spec.getKeySize() : DEFAULT_KEY_SIZE;
        if (requestedSize != 128 && requestedSize != 192 && requestedSize != 256) {
            throw new InvalidAlgorithmParameterException("Unsupported AES key size: " + requestedSize);
        }
        alias = requestedAlias;
        keySize = requestedSize;
        this.random = random != null ? random : new SecureRandom();
    }

    @Override
    protected SecretKey engineGenerateKey() {
        if (alias == null) throw new IllegalStateException("Not initialized with a KeyGenParameterSpec");
        final byte[] bytes = new byte[keySize / 8];
        random.nextBytes(bytes);
        final SecretKey key = new SecretKeySpec(bytes, "AES");
        InMemoryKeyStoreSpi.put(alias, key, null);
        return key;
    }
}

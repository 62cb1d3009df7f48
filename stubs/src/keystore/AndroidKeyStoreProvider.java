// Stand-in for the device's AndroidKeyStore, used by runs and tests (Robolectric has none).
// Nothing in src/main knows of it: the start command and the tests call install() before the
// activity starts. Keys live in memory only, per class loader, for the life of the process.
package keystore;

import java.security.Provider;
import java.security.Security;

/**
 * A JCA provider named "AndroidKeyStore" offering what the app calls on the device's provider:
 * KeyStore "AndroidKeyStore", KeyGenerator "AES" and KeyPairGenerator "RSA", the generators taking
 * an android.security.keystore.KeyGenParameterSpec. Generated keys are ordinary JDK keys, so the
 * default "AES/GCM/NoPadding" Cipher and the JDK's TLS accept them.
 */
public final class AndroidKeyStoreProvider extends Provider {
    static final String NAME = "AndroidKeyStore";

    private static final long serialVersionUID = 1L;

    private AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the device's AndroidKeyStore");
        putService(new Engine(this, "KeyStore", NAME, InMemoryKeyStoreSpi.class.getName()));
        putService(new Engine(this, "KeyGenerator", "AES", AesKeyGeneratorSpi.class.getName()));
        putService(new Engine(this, "KeyPairGenerator", "RSA", RsaKeyPairGeneratorSpi.class.getName()));
    }

    /**
     * Adds the provider (at the end of the list, after the JDK's own) unless this class has
     * already added it. A provider of the same name left by another class loader (another
     * Robolectric sandbox) is replaced, so the generators always see this loader's
     * KeyGenParameterSpec.
     */
    public static synchronized void install() {
        final Provider existing = Security.getProvider(NAME);
        if (existing != null) {
            if (existing.getClass() == AndroidKeyStoreProvider.class) return;
            Security.removeProvider(NAME);
        }
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    /** Creates the SPI objects directly, so they need not be public nor found by class name. */
    private static final class Engine extends Provider.Service {
        Engine(Provider provider, String type, String algorithm, String className) {
            super(provider, type, algorithm, className, null, null);
        }

        @Override
        public Object newInstance(Object constructorParameter) throws java.security.NoSuchAlgorithmException {
            switch (getType()) {
                case "KeyStore":
                    return new InMemoryKeyStoreSpi();
                case "KeyGenerator":
                    return new AesKeyGeneratorSpi();
                case "KeyPairGenerator":
                    return new RsaKeyPairGeneratorSpi();
                default:
                    throw new java.security.NoSuchAlgorithmException(getType() + "." + getAlgorithm());
            }
        }
    }
}

// Stand-in for the device's AndroidKeyStore, used by runs and tests (Robolectric has none).
// KeyPairGenerator "RSA" of provider "AndroidKeyStore".
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

/**
 * Takes only a KeyGenParameterSpec (as on the device). generateKeyPair() makes the pair with
 * another installed provider's RSA generator (the JDK's, or Conscrypt's under Robolectric),
 * self-signs an X.509 certificate for it from the spec's certificate subject, serial number and
 * validity, and stores the private key with that one-certificate chain under getKeystoreAlias().
 */
final class RsaKeyPairGeneratorSpi extends KeyPairGeneratorSpi {
    private static final int DEFAULT_KEY_SIZE = 2048;

    private String alias;
    private int keySize;
    private BigInteger publicExponent;
    private X500Principal subject;
    private BigInteger serial;
    private Date notBefore;
    private Date notAfter;
    private SecureRandom random;

    @Override
    public void initialize(int keysize, SecureRandom random) {
        throw new InvalidParameterException("AndroidKeyStore RSA needs a KeyGenParameterSpec");
    }

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("AndroidKeyStore RSA needs a KeyGenParameterSpec, got "
                    + (params == null ? "null" : params.getClass().getName()));
        }
        // Only the alias, key size, RSA parameters and certificate fields are read from the spec;
        // its purposes, digests, paddings and user-authentication settings are ignored, so nothing
        // limits later use of the key, unlike the device keystore, which enforces them.
        final KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
        final String requestedAlias = spec.getKeystoreAlias();
        if (requestedAlias == null || requestedAlias.isEmpty()) {
            throw new InvalidAlgorithmParameterException("KeyGenParameterSpec has no keystore alias");
        }
        int size = spec.getKeySize();
        BigInteger exponent = RSAKeyGenParameterSpec.F4;
        final AlgorithmParameterSpec extra = spec.getAlgorithmParameterSpec();
        if (extra instanceof RSAKeyGenParameterSpec) {
            final RSAKeyGenParameterSpec rsa = (RSAKeyGenParameterSpec) extra;
            if (size <= 0) size = rsa.getKeysize();
            exponent = rsa.getPublicExponent();
        } else if (extra != null) {
            throw new InvalidAlgorithmParameterException("Unsupported RSA parameters: " + extra.getClass().getName());
        }
        if (size <= 0) size = DEFAULT_KEY_SIZE;
        if (size < 512 || size > 8192) throw new InvalidAlgorithmParameterException("Unsupported RSA key size: " + size);

        // The device fills these in when unset; so does KeyGenParameterSpec itself on recent SDKs.
        subject = spec.getCertificateSubject() != null ? spec.getCertificateSubject() : new X500Principal("CN=fake");
        serial = spec.getCertificateSerialNumber() != null ? spec.getCertificateSerialNumber() : BigInteger.ONE;
        notBefore = spec.getCertificateNotBefore() != null ? spec.getCertificateNotBefore() : new Date(0L);
        notAfter = spec.getCertificateNotAfter() != null
                ? spec.getCertificateNotAfter()
                : new Date(2461449600000L); // 2048-01-01T00:00:00Z
        if (serial.signum() <= 0) throw new InvalidAlgorithmParameterException("Certificate serial must be positive");
        if (notAfter.before(notBefore)) {
            throw new InvalidAlgorithmParameterException("Certificate notAfter is before notBefore");
        }
        alias = requestedAlias;
        keySize = size;
        publicExponent = exponent;
        this.random = random != null ? random : new SecureRandom();
    }

    @Override
    public KeyPair generateKeyPair() {
        if (alias == null) throw new IllegalStateException("Not initialized with a KeyGenParameterSpec");
        try {
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", otherRsaProvider());
            generator.initialize(new RSAKeyGenParameterSpec(keySize, publicExponent), random);
            final KeyPair pair = generator.generateKeyPair();
            final X509Certificate certificate = SelfSignedCertificate.create(
                    pair, subject, serial, notBefore, notAfter);
            InMemoryKeyStoreSpi.put(alias, pair.getPrivate(), new Certificate[]{certificate});
            // The returned private key is an ordinary software key from another provider, so its
            // material can be read and encoded, unlike on a device, where an AndroidKeyStore
            // private key never leaves the keystore.
            return pair;
        } catch (Exception exception) {
            throw new IllegalStateException("Could not generate the RSA key pair for " + alias, exception);
        }
    }

    /** The first installed provider other than this stand-in that generates RSA pairs. */
    private static Provider otherRsaProvider() throws NoSuchAlgorithmException {
        for (Provider provider : Security.getProviders()) {
            if (provider instanceof AndroidKeyStoreProvider) continue;
            if (AndroidKeyStoreProvider.NAME.equals(provider.getName())) continue;
            if (provider.getService("KeyPairGenerator", "RSA") != null) return provider;
        }
        throw new NoSuchAlgorithmException("No provider besides AndroidKeyStore generates RSA keys");
    }
}

// Stand-in for the device's AndroidKeyStore, used by runs and tests (Robolectric has none).
// The KeyStore "AndroidKeyStore": one in-memory table shared by every KeyStore instance.
package keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.SecretKey;

/**
 * Like the device's store, load(null) is the only load, nothing is ever written to a stream,
 * and no password is needed: getKey(alias, null) and getEntry(alias, null) return the entry.
 */
final class InMemoryKeyStoreSpi extends KeyStoreSpi {
    /** One entry: a secret key, or a private key with its chain, or a trusted certificate. */
    private static final class Stored {
        final Key key;
        final Certificate[] chain;
        final Date created = new Date();

        Stored(Key key, Certificate[] chain) {
            this.key = key;
            this.chain = chain == null ? null : chain.clone();
        }
    }

    /**
     * Unlike the device store, whose keys outlast the app process, this static map starts empty in
     * every class loader, so no run begins with keys already stored.
     */
    private static final Map<String, Stored> ENTRIES = new LinkedHashMap<>();

    /** Called by the generators once a key (and for RSA its certificate) exists. */
    static void put(String alias, Key key, Certificate[] chain) {
        synchronized (ENTRIES) {
            ENTRIES.put(alias, new Stored(key, chain));
        }
    }

    private static Stored get(String alias) {
        if (alias == null) return null;
        synchronized (ENTRIES) {
            return ENTRIES.get(alias);
        }
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) {
        if (stream != null) throw new IllegalArgumentException("AndroidKeyStore loads only from null");
    }

    @Override
    public void engineLoad(KeyStore.LoadStoreParameter param) {
        if (param != null) throw new IllegalArgumentException("AndroidKeyStore loads only from null");
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
        throw new UnsupportedOperationException("AndroidKeyStore cannot be stored");
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
        final Stored stored = get(alias);
        return stored == null ? null : stored.key;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        final Stored stored = get(alias);
        return stored == null || stored.key == null || stored.chain == null ? null : stored.chain.clone();
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        final Stored stored = get(alias);
        return stored == null || stored.chain == null || stored.chain.length == 0 ? null : stored.chain[0];
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        final Stored stored = get(alias);
        return stored == null ? null : new Date(stored.created.getTime());
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
            throws KeyStoreException {
        if (alias == null || key == null) throw new KeyStoreException("alias and key are required");
        if (key instanceof PrivateKey && (chain == null || chain.length == 0)) {
            throw new KeyStoreException("A private key needs a certificate chain");
        }
        put(alias, key, key instanceof PrivateKey ? chain : null);
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("Encoded keys are not supported");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        if (alias == null || cert == null) throw new KeyStoreException("alias and certificate are required");
        final Stored stored = get(alias);
        if (stored != null && stored.key != null) throw new KeyStoreException("Alias holds a key: " + alias);
        put(alias, null, new Certificate[]{cert});
    }

    @Override
    public void engineDeleteEntry(String alias) {
        if (alias == null) return;
        synchronized (ENTRIES) {
            ENTRIES.remove(alias);
        }
    }

    @Override
    public Enumeration<String> engineAliases() {
        synchronized (ENTRIES) {
            return Collections.enumeration(new java.util.ArrayList<>(ENTRIES.keySet()));
        }
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return get(alias) != null;
    }

    @Override
    public int engineSize() {
        synchronized (ENTRIES) {
            return ENTRIES.size();
        }
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        final Stored stored = get(alias);
        return stored != null && stored.key != null;
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        final Stored stored = get(alias);
        return stored != null && stored.key == null;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        if (cert == null) return null;
        synchronized (ENTRIES) {
            for (Map.Entry<String, Stored> entry : ENTRIES.entrySet()) {
                final Certificate[] chain = entry.getValue().chain;
                if (chain != null && chain.length > 0 && cert.equals(chain[0])) return entry.getKey();
            }
        }
        return null;
    }

    /** Unlike the JDK default, no password is needed for a key entry (as on the device). */
    @Override
    public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection)
            throws UnrecoverableEntryException {
        final Stored stored = get(alias);
        if (stored == null) return null;
        if (stored.key == null) return new KeyStore.TrustedCertificateEntry(stored.chain[0]);
        if (stored.key instanceof SecretKey) return new KeyStore.SecretKeyEntry((SecretKey) stored.key);
        if (stored.key instanceof PrivateKey) {
            return new KeyStore.PrivateKeyEntry((PrivateKey) stored.key, stored.chain.clone());
        }
        throw new UnrecoverableEntryException("Unknown entry kind under " + alias);
    }
}

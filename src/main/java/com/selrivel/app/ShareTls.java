/*
 * Sets up both ends of a TLS link for local sharing. The constructor makes a fresh RSA key pair
 * with a one-day self-signed certificate in the Android keystore, exposes the certificate's
 * SHA-256 digest as pin, and builds a server-side SSLContext that presents only that key; close()
 * deletes the key entry afterwards. The static connect() opens a client socket to a parsed
 * endpoint and accepts the server only if its single certificate matches the endpoint's pin, so a
 * client succeeds only against the holder of the key whose pin it was given.
 */
package com.selrivel.app;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.UUID;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

final class ShareTls {
    /**
     * A random suffix gives each instance its own keystore entry, so separate instances never
     * share a key; close() removes it.
     */
    final String alias = "prince-share-" + UUID.randomUUID();
    final String pin;
    final SSLContext context;

    ShareTls() throws Exception {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_RSA,
                "AndroidKeyStore"
        );
        // The certificate is valid from one minute before creation until 86400000 ms, that is 24
        // hours, after it.
        generator.initialize(new KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY
        )
                .setKeySize(2048)
                .setDigests(KeyProperties.DIGEST_NONE, KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                .setSignaturePaddings(
                        KeyProperties.SIGNATURE_PADDING_RSA_PKCS1,
                        KeyProperties.SIGNATURE_PADDING_RSA_PSS
                )
                .setCertificateSubject(new X500Principal("CN=Prince Ultra local sharing"))
                .setCertificateSerialNumber(BigInteger.ONE)
                .setCertificateNotBefore(new Date(System.currentTimeMillis() - 60_000))
                .setCertificateNotAfter(new Date(System.currentTimeMillis() + 86_400_000))
                .build());
        generator.generateKeyPair();
        final KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // pin is the SHA-256 hex of the certificate's DER encoding, the value connect() compares
        // against on the other side.
        pin = ShareEndpoint.digest(store.getCertificate(alias).getEncoded());
        final PrivateKey key = (PrivateKey) store.getKey(alias, null);
        final X509Certificate[] chain = {(X509Certificate) store.getCertificate(alias)};
        // Answers only RSA server requests, with this instance's alias; the client methods return
        // null, so this context can present the key only when acting as a TLS server.
        final X509ExtendedKeyManager keyManager = new X509ExtendedKeyManager() {
            @Override public String[] getClientAliases(String type, Principal[] issuers) { return null; }
            @Override public String chooseClientAlias(String[] types, Principal[] issuers, Socket socket) { return null; }
            @Override public String[] getServerAliases(String type, Principal[] issuers) {
                return "RSA".equals(type) ? new String[]{alias} : null;
            }
            @Override public String chooseServerAlias(String type, Principal[] issuers, Socket socket) {
                return "RSA".equals(type) ? alias : null;
            }
            @Override public String chooseEngineServerAlias(String type, Principal[] issuers, SSLEngine engine) {
                return "RSA".equals(type) ? alias : null;
            }
            @Override public X509Certificate[] getCertificateChain(String requested) {
                // Returns a copy, so a caller changing the array cannot alter the chain this
                // manager hands out.
                return alias.equals(requested) ? chain.clone() : null;
            }
            @Override public PrivateKey getPrivateKey(String requested) {
                return alias.equals(requested) ? key : null;
            }
        };
        context = SSLContext.getInstance("TLS");
        // Null trust managers select the platform default; only the key manager above decides what
        // this side presents.
        context.init(new KeyManager[]{keyManager}, null, new SecureRandom());
    }

    /**
     * Deletes the keystore entry; failures are swallowed, so a second call, or one after the entry
     * is gone, raises nothing.
     */
    void close() {
        try {
            final KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            store.deleteEntry(alias);
        } catch (Exception ignored) {}
    }

    static SSLSocket connect(ShareEndpoint endpoint) throws Exception {
        // Trusts only a single server certificate whose SHA-256 digest equals the paired pin.
        final X509TrustManager trust = new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String auth) throws CertificateException {
                // This trust manager is used only on the client side, so any request to check a
                // client certificate is refused.
                throw new CertificateException("Unexpected client certificate");
            }
            @Override public void checkServerTrusted(X509Certificate[] chain, String auth) throws CertificateException {
                // The chain must hold exactly one certificate whose digest equals endpoint.pin;
                // any failure, encoding errors included, becomes the same CertificateException,
                // which aborts the handshake.
                try {
                    if (chain.length != 1
                            || !ShareEndpoint.matches(endpoint.pin, ShareEndpoint.digest(chain[0].getEncoded()))) {
                        throw new GeneralSecurityException("Pin mismatch");
                    }
                } catch (Exception exception) {
                    throw new CertificateException("Pairing identity mismatch");
                }
            }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{trust}, new SecureRandom());
        final SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket();
        try {
            // Connecting waits up to 6000 ms and later reads time out after 6000 ms; the handshake
            // is started here, so the pin is checked before the socket is returned.
            socket.connect(new InetSocketAddress(endpoint.host, endpoint.port), 6000);
            socket.setSoTimeout(6000);
            socket.startHandshake();
            return socket;
        } catch (Exception exception) {
            // Closing on any failure keeps a half-open socket from leaking before the exception is
            // rethrown.
            socket.close();
            throw exception;
        }
    }
}

package panel;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The stub panel's TLS material: a self-signed certificate made once with the JDK's keytool under
 * target/stub-panel/ (relative to the working directory), and a trust store holding the JDK's
 * default authorities plus that certificate, which this JVM is then told to use.
 */
final class StubTls {
    static final String ALIAS = "stub-panel";
    /** Subject alternative names of the certificate; a change here makes start() regenerate it. */
    static final String SAN = "ip:127.0.0.1,dns:localhost,dns:" + String.join(",dns:", OutsideServices.HOSTS);
    private static final char[] PASSWORD = "stub-panel".toCharArray();

    private StubTls() {}

    static Path directory() { return Path.of("target", "stub-panel").toAbsolutePath(); }

    /**
     * Returns the key store with the server key, generating it when it is missing, unreadable,
     * about to expire, or made for other names. A file lock keeps parallel JVMs (forked test
     * runs) from generating it twice at once.
     */
    static KeyStore serverKeys() throws Exception {
        Path dir = directory();
        Files.createDirectories(dir);
        Path store = dir.resolve("panel.p12"), names = dir.resolve("panel.san");
        try (FileChannel lockFile = FileChannel.open(dir.resolve(".lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileLock ignored = lockFile.lock()) {
            KeyStore existing = usable(store, names);
            if (existing != null) return existing;
            Path fresh = dir.resolve("panel.p12.new");
            Files.deleteIfExists(fresh);
            keytool("-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=127.0.0.1, OU=Stub panel, O=Tests",
                    "-ext", "SAN=" + SAN,
                    "-storetype", "PKCS12", "-keystore", fresh.toString(),
                    "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD), "-noprompt");
            Files.move(fresh, store, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            Files.writeString(names, SAN, StandardCharsets.UTF_8);
            KeyStore made = usable(store, names);
            if (made == null) throw new IllegalStateException("keytool did not produce a usable key store: " + store);
            return made;
        }
    }

    private static KeyStore usable(Path store, Path names) {
        try {
            if (!Files.isRegularFile(store) || !Files.isRegularFile(names)) return null;
            if (!SAN.equals(Files.readString(names, StandardCharsets.UTF_8).trim())) return null;
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(store)) { keys.load(in, PASSWORD); }
            if (!keys.isKeyEntry(ALIAS)) return null;
            X509Certificate cert = (X509Certificate) keys.getCertificate(ALIAS);
            // Still valid a day from now, so a long run does not cross the end date.
            cert.checkValidity(new java.util.Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1)));
            return keys;
        } catch (Exception unusable) {
            return null;
        }
    }

    private static void keytool(String... arguments) throws Exception {
        Path tool = Path.of(System.getProperty("java.home"), "bin", "keytool");
        List<String> command = new ArrayList<>();
        command.add(Files.isExecutable(tool) ? tool.toString() : "keytool");
        command.addAll(List.of(arguments));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getOutputStream().close();
        String output;
        try (InputStream in = process.getInputStream()) { output = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
        if (!process.waitFor(60, TimeUnit.SECONDS)) { process.destroyForcibly(); throw new IllegalStateException("keytool timed out"); }
        if (process.exitValue() != 0) throw new IllegalStateException("keytool failed (" + process.exitValue() + "): " + output);
    }

    static SSLContext serverContext(KeyStore keys) throws Exception {
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    /**
     * Makes this JVM trust the JDK's default authorities plus the stub certificate: writes them
     * to target/stub-panel/truststore.p12, points javax.net.ssl.trustStore at it, and installs a
     * default SSLContext and HttpsURLConnection socket factory built from the same store.
     */
    static synchronized void trust(KeyStore keys) throws Exception {
        Certificate stub = keys.getCertificate(ALIAS);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, PASSWORD);
        TrustManagerFactory defaults = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        defaults.init((KeyStore) null);
        int index = 0;
        for (TrustManager manager : defaults.getTrustManagers()) {
            if (!(manager instanceof X509TrustManager)) continue;
            for (X509Certificate authority : ((X509TrustManager) manager).getAcceptedIssuers()) {
                // A store written by an earlier start already holds the stub certificate.
                if (authority.equals(stub)) continue;
                trusted.setCertificateEntry("jdk-" + index++, authority);
            }
        }
        trusted.setCertificateEntry(ALIAS, stub);

        Path dir = directory();
        Path file = dir.resolve("truststore.p12");
        Path fresh = Files.createTempFile(dir, "truststore", ".p12");
        try (OutputStream out = Files.newOutputStream(fresh)) { trusted.store(out, PASSWORD); }
        Files.move(fresh, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        System.setProperty("javax.net.ssl.trustStore", file.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, factory.getTrustManagers(), null);
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }
}

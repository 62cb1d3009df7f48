// Stand-in for the device's AndroidKeyStore, used by runs and tests (Robolectric has none).
// Builds the self-signed certificate the device's keystore attaches to a generated key pair.
package keystore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.security.auth.x500.X500Principal;

/**
 * A minimal DER encoder for an X.509 v1 certificate (RFC 5280 with only the basic fields),
 * issuer = subject, signed SHA256withRSA by the pair's own private key, then parsed back with
 * CertificateFactory "X.509" so callers get an ordinary X509Certificate.
 */
final class SelfSignedCertificate {
    /** sha256WithRSAEncryption, 1.2.840.113549.1.1.11. */
    private static final byte[] SHA256_WITH_RSA_OID = {
            0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x0b
    };

    private SelfSignedCertificate() {}

    static X509Certificate create(KeyPair pair, X500Principal subject, BigInteger serial,
                                  Date notBefore, Date notAfter) throws Exception {
        if (!"RSA".equals(pair.getPublic().getAlgorithm())) {
            throw new IllegalArgumentException("Only RSA keys are supported: " + pair.getPublic().getAlgorithm());
        }
        final byte[] algorithm = sequence(tlv(0x06, SHA256_WITH_RSA_OID), tlv(0x05, new byte[0]));
        final byte[] name = subject.getEncoded();
        final byte[] tbs = sequence(
                tlv(0x02, serial.toByteArray()),
                algorithm,
                name,
                sequence(time(notBefore), time(notAfter)),
                name,
                pair.getPublic().getEncoded()); // already a DER SubjectPublicKeyInfo

        final Signature signer = signature();
        signer.initSign(pair.getPrivate());
        signer.update(tbs);
        final byte[] signed = signer.sign();
        final byte[] bits = new byte[signed.length + 1]; // leading 0: no unused bits
        System.arraycopy(signed, 0, bits, 1, signed.length);

        final byte[] der = sequence(tbs, algorithm, tlv(0x03, bits));
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
    }

    private static Signature signature() throws Exception {
        for (Provider provider : Security.getProviders()) {
            if (provider instanceof AndroidKeyStoreProvider) continue;
            if (provider.getService("Signature", "SHA256withRSA") != null) {
                try {
                    return Signature.getInstance("SHA256withRSA", provider);
                } catch (Exception ignored) {
                    // try the next one
                }
            }
        }
        return Signature.getInstance("SHA256withRSA");
    }

    /** UTCTime for 1950-2049, GeneralizedTime otherwise (RFC 5280 4.1.2.5), whole seconds, UTC. */
    private static byte[] time(Date date) {
        final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ROOT);
        calendar.setTime(date);
        final int year = calendar.get(Calendar.YEAR);
        final boolean utc = year >= 1950 && year < 2050;
        final SimpleDateFormat format = new SimpleDateFormat(utc ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return tlv(utc ? 0x17 : 0x18, format.format(date).getBytes(StandardCharsets.US_ASCII));
    }

    private static byte[] sequence(byte[]... parts) {
        final ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] part : parts) content.write(part, 0, part.length);
        return tlv(0x30, content.toByteArray());
    }

    private static byte[] tlv(int tag, byte[] value) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        final int length = value.length;
        if (length < 0x80) {
            out.write(length);
        } else {
            int bytes = 0;
            for (int rest = length; rest > 0; rest >>>= 8) bytes++;
            out.write(0x80 | bytes);
            for (int shift = (bytes - 1) * 8; shift >= 0; shift -= 8) out.write((length >>> shift) & 0xff);
        }
        out.write(value, 0, value.length);
        return out.toByteArray();
    }
}

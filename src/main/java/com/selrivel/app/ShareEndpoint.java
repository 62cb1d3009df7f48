/*
 * Turns a pairing link into the host, port, token and certificate pin of a peer on a private IPv4
 * network, and provides the SHA-256 hex digest and constant-time comparison used to pin that
 * peer's certificate.
 */
package com.selrivel.app;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

final class ShareEndpoint {
    final String host;
    final int port;
    final String token;
    final String pin;

    private ShareEndpoint(String host, int port, String token, String pin) {
        this.host = host;
        this.port = port;
        this.token = token;
        this.pin = pin;
    }

    static boolean privateHost(String host) {
        if (host == null) return false;
        final String[] parts = host.split("\\.", -1);
        if (parts.length != 4) return false;
        final int[] values = new int[4];
        for (int index = 0; index < 4; index++) {
            if (!parts[index].matches("0|[1-9][0-9]{0,2}")) return false;
            values[index] = Integer.parseInt(parts[index]);
            if (values[index] > 255) return false;
        }
        return values[0] == 10
                || values[0] == 172 && values[1] >= 16 && values[1] <= 31
                || values[0] == 192 && values[1] == 168;
    }

    static ShareEndpoint parse(String value) throws Exception {
        if (value == null || value.length() > 350) {
            throw new IllegalArgumentException("Invalid pairing code");
        }
        final URI uri = new URI(value);
        // Besides the scheme and a private host, the port must be 1024 to 65535 and the path
        // exactly /pair, with no user info or fragment.
        if (!"valvibex-share".equals(uri.getScheme())
                || !privateHost(uri.getHost())
                || uri.getPort() < 1024
                || uri.getPort() > 65535
                || uri.getUserInfo() != null
                || uri.getFragment() != null
                || !"/pair".equals(uri.getPath())) {
            throw new IllegalArgumentException("Invalid pairing address");
        }
        final String query = uri.getRawQuery();
        if (query == null
                || !query.matches("token=[0-9a-f]{32}&pin=[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Invalid pairing identity");
        }
        // The regex fixes the layout: "token=" is 6 characters and the token 32, giving 6 to 38;
        // "&pin=" adds 5, so the pin starts at 43.
        return new ShareEndpoint(uri.getHost(), uri.getPort(), query.substring(6, 38), query.substring(43));
    }

    /**
     * Returns 64 lowercase hex characters, the same form the pin regex in parse requires.
     */
    static String digest(byte[] der) throws Exception {
        final byte[] hash = MessageDigest.getInstance("SHA-256").digest(der);
        final StringBuilder out = new StringBuilder();
        for (byte item : hash) out.append(String.format(Locale.ROOT, "%02x", item & 255));
        return out.toString();
    }

    /**
     * Null on either side is a mismatch; MessageDigest.isEqual compares without stopping at the
     * first differing byte.
     */
    static boolean matches(String expected, String actual) {
        return expected != null && actual != null && MessageDigest.isEqual(
                expected.getBytes(StandardCharsets.US_ASCII),
                actual.getBytes(StandardCharsets.US_ASCII)
        );
    }
}

/*
 * Builds per-account preference keys and normalizes background image links. Accounts are hashed
 * with SHA-256 into hex, so the keys do not contain the raw account; gallery keys add a kids or
 * full mode and a kind. image accepts only TMDB image paths and rewrites them to one HTTPS w780
 * form, looking once into query parameters for a wrapped link. add and mix use it to build lists
 * without duplicates, capped at MAX_IMAGES.
 */
package com.selrivel.app;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

final class CustomerBackgroundPolicy {
    static final long ROTATE_MS = 18000L;
    static final int MAX_IMAGES = 8;

    /**
     * Produces "customer-tmdb:" followed by 64 lowercase hex characters; the checked exception
     * from the algorithm lookup is rethrown unchecked.
     */
    static String preferenceKey(String account) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(account.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder("customer-tmdb:");
            for (byte value : digest) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return out.toString();
        } catch (Exception error) {
            throw new IllegalStateException("Account scope unavailable", error);
        }
    }

    static String galleryKey(String account, boolean kidsMode, String kind) {
        if (!"movie".equals(kind) && !"series".equals(kind))
            throw new IllegalArgumentException("Background kind");
        // For example, kids mode with kind "series" gives "<preference key>:kids:series"; any
        // other kind throws above.
        return preferenceKey(account) + ":" + (kidsMode ? "kids:" : "full:") + kind;
    }

    static String image(String value) { return image(value, true); }

    private static String image(String value, boolean decodeNested) {
        // Null or overlong input, and any parse or decode failure caught below, returns an empty
        // string.
        if (value == null || value.length() > 4096) return "";
        try {
            URI uri = new URI(value.trim());
            String host = uri.getHost(), path = uri.getPath();
            if (uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443) &&
                ("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme())) &&
                ("image.tmdb.org".equalsIgnoreCase(host) || "www.themoviedb.org".equalsIgnoreCase(host)) &&
                path != null && path.matches("/t/p/[\\w_-]+/[\\w.-]+\\.(?i:jpg|png|webp)")) {
                return "https://image.tmdb.org/t/p/w780/" + path.substring(path.lastIndexOf('/') + 1);
            }
            // Look one level deep for an image URL carried in a query parameter, plain or URL-safe Base64
            if (decodeNested && uri.getRawQuery() != null) {
                for (String item : uri.getRawQuery().split("&")) {
                    int separator = item.indexOf('=');
                    if (separator < 0) continue;
                    // Inner calls pass false, so only one level of wrapping is searched; the value
                    // is tried URL-decoded first, then as URL-safe Base64.
                    String inner = image(URLDecoder.decode(item.substring(separator + 1), "UTF-8"), false);
                    if (inner.isEmpty()) {
                        try {
                            inner = image(new String(Base64.getUrlDecoder().decode(URLDecoder.decode(
                                    item.substring(separator + 1), "UTF-8")), StandardCharsets.UTF_8), false);
                        } catch (IllegalArgumentException ignored) {}
                    }
                    // The first parameter that yields an image wins.
                    if (!inner.isEmpty()) return inner;
                }
            }
        } catch (Exception ignored) {}
        return "";
    }

    static void add(List<String> target, String value) {
        String clean = image(value);
        // Skips rejected links, duplicates after normalization, and anything past the cap.
        if (!clean.isEmpty() && target.size() < MAX_IMAGES && !target.contains(clean)) target.add(clean);
    }

    static List<String> mix(List<String> movies, List<String> series) {
        List<String> mixed = new ArrayList<>();
        // Alternates a movie and a series at each index: movies [m0, m1] with series [s0] gives
        // m0, s0, m1. Only indexes 0 to 7 are read, even when earlier entries were rejected.
        for (int i = 0; i < MAX_IMAGES && mixed.size() < MAX_IMAGES; i++) {
            if (i < movies.size()) add(mixed, movies.get(i));
            if (i < series.size()) add(mixed, series.get(i));
        }
        return mixed;
    }
}

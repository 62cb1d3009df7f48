/*
 * Restricts navigation to HTTPS URLs on a fixed set of YouTube and consent hosts, builds search
 * and embed URLs, and extracts 11-character video IDs. videoId checks allowed first, then reads an
 * embed path or a watch query, and both it and embed rely on validId's pattern.
 */
package com.selrivel.app;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

final class YouTubeNavigation {
    static final String HOME = "https://m.youtube.com/";

    static boolean allowed(String value) {
        try {
            URI uri = new URI(value);
            String host = uri.getHost();
            // A port of -1 means the URL names no port, so only an absent port or 443 passes.
            boolean port = uri.getPort() == -1 || uri.getPort() == 443;
            boolean host_ok = host != null && (host.equalsIgnoreCase("youtube.com") || host.equalsIgnoreCase("www.youtube.com") || host.equalsIgnoreCase("m.youtube.com") || host.equalsIgnoreCase("consent.youtube.com") || host.equalsIgnoreCase("consent.google.com") || host.equalsIgnoreCase("www.youtube-nocookie.com"));
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getRawUserInfo() == null && port && host_ok;
        } catch (Exception error) {
            return false;
        }
    }

    static String search(String query) {
        try {
            // The query is trimmed and form-encoded, so " cat videos " becomes "cat+videos"; a
            // null query throws NullPointerException.
            return "https://m.youtube.com/results?search_query=" + URLEncoder.encode(query.trim(), "UTF-8");
        } catch (UnsupportedEncodingException error) {
            throw new IllegalStateException(error);
        }
    }

    static String videoId(String value) {
        if (!allowed(value)) return null;
        try {
            URI uri = new URI(value);
            String path = uri.getPath();
            // "/embed/" is seven characters, so substring(7) leaves whatever follows it.
            if (path != null && path.startsWith("/embed/")) return validId(path.substring(7));
            if ("/watch".equals(path) && uri.getRawQuery() != null) {
                // The first "v=" parameter wins, taken from the raw query, so "t=5&v=abcdefghijk"
                // yields "abcdefghijk".
                for (String part : uri.getRawQuery().split("&")) if (part.startsWith("v=")) return validId(part.substring(2));
            }
        } catch (Exception error) {}
        return null;
    }

    private static String validId(String value) {
        // Exactly 11 letters, digits, underscores or hyphens; anything else gives null.
        return value.matches("[A-Za-z0-9_-]{11}") ? value : null;
    }

    static String embed(String id) {
        if (validId(id) == null) throw new IllegalArgumentException("Invalid YouTube video ID");
        return "https://www.youtube.com/embed/" + id + "?playsinline=1&fs=1&rel=0";
    }
}

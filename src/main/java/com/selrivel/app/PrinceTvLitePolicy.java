/*
 * Decides which pages the TV Lite web mode may load and builds the user-agent string it presents.
 * allowedPage only accepts HTTPS URLs on the default or 443 port, with no user info, whose host is
 * youtube.com, a subdomain of it, or one of two Google sign-in and consent hosts. userAgent keeps
 * the embedding Chromium's version number but wraps it in a fixed Android TV browser string.
 */
package com.selrivel.app;

import android.net.Uri;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PrinceTvLitePolicy {
    private PrinceTvLitePolicy() {
    }

    public static final String PROFILE = "prince_tv_lite_local_trial";
    public static final String MODE = "tv_lite_local_trial";
    public static final String HOME = "https://www.youtube.com/tv";
    public static final String LABEL = "YouTube TV Lite";

    public static boolean allowedPage(String pageUrl) {
        if (pageUrl == null) return false;
        Uri uri = Uri.parse(pageUrl);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (!"https".equalsIgnoreCase(scheme)
                || host == null
                || uri.getUserInfo() != null
                || (uri.getPort() != -1 && uri.getPort() != 443)) return false;
        host = host.toLowerCase(Locale.ROOT);
        // The host is lower-cased first, so matching ignores case. The leading dot in the suffix
        // test means "m.youtube.com" is accepted but "notyoutube.com" is not.
        return host.equals("youtube.com")
                || host.endsWith(".youtube.com")
                || host.equals("accounts.google.com")
                || host.equals("consent.google.com");
    }

    public static String userAgent(String chromiumUserAgent) {
        // Takes the first "Chrome/x.y.z" version in the given string. A null or non-matching input
        // falls back to the fixed version below.
        Matcher matcher = Pattern.compile("Chrome/([0-9.]+)").matcher(
                chromiumUserAgent == null ? "" : chromiumUserAgent);
        String version = matcher.find() ? matcher.group(1) : "108.0.5359.0";
        return "Mozilla/5.0 (Linux; Android TV) AppleWebKit/537.36 "
                + "(KHTML, like Gecko) Cobalt/23.lts.1.0 Chrome/" + version
                + " Safari/537.36";
    }
}

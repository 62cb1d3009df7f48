/*
 * Accepts a URL only when it is https on one of two kids hosts, has no user info and uses port 443
 * or none. Input that cannot be parsed yields false.
 */
package com.selrivel.app;

import java.net.URI;

final class KidsYouTubePolicy {
    static boolean allowed(String url) {
        try {
            URI uri = new URI(url); String host = uri.getHost();
            boolean kidsHost = "www.youtubekids.com".equalsIgnoreCase(host)
                || "youtubekids.com".equalsIgnoreCase(host);
            return "https".equalsIgnoreCase(uri.getScheme()) && kidsHost
                && uri.getRawUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (Exception ignored) { return false; }
    }
}

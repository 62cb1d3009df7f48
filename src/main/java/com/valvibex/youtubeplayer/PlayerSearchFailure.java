/*
 * google() turns a Google error reason and HTTP status into a code by checking reasons in a fixed
 * order. safe() passes a code through only when it is in its list and replaces anything else,
 * including null, with PLAYER_SERVICE_UNAVAILABLE.
 */
package com.valvibex.youtubeplayer;

/** Maps Google/proxy error reasons to a fixed whitelist of safe codes. */
public final class PlayerSearchFailure {
    private PlayerSearchFailure() {}

    /**
     * reason must not be null because of the startsWith call. Order decides overlaps, so
     * quotaExceeded with status 429 yields YOUTUBE_QUOTA_EXCEEDED, not the rate-limit code.
     */
    public static String google(String reason, int status) {
        if ("quotaExceeded".equals(reason) || "dailyLimitExceeded".equals(reason)) {
            return "YOUTUBE_QUOTA_EXCEEDED";
        }
        if ("rateLimitExceeded".equals(reason) || status == 429) {
            return "YOUTUBE_RATE_LIMITED";
        }
        if ("accessNotConfigured".equals(reason) || "SERVICE_DISABLED".equals(reason)) {
            return "YOUTUBE_API_DISABLED";
        }
        if ("keyInvalid".equals(reason) || "API_KEY_INVALID".equals(reason)
                || "API_KEY_EXPIRED".equals(reason)) {
            return "YOUTUBE_API_KEY_INVALID";
        }
        // Matches reasons such as API_KEY_ANDROID_APP_BLOCKED, which become
        // YOUTUBE_API_KEY_RESTRICTED.
        if (reason.startsWith("API_KEY_") && reason.endsWith("_BLOCKED")) {
            return "YOUTUBE_API_KEY_RESTRICTED";
        }
        // Unrecognized reasons fall back on status: an empty reason with 403 gives
        // YOUTUBE_API_KEY_OR_QUOTA_REJECTED, and with 500 gives PLAYER_SERVICE_UNAVAILABLE.
        return status == 403 ? "YOUTUBE_API_KEY_OR_QUOTA_REJECTED"
                : "PLAYER_SERVICE_UNAVAILABLE";
    }

    public static String safe(String code) {
        if (code == null) return "PLAYER_SERVICE_UNAVAILABLE";
        switch (code) {
            case "YOUTUBE_QUOTA_EXCEEDED":
            case "YOUTUBE_SEARCH_QUOTA_GUARD_TRY_LATER":
            case "YOUTUBE_RATE_LIMITED":
            case "YOUTUBE_API_DISABLED":
            case "YOUTUBE_API_KEY_INVALID":
            case "YOUTUBE_API_KEY_RESTRICTED":
            case "YOUTUBE_API_KEY_OR_QUOTA_REJECTED":
            case "YOUTUBE_PLAYER_DISABLED_BY_OWNER":
            case "YOUTUBE_SEARCH_REQUIRES_API_KEY_USE_VIDEO_LINK":
            case "PLAYER_KEY_STORAGE":
            case "PLAYER_NETWORK_UNAVAILABLE":
                return code;
            default:
                return "PLAYER_SERVICE_UNAVAILABLE";
        }
    }
}

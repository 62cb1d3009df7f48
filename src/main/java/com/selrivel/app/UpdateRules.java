/*
 * Decides whether an update offer may be installed and whether a cached offer still matches the
 * current one.
 */
package com.selrivel.app;

import org.json.JSONObject;

final class UpdateRules {
    static final long MAX_SIZE = 300_000_000L;

    static boolean valid(JSONObject offer, int installedCode, String packageName) {
        long size = offer.optLong("size", -1);
        return size > 0 && size <= MAX_SIZE && offer.optInt("code", -1) > installedCode &&
                offer.optString("sha256").matches("[a-fA-F0-9]{64}") &&
                !offer.optString("downloadUrl").isEmpty() &&
                (offer.optString("applicationId").isEmpty() ||
                        packageName.equals(offer.optString("applicationId")));
    }

    static boolean stillApproved(JSONObject current, JSONObject cached) {
        // The defaults differ between the two sides, -1 against -2, so a code or size missing from
        // both never counts as a match; the hash is compared without regard to case.
        return cached != null && current.optInt("code", -1) == cached.optInt("code", -2) &&
                current.optLong("size", -1) == cached.optLong("size", -2) &&
                current.optString("sha256").equalsIgnoreCase(cached.optString("sha256")) &&
                current.optString("version").equals(cached.optString("version"));
    }
}

package com.selrivel.app;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/** Builds the live-TV query parameters for a player context. */
final class PlaybackLiveContext {
    private PlaybackLiveContext() { }

    static String query(JSONObject source, String requestedScope) {
        return query(source == null ? "" : source.optString("id"),
                source == null ? "" : source.optString("type"),
                requestedScope);
    }

    /**
     * The requested scope wins; otherwise it is derived from kind. Only "", "sports" and "matches"
     * are accepted. sectionId is sent only when kind matches the scope ("live" for none). For
     * example, ("42", "sports", "") gives "&sectionId=42&scope=sports".
     */
    static String query(String sectionId, String kind, String requested) {
        String scope = requested.isEmpty() ? "" : requested;
        if (scope.isEmpty()) {
            scope = kind.equals("sports") ? "sports"
                    : (kind.equals("matches") ? "matches" : "");
        }
        if (!scope.isEmpty() && !scope.equals("sports")
                && !scope.equals("matches")) {
            throw new IllegalArgumentException("Unknown live destination");
        }
        boolean selectSection = scope.equals("matches")
                ? kind.equals("matches")
                : (scope.equals("sports")
                ? kind.equals("sports") : kind.equals("live"));
        String section = selectSection && !sectionId.isEmpty()
                ? "&sectionId=" + encode(sectionId) : "";
        return section + (scope.isEmpty() ? "" : "&scope=" + scope);
    }

    private static String encode(String value) {
        try { return URLEncoder.encode(value, "UTF-8"); }
        catch (UnsupportedEncodingException error) {
            // UTF-8 is always supported, so this cannot be reached.
            throw new AssertionError(error);
        }
    }
}

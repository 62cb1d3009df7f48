package com.selrivel.app;

import java.util.List;

/// The recogniser's language for the app's language, and its best usable result.
final class VoiceSearchResults {
    private VoiceSearchResults() {}

    /** Index 0, 1, 2 is Arabic, French, English, the order used by Strings. */
    static String language(int index) {
        return new String[]{"ar", "fr", "en"}[Math.max(0, Math.min(2, index))];
    }

    /** The first non-blank result, trimmed, or "" when there is none. */
    static String first(List<String> results) {
        if (results == null) return "";
        for (String result : results) if (result != null && !result.trim().isEmpty()) return result.trim();
        return "";
    }
}

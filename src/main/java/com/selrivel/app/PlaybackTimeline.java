/*
 * Helpers for the playback timeline: clock text, progress per thousand, the programme event
 * covering a position, and whether a position is worth resuming.
 */
package com.selrivel.app;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class PlaybackTimeline {
    /**
     * Negative times clamp to zero; for example, 3,723,000 ms prints "1:02:03" and 65,000 ms
     * prints "01:05".
     */
    static String clock(long milliseconds) {
        long seconds = Math.max(0, milliseconds) / 1_000;
        if (seconds >= 3_600) {
            return String.format(Locale.ROOT, "%d:%02d:%02d",
                    seconds / 3_600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
    }

    static int progress(long positionMs, long durationMs) {
        if (durationMs <= 0) return 0;
        // For example, 30,000 ms of 120,000 ms gives 250; results are clamped to the range 0 to
        // 1000.
        return (int) Math.max(0, Math.min(1_000, positionMs * 1_000d / durationMs));
    }

    static JSONObject currentEvent(JSONArray programme, long positionMs) {
        if (programme == null) return null;
        for (int index = 0; index < programme.length(); index++) {
            JSONObject event = programme.optJSONObject(index);
            if (event == null) continue;
            // startTs and endTs are in seconds; events with missing or inverted times are skipped,
            // and the first event whose half-open range contains the position is returned.
            long start = event.optLong("startTs") * 1_000L;
            long end = event.optLong("endTs") * 1_000L;
            if (start > 0 && end > start && start <= positionMs && positionMs < end) return event;
        }
        return null;
    }

    static boolean resumable(long positionMs, long durationMs) {
        // A position is resumable from 5 seconds in until the last second, or at any point past 5
        // seconds when the duration is unknown.
        return positionMs >= 5_000L && (durationMs <= 0 || positionMs < durationMs - 1_000L);
    }
}

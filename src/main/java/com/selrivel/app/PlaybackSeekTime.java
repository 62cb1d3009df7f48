/*
 * Converts "H:MM:SS" or "M:SS" text to milliseconds and rejects any result that is not strictly
 * before the duration.
 */
package com.selrivel.app;

final class PlaybackSeekTime {
    static long parse(String value, long durationMs) {
        if (value == null || durationMs <= 0) throw new IllegalArgumentException("Unknown duration");
        // The -1 limit keeps trailing empty parts, so "1:2:" fails the digit check instead of
        // being read as 1:02.
        String[] parts = value.trim().split(":", -1);
        if (parts.length != 2 && parts.length != 3) {
            throw new IllegalArgumentException("Use HH:MM:SS");
        }
        long totalSeconds = 0;
        // Each part must be 1 to 3 digits, and parts after the first must be at most 59; for
        // example, "1:02:03" gives 3723 seconds and "12:30" gives 750 seconds.
        for (int index = 0; index < parts.length; index++) {
            if (!parts[index].matches("[0-9]{1,3}")) {
                throw new IllegalArgumentException("Invalid time");
            }
            int part = Integer.parseInt(parts[index]);
            if (index > 0 && part > 59) throw new IllegalArgumentException("Invalid minute or second");
            totalSeconds = totalSeconds * 60 + part;
        }
        long target = totalSeconds * 1_000L;
        if (target >= durationMs) throw new IllegalArgumentException("Outside the movie");
        return target;
    }

    private PlaybackSeekTime() { }
}

/*
 * Turns repeated seek presses into growing steps and clamps the resulting position to the media.
 */
package com.selrivel.app;

final class SeekAcceleration {
    static final long RESET_MS = 1_500L;
    private static final long BASE_MS = 10_000L;

    private int direction;
    private int level;
    private long last = -1L;

    long next(int requestedDirection, long nowMs) {
        if (requestedDirection != 1 && requestedDirection != -1) {
            throw new IllegalArgumentException("Seek direction");
        }
        boolean rapidContinuation = last >= 0 && nowMs >= last && nowMs - last < RESET_MS
                && requestedDirection == direction;
        // Presses in the same direction less than 1.5 s apart double the step, from 10 s up to 320
        // s at level 5. A direction change, a pause, or a clock going backwards resets the step to
        // 10 s.
        level = rapidContinuation ? Math.min(5, level + 1) : 0;
        direction = requestedDirection;
        last = nowMs;
        return requestedDirection * (BASE_MS << level);
    }

    static long target(long positionMs, long deltaMs, long durationMs) {
        long position = Math.max(0, positionMs) + deltaMs;
        // Stops one second before the end, or at 0 for media shorter than a second. A non-positive
        // duration leaves no upper bound.
        long upper = durationMs > 0 ? Math.max(0, durationMs - 1_000L) : Long.MAX_VALUE;
        return Math.max(0, Math.min(upper, position));
    }
}

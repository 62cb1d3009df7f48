package com.selrivel.app;

final class LiveReconnectPolicy {
    static final long WINDOW_MS = 60_000L;
    static final int LIMIT = 3;
    private long window = -1L;
    private int attempts;

    // Exponential backoff (1s, 2s, 4s) within a 60s window; -1 once the attempts are used up.
    long delay(long now) {
        // The window runs from its first attempt, not the latest; a clock earlier than its start
        // also resets it.
        if (window < 0L || now < window || now - window >= WINDOW_MS) {
            window = now;
            attempts = 0;
        }
        if (attempts >= LIMIT) return -1L;
        return 1000L << attempts++;
    }
}

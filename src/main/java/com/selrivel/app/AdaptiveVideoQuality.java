/*
 * Steps a quality index of 1 or 2 down by one; any other value gives -1.
 */
package com.selrivel.app;

final class AdaptiveVideoQuality {
    static final long WAIT_MS = 10_000L;

    private AdaptiveVideoQuality() {
    }

    static int lower(int quality) {
        if (quality > 0 && quality <= 2) return quality - 1;
        return -1;
    }
}

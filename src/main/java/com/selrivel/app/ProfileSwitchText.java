/*
 * Sets a 7000 ms text cycle: even periods show the identity, odd periods the hint; negative time
 * shows identity.
 */
package com.selrivel.app;

final class ProfileSwitchText {
    static final long PERIOD_MS = 7000L;

    static boolean showHint(long elapsedMs) {
        return elapsedMs >= 0 && (elapsedMs / PERIOD_MS) % 2 == 1;
    }

    static String label(int nativeApiLevel, boolean ultra) {
        return ultra ? "Prince Ultra" : "Prince Kids";
    }
}

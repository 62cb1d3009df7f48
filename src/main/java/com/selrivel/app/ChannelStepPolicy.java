/*
 * Scales a step with key-repeat count and clamps the resulting index into a list.
 */
package com.selrivel.app;

final class ChannelStepPolicy {
    private ChannelStepPolicy() {
    }

    static int steps(boolean increase, int repeatCount) {
        // Repeats 0–4 step 1, 5–11 step 2, and 12 or more step 3.
        int amount = repeatCount >= 12 ? 3 : repeatCount >= 5 ? 2 : 1;
        return increase ? amount : -amount;
    }

    static int target(int current, int step, int count) {
        // An empty list gives -1; current 8, step 3 and count 10 give 9.
        return count < 1 ? -1 : Math.max(0, Math.min(count - 1, current + step));
    }

    static boolean nextForUp(boolean acceleratedRepeat) {
        return acceleratedRepeat;
    }
}

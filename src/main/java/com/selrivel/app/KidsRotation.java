/*
 * Computes the next image index for the gallery rotation.
 */
package com.selrivel.app;

import java.util.Random;

final class KidsRotation {
    static int next(int current, int count, boolean random, Random chooser) {
        if (count <= 1) return 0;
        if (!random || current < 0) return (current + 1) % count;
        // Pick any index except the current one
        int candidate = chooser.nextInt(count - 1);
        // Shifting candidates at or above current skips it: with count 4 and current 1, a draw of
        // 1 gives 2.
        return candidate >= current ? candidate + 1 : candidate;
    }
}

/*
 * Returns the index after shown, wrapping: shown 2 of 3 gives 0; negative gives 0.
 */
package com.selrivel.app;

final class RelaxRotation {
    static int next(int shown, int count) {
        return count < 2 ? 0 : (Math.max(-1, shown) + 1) % count;
    }
}

/*
 * Picks a card size percent from own, legacy or fallback values, kept within 75–200, and scales a
 * base size by it.
 */
package com.selrivel.app;

final class HomeHistoryCardSize {

    static int clamp(int percent) {
        return Math.max(75, Math.min(200, percent));
    }

    static int resolve(int own, int legacy, boolean hasLegacy, int fallback) {
        return clamp(own > 0 ? own : hasLegacy ? legacy : fallback);
    }

    static int dimension(int base, int percent) {
        return Math.max(1, Math.round(base * clamp(percent) / 100f));
    }
}

package com.selrivel.app;

/** Row geometry for the home rails. */
final class HomeRailGeometry {

    static float scale(float value) {
        return Math.max(0.75f, Math.min(2f, value));
    }

    static float width(float value) {
        return 200f * scale(value);
    }

    static float height(float value) {
        return 140f * scale(value);
    }

    /**
     * Snaps the scrolled position to a multiple of the step: rounded up when
     * moving forward, down when moving back, never below zero.
     */
    static int snapDelta(int current, int delta, int step) {
        // Zero delta or a non-positive step is returned unchanged, which also avoids dividing by
        // zero.
        if (delta == 0 || step <= 0) return delta;
        int requested = Math.max(0, current + delta);
        // With current 250, delta -50 and step 120, the target is 120 and the result is -130.
        int target = ((delta > 0
                ? requested + step - 1
                : requested) / step) * step;
        return target - current;
    }

    /** Blank slots needed to fill the last row. */
    static int trailingSpace(int itemCount, int span) {
        if (itemCount <= 0 || span <= 0) return 0;
        // 10 items in rows of 4 need 2 blanks; an exact multiple needs 0.
        return (span - itemCount % span) % span;
    }
}

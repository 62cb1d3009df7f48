/*
 * Sizes a side rail as shares of the screen and pads it so focused items that scale up stay clear.
 */
package com.selrivel.app;

final class TvRailGeometry {
    static int width(int screenWidth) { return Math.max(1, screenWidth * 28 / 100); }
    static int height(int screenHeight) { return Math.max(1, screenHeight * 94 / 100); }
    static int inset(int pageWidth, int pageHeight) {
        return Math.max(1, Math.min(pageWidth, pageHeight) * 3 / 100);
    }
    /**
     * Scale is clamped to 1 to 1.15; extent 300 at 1.1 needs ceil(13.6) = 14, plus the clearance.
     */
    static int focusInset(int maxFocusExtent, float focusScale, int minimumClearance) {
        float scale = Math.max(1f, Math.min(1.15f, focusScale));
        int used = (int) Math.ceil(maxFocusExtent * (scale - 1f) / (2f * scale));
        return Math.max(minimumClearance, used + minimumClearance);
    }
}

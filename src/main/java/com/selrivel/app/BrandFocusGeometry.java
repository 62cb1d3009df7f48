package com.selrivel.app;

/// Density-based sizes for the brand title in the navigation bar.
final class BrandFocusGeometry {
    static final String FOCUS_KIND = "nav";
    /**
     * The larger of 24dp and 2.5% of width: at 1920 px and density 1.5 that is max(36, 48) = 48.
     */
    static int safeLeft(int width, float density) {
        return Math.max(Math.round(24f * density), Math.round(width * .025f));
    }
    static int textWidth(float density) { return Math.round(148f * density); }
    static int horizontalPadding(float density) { return Math.round(8f * density); }
}

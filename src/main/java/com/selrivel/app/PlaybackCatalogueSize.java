/*
 * Clamps and derives poster sizes, grid columns, focus-zoom pivots and focus insets for movie and
 * series catalogue grids.
 */
package com.selrivel.app;

/** Pure sizing helpers for catalogue posters. */
final class PlaybackCatalogueSize {
    private PlaybackCatalogueSize() {}
    static String key(boolean kidsProfile, String type) {
        boolean series = "series".equals(type);
        return kidsProfile ? (series ? "kidsSeriesScale" : "kidsMovieScale") : (series ? "seriesScale" : "movieScale");
    }

    static int scale(int percent) {
        return Math.max(50, Math.min(120, percent));
    }

    static int width(int baseWidth, int percent, int floor) {
        // The percent is clamped to 50–120 and the product divided by 400: base 800 gives 200 at
        // 100% and 100 at 30%; floor sets the minimum.
        return Math.max(floor, baseWidth * scale(percent) / 400);
    }

    static int columns(int contentWidth, int itemWidth, int gap) {
        // Example: content 1000, item 200 and gap 20 give 1020 / 220 = 4 columns, kept within 1 to
        // 8.
        return Math.max(1, Math.min(8, (contentWidth + gap) / (itemWidth + gap)));
    }

    static int posterHeight(int width, int maxHeight) {
        return Math.max(1, Math.min(Math.round(width * 1.4f), Math.round(maxHeight * .7f)));
    }

    static float pivotX(int size, boolean series, boolean vertical, boolean rtl) {
        if (series) return rtl ? size : 0;
        return vertical ? (rtl ? 0 : size) : size / 2f;
    }

    static int focusInset(int width, float focusedScale, int baseInset) {
        // Adds half the width gained at the focus scale, clamped to 1–2: width 200, scale 1.5 and
        // inset 4 give 54.
        return Math.max(0, baseInset) + (int) Math.ceil(Math.max(0, width) * (Math.max(1f, Math.min(2f, focusedScale)) - 1f) / 2f);
    }
}

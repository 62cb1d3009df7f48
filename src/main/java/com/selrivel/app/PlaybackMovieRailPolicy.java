/*
 * Accepts a category id only when it is 1 to 30 ASCII digits; null fails.
 */
package com.selrivel.app;

final class PlaybackMovieRailPolicy {
    static boolean allowedCategory(String categoryId) {
        return categoryId != null && categoryId.matches("[0-9]{1,30}");
    }

    private PlaybackMovieRailPolicy() { }
}

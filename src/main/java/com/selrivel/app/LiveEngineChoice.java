/*
 * Maps a stored engine choice to one of three names, and any unrecognised value, null included,
 * falls back to ExoPlayer.
 */
package com.selrivel.app;

final class LiveEngineChoice {
    static String normalize(String selected) {
        return "VLC".equals(selected) || "External".equals(selected) ? selected : "ExoPlayer";
    }

    private LiveEngineChoice() {}
}

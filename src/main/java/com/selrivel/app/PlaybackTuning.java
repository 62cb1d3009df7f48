/*
 * Maps a mode name to buffer timings: "fast" and "stable" override some values, and any other name
 * becomes "balanced", which uses PlaybackStartupPolicy. The movieNetwork flag is passed wherever
 * the policy expects its remote or movie flag; for example, stable on that network gives a 3,500
 * ms VLC cache.
 */
package com.selrivel.app;

final class PlaybackTuning {
    final String mode;

    PlaybackTuning(String value) {
        mode = "fast".equals(value) || "stable".equals(value) ? value : "balanced";
    }

    int startMs(boolean movieNetwork) {
        return mode.equals("fast") ? 400 : mode.equals("stable") ? 1_500 : PlaybackStartupPolicy.startMs(movieNetwork);
    }

    int rebufferMs() {
        return mode.equals("stable") ? 6_500 : PlaybackStartupPolicy.rebufferMs();
    }

    int minimumMs() {
        return mode.equals("stable") ? 20_000 : mode.equals("fast") ? 12_000 : PlaybackStartupPolicy.minimumMs();
    }

    int maximumMs(boolean movieNetwork) {
        // Only stable mode on a movie network overrides the maximum, at 45,000 ms; every other
        // case takes the policy value.
        return mode.equals("stable") && movieNetwork ? 45_000 : PlaybackStartupPolicy.maximumMs(movieNetwork);
    }

    int vlcMs(boolean movieNetwork) {
        return mode.equals("stable") ? movieNetwork ? 3_500 : 1_800
                : mode.equals("fast") ? movieNetwork ? 1_500 : 700
                : PlaybackStartupPolicy.vlcCacheMs(movieNetwork);
    }
}

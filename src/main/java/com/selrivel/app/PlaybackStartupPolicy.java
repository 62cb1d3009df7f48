/*
 * Fixed buffering defaults in milliseconds: remote playlists get a shorter start and a longer VLC
 * cache, movies get a 30-second maximum, and the byte target is 32 MiB.
 */
package com.selrivel.app;

final class PlaybackStartupPolicy {
    static int startMs(boolean remotePlaylist) {
        return remotePlaylist ? 500 : 600;
    }
    static int rebufferMs() { return 4_000; }
    static int minimumMs() { return 15_000; }
    static int maximumMs() { return 60_000; }
    static int maximumMs(boolean movie) {
        return movie ? 30_000 : maximumMs();
    }
    static int targetBufferBytes() { return 32 * 1024 * 1024; }
    static int vlcCacheMs(boolean remotePlaylist) {
        return remotePlaylist ? 2_000 : 1_000;
    }

    private PlaybackStartupPolicy() { }
}

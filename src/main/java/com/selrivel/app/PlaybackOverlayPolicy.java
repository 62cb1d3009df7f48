/*
 * Holds the playback overlay's idle interval, 4000 milliseconds, as a shared constant.
 */
package com.selrivel.app;

final class PlaybackOverlayPolicy {
    static final long IDLE_MS = 4000L;

    private PlaybackOverlayPolicy() { }
}

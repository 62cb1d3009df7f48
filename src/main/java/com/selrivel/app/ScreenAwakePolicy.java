/*
 * Keeps the screen on only while playback is running and visible.
 */
package com.selrivel.app;

final class ScreenAwakePolicy {
    private ScreenAwakePolicy() {}

    static boolean keepAwake(boolean playerPlaying, boolean visible) {
        return playerPlaying && visible;
    }
}

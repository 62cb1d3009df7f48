/*
 * Delegates opening YouTube from the main activity to NativeYouTube.open.
 */
package com.selrivel.app;

final class YouTubeShortcut {
    static void open(MainActivity activity) {
        NativeYouTube.open(activity);
    }
}

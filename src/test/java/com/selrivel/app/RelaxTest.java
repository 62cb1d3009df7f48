/*
 * Tests for the RELEX screen, opened from the YouTube player home. They page through photos,
 * switch to videos, and change the quality. The visible labels and the media URI that the
 * PlayerView's player holds confirm each step. `panel()` first brings back the control panel if it
 * has hidden itself.
 */
package com.selrivel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RelaxTest {
    /**
     * This is a breadth-first search from the window's decor view that stops when the head of the
     * queue is a PlayerView. It expects a video to be on screen with a current media item.
     */
    static String playing(AppDriver app) {
        java.util.ArrayDeque<android.view.View> views = new java.util.ArrayDeque<>(java.util.List.of(app.activity.getWindow().getDecorView()));
        while (!(views.peek() instanceof androidx.media3.ui.PlayerView)) {
            android.view.View view = views.poll();
            if (view instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) views.add(((android.view.ViewGroup) view).getChildAt(i));
        }
        // The full URI string is returned so it can be compared with the stub panel's base URL
        // plus the media path.
        return ((androidx.media3.ui.PlayerView) views.peek()).getPlayer().getCurrentMediaItem().localConfiguration.uri.toString();
    }

    /** The control panel hides after a few idle seconds; any arrow key brings it back. */
    static void panel(AppDriver app) { if (!app.texts().contains("Hide")) app.press("DPAD_UP"); }

    @Test public void photosAndVideosFromTheBrandWithTheControlPanelAndQuality() {
        AppDriver app = YouTubePlayerTest.home();
        app.click("RELEX");
        assertTrue(app.texts().toString(), app.texts().containsAll(java.util.List.of("RELEX · Forest", "FHD · Stub studio")));
        app.click("FHD · 1920×1080");
        assertTrue(app.texts().toString(), app.texts().containsAll(java.util.List.of("4K · 3840×2160", "4K · Stub studio")));
        panel(app);
        app.click("Next");
        assertTrue(app.texts().toString(), app.texts().contains("RELEX · Sea"));
        panel(app);
        app.click("Videos");
        assertTrue(app.texts().toString(), app.texts().containsAll(java.util.List.of("RELEX · Rain", "FHD · 1080p")));
        // Videos start at FHD, which plays `rain-fhd.mp4` from the panel's relax API.
        assertEquals(AppDriver.panel().url() + "api/relax/rain-fhd.mp4", playing(app));
        panel(app);
        app.click("FHD · 1080p");
        assertTrue(app.texts().toString(), app.texts().contains("4K · 2160p"));
        // Switching from FHD to 4K replaces the media item with `rain-uhd.mp4`, so the quality
        // control changes the stream itself and not only its label.
        assertEquals(AppDriver.panel().url() + "api/relax/rain-uhd.mp4", playing(app));
        panel(app);
        app.click("Hide");
        // Once hidden, the panel's buttons such as Next are no longer among the visible texts.
        assertTrue(app.texts().toString(), !app.texts().contains("Next"));
    }
}

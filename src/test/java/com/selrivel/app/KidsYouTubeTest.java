/*
 * Walks the kids side of YouTube, starting from YouTubePlayerTest.home. The test sets up the kids
 * profile without a PIN, filters suggestions by topic, opens the kids player from the intent the
 * app started, and checks that the player's list is limited and has no like or dislike. The
 * finally block resets the kids profile on the panel whatever the outcome, because later tests
 * expect it not set up.
 */
package com.selrivel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.valvibex.youtubeplayer.KidsPlayerActivity;

@RunWith(RobolectricTestRunner.class)
public class KidsYouTubeTest {
    @Test public void kidsSuggestionsTopicsPlayerAndLibrary() throws Exception {
        AppDriver app = YouTubePlayerTest.home();
        try {
            // The viewer's kids profile is not set up yet: set it up without a PIN.
            NativeProfiles.enter(app.activity, true, () -> { app.activity.activeSection = null; app.activity.openHome(); });
            app.settle();
            app.click("No PIN");
            app.settle(2500);
            while (app.dialog() != null) app.press("BACK");
            app.click("YouTube Kids");
            app.settle(1500);
            List<String> shown = app.texts();
            assertTrue(shown.toString(), shown.containsAll(List.of("Cartoons", "Songs", "Science", "Friendly robot cartoon", "Cartoon cats in the garden")));
            app.click("Songs");
            shown = app.texts();
            // Picking a topic replaces the suggestions: song titles appear and the cartoon title
            // goes away.
            assertTrue(shown.toString(), shown.containsAll(List.of("Alphabet song", "Nursery rhymes together")) && !shown.contains("Friendly robot cartoon"));
            app.click("Alphabet song");
            // Robolectric records the started activity instead of running it, so the player is
            // built by hand from that intent.
            Intent intent = shadowOf(app.activity).getNextStartedActivity();
            KidsPlayerActivity player = Robolectric.buildActivity(KidsPlayerActivity.class, intent).setup().get();
            app.settle(1500);
            List<String> playing = Screens.texts(player);
            assertTrue(playing.toString(), playing.containsAll(List.of("Alphabet song", "Nursery rhymes together")));
            assertTrue(playing.toString(), !playing.contains("Search") && !playing.contains("Morning news roundup"));
            assertTrue(playing.toString(), !playing.contains("Like (needs account)") && !playing.contains("Dislike (needs account)"));
            app.click("Subscription Kids library");
            assertTrue(app.texts().toString(), app.texts().containsAll(List.of("Kids channels", "Kids movies", "Kids series")));
        } finally {
            // Leave the viewer's kids profile as it was for the other tests.
            app.activity.post(new JSONObject().put("action", "profileReset").put("profile", "kids").put("password", "viewer-pass"), new TvApi.Callback() {
                // The reset result is ignored; settle below just lets the request complete.
                @Override public void success(Object value) {}
                @Override public void failure(String message) {}
            });
            app.settle();
        }
    }
}

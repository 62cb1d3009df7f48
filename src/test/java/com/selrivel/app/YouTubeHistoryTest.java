/*
 * Checks that videos played in the bundled player, or handed from it to the external app, later
 * appear as entries on the home screen. The first test reports playback through the player's
 * JavaScript bridge, returns home and reopens the video from its entry. The second follows the
 * hand-off activity to the watch URL and checks the recorded entry. Both start from
 * YouTubePlayerTest's signed-in home and player helpers.
 */
package com.selrivel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.valvibex.youtubeplayer.PlayerActivity;

@RunWith(RobolectricTestRunner.class)
public class YouTubeHistoryTest {
    @Test public void aPlayedVideoReachesTheHomeRailAndOpensAgain() throws Exception {
        AppDriver app = YouTubePlayerTest.home();
        PlayerActivity player = YouTubePlayerTest.openPlayer(app);
        // Reports the iframe API and the player as ready, in the same order the player test uses
        // before a click loads a video.
        YouTubePlayerTest.bridge(app, player, "sendYouTubeIFrameAPIReady");
        YouTubePlayerTest.bridge(app, player, "sendReady");
        Screens.click(app, player, "Oud evening concert");
        // The page reports PLAYING; the player's broadcast goes to YouTubeHistoryReceiver.
        YouTubePlayerTest.bridge(app, player, "sendStateChange", "PLAYING");
        app.activity.openHome();
        app.settle();
        // An entry's text is the title and the source label joined by a newline, so it must match
        // in full.
        String entry = "Oud evening concert\nYouTube Player";
        assertTrue(app.texts().toString(), app.texts().contains(entry));
        app.click(entry);
        // Clicking the entry records an intent carrying the video's id as youtube_video_id, and
        // the player is rebuilt from that intent.
        Intent again = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("StubMusic03", again.getStringExtra("youtube_video_id"));
        PlayerActivity reopened = Robolectric.buildActivity(PlayerActivity.class, again).setup().get();
        app.settle(1500);
        assertTrue(Screens.texts(reopened).toString(), Screens.texts(reopened).contains("Oud evening concert"));
    }

    @Test public void anExternalOpenFromThePlayerIsRecorded() {
        AppDriver app = YouTubePlayerTest.home();
        PlayerActivity player = YouTubePlayerTest.openPlayer(app);
        Screens.click(app, player, "Quick couscous recipe");
        Screens.click(app, player, "YouTube TV");
        // Choosing YouTube TV in the player starts YouTubeExternalVideoActivity rather than the
        // outside app directly.
        Intent external = shadowOf(player).getNextStartedActivity();
        assertEquals(YouTubeExternalVideoActivity.class.getName(), external.getComponent().getClassName());
        YouTubeExternalVideoActivity opener = Robolectric.buildActivity(YouTubeExternalVideoActivity.class, external).setup().get();
        // That activity in turn starts the watch URL for the chosen id and finishes itself.
        Intent watch = shadowOf(opener).getNextStartedActivity();
        assertEquals("https://www.youtube.com/watch?v=StubCook002", watch.getDataString());
        assertTrue(opener.isFinishing());
        app.activity.openHome();
        app.settle();
        // The hand-off is recorded too, with a second line that names where the video was opened
        // from.
        assertTrue(app.texts().toString(), app.texts().contains("Quick couscous recipe\nYouTube TV · Opened from Prince"));
    }
}

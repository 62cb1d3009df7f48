/*
 * Tests that drive movie and live playback through the app's own screens against the stub panel.
 * Each test starts from `home()`, opens a title through the activity or by clicking, then lets the
 * app's clock run with `settle` or `advance`. The playback screen and its player are private, so
 * `field()` reads them by reflection. `exo()` builds on `field()`, and `count()` tallies the
 * panel's logged actions to show how many times a stream was requested. `PlaybackScreensTest`
 * imports `field` and `exo` statically, so changing their signatures affects both classes.
 */
package com.selrivel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import android.content.Intent;
import android.content.pm.PackageInfo;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONObject;
import org.videolan.libvlc.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Playback through the app's own screens, with the stub panel's play reply and provider media. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The signed-in viewer home that every test here starts from.
     */
    static AppDriver home() {
        AppDriver app = HomeTest.home("viewer", "viewer-pass");
        // ExoPlayer releases video frames on the display's vsync: frames run freely while playing.
        org.robolectric.shadows.ShadowChoreographer.setPaused(false);
        return app;
    }

    /**
     * `getDeclaredField` looks only at the owner's exact class, so a field inherited from a
     * superclass throws `NoSuchFieldException`. A field holding null returns null, which the tests
     * use to check that no screen or player exists.
     */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * This needs a non-null `playback` screen whose `player` field holds an ExoPlayer. On a
     * `VlcPlaybackScreen` that field is a libVLC `MediaPlayer`, and the cast fails.
     */
    static ExoPlayer exo(AppDriver app) throws Exception { return (ExoPlayer) field(field(app.activity, "playback"), "player"); }

    @Test public void movieInExoPlayer() throws Exception {
        AppDriver app = home();
        app.activity.play("movie", "9101", "mp4", "Test Pattern");
        app.settle(3000);
        ExoPlayer player = exo(app);
        assertEquals(Player.STATE_READY, player.getPlaybackState());
        // A duration above 3 s shows the media was actually parsed, not only that the state
        // reached READY.
        assertTrue(player.getDuration() > 3000);
        assertTrue(field(app.activity, "playback") instanceof PlaybackScreen);
        assertTrue(AppDriver.panel().actions().contains("play"));
        app.press("MEDIA_PLAY_PAUSE");
        assertTrue(!player.getPlayWhenReady());
        // Back hides the controls first, then leaves playback for where it was opened from.
        app.press("BACK");
        app.press("BACK");
        assertTrue(app.texts().toString(), app.texts().contains("SETTINGS"));
    }

    /**
     * Only exact matches count. For example, actions `["info", "play", "play"]` with name `"play"`
     * give 2.
     */
    static int count(List<String> actions, String name) { return (int) actions.stream().filter(name::equals).count(); }

    @Test public void mkvMovieInExoPlayer() throws Exception {
        AppDriver app = home();
        app.activity.play("movie", "2035", "mkv", "Happy Days");
        app.settle(3000);
        assertEquals(Player.STATE_READY, exo(app).getPlaybackState());
    }

    @Test public void liveInVlcByDefaultReconnectsWhenTheStreamEnds() throws Exception {
        AppDriver app = home();
        app.click("Live TV");
        app.settle(2000);
        app.click("Canal 01");
        app.settle(2000);
        assertTrue(field(app.activity, "playback") instanceof VlcPlaybackScreen);
        // Back hides the controls (shown again while the stream reconnects), then leaves playback
        // for the live catalogue it was opened from.
        for (int press = 0; press < 4 && field(app.activity, "playback") != null; press++) app.press("BACK");
        assertNull(field(app.activity, "playback"));
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of("Sort channels", "Canal 01")));
        // This baseline is taken before reopening the channel. Opening adds one play, and the
        // reconnect after the clip ends adds at least one more, hence `plays + 2`.
        int plays = count(AppDriver.panel().actions(), "play");
        app.click("Canal 01");
        app.settle(2000);
        Object screen = field(app.activity, "playback");
        MediaPlayer player = (MediaPlayer) field(screen, "player");
        assertTrue(player.isPlaying());
        // The provider's live stream ends after the clip; the screen asks for the channel again.
        app.settle(6000);
        // The check uses at least rather than exactly, because six seconds may include more than
        // one reconnect.
        assertTrue(count(AppDriver.panel().actions(), "play") >= plays + 2);
        assertTrue(((MediaPlayer) field(screen, "player")).isPlaying());
    }

    @Test public void justPlayerReadsTheLiveStreamThroughTheLeasedContentUri() throws Exception {
        AppDriver app = home();
        PackageInfo just = new PackageInfo();
        just.packageName = "com.brouken.player";
        shadowOf(app.activity.getPackageManager()).installPackage(just);
        // With the live player set to External and Just Player installed on the shadow package
        // manager, playing starts an activity instead of an in-app screen.
        NativePreferences.store(app.activity).edit().putString("player_live", "External").commit();
        app.activity.play("live", "9302", "m3u8", "Pattern Two");
        app.settle(2000);
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        // The started intent carries the player's intent as its `EXTRA_INTENT` extra, and the MIME
        // type and content URI are read from that inner intent.
        Intent target = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("video/mp2t", target.getType());
        byte[] expected = Files.readAllBytes(Paths.get("stubs/media/clip.ts")), read;
        // Robolectric's pipe is a file that reads what is written so far: let the live stream (paced) arrive first.
        try (InputStream in = app.activity.getContentResolver().openInputStream(target.getData())) { app.settle(6000); read = in.readAllBytes(); }
        assertArrayEquals(expected, read);
    }

    @Test public void aStreamThePanelRefusesShowsThePlaybackError() throws Exception {
        AppDriver app = home();
        // The stub panel refuses this id. The screen shows the localized NOT_FOUND text with
        // Retry, and the player field stays null because no player was created.
        app.activity.play("movie", "999999", "mp4", "Missing");
        app.settle(1500);
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of(app.activity.strings.text("NOT_FOUND"), "Retry")));
        assertTrue(field(field(app.activity, "playback"), "player") == null);
    }
}

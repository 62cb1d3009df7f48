package com.selrivel.app;

import static com.selrivel.app.PlaybackTest.exo;
import static com.selrivel.app.PlaybackTest.field;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.time.Duration;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.videolan.libvlc.MediaPlayer;

import media.ShadowProxyStorageManager;

import panel.PlaybackStub;

/** The ExoPlayer and VLC screens' own controls, live zapping and the player choice, on the stub panel's media. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackScreensTest {
    static String selected(ExoPlayer player, int type) {
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) if (group.getType() == type && group.isSelected()) return group.getTrackFormat(0).language;
        return null;
    }

    static Object screen(AppDriver app) throws Exception { return field(app.activity, "playback"); }

    /** The first key on a bare picture only brings the controls back (they hide after 4 s). */
    static void controls(AppDriver app) { if (!app.texts().contains("Pause / Play")) app.press("DPAD_CENTER"); }

    @Test public void movieInExoPlayerSeeksSwitchesTracksIsCountedAndResumes() throws Exception {
        AppDriver app = PlaybackTest.home();
        app.activity.play("movie", "9101", "mp4", "Test Pattern");
        app.settle(2000);
        ExoPlayer player = exo(app);
        // The info overlay shows the timeline against the clip's 80 s.
        assertTrue(app.texts().toString(), app.texts().stream().anyMatch(text -> text.contains(" / 01:20")));
        // After 30 s of playing on the screen's clock the panel counts the movie once.
        app.advance(Duration.ofSeconds(31));
        assertEquals(List.of("watched movie 9101 30"), PlaybackStub.reports().stream().filter(r -> r.contains("9101")).toList());
        // Paused, so the seeks and dialogs below take no time off the clip.
        app.press("MEDIA_PLAY_PAUSE");
        // ±10 s: presses in the same direction within 1.5 s double the step, a reversal starts again at 10.
        controls(app);
        // The overlay's weather line shows this TV's city (located by its address) and its weather.
        assertTrue(app.texts().toString(), app.texts().contains("Casablanca · ☁ 21°C"));
        long start = player.getCurrentPosition();
        app.click("−10");
        assertTrue(player.getCurrentPosition() <= Math.max(0, start - 10_000) + 3_000);
        app.press("DPAD_RIGHT");
        app.press("DPAD_CENTER");
        app.press("DPAD_CENTER");
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of("−10", "+20")));
        assertTrue(player.getCurrentPosition() >= start + 20_000);
        app.advance(Duration.ofSeconds(2));
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of("−10", "+10")));
        // Audio, subtitles and quality list the clip's tracks (two audio languages, one subtitle, one picture size).
        controls(app);
        app.click("Audio");
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of("Automatic", "ar ✓", "fr")));
        app.click("fr");
        controls(app);
        app.click("Subtitles");
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of("Off", "en")));
        app.click("en");
        controls(app);
        app.click("Quality");
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of("Automatic", "96×54 ✓")));
        app.click("Cancel");
        assertEquals("fr", selected(player, C.TRACK_TYPE_AUDIO));
        assertEquals("en", selected(player, C.TRACK_TYPE_TEXT));
        // Picture size: the whole picture, then zoomed in a step.
        controls(app);
        app.click("Picture size");
        app.click("Entire picture");
        app.click("Zoom +");
        assertTrue(app.texts().toString(), app.texts().contains("Picture size · 110%"));
        app.click("Back");
        PlayerView view = (PlayerView) field(screen(app), "view");
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, view.getResizeMode());
        assertEquals(1.1f, view.getVideoSurfaceView().getScaleX(), 0.001f);
        // Back leaves for home; the position is kept and offered the next time.
        app.press("BACK");
        app.press("BACK");
        assertTrue(app.texts().toString(), app.texts().contains("SETTINGS"));
        long saved = app.activity.vault.progress("movie", "9101").getLong("position");
        assertTrue(saved > 10_000);
        app.activity.play("movie", "9101", "mp4", "Test Pattern");
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of("Resume from " + PlaybackTimeline.clock(saved), "Continue", "From the beginning")));
        app.click("Continue");
        app.settle(1500);
        assertTrue(exo(app).getCurrentPosition() >= saved);
    }

    static JSONObject channel(String id, String name) throws Exception { return new JSONObject().put("id", id).put("name", name).put("category_id", "7"); }

    @Test public void liveInExoPlayerZapsThroughItsPackageWithTheRailAndTheGuide() throws Exception {
        AppDriver app = PlaybackTest.home();
        NativePreferences.store(app.activity).edit().putString("player_live", "ExoPlayer").commit();
        app.activity.openLiveChannel(channel("9301", "Pattern One"), "");
        app.settle(2500);
        assertTrue(screen(app) instanceof PlaybackScreen);
        assertEquals(Player.STATE_READY, exo(app).getPlaybackState());
        // UP and DOWN step through the package's channels (the panel lists them once).
        app.press("DPAD_UP");
        app.settle(1500);
        assertEquals("9302", field(screen(app), "id"));
        assertEquals(Player.STATE_READY, exo(app).getPlaybackState());
        app.press("DPAD_DOWN");
        assertEquals("9301", field(screen(app), "id"));
        // The guide lists the channel's day.
        controls(app);
        app.click("EPG");
        app.settle(2000);
        assertTrue(app.texts().toString(), app.texts().contains("EPG · Pattern One") && app.texts().stream().anyMatch(text -> text.endsWith(" · Morning bars")));
        app.click("Yes");
        // With the controls gone, LEFT opens the rail of the package; a row plays that channel.
        app.advance(Duration.ofSeconds(5));
        app.press("DPAD_LEFT");
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of("Pattern One", "Pattern Two", "Pattern Three")));
        app.click("Pattern Three");
        app.settle(1500);
        assertEquals("9303", field(screen(app), "id"));
        assertEquals(Player.STATE_READY, exo(app).getPlaybackState());
    }

    /** Pattern Show (9200) of playback.json as the detail screen hands it over: one season, episodes 9201 and 9202. */
    static JSONObject show() throws Exception { return new JSONObject(Files.readString(Paths.get("stubs/data/playback.json"))).getJSONArray("series").getJSONObject(0); }
    static JSONArray seasons() throws Exception { return new JSONArray().put(new JSONObject().put("season", "1").put("episodes", show().getJSONArray("episodes"))); }

    @Test public void settingsChooseThePlayerForEachKind() throws Exception {
        AppDriver app = PlaybackTest.home();
        app.click("SETTINGS");
        app.click("MOVIE player · Native");
        app.click("VLC");
        app.click("Player · VLC");
        app.click("ExoPlayer");
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of("MOVIE player · VLC", "SERIES player · Native", "Player · ExoPlayer")));
        // A movie opened on its detail screen plays in VLC; Back (the first one hides the footer) returns to the detail.
        app.activity.openItem("movie", new JSONObject().put("id", "9101").put("name", "Test Pattern"));
        Object detail = field(field(app.activity, "detail"), "root");
        app.activity.play("movie", "9101", "mp4", "Test Pattern");
        app.settle(2000);
        assertTrue(screen(app) instanceof VlcPlaybackScreen);
        assertTrue(((MediaPlayer) field(screen(app), "player")).isPlaying());
        app.press("BACK");
        app.press("BACK");
        assertTrue(screen(app) == null && field(app.activity, "current") == detail);
        // The episode plays natively, is counted under its series after 30 s and keeps the next episode with the progress saved on Back.
        app.activity.playEpisode(show(), seasons(), 0, 0);
        app.settle(2000);
        assertTrue(screen(app) instanceof PlaybackScreen);
        assertEquals(Player.STATE_READY, exo(app).getPlaybackState());
        app.advance(Duration.ofSeconds(31));
        assertTrue(PlaybackStub.reports().toString(), PlaybackStub.reports().contains("watched series 9200 30"));
        app.press("BACK");
        app.press("BACK");
        assertEquals("9202", app.activity.vault.progress("episode", "9201").getString("nextEpisodeId"));
        app.activity.openLiveChannel(channel("9302", "Pattern Two"), "");
        app.settle(2000);
        assertTrue(screen(app) instanceof PlaybackScreen);
        assertEquals(Player.STATE_READY, exo(app).getPlaybackState());
    }

    /** MX for movies, Just for series: both read the whole mp4 through the provider's seekable bridge. */
    @Test @Config(shadows = ShadowProxyStorageManager.class)
    public void mxAndJustReadTheMediaThroughTheSeekableContentUri() throws Exception {
        AppDriver app = PlaybackTest.home();
        for (String player : new String[]{"com.mxtech.videoplayer.ad", "com.brouken.player"}) {
            PackageInfo installed = new PackageInfo();
            installed.packageName = player;
            shadowOf(app.activity.getPackageManager()).installPackage(installed);
        }
        app.click("SETTINGS");
        app.click("MOVIE player · Native");
        app.click("MX");
        app.click("SERIES player · Native");
        app.click("Just");
        byte[] clip = Files.readAllBytes(Paths.get("stubs/media/clip.mp4"));
        app.activity.play("movie", "9101", "mp4", "Test Pattern");
        app.settle(1500);
        Intent mx = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("com.mxtech.videoplayer.ad", mx.getPackage());
        assertEquals("video/*", mx.getType());
        try (InputStream in = app.activity.getContentResolver().openInputStream(mx.getData())) { assertArrayEquals(clip, in.readAllBytes()); }
        app.activity.playEpisode(show(), seasons(), 0, 1);
        app.settle(1500);
        Intent just = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("com.brouken.player", just.getPackage());
        assertEquals("video/mp4", app.activity.getContentResolver().getType(just.getData()));
        try (InputStream in = app.activity.getContentResolver().openInputStream(just.getData())) { assertArrayEquals(clip, in.readAllBytes()); }
    }

    /** Retry in VLC goes on from where the movie was, not from its beginning. */
    @Test public void retryInVlcGoesOnFromWhereTheMovieWas() throws Exception {
        AppDriver app = PlaybackTest.home();
        NativePreferences.store(app.activity).edit().putString("player_movie", "VLC").commit();
        app.activity.play("movie", "9101", "mp4", "Test Pattern");
        app.settle(2000);
        app.advance(Duration.ofSeconds(20));
        app.press("DPAD_CENTER");
        app.click("Retry");
        app.settle(2000);
        assertTrue(((MediaPlayer) field(screen(app), "player")).getTime() >= 20_000);
    }

    static int plays() { return PlaybackTest.count(AppDriver.panel().actions(), "play"); }

    /** VLC, the default live player: a channel slow to start gets one same-player retry, and UP zaps in VLC too. */
    @Test public void liveInVlcRetriesASlowStartOnceThenZaps() throws Exception {
        AppDriver app = PlaybackTest.home();
        int plays = plays();
        app.activity.openLiveChannel(channel("9304", "Slow Pattern"), "");
        app.settle(1000);
        // No picture within the startup budget (6.5 s on the app's clock): the screen asks for the channel again, once.
        app.advance(Duration.ofSeconds(7));
        assertEquals(plays + 2, plays());
        app.settle(6000);
        assertTrue(((MediaPlayer) field(screen(app), "player")).isPlaying());
        assertEquals(plays + 2, plays());
        app.activity.openLiveChannel(channel("9301", "Pattern One"), "");
        app.settle(2000);
        app.press("DPAD_UP");
        app.settle(1500);
        assertTrue(screen(app) instanceof VlcPlaybackScreen);
        assertEquals("9302", field(screen(app), "id"));
        assertTrue(((MediaPlayer) field(screen(app), "player")).isPlaying());
    }
}

package com.selrivel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeTest {
    /** Settings' theme row switches home between the looks; each builds without the fallback dialog. */
    @Test public void eachThemeBuildsItsHome() {
        AppDriver app = SignInTest.signIn("viewer", "viewer-pass");
        app.settle(2500);
        while (app.dialog() != null) app.press("BACK");
        String current = "Theme: Prince Original";
        String[][] themes = {{"Prince Player", "Change playlist"}, {"Prince Intro", "NETFLIX"}, {"Prince Shahid", "Details"}};
        for (String[] theme : themes) {
            app.activity.homeSettings();
            app.settle();
            app.click(current);
            app.click(theme[0]);
            app.click("Apply");
            app.settle(2000);
            List<String> texts = app.texts();
            assertNull(theme[0] + " " + texts, app.dialog());
            assertTrue(theme[0] + " " + texts, texts.contains(theme[1]));
            current = "Theme: " + theme[0];
        }
    }

    /** Home of the viewer after choosing the theme in Settings. */
    static AppDriver themed(String theme) {
        AppDriver app = HomeTest.home("viewer", "viewer-pass");
        app.activity.homeSettings();
        app.settle();
        app.click("Theme: Prince Original");
        app.click(theme);
        app.click("Apply");
        app.settle(2000);
        assertNull(app.texts().toString(), app.dialog());
        return app;
    }

    static View tagged(AppDriver app, Object tag) { return app.activity.getWindow().getDecorView().findViewWithTag(tag); }

    /** The first view under root carrying a tag under key. */
    static View keyed(View root, int key) {
        if (root.getTag(key) != null) return root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View found = keyed(((ViewGroup) root).getChildAt(i), key);
            if (found != null) return found;
        }
        return null;
    }

    /** Clicks the native view that a theme's item adopted (kept as its transparent last child). */
    static void adopted(AppDriver app, String text) {
        View view = app.view(text);
        while (!(view instanceof ViewGroup && last((ViewGroup) view).getAlpha() == 0f && last((ViewGroup) view).isClickable())) view = (View) view.getParent();
        last((ViewGroup) view).performClick();
        app.settle(1500);
    }

    static View last(ViewGroup group) { return group.getChildAt(group.getChildCount() - 1); }

    /** Picks an entry of the theme's Plus menu (its button reads "More"). */
    static void more(AppDriver app, String entry) {
        ArrayList<View> more = new ArrayList<>();
        app.activity.getWindow().getDecorView().findViewsWithText(more, "More", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        more.get(0).performClick();
        app.settle();
        app.click(entry);
        app.settle();
    }

    static void assertShows(AppDriver app, String... texts) {
        List<String> shown = app.texts();
        assertTrue(shown.toString(), shown.containsAll(List.of(texts)));
        assertNull(shown.toString(), app.dialog());
    }

    /** Player: home cards and header, the account dialog, live, catalogue, movies and series with their history rows. */
    @Test public void playerThemeStages() throws Exception {
        AppDriver app = themed("Prince Player");
        assertShows(app, "LIVE", "MOVIES", "SERIES", "Change playlist", "Today's matches", "YouTube", "Prince Ultra", "Prince Kids", "RELEX",
                "The Lost Orchard (2019)");
        for (String tag : new String[]{"player-matches-today", "player-header-youtube", "player-profile-main", "player-profile-kids", "player-header-relex"})
            assertNotNull(tag, tagged(app, tag));
        List<String> texts = app.texts();
        assertTrue(texts.toString(), texts.stream().anyMatch(text -> text.matches("\\d\\d:\\d\\d")));
        assertTrue(texts.toString(), texts.stream().anyMatch(text -> text.startsWith("VPN: ") && text.contains("Subscription expires: Dec 31, 2099")));
        // "Compte" in the Plus menu shows the account page in the theme's dialog.
        more(app, "Account");
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of("Account", "Username : viewer", "Active · until 2099-12-31")));
        app.press("BACK");

        adopted(app, "LIVE");
        assertShows(app, "Canal 01", "Home", "Search");
        assertTrue(app.texts().toString(), app.texts().stream().anyMatch(text -> text.contains("Weather: choose a city in Settings")));
        assertNotNull(tagged(app, "player-header-search"));
        app.activity.openCatalogKind("vod");
        app.settle(1500);
        assertShows(app, "Tout(66)", "Canal 01", "Home", "SERIES");
        assertNotNull(tagged(app, "player-header-search"));
        // A movie left half way and an episode seen: each list's history row counts its own kind.
        app.activity.vault.remember("movie", "9101", "Test Pattern", "", "mp4", 30_000, 80_000);
        app.activity.vault.remember("episode", "9201", "Bars", "", "mp4", 30_000, 80_000, new JSONObject().put("seriesId", "9200"));
        app.activity.openHome();
        app.settle();
        adopted(app, "MOVIES");
        assertShows(app, "Reprendre pour regarder (1)", "Most watched", "Recently added", "Top rated", "SERIES");
        app.click("SERIES");
        assertShows(app, "Récemment consulté (1)", "Robo Pals");
        app.click("Récemment consulté (1)");
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of("Recently viewed", "Bars")));
    }

    /** Intro: home shelves with stars over the backdrop, live, movies and series as row tabs, the catalogue grid, the detail. */
    @Test public void introThemeStages() throws Exception {
        AppDriver app = themed("Prince Intro");
        assertShows(app, "Latest Movies", "Latest Series", "The Lost Orchard (2019)", "Robo Pals", "LIVE", "NETFLIX", "RELEX", "Subscription expires: Dec 31, 2099");
        // The Lost Orchard (7.1) leads the movie shelf with its stars, and its artwork is asked for as home's backdrop.
        View poster = tagged(app, "intro-home-poster");
        assertEquals("The Lost Orchard (2019)", poster.getContentDescription());
        assertTrue(keyed(poster, PrincePlayerIntroStars.KEY) instanceof PrincePlayerIntroStars);
        ImageView backdrop = (ImageView) keyed(app.activity.getWindow().getDecorView(), PrincePlayerVideoBackdrop.SECTION);
        assertEquals("home", backdrop.getTag(PrincePlayerVideoBackdrop.SECTION));
        assertTrue(String.valueOf(backdrop.getTag()), String.valueOf(backdrop.getTag()).endsWith("u=orchard.png&background=1"));

        app.click("LIVE");
        assertShows(app, "All channels", "Canal 01");
        assertNotNull(tagged(app, "intro-channel-logo"));
        app.activity.openHome();
        app.settle();
        app.click("MOVIES");
        // The rails become tabs, one shown at a time as a grid.
        assertShows(app, "PRINCE INTRO", "Recently added (30)");
        more(app, "Top rated");
        assertShows(app, "Top rated (30)");
        app.activity.openCatalogKind("series");
        app.settle(1500);
        assertShows(app, "PRINCE INTRO", "Recently added (7)", "Robo Pals");

        app.activity.openCatalogKind("vod");
        app.settle(1500);
        assertShows(app, "PRINCE INTRO", "66", "Canal 01");
        more(app, "Movies");
        // The grid's cards take the theme's frame and a star badge from their rating (8.7 of 10).
        GridView grid = (GridView) PlaybackTest.field(PlaybackTest.field(app.activity, "catalog"), "grid");
        assertTrue(grid.getChildAt(0).getBackground() instanceof PrincePlayerIntroArt.Wordmark);
        assertEquals("Silent Harbor 4.5 / 5", grid.getChildAt(0).getContentDescription());

        app.activity.openHome();
        app.settle();
        app.click("Tiny Dragon");
        app.settle();
        assertShows(app, "Tiny Dragon", "Watch now", "More from this category", "Star Puppy");
        assertNotNull(tagged(app, "prince-detail-mark"));
    }

    /**
     * Shahid: home hero and shelves, series, live whose channel rows play in the preview and open
     * full screen on a second click, and the logo over a movie's playback.
     */
    @Test public void shahidThemeStages() throws Exception {
        AppDriver app = themed("Prince Shahid");
        assertShows(app, "Details", "Latest Movies", "Latest Series", "Robo Pals", "RELX");
        assertEquals("The Lost Orchard (2019)", ((TextView) tagged(app, "shahid-hero-title")).getText().toString());
        assertNotNull(tagged(app, "shahid-poster-series-0"));
        adopted(app, "Series");
        assertShows(app, "Drames", "Bunny Club");
        assertEquals("Robo Pals", ((TextView) tagged(app, "shahid-hero-title")).getText().toString());
        assertNotNull(tagged(app, "shahid-catalog"));

        // ExoPlayer releases the preview's frames on the display's vsync.
        ShadowChoreographer.setPaused(false);
        app.activity.openCatalogKind("live");
        app.settle();
        assertNotNull(tagged(app, "shahid-live"));
        last((ViewGroup) tagged(app, "shahid-package:1")).performClick();
        app.settle();
        LivePreview preview = (LivePreview) PlaybackTest.field(PlaybackTest.field(app.activity, "live"), "preview");
        int plays = PlaybackTest.count(AppDriver.panel().actions(), "play");
        app.click("Canal 01");
        app.settle(3000);
        assertEquals("1101", preview.current().optString("id"));
        assertEquals("Canal 01", ((TextView) tagged(app, "shahid-live-title")).getText().toString());
        assertTrue(PlaybackTest.count(AppDriver.panel().actions(), "play") > plays);
        // Ready, or already at the end of the stub's short stream.
        assertTrue(((ExoPlayer) PlaybackTest.field(preview, "player")).getPlaybackState() >= Player.STATE_READY);
        assertEquals(View.GONE, ((View) PlaybackTest.field(preview, "error")).getVisibility());
        app.click("Canal 01");
        assertTrue(PlaybackTest.field(app.activity, "playback") instanceof VlcPlaybackScreen);
        assertEquals("1101", app.activity.currentWatch.optString("id"));
        assertNull(preview.current());
        // The logo covers movies, series and episodes only, by default in the upper right and tracked.
        assertNull(tagged(app, PrincePlayerShahidOverlay.TAG));
        app.activity.play("movie", "9101", "mp4", "Test Pattern");
        app.settle(2000);
        View logo = tagged(app, PrincePlayerShahidOverlay.TAG);
        assertEquals(Gravity.RIGHT | Gravity.TOP, ((FrameLayout.LayoutParams) logo.getLayoutParams()).gravity);
        assertEquals(app.activity.getWindow().getDecorView().getWidth(), logo.getRight());
        assertNotNull(logo.getTag(PrincePlayerLogoTracker.TRACKER));
    }
}

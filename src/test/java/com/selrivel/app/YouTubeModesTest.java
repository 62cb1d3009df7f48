/*
 * Covers the ways the home screen can open YouTube, each picked as a mode in Settings. The choose
 * helper sets a mode and returns home, where a menu item with that mode's name appears. The tests
 * click that item, build the activity whose intent it records, and check the page it loads or the
 * lists it shows. The last test starts the legacy navigator directly from an intent with a
 * language extra and follows it through search into the bundled player.
 */
package com.selrivel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class YouTubeModesTest {
    /**
     * Leaves the app on the home screen with the mode set, ready for a click on the item named
     * after that mode. The assertion fails if the Settings row does not then read "YouTube · "
     * plus the mode.
     */
    static void choose(AppDriver app, String mode) {
        app.click("SETTINGS");
        // The row's suffix is the current mode, so it is found by prefix, and the loop stops at
        // the first match.
        for (String text : app.texts()) if (text.startsWith("YouTube · ")) { app.click(text); break; }
        app.click(mode);
        assertTrue(app.texts().toString(), app.texts().contains("YouTube · " + mode));
        app.activity.openHome();
        app.settle();
    }

    @Test public void theNavigatorKeepsToYouTubeAndSendsItsModeBack() {
        AppDriver app = YouTubePlayerTest.home();
        choose(app, "YouTube Navigator");
        app.click("YouTube Navigator");
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        // Robolectric only records the started intent, so the navigator activity is built from it
        // by hand.
        EmbeddedYouTubeActivity navigator = Robolectric.buildActivity(EmbeddedYouTubeActivity.class, intent).setup().get();
        app.settle();
        assertTrue(Screens.texts(navigator).toString(), Screens.texts(navigator).containsAll(java.util.List.of("YouTube Navigator · ORIGINAL", "Home", "Search", "Engine")));
        WebView web = Screens.find(navigator.getWindow().getDecorView(), WebView.class);
        ShadowWebView shadow = (ShadowWebView) org.robolectric.shadow.api.Shadow.extract(web);
        // The navigator's web view first loads the mobile YouTube site.
        assertTrue(shadow.getLastLoadedUrl(), shadow.getLastLoadedUrl().startsWith("https://m.youtube.com/"));
        // A true result means the web view does not load the outside address itself.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/"));
        Screens.click(app, navigator, "Engine");
        android.app.AlertDialog engines = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // Picks the second engine row (position 1), which the result below maps to the external
        // mode.
        engines.getListView().performItemClick(null, 1, 1);
        app.settle();
        Intent result = shadowOf(navigator).getResultIntent();
        assertEquals("external", result.getStringExtra("youtube_mode"));
        // The navigator's result intent is handed to the home activity by hand, which it needs
        // before the home menu reflects the new mode.
        shadowOf(app.activity).receiveResult(intent, Activity.RESULT_OK, result);
        app.activity.openHome();
        app.settle();
        // After that result, the home menu offers YouTube TV, the external mode.
        assertTrue(app.texts().toString(), app.texts().contains("YouTube TV"));
    }

    @Test public void tvLiteFromTheChooser() {
        AppDriver app = YouTubePlayerTest.home();
        choose(app, "YouTube TV Lite");
        app.click("YouTube TV Lite");
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        // The TV Lite item starts the lite activity class rather than the bundled player.
        assertEquals(PrinceTvLiteActivity.class.getName(), intent.getComponent().getClassName());
        PrinceTvLiteActivity lite = Robolectric.buildActivity(PrinceTvLiteActivity.class, intent).setup().get();
        app.settle();
        WebView web = Screens.find(lite.getWindow().getDecorView(), WebView.class);
        // That activity's web view loads exactly the TV page address.
        assertEquals("https://www.youtube.com/tv", ((ShadowWebView) org.robolectric.shadow.api.Shadow.extract(web)).getLastLoadedUrl());
    }

    @Test public void theLegacyNavigatorSearchesAndOpensThePlayer() throws Exception {
        AppDriver app = AppDriver.start();
        com.valvibex.youtubeplayer.LegacyNavigatorActivity navigator = Robolectric.buildActivity(
                com.valvibex.youtubeplayer.LegacyNavigatorActivity.class, new Intent().putExtra("youtube_language", 2)).setup().get();
        app.settle(1500);
        assertTrue(Screens.texts(navigator).toString(), Screens.texts(navigator).containsAll(java.util.List.of("Choose a video", "Morning news roundup")));
        // Text is set directly on the first EditText in the view tree, then the Search button is
        // pressed.
        Screens.find(navigator.getWindow().getDecorView(), android.widget.EditText.class).setText("atlas");
        Screens.click(app, navigator, "Search");
        app.settle(1500);
        // The starting list's entry must be gone, so the results replace that list rather than
        // extend it.
        assertTrue(Screens.texts(navigator).toString(), Screens.texts(navigator).contains("Atlas mountains road trip") && !Screens.texts(navigator).contains("Morning news roundup"));
        Screens.click(app, navigator, "Atlas mountains road trip");
        Intent intent = shadowOf(navigator).getNextStartedActivity();
        com.valvibex.youtubeplayer.PlayerActivity player = Robolectric.buildActivity(com.valvibex.youtubeplayer.PlayerActivity.class, intent).setup().get();
        app.settle(1500);
        // A player opened from the navigator shows the YouTube Navigator label.
        assertTrue(Screens.texts(player).contains("YouTube Navigator"));
        YouTubePlayerTest.bridge(app, player, "sendYouTubeIFrameAPIReady");
        YouTubePlayerTest.bridge(app, player, "sendReady");
        // Once both ready calls are in, the chosen id is loaded from position 0.0 through a
        // javascript: URL.
        assertEquals("javascript:loadVideo('StubTrip005',0.0)", YouTubePlayerTest.web(player).getLastLoadedUrl());
    }
}

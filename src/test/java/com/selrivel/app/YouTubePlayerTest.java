/*
 * Exercises the bundled YouTube player opened from the signed-in home screen and supplies the
 * helpers that the history and modes tests reuse. home signs in and clears dialogs. openPlayer
 * builds the player from the intent the home menu records. bridge calls the player's JavaScript
 * interface by reflection, as the iframe page would, and web and type reach its web view and text
 * field. The tests cover the video list, playback, local library and history, search, sharing, the
 * personal search key and the add-on update offer.
 */
package com.selrivel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import com.valvibex.youtubeplayer.PlayerActivity;

@RunWith(RobolectricTestRunner.class)
public class YouTubePlayerTest {
    /**
     * Signs in, waits, then presses BACK until dialog() gives null, so each test starts on a home
     * screen with no dialog open.
     */
    static AppDriver home() {
        AppDriver app = SignInTest.signIn("viewer", "viewer-pass");
        app.settle(2500);
        while (app.dialog() != null) app.press("BACK");
        return app;
    }

    /** Opens the bundled player from the home menu (the default mode when the panel allows it). */
    static PlayerActivity openPlayer(AppDriver app) {
        app.click("YouTube Player");
        // The home item's intent is only recorded, so the player is built from it after checking
        // which class it names.
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        app.settle(1500);
        return player;
    }

    /** What the YouTube iframe page would report through the player's JavaScript bridge. */
    static void bridge(AppDriver app, PlayerActivity player, String method, Object... args) throws Exception {
        // Finds the WebView in the player's view tree and takes the object registered on it under
        // YouTubePlayerBridge.
        Object target = ((ShadowWebView) org.robolectric.shadow.api.Shadow.extract(Screens.find(player.getWindow().getDecorView(), WebView.class)))
                .getJavascriptInterface("YouTubePlayerBridge");
        // Each parameter is looked up as String, so every argument must be a String and the count
        // must match. For example, ("sendStateChange", "PLAYING") finds sendStateChange(String)
        // and ("sendReady") finds sendReady(). Any other signature throws NoSuchMethodException.
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        target.getClass().getMethod(method, types).invoke(target, args);
        app.settle();
    }

    /**
     * Gives the shadow of the player's WebView, whose recorded loads the tests compare against.
     */
    static ShadowWebView web(PlayerActivity player) {
        return (ShadowWebView) org.robolectric.shadow.api.Shadow.extract(Screens.find(player.getWindow().getDecorView(), WebView.class));
    }

    static void type(AppDriver app, PlayerActivity player, String text) {
        // Sets the text directly on the first EditText found, without key events, then settles.
        Screens.find(player.getWindow().getDecorView(), EditText.class).setText(text);
        app.settle();
    }

    @Test public void playerListsThePanelVideosPlaysSearchesSavesAndShares() throws Exception {
        AppDriver app = home();
        PlayerActivity player = openPlayer(app);
        assertEquals("https://" + player.getPackageName(), web(player).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(Screens.texts(player).toString(), Screens.texts(player).containsAll(List.of("Morning news roundup", "Quick couscous recipe", "Oud evening concert")));
        bridge(app, player, "sendYouTubeIFrameAPIReady");
        bridge(app, player, "sendReady");
        Screens.click(app, player, "Quick couscous recipe");
        // After both ready calls, a list click loads that video through loadVideo(id, 0.0).
        assertEquals("javascript:loadVideo('StubCook002',0.0)", web(player).getLastLoadedUrl());
        Screens.click(app, player, "Save");
        // Saving shows "Saved", and both the Library and History views then list the video as a
        // local entry.
        assertTrue(Screens.texts(player).contains("Saved"));
        Screens.click(app, player, "Library");
        assertTrue(Screens.texts(player).toString(), Screens.texts(player).containsAll(List.of("Library: saved (local)", "Quick couscous recipe")));
        Screens.click(app, player, "History");
        assertTrue(Screens.texts(player).toString(), Screens.texts(player).containsAll(List.of("History (local)", "Quick couscous recipe")));

        Screens.click(app, player, "Search");
        type(app, player, "kitchen");
        Screens.click(app, player, "Search YouTube");
        app.settle(1500);
        List<String> results = Screens.texts(player);
        // A "kitchen" search lists matching videos and ends with "Search complete".
        assertTrue(results.toString(), results.containsAll(List.of("YouTube results", "Quick couscous recipe", "Mint tea the slow way", "Search complete")));
        // The starting list's other videos are dropped from the results, so "Morning news roundup"
        // must be absent.
        assertTrue(!results.contains("Morning news roundup"));

        Screens.click(app, player, "Search");
        type(app, player, "https://youtu.be/StubTrip005");
        Screens.click(app, player, "Play now");
        // A youtu.be link typed into search plays its id at once through "Play now".
        assertEquals("javascript:loadVideo('StubTrip005',0.0)", web(player).getLastLoadedUrl());
        app.settle(1500);
        // The title appears only after a further wait; the assert's message names oEmbed as its
        // source.
        assertTrue("oEmbed title", Screens.texts(player).contains("Atlas mountains road trip"));
        Screens.click(app, player, "Share");
        Intent chooser = shadowOf(player).getNextStartedActivity();
        // Share starts a chooser, so the intent actually shared is read from its EXTRA_INTENT, and
        // its EXTRA_TEXT is the watch URL.
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.youtube.com/watch?v=StubTrip005", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Saves two personal keys in turn, tests the search with each, then deletes the key and tests
     * again with the panel's key.
     */
    @Test public void aPersonalKeyReplacesThePanelSearchUntilDeleted() {
        AppDriver app = home();
        PlayerActivity player = openPlayer(app);
        Screens.click(app, player, "Settings");
        assertTrue(Screens.texts(player).contains("Using the owner's panel key when available."));
        // The key is sent with the app's signing certificate, as an Android-restricted key needs.
        android.content.pm.SigningInfo signing = org.robolectric.util.ReflectionHelpers.callConstructor(android.content.pm.SigningInfo.class);
        ((org.robolectric.shadows.ShadowSigningInfo) org.robolectric.shadow.api.Shadow.extract(signing))
                .setSignatures(new android.content.pm.Signature[]{new android.content.pm.Signature("30820122")});
        // Gives the app's package a signing certificate through Robolectric's package manager
        // shadow before any key is saved.
        shadowOf(player.getPackageManager()).getInternalMutablePackageInfo(player.getPackageName()).signingInfo = signing;
        for (String key : new String[]{"AIzaStubPersonalKey_0123456789", "AIzaStubPersonalKey000000000000000000001"}) {
            Screens.find(player.getWindow().getDecorView(), EditText.class).setText(key);
            Screens.click(app, player, "Save / replace personal key");
            app.settle(1500);
            assertTrue(Screens.texts(player).toString(), Screens.texts(player).contains("Personal key saved (hidden). Use Test search."));
            // The saved key goes to the YouTube search API only, never back to the panel's search.
            Screens.click(app, player, "Test search / current key");
            app.settle(1500);
            // Expected success is key.endsWith("1"): the first key ends in 9, so the works message
            // must be absent; the second ends in 1, so it must be present.
            assertEquals(Screens.texts(player).toString(), key.endsWith("1"),
                    Screens.texts(player).contains("Search key works. This does not test video playback."));
        }
        Screens.click(app, player, "Delete personal key / use panel");
        app.settle(1000);
        Screens.click(app, player, "Test search / current key");
        app.settle(1500);
        // Once the personal key is deleted, the search test passes again on the panel's key.
        assertTrue(Screens.texts(player).toString(), Screens.texts(player).contains("Search key works. This does not test video playback."));
    }

    /**
     * The independent update check opens a dialog offering the panel's newer release.
     */
    @Test public void theAddOnUpdateCheckOffersThePanelsNewerRelease() {
        AppDriver app = home();
        PlayerActivity player = openPlayer(app);
        Screens.click(app, player, "Settings");
        Screens.click(app, player, "Check independent Player update");
        app.settle(1500);
        // getLatestAlertDialog gives the last AlertDialog created, which must be the one showing.
        android.app.AlertDialog offer = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer != null && offer.isShowing());
        assertEquals("YouTube Player 1.3.0", shadowOf(offer).getTitle().toString());
    }
}

package com.selrivel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import panel.StubCatalogue;
import panel.StubSettings;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /** Signs in, closes what shows over home (intro, automatic update offer) and opens Settings. */
    static AppDriver settings(String user, String password) {
        AppDriver app = HomeTest.home(user, password);
        app.click("SETTINGS");
        return app;
    }

    private static void shows(AppDriver app, String... texts) {
        List<String> shown = new java.util.ArrayList<>();
        for (String text : app.texts()) shown.addAll(List.of(text.split("\n")));
        for (String text : texts) assertTrue(text + " not in " + shown, shown.contains(text));
    }

    /** Opens a row and picks one of the choices its dialog offers. */
    private static void pick(AppDriver app, String row, String choice) {
        app.click(row);
        app.click(choice);
    }

    @Test public void everyRowOpensAndDoesItsWork() {
        AppDriver app = settings("viewer", "viewer-pass");
        // The account page: the panel's account, password masked until shown.
        shows(app, "Username : viewer", "Password : •••••••••••", "Active · until 2099-12-31", "Subscription expires: Dec 31, 2099");
        assertEquals("viewer", app.activity.viewerName);
        app.click("Show");
        shows(app, "Password : viewer-pass", "Hide");
        app.click("Hide");
        shows(app, "Password : •••••••••••");
        pick(app, "YouTube · YouTube Player", "YouTube Navigator");
        pick(app, "Recent channel card size · 100% · Panel", "150%");
        shows(app, "Recent channel card size · 150% · Personal");
        assertTrue(app.texts().toString(), app.texts().stream().anyMatch(text -> text.startsWith("Content snapshots (completed / total): ")));
        app.click("Startup and buffering diagnostics");
        shows(app, "Performance", "This session only. Data timing excludes list rendering. VLC measures video output, not a decoded frame. Nothing is sent to the server.");
        app.click("Clear");
        app.click("Hide / show Live packages");
        // The visibility screen lists the stub catalogue's packages to hide or show.
        shows(app, "Save", "Show all packages");
        app.press("BACK");
        app.click("SETTINGS");
        pick(app, "Player · VLC", "ExoPlayer");
        pick(app, "MOVIE player · Native", "MX");
        pick(app, "SERIES player · Native", "Just");
        shows(app, "Player · ExoPlayer", "MOVIE player · MX", "SERIES player · Just");
        app.click("VLC license and source");
        shows(app, "LibVLC 3.7.7 · VideoLAN", "LibVLC - VideoLAN");
        app.press("BACK");
        app.click("Data and artwork storage");
        shows(app, "Storage", "Artwork 0.0 MB");
        app.click("Clear artwork");
        app.click("Yes");
        shows(app, "Storage", "Artwork 0.0 MB");
        app.press("BACK");
        pick(app, "Playback mode · Balanced", "Fast");
        app.click("Animated TMDB backgrounds · Off");
        pick(app, "Background color", "Navy blue");
        app.click("Blue");
        pick(app, "Default quality · Auto", "720p");
        pick(app, "Follow panel order", "Use my manual / alphabetical order");
        app.click("Stop Message : OFF");
        // The AI switches are kept apart for live TV and for movies and series.
        pick(app, "CC AI · Audio AI · Live", "CC AI");
        app.click("Yes");
        pick(app, "CC AI · Audio AI · Movies", "Audio AI");
        app.click("Yes");
        SharedPreferences store = NativePreferences.store(app.activity);
        assertTrue(store.getBoolean("ccAi_live", false) && store.getBoolean("audioAi_vod", false));
        assertFalse(store.getBoolean("ccAi_vod", false));
        shows(app, "Playback mode · Fast", "Animated TMDB backgrounds · On", "✓ Blue", "Default quality · 720p", "Stop Message : ON",
                "Device information", "Android ID: " + AppDriver.ANDROID_ID);
        assertEquals(720, NativePreferences.quality(app.activity));
        assertEquals("navy", store.getString("app_background", ""));
        assertEquals("local", app.activity.vault.packagePreset());
        app.click("Package storage");
        shows(app, "Preparing packages and catalogues in the background. Successful results are saved separately per account and host. Use Refresh for changes. This does not download videos or enable offline playback.");
        app.press("BACK");
        pick(app, "Language · English", "Français");
        shows(app, "Réglages", "Qualité par défaut · 720p");
        pick(app, "Langue · Français", "English");
        pick(app, "Connection country · Arabe", "France");
        app.click("SETTINGS");
        shows(app, "Connection country · France");
        int before = AppDriver.panel().actions().size();
        app.click("Refresh approved content");
        // The brand and session are asked again and home is rebuilt.
        assertTrue(AppDriver.panel().actions().subList(before, AppDriver.panel().actions().size()).containsAll(List.of("info", "session")));
        shows(app, "SETTINGS");
        app.click("SETTINGS");
        before = AppDriver.panel().actions().size();
        app.click("REFRESH MOVIES & SERIES");
        // The cache is dropped and the catalogue asked again.
        assertTrue(AppDriver.panel().actions().subList(before, AppDriver.panel().actions().size()).containsAll(List.of("items", "categories")));
        shows(app, "Recently added movies", "Recently added series");
        app.click("SETTINGS");
        pick(app, "Theme: Prince Original", "Prince Player");
        app.click("Apply");
        // The Prince Player home shows its settings card; its rows open their dialogs.
        app.activity.homeSettings();
        app.settle();
        shows(app, "Theme: Prince Player", "Username : viewer");
        for (String row : new String[]{"Refresh channels and packages", "Prince Player — Colours", "Prince Player — Background", "Card size — Prince Player",
                "Playback: Fast start", "Library cache", "VLC — decoder compatibility", "Selection and outline colour", "Same-bouquet card zoom",
                "Prince Ultra watermark size", "YouTube API Key"}) {
            app.click(row);
            assertTrue(row, app.dialog() != null);
            app.press("BACK");
        }
    }

    @Test public void selfUpdateInstallsTheApprovedReleaseAndRefusesAFileThatFailsVerification() throws Exception {
        // As in a new process: the updater's once-an-hour memory is static and outlives earlier tests.
        java.lang.reflect.Field last = NativeUpdater.class.getDeclaredField("lastAutomaticCheck");
        last.setAccessible(true);
        last.setLong(null, 0L);
        AppDriver app = SignInTest.signIn("viewer", "viewer-pass");
        app.settle(2500);
        // The automatic check after sign-in offers the stub's approved release; Ignore remembers it.
        while (app.dialog() != null && !app.texts().contains("App update 1.3")) app.press("BACK");
        shows(app, "App update 1.3", "Update now", "Ignore");
        app.click("Ignore");
        assertEquals("1.3", NativePreferences.store(app.activity).getString("dismissed_update", ""));
        app.click("SETTINGS");
        // A manual check finds it again; its download passes size and checksum, and the package
        // manager (in place of the device's APK parser) reads it as this app's next build, signed
        // with the installed build's key, so the installer opens on UpdateApkProvider's copy.
        File updates = new File(app.activity.getCacheDir(), "updates");
        // The device has room for the download (Robolectric reports no free space otherwise).
        ShadowStatFs.registerStats(updates, 1_000_000, 900_000, 900_000);
        ShadowPackageManager device = shadowOf(app.activity.getPackageManager());
        SigningInfo signing = ReflectionHelpers.callConstructor(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(signing)).setSignatures(new Signature[]{new Signature("30820122")});
        device.getInternalMutablePackageInfo(app.activity.getPackageName()).signingInfo = signing;
        PackageInfo next = new PackageInfo();
        next.packageName = app.activity.getPackageName();
        next.setLongVersionCode(4);
        next.signingInfo = signing;
        device.setPackageArchiveInfo(new File(updates, "verified-4.apk").getAbsolutePath(), next);
        device.setCanRequestPackageInstalls(true);
        app.click("Check for APK updates");
        shows(app, "App update 1.3");
        app.click("Update now");
        app.settle(3000);
        Intent install = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        try (InputStream apk = app.activity.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(Files.readAllBytes(Path.of("stubs/data/updates/prince-1.3.apk")), apk.readAllBytes());
        }
        // A release whose published checksum does not match its file is refused after download.
        String approved = StubSettings.approve("1.4");
        try {
            app.click("Check for APK updates");
            app.click("Update now");
            app.settle(3000);
            assertEquals("Incomplete download or integrity check failed. Retry.", ShadowToast.getTextOfLatestToast());
            assertFalse(new File(updates, "verified-5.apk").exists());
            // A release the panel no longer approves cannot be downloaded.
            StubSettings.approve("");
            app.click("Check for APK updates");
            assertEquals("No newer approved update is available", ShadowToast.getTextOfLatestToast());
        } finally {
            StubSettings.approve(approved);
        }
    }

    @Test public void aCodeAccountShowsItsCodeInPlaceOfTheCredentials() {
        AppDriver app = HomeTest.codeHome();
        app.click("SETTINGS");
        shows(app, "Code : 40720193");
        assertTrue(app.texts().toString(), !app.texts().contains("Show") && app.texts().stream().noneMatch(text -> text.startsWith("Password")));
        assertEquals("Code viewer", app.activity.viewerName);
    }

    /**
     * Home keeps its rails until REFRESH MOVIES & SERIES rebuilds them from the panel; the brand's
     * automatic refresh (experience.mizajour: every 15 minutes, checked each minute) renews the
     * catalogue cache on its own.
     */
    @Test public void refreshesRenewTheCatalogueAndHomeShowsTheNewlyPublishedMovie() throws Exception {
        AppDriver app = HomeTest.home("viewer", "viewer-pass");
        StubCatalogue.publish("movie", "2045", true);
        try {
            app.click("Movies");
            app.press("BACK");
            assertFalse(app.texts().contains("Morning Premiere"));
            app.click("SETTINGS");
            // Home is rebuilt from the newest catalogue snapshot that has finished; the renewal
            // goes on in the background until its notice, so the next rebuild shows the new movie.
            app.click("REFRESH MOVIES & SERIES");
            for (int wait = 0; wait < 30 && !ShadowToast.getTextOfLatestToast().matches("Actualisation (terminée|partielle).*"); wait++) app.settle(1000);
            app.click("SETTINGS");
            app.click("REFRESH MOVIES & SERIES");
            app.settle(3000);
            assertTrue(app.texts().toString(), app.texts().contains("Morning Premiere"));
        } finally {
            StubCatalogue.publish("movie", "2045", false);
        }
        SharedPreferences refreshed = app.activity.getSharedPreferences("prince-mizajour", 0);
        String last = "last:" + app.activity.vault.account();
        for (int minutes : new int[]{14, 16}) {
            long before = System.currentTimeMillis() - minutes * 60_000L;
            refreshed.edit().putLong(last, before).apply();
            int requests = Collections.frequency(AppDriver.panel().actions(), "items");
            app.advance(Duration.ofSeconds(61));
            assertEquals(minutes > 15, refreshed.getLong(last, 0) > before);
            assertEquals(minutes > 15, Collections.frequency(AppDriver.panel().actions(), "items") > requests);
        }
    }
}

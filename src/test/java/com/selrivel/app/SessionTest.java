/*
 * Tests for how a signed-in session reacts to changes on the stub panel: a new brand revision with
 * an announcement, sessions the panel has ended, logout with a language switch, and a one-time
 * client notice. Brand values are set on the shared stub panel and put back in `finally`, so later
 * tests see the original brand. Advancing the app's clock by 31 seconds gives the app's periodic
 * check time to notice each change.
 */
package com.selrivel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import panel.StubPanel;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    @Test public void aNewRevisionReopensHomeAndTheAnnouncementShowsOnce() throws Exception {
        AppDriver app = SignInTest.signIn("viewer", "viewer-pass");
        app.settle(2500);
        while (app.dialog() != null) app.press("BACK");
        StubPanel panel = AppDriver.panel();
        try {
            panel.brand("revision", "2");
            panel.brand("announcement", "Maintenance tonight");
            // After the clock runs, the new revision has reopened home and the announcement is
            // showing.
            app.advance(Duration.ofSeconds(31));
            assertTrue(app.texts().toString(), app.texts().contains("Maintenance tonight"));
            app.click("Yes");
            // A second check with the same revision shows nothing again, so the announcement
            // appears once.
            app.advance(Duration.ofSeconds(31));
            assertNull(app.dialog());
            assertTrue(app.texts().contains("SETTINGS"));
        } finally {
            // The announcement is cleared before the revision is set back, restoring the brand
            // that other tests expect.
            panel.brand("announcement", "");
            panel.brand("revision", "1");
        }
    }

    @Test public void aSessionThePanelEndedReturnsToSignIn() {
        AppDriver app = SignInTest.signIn("viewer", "viewer-pass");
        // Once the panel has ended the session, the next periodic check leaves home for the
        // sign-in method page.
        AppDriver.panel().expireSessions();
        app.advance(Duration.ofSeconds(31));
        assertTrue(app.texts().toString(), app.texts().contains("Choose sign-in method"));
        assertFalse(app.texts().contains("SETTINGS"));
    }

    /** A home refresh that meets the ended session returns to sign-in; signed in again, the next REFRESH rebuilds home. */
    @Test public void aRefreshTheEndedSessionStoppedWorksAfterSigningInAgain() {
        AppDriver app = SignInTest.signIn("viewer", "viewer-pass");
        app.settle(2500);
        while (app.dialog() != null) app.press("BACK");
        app.click("SETTINGS");
        // The session is ended only after Settings is open, so the refresh itself is what meets
        // it.
        AppDriver.panel().expireSessions();
        app.click("REFRESH MOVIES & SERIES");
        assertTrue(app.texts().toString(), app.texts().contains("Choose sign-in method"));
        app.click("Username and password");
        app.type("viewer");
        // DPAD_DOWN moves focus from the username field to the password field before the password
        // is typed.
        app.press("DPAD_DOWN");
        app.type("viewer-pass");
        app.click("Sign in");
        app.settle(2500);
        while (app.dialog() != null) app.press("BACK");
        app.click("SETTINGS");
        app.click("REFRESH MOVIES & SERIES");
        app.settle(3000);
        // The missing Settings row shows the refresh left Settings for a rebuilt home after the
        // second sign-in.
        assertFalse(app.texts().toString(), app.texts().contains("REFRESH MOVIES & SERIES"));
    }

    @Test public void languageAndLogoutFromTheSignInPage() throws Exception {
        AppDriver app = SignInTest.signIn("viewer", "viewer-pass");
        app.settle(2500);
        while (app.dialog() != null) app.press("BACK");
        app.click("SETTINGS");
        app.click(app.activity.strings.text("logout"));
        app.click(app.activity.strings.text("yes"));
        assertTrue(app.texts().toString(), app.texts().contains("Choose sign-in method"));
        // Logout leaves the vault's stored cookie empty.
        assertEquals("", app.activity.vault.cookie());
        app.click("Language");
        app.click("Français");
        assertTrue(app.texts().toString(), app.texts().contains("Choisir la connexion"));
    }

    @Test public void theClientNoticeShowsOnce() throws Exception {
        StubPanel panel = AppDriver.panel();
        panel.brand("clientNotice", "Welcome to the new app");
        try {
            AppDriver app = SignInTest.signIn("viewer", "viewer-pass");
            app.settle(2500);
            List<String> texts = app.texts();
            // A Skip step may come before the notice, so it is passed only when the notice is not
            // already visible.
            if (!texts.contains("Welcome to the new app")) { app.click("Skip"); texts = app.texts(); }
            assertTrue(texts.toString(), texts.contains("Welcome to the new app"));
            app.click("Yes");
            assertNull(app.dialog());
            // Destroying the activity and starting a new one shows that the notice's seen state
            // lasts across launches.
            app.controller.pause().stop().destroy();
            AppDriver again = AppDriver.start();
            again.settle(2500);
            if (again.texts().contains("Skip")) again.click("Skip");
            assertFalse(again.texts().contains("Welcome to the new app"));
        } finally {
            // This clears the notice on the shared panel even when an assertion fails.
            panel.brand("clientNotice", "");
        }
    }
}

/*
 * Robolectric tests drive the app's first run through an AppDriver, choosing a language and a
 * colour and then a sign-in method, and check the visible texts at each stage. signInMethods stops
 * on the method choice, and signIn builds on it to submit the username and password form. The
 * tests start from one of these helpers and go on to the host keyboard, code sign-in with a
 * profile PIN, sign-out and restore. The last test destroys a signed-in activity, starts a new
 * one, and counts the "pulse" actions that the stub panel records after the clock moves on.
 */
package com.selrivel.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /** A first run in English up to the sign-in methods. */
    static AppDriver signInMethods() {
        AppDriver app = AppDriver.start();
        // The language and then the colour are picked in the order the first-run screens ask for
        // them, as firstRunLeadsToTheSignInMethods checks in French.
        app.click("English");
        app.click("Golden yellow");
        return app;
    }

    /**
     * Returns the driver on whatever screen the submission leads to, so callers assert either the
     * error or the next screen.
     */
    static AppDriver signIn(String user, String password) {
        AppDriver app = signInMethods();
        app.click("Username and password");
        app.type(user);
        // Moves focus from the username field to the password field; without it the password would
        // be typed after the username.
        app.press("DPAD_DOWN");
        app.type(password);
        app.click("Sign in");
        return app;
    }

    @Test public void firstRunLeadsToTheSignInMethods() {
        AppDriver app = AppDriver.start();
        app.click("Français");
        // The message argument prints every visible text when the assertion fails.
        assertTrue(app.texts().toString(), app.texts().contains("Choisir la couleur"));
        app.click("Bleu");
        assertTrue(app.texts().toString(), app.texts().contains("Choisir la connexion"));
    }

    @Test public void wrongPasswordShowsThePanelErrorAndStaysOnTheForm() {
        AppDriver app = signIn("viewer", "wrong");
        assertTrue(app.texts().toString(), app.texts().contains(
                "The server rejected the IPTV account. Check the credentials and approved IPTV server."));
        // Checks that the button is still shown, which means the form stayed open after the error.
        assertTrue(app.texts().contains("Sign in"));
    }

    @Test public void hostKeyboardAndDeviceInformationThenHome() {
        AppDriver app = signInMethods();
        app.click("Username and password");
        app.click("Device information");
        assertTrue(app.texts().toString(), app.texts().stream().anyMatch(text -> text.startsWith("Android ID: ")));
        app.click("Back");
        app.click("Arabe");
        app.click("France");
        assertTrue(app.texts().toString(), app.texts().contains("France"));
        // Focusing the first field and pressing centre opens the keyboard, whose keys are then
        // clicked by label until Done.
        app.focusField(0);
        app.press("DPAD_CENTER");
        for (String key : new String[]{"v", "i", "e", "w", "e", "r", "Done"}) app.click(key);
        assertTrue(app.texts().toString(), app.texts().contains("viewer"));
        app.focusField(1);
        app.type("viewer-pass");
        app.click("Sign in");
        assertTrue("startup intro", app.texts().contains("Skip"));
        app.settle(3000);
        // Only settle(3000) runs between the two checks, so the intro must close without Skip
        // being pressed.
        assertFalse("the intro closes by itself", app.texts().contains("Skip"));
        assertTrue(app.texts().toString(), app.texts().containsAll(java.util.List.of("Live TV", "Movies", "SETTINGS")));
    }

    @Test public void codeSignInAsksForTheProfilePinAndRestoresAfterSignOut() {
        AppDriver app = signInMethods();
        app.click("Sign in with a code");
        app.type("55510001");
        app.click("Sign in");
        // The expected text comes from the activity's strings, so it matches the active language.
        assertTrue(app.texts().toString(), app.texts().contains(app.activity.strings.text("CODE_DISABLED")));
        app.click("Back");
        app.click("Sign in with a code");
        app.type("40720193");
        app.click("Sign in");
        assertTrue(app.texts().toString(), app.texts().contains("Enter PIN · full"));
        for (String key : new String[]{"1", "2", "3", "4", "Yes"}) app.click(key);
        assertTrue(app.texts().toString(), app.texts().contains("SETTINGS"));
        app.settle(2500);
        while (app.dialog() != null) app.press("BACK");
        app.click("SETTINGS");
        app.click("Sign out");
        app.click("Yes");
        app.click("Sign in with a code");
        app.click("Restore code");
        app.settle(2000);
        assertTrue(app.texts().toString(), app.texts().contains("Enter PIN · full"));
    }

    @Test public void aSecondStartRestoresTheSessionAndThePulseFollows() {
        AppDriver first = signIn("viewer", "viewer-pass");
        // The first activity goes through pause, stop and destroy, so the second start must
        // rebuild the session from what was stored.
        first.controller.pause().stop().destroy();
        AppDriver again = AppDriver.start();
        assertTrue(again.texts().toString(), again.texts().contains("SETTINGS"));
        // Counts pulses before the clock moves 31 seconds, so the check needs at least one new
        // pulse in that span.
        int pulses = java.util.Collections.frequency(AppDriver.panel().actions(), "pulse");
        again.advance(java.time.Duration.ofSeconds(31));
        assertTrue(java.util.Collections.frequency(AppDriver.panel().actions(), "pulse") > pulses);
    }
}

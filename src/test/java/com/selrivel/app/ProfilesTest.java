/*
 * Tests for switching between the full and kids profiles from home. Each test signs in with a stub
 * account whose kids profile is in a different state: not set up, locked with a PIN, or to be
 * reset. The tests then follow the remote-control path with `switchProfile` and tap the on-screen
 * keypad with `keys`. After each step they check the dialog texts and `NativeProfiles.kids`, which
 * reports whether the kids profile is active.
 */
package com.selrivel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
    /** From home's first menu item, up to the profile name and OK, as on the remote. */
    static void switchProfile(AppDriver app) {
        app.press("DPAD_UP");
        app.press("DPAD_CENTER");
        // This gives the switch and the home that follows it time to load before the next
        // assertion.
        app.settle(2000);
    }

    /**
     * Each key is clicked in order, so `"5", "6", "7", "Yes"` enters 567 and then confirms.
     */
    static void keys(AppDriver app, String... keys) { for (String key : keys) app.click(key); }

    /**
     * The whole list of visible texts becomes the failure message, showing what was on screen
     * instead.
     */
    static void assertShows(AppDriver app, String text) { assertTrue(app.texts().toString(), app.texts().contains(text)); }

    @Test public void kidsNotSetUpAsksForANewPinAndTheBrandSwitchesBackAndForth() {
        AppDriver app = SignInTest.signIn("family", "family-pass");
        app.settle(3000);
        assertFalse(NativeProfiles.kids(app.activity));
        switchProfile(app);
        assertShows(app, "Optional PIN (4–8 digits) · kids");
        keys(app, "5", "6", "7", "Yes");
        assertShows(app, "Optional PIN (4–8 digits) · kids"); // three digits are too few
        keys(app, "8", "Yes");
        app.settle(2000);
        assertTrue(NativeProfiles.kids(app.activity));
        assertShows(app, "YouTube Kids");
        switchProfile(app); // full has no PIN: straight back
        assertFalse(NativeProfiles.kids(app.activity));
        assertShows(app, "Matches");
        switchProfile(app); // kids now has its PIN
        assertShows(app, "Enter PIN · kids");
    }

    @Test public void aWrongPinIsRefusedAndTheRightOneUnlocksKids() {
        AppDriver app = SignInTest.signIn("locked-kids", "locked-kids-pass");
        app.settle(3000);
        switchProfile(app);
        assertShows(app, "Enter PIN · kids");
        // The wrong PIN 1111 leaves the same PIN dialog open, shows the error line, and keeps the
        // full profile.
        keys(app, "1", "1", "1", "1", "Yes");
        assertShows(app, "Enter PIN · kids");
        assertShows(app, "Incorrect PIN or too many attempts");
        assertFalse(NativeProfiles.kids(app.activity));
        keys(app, "2", "4", "6", "8", "Yes");
        app.settle(2000);
        assertTrue(NativeProfiles.kids(app.activity));
        // The right PIN closes the dialog as well as switching.
        assertEquals(null, app.dialog());
    }

    @Test public void resetNeedsTheAccountPasswordThenOffersSetupAgain() {
        AppDriver app = SignInTest.signIn("reset-kids", "reset-kids-pass");
        app.settle(3000);
        switchProfile(app);
        app.click("Reset");
        assertShows(app, "Viewer password required; otherwise ask the administrator");
        // The password field in the reset dialog must have focus, or `app.type` would send the
        // text elsewhere.
        Screens.find(app.dialog().getWindow().getDecorView(), EditText.class).requestFocus();
        app.type("wrong");
        app.click("Reset");
        // A wrong account password is reported only by a toast, and the profile stays unchanged.
        assertEquals("Reset failed; the administrator can clear the PIN.", ShadowToast.getTextOfLatestToast());
        assertFalse(NativeProfiles.kids(app.activity));
        switchProfile(app);
        app.click("Reset");
        Screens.find(app.dialog().getWindow().getDecorView(), EditText.class).requestFocus();
        app.type("reset-kids-pass");
        app.click("Reset");
        assertShows(app, "Optional PIN (4–8 digits) · kids");
        // After a successful reset, the setup dialog offers No PIN, which switches to kids without
        // setting one.
        app.click("No PIN");
        app.settle(2000);
        assertTrue(NativeProfiles.kids(app.activity));
    }
}

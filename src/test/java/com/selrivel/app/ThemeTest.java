package com.selrivel.app;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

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
}

package com.selrivel.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    static AppDriver home(String user, String password) {
        return shown(SignInTest.signIn(user, password));
    }

    /** Home of the code account 40720193, whose full profile has the PIN 1234. */
    static AppDriver codeHome() {
        AppDriver app = SignInTest.signInMethods();
        app.click("Sign in with a code");
        app.type("40720193");
        app.click("Sign in");
        for (String key : new String[]{"1", "2", "3", "4", "Yes"}) app.click(key);
        return shown(app);
    }

    /** Lets home come up and closes what shows over it (intro, automatic update offer). */
    static AppDriver shown(AppDriver app) {
        app.settle(2500);
        while (app.dialog() != null) app.press("BACK");
        return app;
    }

    @Test public void homeShowsTheMenuRailsMatchesAndHistory() {
        AppDriver app = home("viewer", "viewer-pass");
        List<String> texts = app.texts();
        assertTrue(texts.toString(), texts.containsAll(List.of("Live TV", "Matches", "Sports", "Movies", "Series", "SETTINGS",
                "Recently added movies", "The Lost Orchard (2019)", "Robo Pals", "Today's matches (2)", "Espérance vs Club Africain")));
        // The hero is a poster of the rails, served by the stub's image proxy.
        FrameLayout root = (FrameLayout) ((ViewGroup) app.activity.findViewById(android.R.id.content)).getChildAt(0);
        assertNotNull(((ImageView) root.getChildAt(0)).getDrawable());
        // This movie's panel image is missing, so its card takes the poster IMDb suggests.
        assertNotNull(((ImageView) ((ViewGroup) app.view("The Lost Orchard (2019)").getParent()).getChildAt(0)).getDrawable());
        int matches = Collections.frequency(AppDriver.panel().actions(), "matches");
        app.click("↻  REFRESH");
        assertTrue(Collections.frequency(AppDriver.panel().actions(), "matches") > matches);

        // Channels watched and YouTube videos seen show in their rails when home comes back.
        app.activity.vault.rememberLive("1203", "beIN Sports 2", "", "m3u8", "102");
        YouTubeHistoryReceiver.add(app.activity, app.activity.vault.account(), "dQw4w9WgXcQ", "A song", "player", false);
        app.click("Movies");
        app.press("BACK");
        texts = app.texts();
        assertTrue(texts.toString(), texts.containsAll(List.of("beIN Sports 2", "Recent YouTube videos")));
        app.press("BACK");
        assertTrue(app.activity.isFinishing());
    }
}

/*
 * Covers the title detail screen, the matches list, the parsing of the match feed, and what a code
 * account and its kids profile see, all under Robolectric. The detail test first stores watch
 * positions in the vault, so that the "Watched" line and the resume dialog have data to show. The
 * matches test builds its card text from the app's own today(), so it holds on any run date. The
 * feed test skips the UI and passes hand-made JSON straight to MatchFeedParser and
 * MatchPresentation.
 */
package com.selrivel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetailAndMatchesTest {
    @Test public void detailShowsInformationFavouriteSeasonsProgressAndTheResumeDialog() {
        AppDriver app = HomeTest.home("viewer", "viewer-pass");
        // 600_000 ms of 5_400_000 ms shows as "10:00 / 1:30:00". Under an hour the format drops
        // the hours: 90_000 of 1_500_000 shows as "01:30 / 25:00".
        app.activity.vault.remember("movie", "2006", "Silent Signal", "", "mp4", 600_000, 5_400_000);
        app.activity.vault.remember("episode", "400122", "The Border", "", "mp4", 90_000, 1_500_000);
        app.click("Movies");
        app.click("Silent Signal");
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of("Silent Signal", "1996 · Action · 7.2 · 96 min",
                "An action story number 6.", "Watched: 10:00 / 1:30:00", "Watch now")));
        app.click("Add to favourites");
        assertTrue(app.texts().contains("Remove favourite"));
        // The favourite is kept in the vault under its kind and id, not just on screen.
        assertTrue(app.activity.vault.isFavourite("movie", "2006"));
        app.click("Watch now");
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of("Resume from 10:00", "Continue", "From the beginning")));
        app.click("Cancel");
        app.press("BACK");
        app.press("BACK");
        app.click("Desert Roads");
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of("Season 1", "1 · The Well", "3 · Oasis")));
        // The first click opens the season choice, and the second picks Season 2, which replaces
        // the episodes of Season 1.
        app.click("Season 1");
        app.click("Season 2");
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of("Season 2", "1 · Return", "2 · The Border", "Watched: 01:30 / 25:00")));
        assertFalse(app.texts().contains("1 · The Well"));
    }

    @Test public void matchesListTodayAndTuneTheChosenChannel() {
        AppDriver app = HomeTest.home("viewer", "viewer-pass");
        app.click("Matches");
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of("Matches (3)",
                "No matching sports channel in this subscription; Arryadia")));
        // Card texts hold the day as the app formats it, so the expected label is built from
        // api.today().
        String day = app.activity.api.today();
        app.click("Espérance — Club Africain\n" + day + " · 20:00 · Ligue 1");
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of("Choose channel and quality", "beIN Sports 1", "beIN Sports 1 HD")));
        app.click("beIN Sports 1 HD");
        // Choosing the HD row tunes channel id 1202.
        assertEquals("1202", app.activity.currentWatch.optString("id"));
        assertTrue(AppDriver.panel().actions().contains("matchChannel"));
        // At most three BACK presses, stopping at home, where the home match rail shows.
        for (int i = 0; i < 3 && !app.texts().contains("Today's matches (2)"); i++) app.press("BACK");
        // A home match card with one channel tunes it at once.
        app.click("Real Madrid vs Barcelona");
        assertEquals("1203", app.activity.currentWatch.optString("id"));
    }

    @Test public void aFeedMatchThatIsLiveOrOverIsShownSo() throws Exception {
        // org.json accepts the unquoted keys and single-quoted strings. The two events differ only
        // in state: "in" and "post".
        JSONObject feed = new JSONObject("{events:[" + event(1, "in") + "," + event(2, "post") + "]}");
        JSONArray rows = MatchFeedParser.parse(feed, "2026-12-18").getJSONArray("matches");
        // A feed state of "in" shows as Live, and "post" shows as Match ended.
        assertEquals("Live", MatchPresentation.status(rows.getJSONObject(0), 2));
        assertEquals("Match ended", MatchPresentation.status(rows.getJSONObject(1), 2));
    }

    /**
     * Builds a minimal feed event: one competition at a fixed UTC time, with one home team and one
     * away team.
     */
    private static String event(int id, String state) {
        return "{id:" + id + ",competitions:[{date:'2026-12-18T18:00Z',status:{type:{state:" + state + "}},competitors:["
                + "{homeAway:home,team:{displayName:Home}},{homeAway:away,team:{displayName:Away}}]}]}";
    }

    @Test public void aCodeAccountSeesItsOwnPackagesAndTheKidsProfileItsKidsRail() {
        AppDriver app = HomeTest.codeHome();
        // This account has no approved Match package, so home shows the prompt.
        assertTrue(app.texts().toString(), app.texts().contains("Select and approve a Match package in the panel."));
        app.click("Live TV");
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of("Généralistes", "Kids TV", "Cinéma Plus")));
        assertFalse(app.texts().contains("beIN Sports"));
        app.press("BACK");
        // Switching mode loads the kids profile. The 2.5-second settle lets its home come up
        // before the checks.
        NativeProfiles.switchMode(app.activity);
        app.settle(2500);
        assertTrue(NativeProfiles.kids(app.activity));
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of("Live channels", "Toon Kids", "Little Fox", "Bunny Club")));
        assertFalse(app.texts().contains("Silent Signal"));
    }
}

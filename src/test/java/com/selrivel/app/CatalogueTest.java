/*
 * Drives the Live TV, Movies and Series screens end to end under Robolectric, starting each test
 * from the signed-in home that HomeTest.home builds for the viewer account. The static helpers
 * find a shown view by its text, type into and confirm the dialog on top, press a dialog button,
 * and compare where two texts sit in app.texts(). Each test clicks and presses keys, then asserts
 * on the screen's texts. Actions that bypass app.click settle the looper first, so the next
 * assertion sees the redrawn screen. The last test edits the stub panel's brand data and puts it
 * back in a finally block, so the other tests see the original menu.
 */
package com.selrivel.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import panel.StubPanel;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
    /** The shown view with this text, in the dialog on top if there is one. */
    static View view(AppDriver app, String text) {
        // AppDriver.view gives null when no shown view carries the text.
        View found = app.view(text);
        // The message lists every text on screen, so a failed lookup shows what was there instead
        // of a later NullPointerException.
        if (found == null) throw new IllegalStateException("Nothing shows " + text + " in " + app.texts());
        return found;
    }

    /** Types into the search dialog on top and presses its button. */
    static void search(AppDriver app, String text) {
        AlertDialog dialog = (AlertDialog) app.dialog();
        // The search box is looked up in the dialog's own window. It is focused so that app.type
        // sends its keys to it.
        EditText input = Screens.find(dialog.getWindow().getDecorView(), EditText.class);
        input.requestFocus();
        app.type(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Settling drains the work the button posted, so callers can assert on the results right
        // away.
        app.settle();
    }

    /**
     * which is one of AlertDialog's BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL. A dialog
     * must be showing and must be an AlertDialog, or the cast fails.
     */
    static void button(AppDriver app, int which) {
        ((AlertDialog) app.dialog()).getButton(which).performClick();
        app.settle();
    }

    /**
     * Negative when first shows above second. indexOf gives -1 for a missing text, so a missing
     * first compares as earlier: indexes -1 and 3 give -1.
     */
    private static int before(List<String> texts, String first, String second) {
        return Integer.compare(texts.indexOf(first), texts.indexOf(second));
    }

    @Test public void liveTvPagesSearchesKeepsFavouritesAndFiltersSports() {
        AppDriver app = HomeTest.home("viewer", "viewer-pass");
        app.click("Live TV");
        // The first page holds 50 of the 66 channels. The pager label has two spaces after "Next"
        // and must match exactly.
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of("Favorites", "All channels", "Généralistes", "beIN Sports",
                "Kids TV", "Cinéma Plus", "Foot Arabia", "001", "Canal 01", "Next  50 / 66")));
        app.click("Next  50 / 66");
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of("Previous", "051", "Canal 51", "Foot 24")));
        // Canal 50 is on the first page only, so its absence proves the page changed.
        assertFalse(app.texts().contains("Canal 50"));
        app.click("beIN Sports");
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of("beIN Sports 2", "Sport Max")));
        assertFalse(app.texts().contains("Canal 01"));
        // INFO on a channel marks it a favourite; the favourites package then lists it alone.
        ((View) view(app, "beIN Sports 2").getParent()).requestFocus();
        app.press("INFO");
        app.click("Favorites");
        assertTrue(app.texts().toString(), app.texts().contains("beIN Sports 2"));
        assertFalse(app.texts().contains("Sport Max"));
        app.click("All channels");
        ((ViewGroup) ((View) view(app, "Sort").getParent()).getParent()).getChildAt(1).performClick();
        app.settle();
        // The lower-case query finds "Canal 50" and "Canal 56" but not "Canal 05".
        search(app, "canal 5");
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of("Canal 50", "Canal 56")));
        assertFalse(app.texts().contains("Canal 05"));
        // Two BACK presses leave the search results and then Live TV, which returns to home, where
        // the Sports entry is.
        app.press("BACK");
        app.press("BACK");
        app.click("Sports");
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of("All sports channels", "beIN Sports", "Foot Arabia", "Foot 24")));
        assertFalse(app.texts().contains("Généralistes"));
    }

    @Test public void liveTvOrdersChannelsAndPackagesAndHidesPackages() {
        AppDriver app = HomeTest.home("viewer", "viewer-pass");
        app.click("Live TV");
        app.click("Sort channels");
        app.click("Alphabetical Z → A");
        // Z → A order puts Toon Kids above Sport Max, and Sport Max above Canal 56.
        assertTrue(app.texts().toString(), before(app.texts(), "Toon Kids", "Sport Max") < 0 && before(app.texts(), "Sport Max", "Canal 56") < 0);
        // Manual reorder: pick up the fifth package, move it to the top, put it down.
        app.click("Sort");
        // The neutral button opens the manual order list, whose rows read "position · name".
        button(app, AlertDialog.BUTTON_NEUTRAL);
        app.click("5 · Foot Arabia");
        // Four DPAD_UP presses carry the package from position 5 up to 1.
        for (int i = 0; i < 4; i++) app.press("DPAD_UP");
        app.press("DPAD_CENTER");
        assertTrue(app.texts().toString(), app.texts().contains("1 · Foot Arabia"));
        app.press("BACK");
        assertTrue(app.texts().toString(), before(app.texts(), "Foot Arabia", "Généralistes") < 0);
        // A typed command does the same through VoiceOrdering, after a confirmation.
        app.click("Sort");
        // The positive button opens the text dialog in which the command is typed.
        button(app, AlertDialog.BUTTON_POSITIVE);
        search(app, "move package Kids TV to 1");
        // "Yes" answers the confirmation; without it the order stays as it was.
        app.click("Yes");
        assertTrue(app.texts().toString(), before(app.texts(), "Kids TV", "Foot Arabia") < 0);
        // Hidden packages leave the list on this device only.
        app.press("BACK");
        app.click("SETTINGS");
        app.click("Hide / show Live packages");
        // Clicking the row flips Kids TV from visible, and Save keeps the change.
        app.click("Visible · Kids TV");
        app.click("Save");
        app.press("BACK");
        app.click("Live TV");
        assertTrue(app.texts().toString(), app.texts().contains("Foot Arabia"));
        assertFalse(app.texts().contains("Kids TV"));
    }

    @Test public void moviesShowRowsCategoriesPagesSearchFavouritesAndSort() {
        AppDriver app = HomeTest.home("viewer", "viewer-pass");
        app.click("Movies");
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of("Most watched", "Recently added", "Top rated",
                "Silent Signal", "Happy Days", "The Lost Orchard (2019)", "Action", "Documentaires")));
        // The stub panel records the name of each action it served. Opening Movies must have asked
        // for popular titles and backgrounds.
        assertTrue(AppDriver.panel().actions().containsAll(List.of("popular", "backgrounds")));
        assertTrue(before(app.texts(), "Silent Signal", "Silent Storm") < 0);
        app.click("Action");
        // With 34 Action titles and 30 per page, the second page shows 31 – 34.
        assertTrue(app.texts().toString(), app.texts().contains("1 – 30 / 34"));
        app.click("Next page");
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of("31 – 34 / 34", "Silent Harbor")));
        app.click("Documentaires");
        // The Documentaires category is empty in the stub data.
        assertTrue(app.texts().toString(), app.texts().contains("No results"));
        app.click("All");
        app.click("Search");
        search(app, "storm");
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of("1 – 5 / 5", "Broken Storm")));
        // The long click on the card's parent marks the title a favourite. assertTrue also needs
        // performLongClick to report that it was handled.
        assertTrue(view(app, "Broken Storm").getParent() instanceof View && ((View) view(app, "Broken Storm").getParent()).performLongClick());
        app.click("Favourites");
        // Favourite titles carry a "* " prefix, and the Favourites filter leaves just this one.
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of("* Broken Storm", "1 – 1 / 1")));
        app.click("Sort");
        app.click("Alphabetical Z → A");
        // The Z → A sort also reorders the category list, so Documentaires comes before Action.
        assertTrue(app.texts().toString(), before(app.texts(), "Documentaires", "Action") < 0);
        // BACK is pressed at most three times and stops once "Series" is shown, so the app is not
        // closed by accident.
        for (int i = 0; i < 3 && !app.texts().contains("Series"); i++) app.press("BACK");
        app.click("Series");
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of("Desert Roads", "Drames", "Dessins animés")));
    }

    @Test public void anotherMenuKindOpensTheCatalogueAndSportsWithoutKeywordsSayWhy() throws Exception {
        AppDriver app = HomeTest.home("viewer", "viewer-pass");
        StubPanel panel = AppDriver.panel();
        // The unchanged brand object is kept so that the finally block can restore every field the
        // test alters.
        JSONObject brand = new JSONObject(Files.readString(Path.of("stubs/data/panel.json"))).getJSONObject("info");
        try {
            // The menu is copied through toString before the new vod entry is added, so the saved
            // brand menu stays untouched for the restore.
            panel.brand("menu", new JSONArray(brand.getJSONArray("menu").toString()).put(new JSONObject()
                    .put("id", "videos").put("type", "vod").put("enabled", true).put("labels", new JSONObject().put("en", "All videos"))));
            // Clearing the sports keywords leaves the Sports screen with nothing to filter by.
            panel.brand("sportsKeywords", null);
            // A new revision and a 31-second clock advance let the app take up the changed brand
            // before "All videos" is clicked.
            panel.brand("revision", "catalogue-2");
            app.advance(Duration.ofSeconds(31));
            app.click("All videos");
            // The vod entry opens a combined catalogue that lists all 66 channels in one page.
            assertTrue(app.texts().toString(), app.texts().containsAll(List.of("Live TV", "Movies", "Series", "Matches", "1 – 66 / 66")));
            app.click("Movies");
            assertTrue(app.texts().toString(), app.texts().contains("1 – 44 / 44"));
            app.press("BACK");
            app.click("Sports");
            // Without keywords, Sports shows the configuration-update message and a Retry button
            // instead of a channel list.
            assertTrue(app.texts().toString(), app.texts().containsAll(List.of(app.activity.strings.text("SPORTS_CONFIG_UPDATE"), "Retry")));
        } finally {
            // Put back even when an assertion fails, so later tests get the stub's original brand.
            panel.brand("menu", brand.getJSONArray("menu"));
            panel.brand("sportsKeywords", brand.getJSONArray("sportsKeywords"));
            panel.brand("revision", brand.getString("revision"));
        }
    }
}

/*
 * Robolectric tests with native graphics change Settings' theme rows on a themed home and check
 * the result in preferences, palettes, card sizes, wallpaper views and playback. pick opens
 * Settings directly, clicks a row, a choice and an optional confirm, then waits two seconds so
 * home rebuilds before anything is asserted. home and logo find views under the activity's content
 * frame. colours turns hex strings into the ARGB ints that PrincePlayerTheme.palette returns. The
 * last test stores an int where the wallpaper row saves a string, which makes the theme build fail
 * so the fallback dialog appears.
 */
package com.selrivel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.videolan.libvlc.MediaPlayer;

/** Settings' theme rows, with the stub brand's playerAppearance, watermark and themeProfiles. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeSettingsTest {
    /** Opens Settings as home's menu does, picks a choice in a row's dialog and confirms it. */
    static void pick(AppDriver app, String row, String choice, String confirm) {
        app.activity.homeSettings();
        app.settle();
        app.click(row);
        app.click(choice);
        // A null confirm is used for rows that apply the choice at once, such as the wallpaper
        // row.
        if (confirm != null) app.click(confirm);
        app.settle(2000);
    }

    /**
     * Home is taken as the first child of the content frame, so the result is only home after a
     * theme has been built.
     */
    static View home(AppDriver app) { return ((ViewGroup) app.activity.findViewById(android.R.id.content)).getChildAt(0); }

    /** The profile's logo, laid over home's top corner (the image loader tags it with its address). */
    static ImageView logo(AppDriver app) {
        ViewGroup home = (ViewGroup) home(app);
        for (int i = 0; i < home.getChildCount(); i++) {
            // Only home's direct children are checked, and the tag must equal the panel address
            // followed by the badge path. No match gives null, which the brand profile test
            // expects after going back to the original look.
            if ((AppDriver.panel().url() + "api/img?u=badge.png").equals(home.getChildAt(i).getTag())) return (ImageView) home.getChildAt(i);
        }
        return null;
    }

    static int[] colours(String... values) {
        int[] parsed = new int[values.length];
        // Keeps the input order, so for example "#0b1730" becomes 0xff0b1730 at the same index.
        for (int i = 0; i < values.length; i++) parsed[i] = Color.parseColor(values[i]);
        return parsed;
    }

    @Test public void coloursCardSizeAndWallpaperChangeThePlayerHome() {
        AppDriver app = ThemeTest.themed("Prince Player");
        SharedPreferences prefs = PrincePlayerTheme.prefs(app.activity);
        // Following the panel: its playerAppearance colours with the player's own blue accent, its cardScale.
        int[] panel = colours("#0b1730", "#15233f", "#f0a020", "#f4f4f4", "#3a4a6a");
        // The third slot is the player's blue 0xff2196f3 and not panel[2]; the other four slots
        // come from the panel.
        assertArrayEquals(new int[]{panel[0], panel[1], Color.rgb(33, 150, 243), panel[3], panel[4]}, PrincePlayerTheme.palette(app.activity));
        assertEquals(panel[3], ((TextView) app.view("Change playlist")).getCurrentTextColor());
        // 115 is the panel's cardScale before any size is picked here.
        assertEquals(115, PrincePlayerCardSizes.value(app.activity, "cardScale"));

        pick(app, "Prince Player — Colours", "Gold", "Apply");
        // Choosing a preset switches the source from "panel" to "local".
        assertEquals("local", prefs.getString("source", ""));
        // The palette must equal the fifth preset, index 4, parsed entry by entry.
        assertArrayEquals(colours(PrincePlayerColorPresets.COLORS[4]), PrincePlayerTheme.palette(app.activity));
        assertEquals(Color.WHITE, ((TextView) app.view("Change playlist")).getCurrentTextColor());
        // Back to the panel's colours, now with its accent as well, since a colour was chosen here.
        pick(app, "Prince Player — Colours", "Panel colours", "Apply");
        assertEquals("panel", prefs.getString("source", ""));
        assertArrayEquals(panel, PrincePlayerTheme.palette(app.activity));
        assertEquals(panel[3], ((TextView) app.view("Change playlist")).getCurrentTextColor());

        pick(app, "Card size — Prince Player", "Large", "OK");
        // "Large" is stored as 130 under device_card_scale, and the card size lookup returns that
        // stored value.
        assertEquals(130, prefs.getInt("device_card_scale", 0));
        assertEquals(130, PrincePlayerCardSizes.value(app.activity, "cardScale"));

        pick(app, "Prince Player — Background", "Red — no images", null);
        assertEquals("red", prefs.getString("player_wallpaper", ""));
        View wallpaper = home(app).findViewWithTag("wallpaper:player:red");
        // The red wallpaper is a flat colour view, and the rotating backdrop must be absent.
        assertEquals(0xff551a28, ((ColorDrawable) wallpaper.getBackground()).getColor());
        assertNull(home(app).findViewWithTag("prince-rotating-backdrop"));
    }

    @Test public void watermarkSizeAndVlcDecoderApplyToPlayback() throws Exception {
        AppDriver app = ThemeTest.themed("Prince Player");
        pick(app, "Prince Ultra watermark size", "32", "OK");
        pick(app, "VLC — decoder compatibility", "Software — try for black screen or video stutter", "OK");
        // The watermark size has its own preferences file, while the decoder flag lives in
        // "tv-settings".
        assertEquals(32, app.activity.getSharedPreferences("prince_watermark_size", Activity.MODE_PRIVATE).getInt("size", 0));
        assertTrue(app.activity.getSharedPreferences("tv-settings", Activity.MODE_PRIVATE).getBoolean("prince_vlc_software_decoder", false));
        // Unpauses Robolectric's choreographer so frame callbacks run during playback.
        ShadowChoreographer.setPaused(false);
        app.activity.openLiveChannel(new JSONObject().put("id", "9301").put("name", "Pattern One").put("category_id", "7"), "");
        app.settle(2000);
        // PlaybackTest.field reads private fields by reflection: first the playback screen, then
        // its VLC player.
        Object screen = PlaybackTest.field(app.activity, "playback");
        MediaPlayer player = (MediaPlayer) PlaybackTest.field(screen, "player");
        assertTrue(player.isPlaying());
        // hardwareDecoder false on the playing media shows that the software choice reached
        // playback.
        assertFalse((Boolean) PlaybackTest.field(player.getMedia(), "hardwareDecoder"));
        TextView watermark = (TextView) PlaybackTest.field(screen, "watermark");
        assertEquals(View.VISIBLE, watermark.getVisibility());
        // The size is in scaled pixels, so the expected pixel size is 32 times scaledDensity,
        // within half a pixel.
        assertEquals(32 * app.activity.getResources().getDisplayMetrics().scaledDensity, watermark.getTextSize(), 0.5f);
    }

    @Test public void theBrandsThemeProfileAppliesWithItsTheme() {
        AppDriver app = ThemeTest.themed("Prince Intro");
        // themeProfiles.intro: its appearance (colours, cardScale for the posters) and its logo on home.
        assertArrayEquals(colours("#1a0d0d", "#2a1515", "#e05050", "#fff0f0", "#603030"), PrincePlayerTheme.palette(app.activity));
        assertEquals(130, PrincePlayerCardSizes.value(app.activity, "introPosterScale"));
        // The brand keeps the relative path, and the view that logo() finds is tagged with the
        // panel address followed by this path.
        assertEquals("/api/img?u=badge.png", app.activity.brand.optString("logo"));
        assertNotNull(logo(app).getDrawable());
        // The original look takes the panel's brand back, without the profile.
        pick(app, "Theme: Prince Intro", "Prince Original", "Apply");
        // Switching back clears the profile's logo from the brand, so no logo view remains on
        // home.
        assertEquals("", app.activity.brand.optString("logo"));
        assertNull(logo(app));
    }

    @Test public void aFailingThemeBuildFallsBackToTheOriginalLookWithTheDialog() {
        AppDriver app = HomeTest.home("viewer", "viewer-pass");
        // A player wallpaper stored as a number, not one of the names the wallpaper row saves:
        // reading it breaks the player home's build.
        PrincePlayerTheme.prefs(app.activity).edit().putInt("player_wallpaper", 3).commit();
        pick(app, "Theme: Prince Original", "Prince Player", "Apply");
        // The chosen theme is still saved even though its build fails.
        assertEquals("prince", PrincePlayerTheme.prefs(app.activity).getString("theme", ""));
        // The dialog's text ends with the exception name, because reading an int preference as a
        // string throws ClassCastException.
        assertTrue(app.texts().toString(), app.texts().stream().anyMatch(text -> text.endsWith("ClassCastException")));
        app.click("Prince Original");
        // Choosing "Prince Original" in the fallback dialog closes it and builds the original
        // home.
        assertNull(app.dialog());
        assertTrue(app.texts().toString(), app.texts().containsAll(java.util.List.of("Live TV", "SETTINGS", "Recently added movies")));
        app.activity.homeSettings();
        app.settle();
        // The Settings row reads "Prince Original" again after the fallback.
        assertNotNull(app.view("Theme: Prince Original"));
    }
}

/*
 * Works out how focused cards are highlighted: zoom per content kind, icon zoom and border colour.
 * Each helper resolves the hosting Activity, then reads the "focusStyle" object inside its "brand"
 * JSON, and falls back to fixed defaults when any of these is missing. Saved device preferences
 * and the theme palette take precedence where they are checked.
 */
package com.selrivel.app;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.view.View;

import org.json.JSONObject;

final class PrincePlayerCardFocus {
    private PrincePlayerCardFocus() { }


    static final int KIND = R.id.prince_player_card_kind, STABLE_VERTICAL = 0x7ef00236;

        /**
         * Walks base contexts until an Activity appears; the self-base check stops an endless
         * loop, and null means no Activity hosts the view.
         */
        static Activity activity(View v) {
        Context c = v.getContext();
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            Context b = ((ContextWrapper) c).getBaseContext();
            if (b == c) break;
            c = b;
        }
        return c instanceof Activity ? (Activity) c : null;
    }

        static JSONObject settings(Activity activity) {
        Object brand = activity == null ? null : PrincePlayerIntro.get(activity, "brand");
        return brand instanceof JSONObject ? ((JSONObject) brand).optJSONObject("focusStyle") : null;
    }

        /**
         * Legacy styles (movie, series and matches all 150 or absent) default to "standard", which
         * means 115 percent; otherwise the kind's own value is used. A saved device_focus_scale
         * overrides it, then 100–200 clamping applies: style {series:130} with kind "series" gives
         * 1.3, and a saved 250 gives 2.0.
         */
        static float scale(Activity activity, String kind) {
        JSONObject style = settings(activity);
        boolean legacy = style == null || (style.optInt("movie", 150) == 150
            && style.optInt("series", 150) == 150 && style.optInt("matches", 150) == 150);
        boolean standard = style == null || style.optBoolean("standard", legacy);
        int fallback = standard ? 115 : style.optInt("series".equals(kind) ? "series" : "matches".equals(kind) ? "matches" : "movie", 115);
        int percent = activity == null ? fallback
            : PrincePlayerTheme.appearance(activity).getInt("device_focus_scale", fallback);
        return Math.max(100, Math.min(200, percent)) / 100f;
    }

        /**
         * Only an "icons" value of exactly 150 yields 1.5; anything else, or no style, yields
         * 1.25.
         */
        static float iconScale(Activity activity) {
        JSONObject style = settings(activity);
        return style != null && style.optInt("icons", 125) == 150 ? 1.5f : 1.25f;
    }

        /**
         * An explicit kind tag wins; otherwise a JSON data tag with series_id means "series", else
         * that object's "kind"; unresolved views count as "movie".
         */
        static float scale(View v) {
        Object kind = v.getTag(PrincePlayerCardFocus.KIND), data = v.getTag(2129657861);
        if (!(kind instanceof String) && data instanceof JSONObject) kind = ((JSONObject) data).has("series_id")
            ? "series" : ((JSONObject) data).optString("kind", "movie");
        return scale(activity(v), kind instanceof String ? (String) kind : "movie");
    }

        /**
         * A custom selection colour or a selected theme overrides the brand border and uses the
         * third palette entry.
         */
        static int color(View v, int fallback) {
        Activity a = activity(v);
        if (a != null && (PrincePlayerSelectionColor.custom(a) || PrincePlayerTheme.selected(a)))
            return PrincePlayerTheme.palette(a)[2];
        JSONObject style = settings(activity(v));
        String color = style == null ? "" : style.optString("border", "");
        return namedColor(color, fallback);
    }

        static boolean explicit(Activity a) {
        JSONObject style = settings(a);
        return style != null && style.optBoolean("colorExplicit", false);
    }

        static int panelColor(Activity a, int fallback) {
        JSONObject style = settings(a);
        return explicit(a) ? namedColor(style.optString("border", ""), fallback) : fallback;
    }

    /**
     * Unknown, empty or differently cased names return the fallback.
     */
    static int namedColor(String color, int fallback) {
        if ("white".equals(color)) return Color.WHITE;
        if ("red".equals(color)) return 0xffe50914;
        if ("blue".equals(color)) return 0xff358bff;
        if ("green".equals(color)) return 0xff00c989;
        if ("gold".equals(color)) return 0xffffd166;
        return fallback;
    }
}

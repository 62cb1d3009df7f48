/*
 * Works out which YouTube mode string applies to an activity. A non-null answer from the bridge
 * wins. Otherwise the stored choice and three allowed-mode checks go into choose. choose keeps the
 * stored mode only if that mode is allowed, then falls back to player, navigation and external in
 * that order, and returns an empty string when none is allowed.
 */
package com.selrivel.app;

import android.app.Activity;
import android.content.SharedPreferences;

final class PrincePlayerYouTube {
    private PrincePlayerYouTube() {}

    /** Keeps the stored choice when it is allowed, else falls back to player, navigation, external. */
    static String choose(String raw, boolean external, boolean navigation,
                         boolean player) {
        // The stored value is kept only when its own flag is true. For example, raw "external"
        // with external false and navigation true yields "navigation" through the fallbacks below.
        if ("player".equals(raw) && player) return "player";
        if ("navigation".equals(raw) && navigation) return "navigation";
        if ("external".equals(raw) && external) return "external";
        if (player) return "player";
        if (navigation) return "navigation";
        return external ? "external" : "";
    }

    /** Selects the YouTube mode from the stored preference and the allowed modes. */
    public static String tvLiteLegacy$selected(Activity activity) {
        SharedPreferences preferences =
                (SharedPreferences) PrincePlayerIntro.scall(
                        "com.selrivel.app.NativePreferences", "store", activity);
        // A missing store is fatal here instead of falling back to a default mode.
        if (preferences == null) throw new IllegalStateException(
                "YouTube preferences unavailable");
        // A null stored choice matches no name, so only the fallbacks apply. Boolean.TRUE.equals
        // turns null or non-Boolean results into false.
        return choose(preferences.getString(
                "original_youtube_choice", null),
                Boolean.TRUE.equals(PrincePlayerIntro.scall(
                        "com.selrivel.app.NativeYouTube", "allowed", activity,
                        "external")),
                Boolean.TRUE.equals(PrincePlayerIntro.scall(
                        "com.selrivel.app.NativeYouTube", "allowed", activity,
                        "navigation")),
                Boolean.TRUE.equals(PrincePlayerIntro.scall(
                        "com.selrivel.app.NativeYouTube", "allowed", activity,
                        "player")));
    }

    /** Prefers the bridge's selection; falls back to the legacy selector. */
    public static String selected(Activity activity) {
        String standalone = PrinceTvLiteBridge.selected(activity);
        return standalone != null ? standalone
                : tvLiteLegacy$selected(activity);
    }
}

/*
 * Resolves the card size percentage for home history rows per account and source, and builds a
 * settings button whose dialog stores or clears a personal override. A stored value lives under an
 * account-specific preference key; choosing "Follow panel" removes the key so the panel
 * configuration applies again. The button label shows the current percent and whether it is
 * personal or from the panel.
 */
package com.selrivel.app;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.Button;

import org.json.JSONObject;

final class NativeHomeHistorySizes {
    /**
     * The account is part of the key, so each account keeps its own choice per source.
     */
    private static String key(MainActivity app, String source) {
        return "home-history-size:" + app.vault.account() + ":" + source;
    }
    private static String localized(MainActivity app, String arabic, String french, String english) {
        return new String[]{arabic, french, english}[app.strings.index()];
    }
    static int percent(MainActivity app, String source) {
        JSONObject config = NativeProfiles.config(app).optJSONObject("homeHistoryCards");
        JSONObject backgrounds = app.brand.optJSONObject("catalogBackgrounds");
        JSONObject live = backgrounds == null ? null : backgrounds.optJSONObject("live");
        // Only the live source passes the brand's live posterScale; every other source passes 100.
        int migrationDimension = source.equals("live") && live != null ? live.optInt("posterScale", 100) : 100;
        // Passes the stored value (-1 when unset), the panel percent (default 100), the panel's
        // enabled flag and that scale; how they combine is decided in HomeHistoryCardSize.resolve.
        return HomeHistoryCardSize.resolve(
            NativePreferences.store(app).getInt(key(app, source), -1),
            config == null ? 100 : config.optInt(source, 100),
            config != null && config.optBoolean("enabled", false),
            migrationDimension
        );
    }
    static Button control(MainActivity app, String source) {
        String name = source.equals("live")
                ? localized(app, "حجم آخر القنوات", "Taille des dernières chaînes", "Recent channel card size")
                : localized(app, "حجم آخر مشاهدات YouTube", "Taille de l’historique YouTube", "YouTube history card size");
        // Presence of the key, not its value, decides whether the label reads as personal.
        boolean custom = NativePreferences.store(app).contains(key(app, source));
        return TvUi.button(app, name + " · " + percent(app, source) + "% · "
                + localized(app, custom ? "شخصي" : "اللوحة", custom ? "Personnel" : "Panneau", custom ? "Personal" : "Panel"), () -> {
            // -1 matches the getInt default below, so an unset preference selects the first entry.
            int[] values = {-1, 75, 100, 125, 150, 200};
            String[] labels = {
                localized(app, "اتباع لوحة التحكم", "Suivre le panneau", "Follow panel"),
                "75%", "Standard · 100%", "125%", "150%", "200%"
            };
            int selected = NativePreferences.store(app).getInt(key(app, source), -1);
            int checked = 0;
            // A stored value outside this list, such as 110, leaves the first entry checked.
            for (int index = 0; index < values.length; index++) if (values[index] == selected) checked = index;
            new AlertDialog.Builder(app).setTitle(name).setSingleChoiceItems(labels, checked, (dialog, which) -> {
                SharedPreferences.Editor editor = NativePreferences.store(app).edit();
                // -1 removes the key rather than storing it, so the source falls back to the
                // panel.
                if (values[which] == -1) editor.remove(key(app, source));
                else editor.putInt(key(app, source), values[which]);
                // apply writes to disk in the background but updates the in-memory preferences at
                // once, so homeSettings already sees the new value.
                editor.apply(); dialog.dismiss(); app.homeSettings();
            }).setNegativeButton(app.strings.text("cancel"), null).show();
        });
    }
}

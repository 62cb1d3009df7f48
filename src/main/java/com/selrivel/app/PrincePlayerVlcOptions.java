/*
 * Tunes VLC media before playback and adds a settings button for the decoder mode, both driven by
 * the "tv-settings" preferences. configure reads the player's activity and kind, sets caching from
 * the playback_tuning profile and chooses hardware or software decoding through reflective calls
 * on the media object. settings adds a dialog that saves the prince_vlc_software_decoder flag that
 * configure reads later.
 */
package com.selrivel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;

import java.lang.reflect.Method;

/** Applies the saved playback options to VLC media. */
final class PrincePlayerVlcOptions {
    private PrincePlayerVlcOptions() { }

    /**
     * Cache sizes are in milliseconds by profile and stream type. Unknown profiles, including the
     * default balanced, get 900 for live or 750 otherwise, while stable live gives 3500.
     */
    static int cacheMs(String profile, boolean live) {
        if ("stable".equals(profile)) return live ? 3500 : 1800;
        if ("fast".equals(profile)) return live ? 450 : 400;
        return live ? 900 : 750;
    }

    public static void configure(Object castPlayer, Object vlc) {
        Object app = PrincePlayerIntro.get(castPlayer, "app");
        if (!(app instanceof Activity) || vlc == null) return;
        SharedPreferences settings = ((Activity) app).getSharedPreferences("tv-settings", Activity.MODE_PRIVATE);
        // Only the kind "live" counts as live; any other value or null uses the on-demand cache.
        boolean live = "live".equals(PrincePlayerIntro.get(castPlayer, "kind"));
        try {
            // A missing method or an exception inside any call skips the remaining steps, so the
            // decoder choice is not applied if addOption fails.
            Method options = vlc.getClass().getMethod("addOption", String.class);
            int cache = cacheMs(settings.getString("playback_tuning", "balanced"), live);
            // The same value sets network caching, and live streams also get live caching and HTTP
            // reconnect.
            options.invoke(vlc, ":network-caching=" + cache);
            if (live) {
                options.invoke(vlc, ":live-caching=" + cache);
                options.invoke(vlc, ":http-reconnect");
            }
            boolean software = settings.getBoolean("prince_vlc_software_decoder", false);
            Method decoder = vlc.getClass().getMethod("setHWDecoderEnabled", boolean.class, boolean.class);
            // Hardware decoding is enabled unless the user chose software, and the second flag is
            // always false.
            decoder.invoke(vlc, !software, false);
        } catch (ReflectiveOperationException error) {
            Log.e("PrincePlayer", "VLC options unavailable: " + error.getClass().getSimpleName());
        }
    }

    /** Adds the VLC decoder choice to the settings list. */
    static void settings(Activity app, LinearLayout rows) {
        // The tag check keeps repeated calls from adding a second button.
        if (!PrincePlayerTheme.selected(app) || rows.findViewWithTag("prince-vlc-decoder") != null) return;
        Button button = new Button(app);
        button.setAllCaps(false);
        button.setTag("prince-vlc-decoder");
        // Labels are indexed by PrincePlayerLanguage.index in the order Arabic, French, English.
        button.setText(new String[]{"VLC — توافق الصورة وفك الترميز", "VLC — compatibilité du décodage", "VLC — decoder compatibility"}[PrincePlayerLanguage.index(app)]);
        button.setOnClickListener(view -> {
            SharedPreferences settings = app.getSharedPreferences("tv-settings", Activity.MODE_PRIVATE);
            String[][] values = {{"تلقائي — تسريع مع توافق الجهاز", "برمجي — جرّبه عند شاشة سوداء أو تقطّع الصورة"},
                {"Automatique — accélération compatible", "Logiciel — essayer si écran noir ou image saccadée"},
                {"Automatic — compatible acceleration", "Software — try for black screen or video stutter"}};
            // A one-element array lets the choice listener lambda change the selection.
            int[] choice = new int[]{settings.getBoolean("prince_vlc_software_decoder", false) ? 1 : 0};
            AlertDialog dialog = new AlertDialog.Builder(app).setTitle("VLC").setSingleChoiceItems(values[PrincePlayerLanguage.index(app)], choice[0], (ignored, selected) -> choice[0] = selected)
                    .setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, null).create();
            // The OK handler is replaced after show so a failed commit keeps the dialog open; it
            // closes only when the write succeeds, and Cancel closes without saving.
            dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ignored -> {
                if (!PrincePlayerTheme.commit(settings, settings.edit().putBoolean("prince_vlc_software_decoder", choice[0] == 1))) {
                    PrincePlayerTheme.failed(app);
                    return;
                }
                dialog.dismiss();
            }));
            dialog.show();
            PrincePlayerDialogs.style(app, dialog);
        });
        rows.addView(button, new LinearLayout.LayoutParams(-1, -2));
    }
}

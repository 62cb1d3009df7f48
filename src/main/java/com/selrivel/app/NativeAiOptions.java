/*
 * Opens a dialog of two switches for one side, live or movies and series. Each switch is stored
 * under its key plus "_live" or "_vod", defaults to off and is saved the moment it is ticked.
 */
package com.selrivel.app;

import android.app.AlertDialog;
import android.content.SharedPreferences;

/// The AI caption and AI audio switches, kept apart for live TV and for movies and series.
final class NativeAiOptions {
    private NativeAiOptions() {}

    static void open(MainActivity app, boolean live) {
        SharedPreferences store = NativePreferences.store(app);
        String scope = live ? "live" : "vod";
        String[] keys = {"ccAi", "audioAi"};
        String[] labels = new String[keys.length];
        boolean[] checked = new boolean[keys.length];
        for (int i = 0; i < keys.length; i++) {
            labels[i] = HomeText.t(app, keys[i]);
            // For example, the audio switch for movies is read from "audioAi_vod".
            checked[i] = store.getBoolean(keys[i] + "_" + scope, false);
        }
        // The positive button only closes the dialog, since each change is already saved.
        new AlertDialog.Builder(app).setTitle(HomeText.t(app, live ? "live" : "movie"))
            .setMultiChoiceItems(labels, checked, (dialog, which, on) ->
                store.edit().putBoolean(keys[which] + "_" + scope, on).apply())
            .setPositiveButton(app.strings.text("yes"), null).show();
    }
}

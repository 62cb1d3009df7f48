/*
 * Lets users of the player and intro themes pick a panel colour preset. Choice 0 follows the
 * panel. Choices 1–6 copy a row of COLORS into the theme's colour keys and mark the source as
 * local, after which the screen is reopened.
 */
package com.selrivel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.Toast;

final class PrincePlayerColorPresets {
    /**
     * Row n holds preset n+1; its five values are written in order to PrincePlayerTheme.KEYS.
     */
    static final String[][] COLORS = {
        {"#071426","#10243A","#2196F3","#FFFFFF","#345776"},{"#071B18","#102E28","#22C8A0","#FFFFFF","#366B60"},
        {"#160D29","#271940","#A879F5","#FFFFFF","#64488A"},{"#260D17","#3D1927","#EF628A","#FFFFFF","#804458"},
        {"#211A0C","#342A15","#EAB54F","#FFFFFF","#75623D"},{"#111820","#202D3B","#91B5D4","#FFFFFF","#4A647C"}};
    private PrincePlayerColorPresets() { }

        static void choose(Activity a) {
        String theme = PrincePlayerTheme.theme(a);
        // Other themes get no dialog.
        if (!"player".equals(theme) && !"intro".equals(theme)) return;
        int i = PrincePlayerLanguage.index(a);
        String name = "intro".equals(theme) ? "Prince Intro" : "Prince Player";
        String[][] labels = {
            {"ألوان اللوحة", "أزرق", "زمردي", "بنفسجي", "عنابي", "ذهبي", "رمادي"},
            {"Couleurs du panneau", "Bleu", "Émeraude", "Violet", "Bordeaux", "Or", "Gris"},
            {"Panel colours", "Blue", "Emerald", "Purple", "Burgundy", "Gold", "Slate"}};
        SharedPreferences p = PrincePlayerTheme.appearance(a);
        // Local sources preselect the saved preset, or nothing when none is saved; otherwise
        // "follow panel" is checked.
        int current = PrincePlayerTheme.local(a) ? p.getInt("colorPreset", -1) : 0;
        int[] selected = {current};
        final AlertDialog[] dialog = new AlertDialog[1];
        dialog[0] = new AlertDialog.Builder(a).setTitle(name + " — " + new String[]{"الألوان", "Couleurs", "Colours"}[i])
            .setSingleChoiceItems(labels[i], current, (d, which) -> selected[0] = which)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(new String[]{"تطبيق", "Appliquer", "Apply"}[i], null).create();
        // Hooking the OK button on show keeps the dialog open when the save fails.
        dialog[0].setOnShowListener(d -> dialog[0].getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Rejects -1 (nothing picked); the upper bound is COLORS.length because item 0 is not
            // a row.
            if (selected[0] < 0 || selected[0] > COLORS.length) return;
            SharedPreferences.Editor e = p.edit().putInt("colorPreset", selected[0])
                .putString("source", selected[0] == 0 ? "panel" : "local");
            if (selected[0] > 0) {
                for (int c = 0; c < PrincePlayerTheme.KEYS.length; c++)
                    e.putString(PrincePlayerTheme.KEYS[c], COLORS[selected[0] - 1][c]);
                // The player theme also records that its accent was configured.
                if ("player".equals(theme)) e.putBoolean("player_accent_configured", true);
            }
            // On success the dialog closes and the screen reopens; a failed commit leaves the
            // dialog open with a toast.
            if (PrincePlayerTheme.commit(p, e)) {
                dialog[0].dismiss();
                PrincePlayerTheme.reopen(a);
            }
            else Toast.makeText(a, new String[]{"تعذر حفظ الألوان", "Enregistrement impossible",
                "Unable to save colours"}[i], Toast.LENGTH_LONG).show();
        }));
        dialog[0].show(); PrincePlayerDialogs.style(a, dialog[0]);
    }
}

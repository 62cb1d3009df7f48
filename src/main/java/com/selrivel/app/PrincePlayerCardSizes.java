/*
 * Decides how large content cards are drawn and lets the user override it per device. value()
 * layers a saved device_card_scale over the remote panel's values. settings() adds a button that
 * opens choose(), whose dialog writes or clears the card and focus scale preferences and then
 * reopens the screen.
 */
package com.selrivel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.LinearLayout;

import org.json.JSONObject;

final class PrincePlayerCardSizes {
    private static final int[] VALUES = {80, 100, 115, 130};

    private PrincePlayerCardSizes() { }


        /**
         * Fallback order is the panel's cardScale, then its per-lane value, then 100; the device
         * setting overrides these, and 75–160 clamping applies.
         */
        static int value(Activity a, String lane) {
        JSONObject panel = PrincePlayerTheme.remote(a);
        int fallback = panel.optInt("cardScale", panel.optInt(lane, 100));
        int saved = PrincePlayerTheme.appearance(a).getInt("device_card_scale", fallback);
        return Math.max(75, Math.min(160, saved));
    }

        static void settings(Activity a, LinearLayout panels) {
        // The tag check keeps repeated calls from adding a second button; it goes at position 3,
        // or at the end of shorter panels.
        if (!PrincePlayerTheme.selected(a) || panels.findViewWithTag("device-card-sizes") != null) return;
        Button b = new Button(a);
        b.setAllCaps(false);
        b.setTag("device-card-sizes");
        b.setText(new String[]{"حجم البطاقات — " + name(a), "Taille des cartes — " + name(a),
            "Card size — " + name(a)}[PrincePlayerLanguage.index(a)]);
        b.setOnClickListener(v -> choose(a));
        panels.addView(b, Math.min(3, panels.getChildCount()),
            new LinearLayout.LayoutParams(-1, -2));
    }

    private static String name(Activity a) {
        String theme = PrincePlayerTheme.theme(a);
        return "intro".equals(theme) ? "Prince Intro" : "shahid".equals(theme) ? "Prince Shahid" : "Prince Player";
    }

        static void choose(Activity a) {
        String[][] text = {{"اتباع اللوحة", "صغير", "Standard — عادي", "متوسط", "كبير"},
            {"Suivre le panneau", "Petit", "Standard", "Moyen", "Grand"},
            {"Follow panel", "Small", "Standard", "Medium", "Large"}};
        SharedPreferences p = PrincePlayerTheme.appearance(a);
        // Item 0 is "follow panel" and items 1–4 map to VALUES shifted by one, so a saved 115
        // checks "Medium"; an unsaved or unlisted value checks item 0.
        int current = p.getInt("device_card_scale", -1), checked = 0;
        for (int i = 0; i < VALUES.length; i++) if (current == VALUES[i]) checked = i + 1;
        final int[] selected = {checked};
        final AlertDialog[] dialog = new AlertDialog[1];
        dialog[0] = new AlertDialog.Builder(a).setTitle(name(a))
            .setSingleChoiceItems(text[PrincePlayerLanguage.index(a)], checked, (d, which) -> selected[0] = which)
            .setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, null).create();
        dialog[0].show();
        // The OK listener is replaced after show() so a failed save keeps the dialog open.
        dialog[0].getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            SharedPreferences.Editor e = p.edit();
            if (selected[0] == 0) e.remove("device_card_scale").remove("device_focus_scale");
            else {
                e.putInt("device_card_scale", VALUES[selected[0]-1]);
                // Choosing Standard (100) also pins the focus zoom at 115; other sizes drop any
                // saved focus zoom.
                if (selected[0] == 2) e.putInt("device_focus_scale", 115);
                else e.remove("device_focus_scale");
            }
            if (PrincePlayerTheme.commit(p, e)) { dialog[0].dismiss(); PrincePlayerTheme.reopen(a); }
            else PrincePlayerTheme.failed(a);
        });
        PrincePlayerDialogs.style(a, dialog[0]);
    }
}

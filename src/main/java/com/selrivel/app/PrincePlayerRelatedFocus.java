/*
 * Stores a zoom percentage for related cards per theme and converts it into a scale factor. With
 * no per-theme value, scale uses the card focus panel's related setting; the settings dialog lets
 * the user keep following that panel or force one of the fixed sizes, then reopens the activity to
 * apply it.
 */
package com.selrivel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import org.json.JSONObject;

/** Per-theme zoom setting for related cards. */
final class PrincePlayerRelatedFocus {
    /**
     * Percentages behind dialog rows 1 to 5; row 0 means no stored value, so the panel setting is
     * followed.
     */
    private static final int[] VALUES = {100, 110, 115, 125, 150};
    private PrincePlayerRelatedFocus() {}
    /**
     * Stored value under the theme name, else the panel's related value, else 115, clamped to
     * 100–150: 125 gives 1.25, a stored 200 gives 1.5.
     */
    static float scale(Activity activity) {
        JSONObject cards = PrincePlayerCardFocus.settings(activity);
        int base = cards == null ? 115 : cards.optInt("related", 115);
        return Math.max(100, Math.min(150, activity.getSharedPreferences(
            "prince_related_focus", Context.MODE_PRIVATE).getInt(
            PrincePlayerTheme.theme(activity), base))) / 100f;
    }
    static void settings(Activity activity, LinearLayout content) {
        String[][] rows = {
            {"اتباع اللوحة", "بدون تكبير", "صغير · 1.10×", "Standard · 1.15×", "متوسط · 1.25×", "كبير · 1.50×"},
            {"Suivre le panneau", "Sans zoom", "Petit · 1,10×", "Standard · 1,15×", "Moyen · 1,25×", "Grand · 1,50×"},
            {"Follow panel", "No zoom", "Small · 1.10×", "Standard · 1.15×", "Medium · 1.25×", "Large · 1.50×"}
        };
        String title = new String[]{
            "تكبير بطاقات نفس الباقة", "Zoom des titres du même bouquet",
            "Same-bouquet card zoom"
        }[PrincePlayerLanguage.index(activity)];
        Button button = new Button(activity);
        button.setAllCaps(false);
        button.setText(title);
        button.setTag("prince-related-zoom");
        button.setOnClickListener(view -> {
            SharedPreferences preferences = activity.getSharedPreferences(
                "prince_related_focus", Context.MODE_PRIVATE);
            // -1 marks no stored value, which leaves the dialog on row 0; a value not in VALUES
            // also selects row 0.
            int current = preferences.getInt(PrincePlayerTheme.theme(activity), -1);
            int choice = 0;
            for (int i = 0; i < VALUES.length; i++) if (VALUES[i] == current) choice = i + 1;
            int[] selected = {choice};
            AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setSingleChoiceItems(rows[PrincePlayerLanguage.index(activity)],
                    choice, (unused, index) -> selected[0] = index)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, null)
                .create();
            dialog.show();
            PrincePlayerDialogs.style(activity, dialog);
            // The listener is attached after show because the button exists only then, and a
            // failed save keeps the dialog open.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(ok -> {
                SharedPreferences.Editor editor = preferences.edit();
                // Row 0 removes the theme's entry so scale falls back to the panel value; row i
                // stores VALUES[i - 1].
                if (selected[0] == 0) editor.remove(PrincePlayerTheme.theme(activity));
                else editor.putInt(PrincePlayerTheme.theme(activity), VALUES[selected[0] - 1]);
                if (!PrincePlayerTheme.commit(preferences, editor)) {
                    PrincePlayerTheme.failed(activity);
                    return;
                }
                dialog.dismiss();
                // Reopening applies the new zoom straight away.
                PrincePlayerTheme.reopen(activity);
            });
        });
        content.addView(button, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}

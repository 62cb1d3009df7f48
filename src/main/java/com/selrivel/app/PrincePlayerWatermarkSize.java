/*
 * Sizes the watermark TextView and adds a settings button for choosing that size. apply uses a
 * per-device override from the "prince_watermark_size" preferences; without one it uses the
 * brand's experience.watermark.size, then 11, and clamps the result to 8–48 sp. The button opens a
 * single-choice dialog in which item 0 removes the override and items 1–6 store the matching
 * VALUES entry. After a successful commit the dialog closes and PrincePlayerTheme.reopen is
 * called.
 */
package com.selrivel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

final class PrincePlayerWatermarkSize {
    static final int MARK = 0x7ef00240;
    /**
     * VALUES[i] corresponds to dialog item i + 1, because item 0 is the follow-panel choice.
     */
    private static final int[] VALUES = {8, 11, 16, 22, 32, 48};

    private PrincePlayerWatermarkSize() {
    }

    static void apply(Activity activity, TextView view) {
        // The MARK tag is set to true on every view this method sizes.
        view.setTag(MARK, true);
        Object brandValue = PrincePlayerIntro.get(activity, "brand");
        JSONObject brand = brandValue instanceof JSONObject ? (JSONObject) brandValue : null;
        JSONObject experience = brand == null ? null : brand.optJSONObject("experience");
        JSONObject watermark = experience == null ? null : experience.optJSONObject("watermark");
        // If any level of brand, experience or watermark is missing, the backend size is 11.
        int backendSize = watermark == null ? 11 : watermark.optInt("size", 11);
        int size = activity.getSharedPreferences("prince_watermark_size", Activity.MODE_PRIVATE)
                .getInt("size", backendSize);
        // Clamping means a stored 60 renders at 48 sp and a backend value of 4 renders at 8 sp.
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, Math.max(8, Math.min(48, size)));
        // The maximum width is the screen width minus 32 dp, never below 1 px; at density 2.0 on a
        // 1920 px screen that is 1856 px.
        int horizontal = Math.round(32 * activity.getResources().getDisplayMetrics().density);
        view.setMaxWidth(Math.max(1, activity.getResources().getDisplayMetrics().widthPixels - horizontal));
    }

    static void settings(Activity activity, LinearLayout parent) {
        String title = (new String[]{"\u062d\u062c\u0645 \u0639\u0628\u0627\u0631\u0629 Prince Ultra",
                "Taille du texte Prince Ultra", "Prince Ultra watermark size"})[PrincePlayerLanguage.index(activity)];
        Button button = new Button(activity);
        button.setAllCaps(false);
        button.setText(title);
        button.setTag("prince-watermark-size");
        button.setOnClickListener(view -> {
            String followLabel = (new String[]{"\u0627\u062a\u0628\u0627\u0639 \u0627\u0644\u0644\u0648\u062d\u0629",
                    "Suivre le panneau", "Follow panel"})[PrincePlayerLanguage.index(activity)];
            String[] choices = {followLabel, "8", "Standard · 11", "16", "22", "32", "48"};
            SharedPreferences preferences = activity.getSharedPreferences(
                    "prince_watermark_size", Activity.MODE_PRIVATE);
            // -1 means no override; that value, or any stored size not in VALUES, leaves the
            // preselected item at 0.
            int current = preferences.getInt("size", -1);
            int checked = 0;
            for (int i = 0; i < VALUES.length; i++) if (current == VALUES[i]) checked = i + 1;
            // A one-element array lets the choice lambda record the selection for the OK handler.
            int[] selected = {checked};
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setSingleChoiceItems(choices, checked, (dialogInterface, which) -> selected[0] = which)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            dialog.show();
            PrincePlayerDialogs.style(activity, dialog);
            // The positive listener is replaced after show so OK no longer dismisses
            // automatically, and a failed commit leaves the dialog open.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ok -> {
                SharedPreferences.Editor editor = preferences.edit();
                // Choosing follow-panel removes the key, so apply falls back to the backend size.
                if (selected[0] == 0) editor.remove("size");
                else editor.putInt("size", VALUES[selected[0] - 1]);
                if (!PrincePlayerTheme.commit(preferences, editor)) {
                    PrincePlayerTheme.failed(activity);
                    return;
                }
                dialog.dismiss();
                PrincePlayerTheme.reopen(activity);
            });
        });
        parent.addView(button, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }
}

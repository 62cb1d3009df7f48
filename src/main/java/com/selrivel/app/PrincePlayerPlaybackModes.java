/*
 * Lets the user pick a buffering mode stored as playback_tuning in the tv-settings preferences.
 * When the theme is selected, settings reuses an existing playback-mode button found by its label,
 * or adds one, then tags it so later calls do nothing. The button label reads the stored mode, and
 * the dialog writes one of VALUES, whose order matches the names rows and the index mapping used
 * by label and choose.
 */
package com.selrivel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Locale;

/** Local Fast/Balanced/Stable buffering preference. */
final class PrincePlayerPlaybackModes {
    /**
     * The order fast, balanced, stable must match the name columns and the 0/1/2 index mapping.
     */
    static final String[] VALUES = {"fast", "balanced", "stable"};
    private static final String TAG = "prince-playback-buffer-mode";

    private PrincePlayerPlaybackModes() {}

    static void settings(Activity activity, LinearLayout content) {
        // The tag marks a button already set up, so repeated calls on the same content add
        // nothing.
        if (!PrincePlayerTheme.selected(activity) || content.findViewWithTag(TAG) != null) return;
        // Reusing a button that already has a playback-mode label avoids showing two buttons for
        // one setting.
        Button button = find(content);
        if (button == null) {
            button = new Button(activity);
            content.addView(button, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        button.setTag(TAG);
        button.setAllCaps(false);
        button.setFocusable(true);
        label(activity, button);
        Button selected = button;
        button.setOnClickListener(view -> choose(activity, selected));
    }

    /**
     * Depth-first search of the view tree returning the first Button whose lowercased text starts
     * with a French, English or Arabic playback-mode prefix.
     */
    private static Button find(View view) {
        if (view instanceof Button) {
            Button candidate = (Button) view;
            String text = candidate.getText().toString().toLowerCase(Locale.ROOT);
            if (text.startsWith("mode de lecture") || text.startsWith("playback mode")
                || text.startsWith("وضع المشاهدة")) return candidate;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button result = find(((ViewGroup) view).getChildAt(i));
                if (result != null) return result;
            }
        }
        return null;
    }

    private static String[] names(Activity activity) {
        return new String[][]{
            {"فتح سريع", "متوازن", "تقليل التقطّع — انتظار أطول قليلًا"},
            {"Démarrage rapide", "Équilibré", "Anti-coupures — démarrage un peu plus lent"},
            {"Fast start", "Balanced", "Reduce buffering — slightly slower start"}
        }[PrincePlayerLanguage.index(activity)];
    }

    private static void label(Activity activity, Button button) {
        String mode = activity.getSharedPreferences("tv-settings", Context.MODE_PRIVATE)
            .getString("playback_tuning", "balanced");
        // Any stored value other than stable or fast, including a missing one, shows as balanced.
        int index = "stable".equals(mode) ? 2 : ("fast".equals(mode) ? 0 : 1);
        button.setText(new String[]{"وضع التشغيل: ", "Lecture : ", "Playback: "}[PrincePlayerLanguage.index(activity)]
            + names(activity)[index]);
    }

    private static void choose(Activity activity, Button button) {
        SharedPreferences preferences =
            activity.getSharedPreferences("tv-settings", Context.MODE_PRIVATE);
        String current = preferences.getString("playback_tuning", "balanced");
        // A one-element array lets the choice listener update the selection from inside the
        // lambda.
        int[] selected = {"stable".equals(current) ? 2 : ("fast".equals(current) ? 0 : 1)};
        int language = PrincePlayerLanguage.index(activity);
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle(new String[]{"السرعة وتقليل التقطّع", "Vitesse et anti-coupures", "Startup and buffering"}[language])
            .setSingleChoiceItems(names(activity), selected[0], (unused, index) -> selected[0] = index)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(new String[]{"تطبيق", "Appliquer", "Apply"}[language], null)
            .create();
        // The positive button gets its listener once the dialog is shown, so a failed save leaves
        // the dialog open instead of closing it as the default handler would.
        dialog.setOnShowListener(unused -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setOnClickListener(view -> {
                if (!PrincePlayerTheme.commit(preferences, preferences.edit()
                    .putString("playback_tuning", VALUES[selected[0]]))) {
                    Toast.makeText(activity, new String[]{
                        "تعذر حفظ وضع التشغيل",
                        "Enregistrement impossible",
                        "Unable to save playback mode"
                    }[language], Toast.LENGTH_LONG).show();
                    return;
                }
                // The label is refreshed only after the value is committed, so it always shows
                // what is actually stored.
                label(activity, button);
                dialog.dismiss();
                Toast.makeText(activity, new String[]{
                    "يُطبّق عند فتح القناة أو الفيديو التالي؛ لا يعالج انقطاع المصدر.",
                    "Appliqué à la prochaine lecture ; ne répare pas une source hors ligne.",
                    "Applies to the next playback; it cannot repair an offline source."
                }[language], Toast.LENGTH_LONG).show();
            }));
        dialog.show();
        // Styling runs after show because the dialog's buttons and views exist only from then on.
        PrincePlayerDialogs.style(activity, dialog);
    }
}

/*
 * Stores a selection and outline colour separately for each theme in private `SharedPreferences`,
 * keyed by the current theme name. `value`, `custom` and `resolve` read that choice; `save` writes
 * the entry chosen by its index. `settings` adds a button that opens the `choose` dialog. After a
 * successful save, the dialog either recreates the activity or reopens it through the theme
 * helper.
 */
package com.selrivel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.Button;
import android.widget.LinearLayout;

final class PrincePlayerSelectionColor {
    private static final String PREFS = "prince_selection_colors";
    /**
     * The dialog's option lists follow this array index for index; index 0 is never written,
     * because `save` removes the key for it.
     */
    private static final String[] COLORS = {"", "#22c8a0", "#2196f3",
            "#e53935", "#ffd166", "#aa77ee", "#ffffff"};

    private PrincePlayerSelectionColor() {
    }

    static String value(Context context) {
        // A theme with no saved entry yields an empty string.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(PrincePlayerTheme.theme(context), "");
    }

    static boolean custom(Context context) {
        return PrincePlayerTheme.validColor(value(context));
    }

    static int resolve(Context context, int fallback) {
        String color = value(context);
        // A stored value that fails validation falls back to the caller's colour.
        return PrincePlayerTheme.validColor(color) ? Color.parseColor(color)
                : fallback;
    }

    static boolean save(Context context, int index) {
        // An out-of-range index writes nothing and reports failure.
        if (index < 0 || index >= COLORS.length) return false;
        SharedPreferences prefs = context.getSharedPreferences(PREFS,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String theme = PrincePlayerTheme.theme(context);
        if (index == 0) editor.remove(theme);
        else editor.putString(theme, COLORS[index]);
        // The caller gets the commit's success, which decides whether the dialog closes.
        return PrincePlayerTheme.commit(prefs, editor);
    }

    static String title(Activity activity) {
        // `PrincePlayerLanguage.index` must return 0, 1 or 2 to select one of these titles.
        return new String[]{"لون التحديد والإطارات", "Couleur de sélection et des contours",
                "Selection and outline colour"}[PrincePlayerLanguage.index(activity)];
    }

    static void settings(Activity activity, LinearLayout content) {
        Button button = new Button(activity);
        button.setText(title(activity));
        button.setAllCaps(false);
        button.setFocusable(true);
        button.setTag("prince-selection-color");
        button.setOnClickListener(view -> choose(activity));
        content.addView(button, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    static void choose(Activity activity) {
        String[][] options = {
                {"اتباع لون الشكل", "أخضر", "أزرق", "أحمر", "ذهبي",
                        "بنفسجي", "أبيض"},
                {"Couleur du thème", "Vert", "Bleu", "Rouge", "Or",
                        "Violet", "Blanc"},
                {"Follow theme colour", "Green", "Blue", "Red", "Gold",
                        "Purple", "White"}};
        // The stored value is compared case-insensitively with each colour; with no match, the
        // first option stays selected.
        int selected = 0;
        for (int i = 1; i < COLORS.length; i++) {
            if (COLORS[i].equalsIgnoreCase(value(activity))) selected = i;
        }
        // An array lets the choice listener update the index that the OK handler reads.
        int[] selection = {selected};
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title(activity))
                .setSingleChoiceItems(options[PrincePlayerLanguage.index(activity)],
                        selected, (alert, index) -> selection[0] = index)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        // `getButton` only returns the buttons once the dialog is shown. Replacing the OK listener
        // afterwards keeps the dialog open when saving fails.
        dialog.show();
        PrincePlayerDialogs.style(activity, dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (!save(activity, selection[0])) {
                PrincePlayerTheme.failed(activity);
                return;
            }
            dialog.dismiss();
            // Going back to following the theme while on the "prince" theme recreates the
            // activity; every other case reopens it.
            if (selection[0] == 0 && "prince".equals(PrincePlayerTheme.theme(activity))) {
                activity.recreate();
            } else {
                PrincePlayerTheme.reopen(activity);
            }
        });
    }
}

/*
 * Shows a dialog with an on-screen keyboard that a remote's D-pad can drive, and edits a private
 * copy of a target field's text. A shared refresh closure rebuilds the key rows whenever the case
 * or character set changes. Every key, space and backspace edits the preview at its selection.
 * Done, from the dialog button or the IME action, copies the preview into the target and then runs
 * the callback. Any dismissal hides the system keyboard and clears the preview.
 */
package com.selrivel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Locale;

final class TvCredentialKeyboard {
    /**
     * Picks one of the three translations by the index that the activity's strings report, in the
     * order Arabic, French, English; an index outside 0 to 2 throws.
     */
    private static String tr(MainActivity activity, String ar, String fr, String en) {
        return new String[]{ar, fr, en}[activity.strings.index()];
    }

    static void open(MainActivity activity, EditText target, boolean secret, Runnable done) {
        LinearLayout root = TvUi.column(activity);
        EditText preview = new EditText(activity);
        preview.setSingleLine(true);
        preview.setInputType((secret ? InputType.TYPE_TEXT_VARIATION_PASSWORD :
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) | InputType.TYPE_CLASS_TEXT);
        // The system keyboard stays closed on focus so only the on-screen keys edit, until the
        // System keyboard button turns it back on.
        preview.setShowSoftInputOnFocus(false);
        // Caps the text at 200 characters, which also clips longer target text when it is copied
        // in.
        preview.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        preview.setSaveEnabled(false);
        preview.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        TvUi.input(preview);
        preview.setText(target.getText());
        preview.setSelection(preview.length());
        root.addView(preview, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout rows = TvUi.column(activity);
        // Keys stay in left-to-right order even when the activity lays out right-to-left.
        rows.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        root.addView(rows);

        // These single-element arrays let the key and mode lambdas change state, since a lambda
        // captures only effectively final locals; refresh is held the same way so buttons built
        // later can call it.
        final boolean[] upper = {false};
        final String[] letters = {"abcdefghijklmnopqrstuvwxyz0123456789"};
        final Runnable[] refresh = new Runnable[1];
        Runnable space = () -> insert(preview, " ");
        refresh[0] = () -> {
            rows.removeAllViews();
            String source = upper[0] ? letters[0].toUpperCase(Locale.ROOT) : letters[0];
            LinearLayout current = null;
            for (int i = 0; i < source.length(); i++) {
                // A new row starts every ten keys, so the default 36-character set gives rows of
                // 10, 10, 10 and 6.
                if (i % 10 == 0) {
                    current = TvUi.row(activity);
                    rows.addView(current, new LinearLayout.LayoutParams(-1, -2));
                }
                String key = source.substring(i, i + 1);
                // Zero width with weight 1 shares each row's width evenly among its keys, so a
                // shorter last row has wider keys.
                current.addView(TvUi.button(activity, key, () -> insert(preview, key)), new LinearLayout.LayoutParams(0, TvUi.dp(activity, 44), 1));
            }
        };
        refresh[0].run();

        LinearLayout mode = TvUi.row(activity);
        TvUi.add(mode, TvUi.button(activity, "a/A", () -> { upper[0] = !upper[0]; refresh[0].run(); }));
        TvUi.add(mode, TvUi.button(activity, "ABC", () -> { letters[0] = "abcdefghijklmnopqrstuvwxyz0123456789"; refresh[0].run(); }));
        TvUi.add(mode, TvUi.button(activity, "123 / @#", () -> { letters[0] = "0123456789!@#$%^&*()-_=+[]{};:'\",.<>/?\\|`~"; refresh[0].run(); }));
        TvUi.add(mode, TvUi.button(activity, "عربي", () -> { letters[0] = "ضصثقفغعهخحجشسيبلاتنمكطئءؤرىةوزظدذ"; refresh[0].run(); }));
        if (secret) {
            TvUi.add(mode, TvUi.button(activity,
                    tr(activity, "إظهار / إخفاء", "Afficher / masquer", "Show / hide"), () -> {
                        // A null transformation shows the text plainly; the caret goes back to the
                        // end after the switch.
                        preview.setTransformationMethod(preview.getTransformationMethod() == null ? PasswordTransformationMethod.getInstance() : null);
                        preview.setSelection(preview.length());
                    }));
        }
        root.addView(mode);

        LinearLayout actions = TvUi.row(activity);
        TvUi.add(actions, TvUi.button(activity, tr(activity, "مسافة", "Espace", "Space"), space));
        TvUi.add(actions, TvUi.button(activity, tr(activity, "حذف حرف", "Effacer", "Backspace"), () -> {
            // Selection ends are clamped to 0 when the field reports none. A selection is deleted
            // whole; otherwise one code point before the caret goes, so a surrogate pair is
            // removed at once.
            int start = Math.max(0, preview.getSelectionStart()), end = Math.max(0, preview.getSelectionEnd());
            if (start != end) {
                preview.getText().delete(Math.min(start, end), Math.max(start, end));
            } else if (start > 0) {
                int previous = Character.offsetByCodePoints(preview.getText(), start, -1);
                preview.getText().delete(previous, start);
            }
        }));
        TvUi.add(actions, TvUi.button(activity, tr(activity, "مسح الكل", "Tout effacer", "Clear"), () -> preview.setText("")));
        TvUi.add(actions, TvUi.button(activity, tr(activity, "لوحة الجهاز", "Clavier système", "System keyboard"), () -> {
            preview.requestFocus();
            preview.setShowSoftInputOnFocus(true);
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (manager != null) manager.showSoftInput(preview, InputMethodManager.SHOW_IMPLICIT);
        }));
        root.addView(actions);

        // The title reuses the target's hint; Cancel has no listener, so it only dismisses and the
        // target keeps its text.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(target.getHint()).setView(root)
                .setPositiveButton(tr(activity, "تم", "Terminé", "Done"), (dialog1, which) -> {
                    target.setText(preview.getText());
                    done.run();
                }).setNegativeButton(activity.strings.text("cancel"), null).create();
        preview.setImeOptions(EditorInfo.IME_ACTION_DONE);
        preview.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_DONE) return false;
            target.setText(preview.getText()); dialog.dismiss(); done.run();
            return true;
        });
        // This runs on every dismissal, including after Done, when the target already holds the
        // text, so clearing the preview loses nothing.
        dialog.setOnDismissListener(dismissed -> {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (manager != null) manager.hideSoftInputFromWindow(preview.getWindowToken(), 0);
            preview.setText("");
        });
        dialog.show(); TvUi.dialog(dialog);
        if (dialog.getWindow() != null) {
            // FLAG_SECURE keeps secret entry out of screenshots and screen capture.
            if (secret) dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            dialog.getWindow().setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.9), -2);
        }
        // Focuses the first key so the D-pad starts on the keyboard rather than the preview.
        if (rows.getChildCount() > 0) ((LinearLayout) rows.getChildAt(0)).getChildAt(0).requestFocus();
    }

    /**
     * Replaces the selection, or inserts at the caret when there is none, then moves the caret
     * past the new text: caret 3 in abcd with x gives abcxd and caret 4.
     */
    private static void insert(EditText field, String value) {
        Editable text = field.getText();
        int start = Math.max(0, field.getSelectionStart()), end = Math.max(0, field.getSelectionEnd());
        text.replace(Math.min(start, end), Math.max(start, end), value);
        field.setSelection(Math.min(text.length(), Math.min(start, end) + value.length()));
    }
}

/*
 * Shows a search dialog with a single-line box. Search runs on the trimmed text, All runs on an
 * empty string, and an optional voice button runs on the recognised phrase. The voice button
 * exists only when the profile config's voiceSearch flag is true or absent.
 */
package com.selrivel.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.function.Consumer;

final class NativeSearch {
    static void show(MainActivity activity, String initial, Consumer<String> search) {
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setText(initial);
        TvUi.input(input);
        LinearLayout box = TvUi.column(activity);
        box.addView(input);
        // Starts with a no-op action because the dialog it must dismiss does not exist yet; the
        // real listener is set after create().
        Button all = TvUi.button(activity, activity.strings.text("all"), () -> {});
        box.addView(all);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setTitle(activity.strings.text("search"))
            .setView(box)
            .setPositiveButton(activity.strings.text("search"),
                (d, v) -> search.accept(input.getText().toString().trim()))
            .setNegativeButton(activity.strings.text("cancel"), null);
        if (NativeProfiles.config(activity).optBoolean("voiceSearch", true)) {
            builder.setNeutralButton(new String[]{
                "بحث صوتي", "Recherche vocale", "Voice search"
            }[activity.strings.index()], null);
        }
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(d -> {
            if (NativeProfiles.config(activity).optBoolean("voiceSearch", true)) {
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v ->
                    activity.voiceSearch(value -> {
                        if (!dialog.isShowing()) return;
                        input.setText(value); search.accept(value); dialog.dismiss();
                    }));
            }
        });
        all.setOnClickListener(v -> { search.accept(""); dialog.dismiss(); });
        dialog.show();
    }
}

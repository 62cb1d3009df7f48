/*
 * Asks for an absolute time in a dialog and passes it to seek in milliseconds, or shows a toast
 * instead when the duration is not yet known. PlaybackSeekTime.parse checks the input against
 * durationMs, and invalid text keeps the dialog open with an inline error.
 */
package com.selrivel.app;

import android.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.function.LongConsumer;

final class PlaybackSeekDialog {
    static void show(MainActivity app, long durationMs, LongConsumer seek) {
        if (durationMs <= 0) {
            Toast.makeText(app, new String[] {
                    "الانتقال غير متاح قبل تحميل مدة الفيديو",
                    "Attendez la durée de la vidéo", "Wait for the video duration"
            }[app.strings.index()], Toast.LENGTH_SHORT).show();
            return;
        }
        EditText input = new EditText(app);
        input.setSingleLine(true);
        input.setText("00:00:00");
        input.setInputType(InputType.TYPE_CLASS_DATETIME
                | InputType.TYPE_DATETIME_VARIATION_TIME);
        // Left-to-right text direction keeps the digits and colons in order when the interface is
        // right-to-left.
        input.setTextDirection(View.TEXT_DIRECTION_LTR);
        AlertDialog dialog = new AlertDialog.Builder(app)
                .setTitle(new String[] {
                        "الانتقال إلى وقت · HH:MM:SS",
                        "Aller à · HH:MM:SS", "Go to time · HH:MM:SS"
                }[app.strings.index()])
                .setView(input)
                .setPositiveButton("OK", null)
                .setNegativeButton(app.strings.text("cancel"), null)
                .create();
        // The OK listener is replaced after the dialog is shown because an AlertDialog button set
        // through the builder dismisses the dialog on every press; this listener dismisses only
        // after a successful parse.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
                    try {
                        long target = PlaybackSeekTime.parse(input.getText().toString(), durationMs);
                        seek.accept(target);
                        dialog.dismiss();
                    } catch (IllegalArgumentException ignored) {
                        input.setError(new String[] {
                                "أدخل وقتًا صحيحًا ضمن مدة الفيديو",
                                "Saisissez un temps valide dans la vidéo",
                                "Enter a valid time within the video"
                        }[app.strings.index()]);
                    }
                }));
        dialog.show();
    }
}

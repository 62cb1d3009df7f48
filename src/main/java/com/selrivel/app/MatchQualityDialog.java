/*
 * Shows a modal picker for a match's channel variants: a rounded dark card with a heading, a
 * height-capped scrolling list with one button per label/value pair, and a back button. Picking a
 * row dismisses the dialog and hands that row's value to the callback. Values that are not 1 to 30
 * digits get no row. Once shown, the window is made transparent, dimmed and sized to two-thirds of
 * the screen width, and the first kept row takes focus.
 */
package com.selrivel.app;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.function.Consumer;

final class MatchQualityDialog {
    static void show(final MainActivity app, final String[] labels, final String[] values, final Consumer<String> open) {
        LinearLayout layout = TvUi.column(app);
        int pad = TvUi.dp(app, 20);
        layout.setPadding(pad, pad, pad, pad);
        // Mirrors the card when app.strings reports a right-to-left language.
        layout.setLayoutDirection(app.strings.rtl() ? android.view.View.LAYOUT_DIRECTION_RTL : android.view.View.LAYOUT_DIRECTION_LTR);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.rgb(18, 26, 45));
        background.setCornerRadius(TvUi.dp(app, 28));
        background.setStroke(TvUi.dp(app, 1), Color.argb(130, 190, 211, 239));
        layout.setBackground(background);
        // Clips content to the rounded outline so the list does not paint past the corners.
        layout.setClipToOutline(true);
        layout.addView(TvUi.heading(app, new String[] { "اختر القناة والجودة", "Choisir la chaîne et la qualité", "Choose channel and quality" }[app.strings.index()]));

        ScrollView scroller = new ScrollView(app); scroller.setClipToPadding(false);
        LinearLayout options = TvUi.column(app);
        options.setPadding(TvUi.dp(app, 12), TvUi.dp(app, 10), TvUi.dp(app, 12), TvUi.dp(app, 10));
        // Clipping is off so a focused row's scale-up and shadow are not cut at the list edges.
        options.setClipChildren(false); options.setClipToPadding(false); scroller.addView(options);
        // Height is the smaller of 3/5 of the screen and 58 dp per label plus 20 dp; e.g. 3 labels
        // give 194 dp. Filtered-out labels still count, and an empty array still reserves one row.
        int maxHeight = Math.min(app.getResources().getDisplayMetrics().heightPixels * 3 / 5, TvUi.dp(app, Math.max(1, labels.length) * 58 + 20));
        layout.addView(scroller, new LinearLayout.LayoutParams(-1, maxHeight));

        AlertDialog dialog = new AlertDialog.Builder(app).setView(layout).create();
        Button first = null;
        // Labels and values are paired by index, and the extra entries of the longer array are
        // ignored.
        for (int i = 0; i < labels.length && i < values.length; i++) {
            String value = values[i];
            // An empty target, as MatchTuner builds for a null variant, fails this check and gets
            // no row.
            if (!value.matches("\\d{1,30}")) continue;
            Button option = TvUi.button(app, labels[i], () -> { dialog.dismiss(); open.accept(value); });
            option.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            option.setBackground(rowBackground(app, false));
            // Focus raises the row with an accent fill, a thicker stroke, elevation and a slight
            // scale-up, all undone on blur.
            option.setOnFocusChangeListener((view, focused) -> {
                view.setBackground(rowBackground(app, focused));
                view.setElevation(TvUi.dp(app, focused ? 10 : 0));
                view.animate().scaleX(focused ? 1.02f : 1f).scaleY(focused ? 1.04f : 1f).setDuration(120).start();
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.setMargins(0, TvUi.dp(app, 6), 0, TvUi.dp(app, 6));
            options.addView(option, params);
            if (first == null) first = option;
        }
        layout.addView(TvUi.button(app, app.strings.text("back"), dialog::dismiss));
        // An effectively final copy, so the show listener lambda can capture it.
        Button focusedTarget = first;
        // The window only exists once the dialog is showing, so the sizing and initial focus on
        // the first option wait for this listener.
        dialog.setOnShowListener(shown -> {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setDimAmount(0.60f);
                int width = app.getResources().getDisplayMetrics().widthPixels * 2 / 3;
                window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            if (focusedTarget != null) focusedTarget.requestFocus();
        });
        dialog.show();
    }

    /**
     * Each call builds a new drawable, so every row and every focus change gets its own. Focused
     * rows use the accent at alpha 85 with a 3 dp accent stroke.
     */
    private static GradientDrawable rowBackground(final MainActivity app, final boolean focused) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(focused ? Color.argb(85, Color.red(TvUi.ACCENT), Color.green(TvUi.ACCENT), Color.blue(TvUi.ACCENT)) : Color.rgb(31, 43, 66));
        drawable.setCornerRadius(TvUi.dp(app, 18));
        drawable.setStroke(TvUi.dp(app, focused ? 3 : 1), focused ? TvUi.ACCENT : Color.argb(85, 160, 188, 223));
        return drawable;
    }
}

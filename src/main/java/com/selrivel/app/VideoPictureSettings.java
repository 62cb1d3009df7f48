/*
 * Holds a picture fill mode and a zoom factor and shows a dialog menu for changing them. Each menu
 * button updates the shared mode and zoom fields, runs the caller's apply callback, then refreshes
 * the heading percentage and the check mark. applyZoom copies the zoom onto a view's scale.
 */
package com.selrivel.app;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class VideoPictureSettings {
    /**
     * The three mode values double as positions in each label row, so the first three buttons
     * select modes.
     */
    static final int FILL = 0;
    static final int FIT = 1;
    static final int CROP = 2;

    int mode;
    float zoom = 1f;

    /** Clamped scale factor. */
    static float clampZoom(float value) {
        // For example, 2.05 becomes 2.0 and 0.7 becomes 0.75.
        return Math.max(0.75f, Math.min(2.0f, value));
    }

    /** Apply the current zoom as the only transform. */
    void applyZoom(View target) {
        // The same factor on both axes keeps the view's aspect ratio.
        target.setScaleX(zoom);
        target.setScaleY(zoom);
    }

    /** Show the picture-size menu. */
    void choose(MainActivity a, Runnable apply) {
        // Rows are picked by strings.index() in the same order as the title array, and each row's
        // six labels map by position to choices 0 to 5.
        String[][] L = {
                {"ملء الشاشة", "الصورة كاملة", "ملء الشاشة دون تمديد (قص الأطراف)", "تكبير +", "تصغير −", "إعادة الضبط"},
                {"Plein écran", "Image entière", "Remplir sans étirer (recadrage)", "Zoom +", "Zoom −", "Réinitialiser"},
                {"Full screen", "Entire picture", "Fill without stretching (crop edges)", "Zoom +", "Zoom −", "Reset"}};
        String title = new String[]{"حجم الصورة", "Taille de l’image", "Picture size"}[a.strings.index()];
        Dialog dialog = new Dialog(a);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = TvUi.column(a);
        root.setLayoutDirection(a.strings.rtl() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        root.setPadding(TvUi.dp(a, 20), TvUi.dp(a, 18), TvUi.dp(a, 20), TvUi.dp(a, 18));
        root.setBackgroundColor(0xf2071c41);
        TvUi.round(root, TvUi.dp(a, 24));
        TextView heading = TvUi.heading(a, title + " · " + Math.round(zoom * 100) + "%");
        root.addView(heading);
        ScrollView scroll = new ScrollView(a);
        LinearLayout list = TvUi.column(a);
        list.setPadding(TvUi.dp(a, 6), TvUi.dp(a, 6), TvUi.dp(a, 6), TvUi.dp(a, 6));
        scroll.addView(list);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        String[] opts = L[a.strings.index()];
        Button[] buttons = new Button[opts.length];
        for (int i = 0; i < opts.length; i++) {
            final int choice = i;
            // The lambda captures choice, a per-iteration copy of i, and shares the buttons array
            // so it can relabel every button.
            buttons[i] = TvUi.button(a, (i == mode ? "✓  " : "") + opts[i], () -> {
                if (choice <= CROP) {
                    mode = choice;
                    zoom = 1f;
                } else if (choice == 3) {
                    // One press raises 1.0 to 1.1, and repeated presses stop at 2.0.
                    zoom = clampZoom(zoom + 0.1f);
                } else if (choice == 4) {
                    zoom = clampZoom(zoom - 0.1f);
                } else { // reset
                    mode = FILL;
                    zoom = 1f;
                }
                // apply runs after the fields change, so the callback sees the new mode and zoom.
                apply.run();
                // A zoom of 1.1 shows as 110% after rounding.
                heading.setText(title + " · " + Math.round(zoom * 100) + "%");
                for (int j = 0; j < buttons.length; j++) {
                    buttons[j].setText((j == mode ? "✓  " : "") + opts[j]);
                }
            });
            list.addView(buttons[i], new LinearLayout.LayoutParams(-1, -2));
        }
        root.addView(TvUi.button(a, a.strings.text("back"), dialog::dismiss));
        dialog.setContentView(root);
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Size is the smaller of 560dp and 80% of screen width or 85% of screen height.
            dialog.getWindow().setLayout(
                    Math.min(TvUi.dp(a, 560), Math.round(a.getResources().getDisplayMetrics().widthPixels * 0.80f)),
                    Math.min(TvUi.dp(a, 560), Math.round(a.getResources().getDisplayMetrics().heightPixels * 0.85f)));
        }
        // mode only takes values 0 to 2, so this index is valid, and focus starts on the current
        // mode's button.
        buttons[mode].requestFocus();
    }
}

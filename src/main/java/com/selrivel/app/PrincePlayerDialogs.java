/*
 * Localizes AlertDialogs and restyles them with a theme palette and font family. show creates and
 * shows the dialog, localizes its decor view, and styles it when the theme is active. The public
 * style method does the same for dialogs shown elsewhere. Styling runs after show because the
 * window content and buttons are in place only then. It gives the window a rounded filled box,
 * clips the decor view to the same corners, recolors and changes the font of text views, and gives
 * each button focused, pressed and default backgrounds. The palette is shared static state,
 * refreshed from the theme on each active check. Indexes 1 to 4 are used: 1 is the fill, 2 the
 * accent, 3 the text and 4 the border.
 */
package com.selrivel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public final class PrincePlayerDialogs {
    /**
     * Both fields are replaced whole rather than edited; arrays from callers are cloned first.
     */
    private static volatile int[] palette;
    private static volatile String family = "";

    private PrincePlayerDialogs() {}

    public static void setPalette(int[] colors, String fontFamily) {
        // A palette with fewer than five colors would lack index 4, so it is ignored.
        if (colors == null || colors.length < 5) return;
        palette = colors.clone();
        family = fontFamily == null ? "" : fontFamily;
    }

    /**
     * Returns true only when the theme is selected and supplies at least five colors, refreshing
     * the shared palette and family as a side effect; any throwable from the theme lookup counts
     * as inactive.
     */
    private static boolean active(Activity activity) {
        try {
            if (!PrincePlayerTheme.selected(activity)) return false;
            int[] colors = PrincePlayerTheme.palette(activity);
            if (colors == null || colors.length < 5) return false;
            palette = colors.clone();
            String fontFamily = PrincePlayerTheme.family(activity);
            family = fontFamily == null ? "" : fontFamily;
            return true;
        } catch (Throwable ignored) { return false; }
    }

    private static int alpha(int color, int value) {
        // Replaces the top byte with the given value; for example, alpha(0xff112233, 0x66) gives
        // 0x66112233.
        return (color & 0x00ffffff) | (value << 24);
    }

    private static GradientDrawable box(int fill, int stroke, float radius, int width) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(radius);
        if (width > 0) drawable.setStroke(width, stroke);
        return drawable;
    }

    public static AlertDialog show(Activity activity, AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        boolean themed = activity != null && active(activity);
        dialog.show();
        if (activity != null && dialog.getWindow() != null)
            PrincePlayerLanguage.localizeDialog(activity, dialog.getWindow().getDecorView());
        // Styling errors are swallowed, so the shown dialog is still returned.
        if (themed) try { style(activity, dialog); } catch (Throwable ignored) { }
        return dialog;
    }

    public static void style(Activity activity, AlertDialog dialog) {
        if (activity == null || dialog == null) return;
        if (dialog.getWindow() != null)
            PrincePlayerLanguage.localizeDialog(activity, dialog.getWindow().getDecorView());
        if (!active(activity)) return;
        // The cast selects the private Context overload instead of calling this method again.
        try { style((Context) activity, dialog); } catch (Throwable ignored) { }
    }

    private static void style(Context context, AlertDialog dialog) {
        // The volatile field is read once, so the whole pass uses one array even if setPalette
        // runs concurrently.
        int[] colors = palette;
        if (colors == null) return;
        float density = context.getResources().getDisplayMetrics().density;
        // At density 2 the corner radius is 36 px and the stroke is 2 px; the stroke never drops
        // below 1 px.
        float radius = 18f * density;
        int stroke = Math.max(1, Math.round(density));
        Window window = dialog.getWindow();
        if (window == null) return;
        window.setBackgroundDrawable(new InsetDrawable(
                box(colors[1], colors[4], radius, stroke), 0));
        View root = window.getDecorView();
        // Clipping the decor view to the same rounded rectangle stops child content from painting
        // over the window's corners.
        root.setClipToOutline(true);
        root.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });

        Typeface regular = face(family, Typeface.NORMAL);
        Typeface bold = face(family, Typeface.BOLD);
        paint(root, colors, regular, bold);
        int[] buttons = {DialogInterface.BUTTON_POSITIVE,
                DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
        for (int id : buttons) {
            Button button = dialog.getButton(id);
            if (button == null) continue;
            StateListDrawable state = new StateListDrawable();
            // A selector uses its first matching entry, so focused wins over pressed, and the
            // empty set added last is the fallback; a focused, pressed button therefore shows the
            // 0x66 box with its stroke of at least 2 px.
            state.addState(new int[]{android.R.attr.state_focused},
                    box(alpha(colors[2], 0x66), colors[2], 12f * density,
                            Math.max(2, Math.round(2f * density))));
            state.addState(new int[]{android.R.attr.state_pressed},
                    box(alpha(colors[2], 0x88), colors[2], 12f * density, stroke));
            // By default only the positive button gets a tinted fill; the others are transparent
            // with a border.
            state.addState(new int[0], box(id == DialogInterface.BUTTON_POSITIVE
                    ? alpha(colors[2], 0x33) : 0x00000000, colors[4], 12f * density, stroke));
            button.setBackground(state);
            button.setTextColor(id == DialogInterface.BUTTON_POSITIVE ? colors[2] : colors[3]);
            button.setTypeface(bold);
            button.setFocusable(true);
            button.setAllCaps(false);
        }
        // Focus starts on the positive button, or on the negative one when there is no positive
        // button, so key or remote navigation begins on a button.
        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positive != null) positive.requestFocus();
        else {
            Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (negative != null) negative.requestFocus();
        }
    }

    private static Typeface face(String family, int style) {
        try {
            // A null or blank family uses the default typeface, and any failure to create the
            // named family also falls back to the default.
            return family == null || family.trim().isEmpty()
                    ? Typeface.create(Typeface.DEFAULT, style)
                    : Typeface.create(family, style);
        } catch (Throwable ignored) {
            return Typeface.create(Typeface.DEFAULT, style);
        }
    }

    private static void paint(View view, int[] colors, Typeface regular, Typeface bold) {
        // EditText is a TextView, so after this tinting it also gets the text color and typeface
        // below.
        if (view instanceof EditText) {
            EditText input = (EditText) view;
            input.setBackgroundTintList(ColorStateList.valueOf(colors[2]));
            input.setHighlightColor(alpha(colors[2], 0x66));
            input.setHintTextColor(alpha(colors[3], 0xb0));
        }
        // Buttons are styled in the button loop, so they skip the recoloring here.
        if (view instanceof Button) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            int color = text.getCurrentTextColor();
            text.setTextColor(colors[3]);
            Typeface old = text.getTypeface();
            // Text that was bold stays bold; everything else gets the regular face.
            text.setTypeface(old != null && old.isBold() ? bold : regular);
            if (color == 0) text.setTextColor(colors[3]);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            if (view.getBackground() instanceof ColorDrawable) {
                ((ColorDrawable) view.getBackground()).getColor();
            }
            // Recurses over the whole decor tree, so nested labels and inputs are reached too.
            for (int index = 0; index < group.getChildCount(); index++)
                paint(group.getChildAt(index), colors, regular, bold);
        }
    }

    static int unusedRes(Resources resources) { return resources == null ? 0 : 1; }
}

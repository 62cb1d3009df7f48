/*
 * Holds the app-wide palette as mutable statics and builds styled views from it. apply sets the
 * accent, background, panel and text colours from saved preferences, then the config, then
 * defaults, and passes them on to other themed code. The factories read the palette when each view
 * is built, so views made before apply keep the old colours. Focusable views swap their
 * backgrounds on focus changes, filling with the accent and choosing black or white text by the
 * accent's brightness.
 */
package com.selrivel.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

final class TvUi {
    /**
     * These defaults apply until apply runs.
     */
    static int BACKGROUND = Color.BLACK, PANEL = Color.rgb(18, 18, 18);
    static int ACCENT = Color.rgb(229, 9, 20), TEXT = Color.WHITE;

    static void apply(Context context, JSONObject config) {
        // A saved accent wins; when none is saved the config's accent is used, and any
        // unrecognised name falls back to red.
        String selected = NativePreferences.store(context).getString("app_accent", "");
        if (selected.isEmpty()) selected = config.optString("accent", "red");
        ACCENT = switch (selected) {
            case "blue" -> Color.rgb(59, 130, 246);
            case "green" -> Color.rgb(0, 215, 158);
            case "gold" -> Color.rgb(212, 175, 55);
            case "lightblue" -> Color.rgb(56, 189, 248);
            case "darkblue" -> Color.rgb(59, 130, 246);
            case "black" -> Color.rgb(100, 116, 139);
            case "white" -> Color.WHITE;
            default -> Color.rgb(229, 9, 20);
        };
        // Keeps the home art's accent in step with this one.
        HomeArt.RED = ACCENT;
        String theme = config.optString("theme", "cinema");
        BACKGROUND = theme.equals("netflix") || theme.equals("cinema") ? Color.BLACK :
                theme.equals("classic") ? Color.rgb(22, 20, 12) :
                theme.equals("mbc") ? Color.rgb(12, 22, 34) : Color.BLACK;
        if (theme.equals("light")) BACKGROUND = Color.rgb(226, 232, 240);
        String savedBackground = NativePreferences.store(context).getString("app_background", "");
        // This uses the same precedence as the accent: the saved choice, then the config, then
        // black for anything unrecognised.
        String background = savedBackground.isEmpty()
                ? config.optString("backgroundColor", "black") : savedBackground;
        BACKGROUND = switch (background) {
            case "red" -> Color.rgb(98, 23, 36);
            case "navy" -> Color.rgb(7, 29, 73);
            case "green" -> Color.rgb(6, 68, 47);
            case "gold" -> Color.rgb(140, 101, 0);
            default -> Color.BLACK;
        };
        // Kids profiles get a dark blue in place of plain black, and only when the context is the
        // main activity.
        if (context instanceof MainActivity && NativeProfiles.kids((MainActivity) context) && BACKGROUND == Color.BLACK) {
            BACKGROUND = Color.rgb(17, 29, 71);
        }
        // Panel and text colours are reset on every call, whatever the theme.
        PANEL = Color.rgb(22, 30, 42);
        TEXT = Color.WHITE;
        PrincePlayerTheme.nativePalette(context);
    }

    static void logo(MainActivity activity, LinearLayout parent) {
        String url = NativeIdentity.logo(activity, NativeProfiles.kids(activity));
        // No logo view is added when the URL is empty or the literal text null.
        if (url.isEmpty() || url.equals("null")) return;
        ImageView logo = new ImageView(activity);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        parent.addView(logo, new LinearLayout.LayoutParams(dp(activity, 110), dp(activity, 58)));
        activity.images.load(logo, activity.api.absolute(url));
    }

    /**
     * Computes weighted brightness in thousandths with 145000 as the cut-off: the default red 229,
     * 9, 20 scores 76034 and gets white text, while gold 212, 175, 55 scores 172383 and gets
     * black.
     */
    static int accentText() {
        return (Color.red(ACCENT) * 299 + Color.green(ACCENT) * 587 +
                Color.blue(ACCENT) * 114) >= 145000 ? Color.BLACK : Color.WHITE;
    }

    static int dp(Context context, int value) {
        // Rounds to the nearest pixel: at density 1.5, 3 dp is 4.5, plus 0.5, truncated to 5.
        return (int) (context.getResources().getDisplayMetrics().density * value + 0.5f);
    }

    static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context); layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    static LinearLayout row(Context context) {
        LinearLayout layout = new LinearLayout(context); layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL); return layout;
    }

    static GradientDrawable background(Context context, int color, boolean focused) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color);
        drawable.setCornerRadius(dp(context, 18));
        // Focused views get a 3 dp accent border, others a 1 dp grey-blue one.
        drawable.setStroke(dp(context, focused ? 3 : 1), focused ? ACCENT : Color.rgb(38, 50, 66));
        return drawable;
    }

    static void round(View view, float radius) {
        // The outline is taken from the view's size each time it is asked for, so the rounding
        // follows later resizes; clipping makes the content respect the corners.
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View outlined, Outline outline) {
                outline.setRoundRect(0, 0, outlined.getWidth(), outlined.getHeight(), radius);
            }
        });
        view.setClipToOutline(true);
    }

    static void input(EditText input) {
        Context context = input.getContext();
        input.setBackground(background(context, PANEL, false)); input.setTextColor(TEXT);
        input.setPadding(dp(context, 16), dp(context, 10), dp(context, 16), dp(context, 10));
        round(input, dp(context, 18));
        // Replaces any earlier focus listener on the field.
        input.setOnFocusChangeListener((view, focused) -> view.setBackground(
                background(view.getContext(), PANEL, focused)));
    }

    static void dialog(AlertDialog dialog) {
        // Without a window, only PrincePlayerTheme.nativeDialog runs.
        Window window = dialog.getWindow(); if (window == null) { PrincePlayerTheme.nativeDialog(dialog); return; }
        Context context = dialog.getContext();
        GradientDrawable background = background(context, PANEL, false);
        background.setCornerRadius(dp(context, 24)); window.setBackgroundDrawable(background);
        round(window.getDecorView(), dp(context, 24));
        for (int index : new int[]{DialogInterface.BUTTON_POSITIVE,
                DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            // Buttons the dialog does not have come back null and are skipped.
            Button button = dialog.getButton(index); if (button == null) continue;
            button.setAllCaps(false); button.setTextColor(TEXT);
            button.setMinHeight(dp(context, 44)); button.setBackground(background(context, PANEL, false));
            round(button, dp(context, 18));
            button.setOnFocusChangeListener((view, focused) -> {
                view.setBackground(background(context, focused ? ACCENT : PANEL, focused));
                button.setTextColor(focused ? accentText() : TEXT);
            });
            // The bar behind the buttons takes the panel colour so it matches them.
            if (button.getParent() instanceof View) ((View) button.getParent()).setBackgroundColor(PANEL);
        }
        PrincePlayerTheme.nativeDialog(dialog);
    }

    static TextView text(Context context, String value, int size) {
        TextView view = new TextView(context); view.setText(value); view.setTextColor(TEXT);
        view.setTextSize(size); view.setPadding(dp(context, 10), dp(context, 6), dp(context, 10), dp(context, 6));
        return view;
    }

    static TextView heading(Context context, String value) {
        TextView view = text(context, value, 26); view.setTypeface(null, Typeface.BOLD); return view;
    }

    static Button button(Context context, String value, Runnable action) {
        Button button = new Button(context); button.setText(value); button.setAllCaps(false);
        button.setTextColor(TEXT); button.setTextSize(15); button.setMinHeight(dp(context, 44));
        button.setPadding(dp(context, 18), dp(context, 6), dp(context, 18), dp(context, 6));
        button.setBackground(background(context, PANEL, false)); button.setFocusable(true);
        round(button, dp(context, 18));
        // Focus fills the button with the accent and picks its text colour from accentText; losing
        // focus restores the panel look.
        button.setOnFocusChangeListener((view, focused) -> {
            view.setBackground(background(context, focused ? ACCENT : PANEL, focused));
            button.setTextColor(focused ? accentText() : TEXT);
        });
        button.setOnClickListener(view -> action.run());
        // Each button gets a freshly generated id.
        button.setId(View.generateViewId());
        PrincePlayerTheme.nativeButton(button);
        return button;
    }

    static void add(LinearLayout parent, View child) {
        // Children get wrap-content size with a 4 dp margin on each side.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.setMargins(dp(parent.getContext(), 4), dp(parent.getContext(), 4),
                dp(parent.getContext(), 4), dp(parent.getContext(), 4)); parent.addView(child, params);
    }

    static void style(Context context, LinearLayout root, Strings strings) {
        root.setBackgroundColor(BACKGROUND); root.setPadding(dp(context, 28), dp(context, 18),
                dp(context, 28), dp(context, 18));
        // Layout direction follows the language's reading direction.
        root.setLayoutDirection(strings.rtl() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
    }
}

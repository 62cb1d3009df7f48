/*
 * Builds one of three first-run pages in a centred panel: page 0 picks the language, page 1 the
 * accent colour, and any other page the sign-in method. Choosing a language moves on to page 1.
 * Choosing a colour stores it, marks initial setup as done, reapplies the theme and calls
 * app.initialize. The sign-in page links to the login screen and back to the language and colour
 * choices.
 */
package com.selrivel.app;

import android.view.Gravity;
import android.widget.LinearLayout;

final class EntryScreen {
    final LinearLayout root;
    private final MainActivity app;
    private final LinearLayout panel;

    EntryScreen(MainActivity app, int page, String error) {
        this.app = app;
        root = TvUi.column(app);
        TvUi.style(app, root, app.strings);
        root.setGravity(Gravity.CENTER);
        panel = TvUi.column(app);
        panel.setPadding(TvUi.dp(app, 24), TvUi.dp(app, 20), TvUi.dp(app, 24), TvUi.dp(app, 20));
        root.addView(panel, new LinearLayout.LayoutParams(TvUi.dp(app, 600), -2));
        panel.addView(TvUi.heading(app, NativeIdentity.name(app, false)));
        if (page == 0) {
            panel.addView(TvUi.heading(app, "اختر اللغة · Choisir la langue · Choose language"));
            String[] languages = app.strings.languages();
            for (int i = 0; i < languages.length; i++) {
                final int index = i;
                panel.addView(TvUi.button(app, languages[i], () -> {
                    // The language is set before page 1 is built, so page 1's labels come out in
                    // the chosen language.
                    app.strings.set(index);
                    app.show(new EntryScreen(app, 1, null).root);
                }));
            }
        } else if (page == 1) {
            panel.addView(TvUi.heading(app, tr("اختر لون التطبيق", "Choisir la couleur",
                    "Choose app color")));
            String[] values = {"gold", "blue", "red", "green"};
            String[] labels = {tr("الأصفر الذهبي", "Jaune doré", "Golden yellow"),
                    tr("الأزرق", "Bleu", "Blue"), tr("الأحمر", "Rouge", "Red"),
                    tr("الأخضر", "Vert", "Green")};
            for (int i = 0; i < values.length; i++) {
                final String value = values[i];
                panel.addView(TvUi.button(app, labels[i], () -> {
                    // The colour and the initial_setup_done flag are saved in one edit. The theme
                    // is then reapplied before app.initialize runs.
                    NativePreferences.store(app).edit().putString(
                            "app_accent", value)
                            .putBoolean("initial_setup_done", true).apply();
                    TvUi.apply(app, app.brand);
                    app.initialize();
                }));
            }
            panel.addView(TvUi.button(app, app.strings.text("back"),
                    () -> app.show(new EntryScreen(app, 0, null).root)));
        } else {
            panel.addView(TvUi.heading(app, tr("اختر طريقة الدخول", "Choisir la connexion",
                    "Choose sign-in method")));
            panel.addView(TvUi.button(app, tr("الدخول باليوزر والباس", "Nom d’utilisateur et mot de passe", "Username and password"),
                    () -> openLogin(app, error)));
            // The error appears below the sign-in button and is also passed on to the login
            // screen.
            if (error != null) panel.addView(TvUi.text(app, app.strings.text(error), 16));
            panel.addView(TvUi.button(app, app.strings.text("language"), app::language));
            panel.addView(TvUi.button(app, tr("اختيار اللون", "Choisir la couleur", "Choose color"),
                    () -> app.show(new EntryScreen(app, 1, null).root)));
        }
        // Child 0 is the app-name heading and child 1 is the page heading, so this focuses the
        // first button. The min call guards against a panel with fewer children.
        panel.getChildAt(Math.min(2, panel.getChildCount() - 1)).requestFocus();
        PrincePlayerTheme.codeEntry(this);
    }

    private String tr(String ar, String fr, String en) {
        // Uses the same index order as the label arrays: Arabic, French, English.
        return new String[]{ar, fr, en}[app.strings.index()];
    }

    private static void openLogin(MainActivity app, String error) {
        app.show(new LoginScreen(app, error, false).root);
    }
}

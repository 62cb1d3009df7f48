/*
 * Builds a vertical panel that shows a loading line, asks the panel for the account through
 * app.get, then fills in the username, the masked password and the status.
 * PrinceCodeAccountView.apply can claim the reply and end the callback early, leaving the plain
 * rows as they were. hide and reveal share the revealed flag and the secret string, and the toggle
 * stays hidden until a plain account loads.
 */
package com.selrivel.app;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/// The signed-in account as the panel reports it: username, password behind a show/hide toggle,
/// and subscription status. Code accounts are redrawn by PrinceCodeAccountView.
final class NativeAccountControls extends LinearLayout {
    /**
     * The view itself, exposed as root.
     */
    final View root = this;
    private final MainActivity app;
    private final TextView username;
    private final TextView password;
    private final Button toggle;
    private final TextView status;
    private boolean loaded;
    private boolean revealed;
    private String secret = "";

    NativeAccountControls(MainActivity app) {
        super(app);
        this.app = app;
        setOrientation(VERTICAL);
        username = TvUi.text(app, app.strings.text("loading"), 17);
        password = TvUi.text(app, "", 17);
        toggle = TvUi.button(app, "", () -> { if (revealed) hide(); else reveal(); });
        status = TvUi.text(app, "", 15);
        addView(username);
        addView(password);
        TvUi.add(this, toggle);
        addView(status);
        // Runs before any reply, while secret is still "", so the password row shows only its
        // label and the toggle already has its text.
        hide();
        toggle.setVisibility(GONE);
        app.get("?action=account", new TvApi.Callback() {
            @Override public void success(Object value) {
                JSONObject user = value instanceof JSONObject ? (JSONObject) value : new JSONObject();
                // Set before the code-account check, so both kinds of account record the viewer's
                // name.
                app.viewerName = user.optString("username");
                if (PrinceCodeAccountView.apply(this, user)) return;
                // Once set, a later failure can no longer overwrite the username row.
                loaded = true;
                secret = user.optString("password");
                username.setText(app.strings.text("user") + " : " + app.viewerName);
                status.setText(user.optString("status"));
                toggle.setVisibility(VISIBLE);
                // Redraws the dots for the loaded password, e.g. an 8-character password shows 8
                // dots.
                hide();
            }
            @Override public void failure(String message) {
                // The failure message is used as a key into app.strings.
                if (!loaded) username.setText(app.strings.text(message));
            }
        });
    }

    /** Masks the password, one dot a character, and offers to show it. */
    private void hide() {
        revealed = false;
        password.setText(app.strings.text("password") + " : " + "•".repeat(secret.length()));
        // app.strings.index() picks the label: 0 Arabic, 1 French, 2 English.
        toggle.setText(new String[]{"إظهار", "Afficher", "Show"}[app.strings.index()]);
    }

    private void reveal() {
        revealed = true;
        password.setText(app.strings.text("password") + " : " + secret);
        toggle.setText(new String[]{"إخفاء", "Masquer", "Hide"}[app.strings.index()]);
    }
}

package com.selrivel.app;

import android.app.AlertDialog;
import android.content.SharedPreferences;

import org.json.JSONObject;

/// The presence pulse that tells the panel this device is in use, and the client notice shown once
/// after sign-in.
final class NativeClientPulse {
    private NativeClientPulse() {}

    /** Posts the device identity, with the playback health PrincePlayerDiagnostics adds. */
    static void send(MainActivity app) {
        JSONObject body = MainActivity.object("action", "pulse");
        try { body.put("device", DeviceIdentity.read(app)); } catch (Exception error) { return; }
        PrincePlayerDiagnostics.attach(app, body);
        app.post(body, new TvApi.Callback() {
            @Override public void success(Object data) {}
            @Override public void failure(String message) {}
        });
    }

    /**
     * Shows brand.clientNotice once per text, then runs done exactly once, whether the dialog is
     * confirmed or dismissed. Without a new notice, done runs at once.
     */
    static void notice(MainActivity app, Runnable done) {
        String text = app.brand.optString("clientNotice").trim();
        SharedPreferences store = NativePreferences.store(app);
        if (text.isEmpty() || text.equals("null") || text.equals(store.getString("client_notice", ""))
                || app.isFinishing()) { done.run(); return; }
        store.edit().putString("client_notice", text).apply();
        boolean[] ran = {false};
        new AlertDialog.Builder(app).setMessage(text)
            .setPositiveButton(app.strings.text("yes"), null)
            .setOnDismissListener(dialog -> { if (!ran[0]) { ran[0] = true; done.run(); } })
            .show();
    }
}

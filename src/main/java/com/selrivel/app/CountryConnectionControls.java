/*
 * Provides a button that shows the current connection country and lets the user switch to another
 * host listed in the brand's countries. The constructor asks the session for the current country
 * and relabels the button. choose lists the available countries in a single-choice dialog, and
 * switchTo posts the change. While the request is in flight, the busy flag and a non-cancelable
 * waiting dialog block another choice. On success the country the server reports is kept and the
 * activity is told through countryChanged; on failure the earlier country stays and the reason is
 * shown. All text is picked among Arabic, French and English through the activity's string index.
 */
package com.selrivel.app;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class CountryConnectionControls {
    final Button button;
    private final MainActivity app;
    /**
     * Empty until the session answers; name then falls back to the "Choose a host" prompt.
     */
    private String country = "";
    /**
     * True from the start of switchTo until either callback runs; choose ignores clicks while it
     * is set.
     */
    private boolean busy;

    CountryConnectionControls(final MainActivity app) {
        this.app = app;
        button = TvUi.button(app, label(), new Runnable() { @Override public void run() { choose(); } });
        app.get("?action=session", new TvApi.Callback() {
            @Override public void success(Object value) {
                if (value instanceof JSONObject) country = ((JSONObject) value).optString("country", "");
                button.setText(label());
            }
            // On failure the button keeps the label built from the empty country.
            @Override public void failure(String reason) {}
        });
    }

    /**
     * The string index must be 0, 1 or 2, selecting Arabic, French or English in that order.
     */
    private String localize(String arabic, String french, String english) {
        String[] values = {arabic, french, english};
        return values[app.strings.index()];
    }

    /**
     * Returns the label of the first entry whose id matches; an empty or unknown id yields the
     * prompt text instead.
     */
    private String name(String id) {
        JSONArray countries = app.brand.optJSONArray("countries");
        if (countries != null) for (int i = 0; i < countries.length(); i++) {
            JSONObject item = countries.optJSONObject(i);
            if (item != null && id.equals(item.optString("id"))) return item.optString("label");
        }
        return localize("اختر هوست", "Choisir un hôte", "Choose a host");
    }

    private String label() {
        return localize("بلد الاتصال", "Pays de connexion", "Connection country") + " · " + name(country);
    }

    private void message(String text) {
        AlertDialog dialog = new AlertDialog.Builder(app).setMessage(text).setPositiveButton("OK", null).create();
        dialog.show(); TvUi.dialog(dialog);
    }

    /**
     * Reads the flag of the first entry with this id, and defaults to false when the flag or the
     * id is absent.
     */
    private boolean configured(String id) {
        JSONArray countries = app.brand.optJSONArray("countries");
        if (countries != null) for (int i = 0; i < countries.length(); i++) {
            JSONObject item = countries.optJSONObject(i);
            if (item != null && id.equals(item.optString("id"))) return item.optBoolean("configured", false);
        }
        return false;
    }

    private void choose() {
        if (busy) return;
        List<JSONObject> options = available(app);
        if (options.isEmpty()) {
            message(localize("\u0623\u0636\u0641 \u0647\u0648\u0633\u062a\u064b\u0627 \u0641\u064a \u0627\u0644\u0644\u0648\u062d\u0629 \u0623\u0648\u0644\u064b\u0627.", "Ajoutez un hôte dans le panneau.", "Add a host in the admin panel first."));
            return;
        }
        final String[] values = new String[options.size()];
        final String[] labels = new String[values.length];
        // Stays -1, so no item is checked, when the current country is not among the options.
        int selected = -1;
        for (int i = 0; i < values.length; i++) {
            values[i] = options.get(i).optString("id");
            labels[i] = name(values[i]) + (configured(values[i]) ? ""
                    : localize(" · لم يُضبط من اللوحة", " · non configuré", " · not configured"));
            if (values[i].equals(country)) selected = i;
        }
        AlertDialog dialog = new AlertDialog.Builder(app)
                .setTitle(localize("اختيار هوست الاتصال حسب البلد", "Choisir l’hôte par pays", "Choose connection host by country"))
                .setSingleChoiceItems(labels, selected, (d, which) -> {
                    final String id = values[which];
                    if (!configured(id)) {
                        message(localize("هذا البلد غير مضبوط. أضف الهوست في لوحة التحكم أولًا.",
                                "Ce pays n’est pas configuré. Ajoutez son hôte dans le panneau.",
                                "This country is not configured. Add its host in the admin panel first."));
                        return;
                    }
                    if (id.equals(country)) {
                        d.dismiss(); return;
                    }
                    d.dismiss(); switchTo(id);
                })
                .setNegativeButton(app.strings.text("cancel"), null).create();
        dialog.show(); TvUi.dialog(dialog);
    }

    /**
     * Keeps only entries marked configured whose id passes NativeHostIdPolicy.valid, in brand
     * order.
     */
    static List<JSONObject> available(MainActivity app) {
        List<JSONObject> result = new ArrayList<>();
        JSONArray countries = app.brand.optJSONArray("countries");
        if (countries != null) for (int i = 0; i < countries.length(); i++) {
            JSONObject item = countries.optJSONObject(i);
            if (item != null && item.optBoolean("configured") &&
                NativeHostIdPolicy.valid(item.optString("id"))) result.add(item);
        }
        return result;
    }

    private void switchTo(final String id) {
        // Set before the request so that neither the button nor choose can start a second switch.
        busy = true;
        button.setEnabled(false);
        button.setText(localize("\u062c\u0627\u0631\u064d \u062a\u062c\u0631\u0628\u0629 \u0627\u0644\u0627\u062a\u0635\u0627\u0644\u2026", "Test de connexion…", "Testing connection…"));
        final AlertDialog waiting = new AlertDialog.Builder(app)
                .setMessage(localize("\u062c\u0627\u0631\u064d \u0627\u0644\u062a\u062d\u0642\u0642 \u0645\u0646 \u062d\u0633\u0627\u0628\u0643 \u0639\u0644\u0649 \u0627\u0644\u0647\u0648\u0633\u062a \u0627\u0644\u0645\u062d\u062f\u062f\u2026",
                        "Vérification du compte sur l’hôte choisi…",
                        "Checking your account on the selected host…"))
                .setCancelable(false).create();
        waiting.show(); TvUi.dialog(waiting);

        app.post(MainActivity.object("action", "country", "country", id), new TvApi.Callback() {
            @Override public void success(Object value) {
                waiting.dismiss();
                busy = false; button.setEnabled(true);
                // Prefers the country the server returns, and falls back to the requested id when
                // that field is missing or the reply is not an object.
                country = value instanceof JSONObject ? ((JSONObject) value).optString("country", id) : id;
                button.setText(label());
                Toast.makeText(app, localize("تم الاتصال عبر ", "Connexion établie via ", "Connected via ") +
                        name(country), Toast.LENGTH_LONG).show();
                app.countryChanged();
            }
            @Override public void failure(String reason) {
                waiting.dismiss();
                busy = false; button.setEnabled(true);
                button.setText(label());
                String title;
                // Known reason codes get a specific title; any other reason gets the generic
                // connection failure text.
                if ("COUNTRY_NOT_CONFIGURED".equals(reason)) title = localize("الهوست غير مضبوط في اللوحة.", "Hôte non configuré dans le panneau.", "The host is not configured in the panel.");
                else if ("INVALID_CREDENTIALS".equals(reason)) title = localize("الهوست لا يقبل حساب الاشتراك الحالي.", "L’hôte n’accepte pas ce compte.", "The host does not accept the current subscription account.");
                else if ("SUBSCRIPTION_INACTIVE".equals(reason)) title = localize("الاشتراك غير فعّال على هذا الهوست.", "Abonnement inactif sur cet hôte.", "Subscription is inactive on this host.");
                else title = localize("تعذّر الاتصال بالهوست المحدد.", "Connexion à l’hôte impossible.", "Could not connect to the selected host.");
                // country is not touched on failure, so the label restored above still names the
                // previous host.
                String safe = localize("لم يتغير البلد السابق أو بياناتك.", "L’ancien pays et vos données restent inchangés.", "Your previous country and account details are unchanged.");
                message(title + "\n" + safe);
            }
        });
    }
}

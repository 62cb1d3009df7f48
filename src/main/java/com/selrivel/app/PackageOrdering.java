/*
 * Resolves and edits the display order of a catalogue's packages or channels for one content kind.
 * On kids profiles the constructor moves live, movie and series to a separate kids_ key, and reads
 * fall back to the plain key until that kids key has a saved order of its own. apply combines the
 * saved mode and ids with the brand's server order and the active panel preset, then sorts. open,
 * edit and command let the user pick a mode, reorder by hand, or reorder with a typed or spoken
 * command. Each manual or command reorder is saved through persist before the caller's refresh
 * runs.
 */
package com.selrivel.app;

import android.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Per-profile package and channel ordering with reusable choice dialogs. */
final class PackageOrdering {
    private final MainActivity app;
    /**
     * Kind exactly as passed in, before any kids_ prefix; used as the fallback key for reads.
     */
    private final String previousKind;
    private final String kind;

    /**
     * Key for reads: a kids_ key with no saved order of its own borrows the plain key's mode and
     * ids, so a new kids profile starts from that order. Writes always go to kind, so the first
     * save gives the kids key its own entry.
     */
    private String personalKind() {
        return kind.startsWith("kids_") && !app.vault.hasPackageOrder(kind)
                ? previousKind
                : kind;
    }

    PackageOrdering(MainActivity app, String kind) {
        this.app = app; this.previousKind = kind;
        // Only live, movie and series get a kids_ copy, while other kinds such as channels keep
        // one key. A kids_ key also fails PackagePresetChoice.supports, so panel presets never
        // apply to kids lists.
        this.kind = NativeProfiles.kids(app)
                && (kind.equals("live") || kind.equals("movie") || kind.equals("series"))
                ? "kids_" + kind : kind;
    }

    String label() {
        boolean channels = kind.equals("channels");
        return tr(channels ? "ترتيب القنوات" : "ترتيب الباقات", channels ? "Trier les chaînes" : "Trier les bouquets", channels ? "Sort channels" : "Sort packages");
    }

    private String tr(String ar, String fr, String en) {
        // strings.index() selects Arabic at 0, French at 1 and English at 2; any other value
        // throws.
        return new String[]{ar, fr, en}[app.strings.index()];
    }

    /** Returns the packages sorted by the saved, preset or server order. */
    JSONArray apply(JSONArray source) {
        // Null and non-object entries are dropped before sorting, so the result can be shorter
        // than source.
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < source.length(); i++)
            if (source.optJSONObject(i) != null) items.add(source.optJSONObject(i));
        JSONArray saved = app.vault.packageIds(personalKind());
        JSONObject serverOrders = app.brand.optJSONObject("packageOrder");
        JSONArray serverRaw = serverOrders == null ? null : serverOrders.optJSONArray(kind);
        // A server order counts only when the brand lists ids for this kind and the user's mode is
        // server; otherwise the user's own saved ids are used.
        boolean hasServerOrder = serverRaw != null && serverRaw.length() > 0
                && app.vault.packageMode(personalKind()).equals("server");
        String mode = app.vault.packageMode(personalKind());
        // For live, movie and series the effective preset overrides the choices above. standard
        // forces server mode with no ids. local keeps the user's mode and ids. A panel preset
        // replaces the ids with that preset's list, but only when a preset choice is saved or the
        // mode is server.
        if (PackagePresetChoice.supports(kind)) {
            String preset = PackagePresetSelector.effective(app);
            if (preset.equals("standard")) { mode = "server"; saved = new JSONArray(); hasServerOrder = false; }
            else if (preset.equals("local")) { mode = app.vault.packageMode(personalKind()); hasServerOrder = false; }
            else if (app.vault.hasPackagePreset() || mode.equals("server")) {
                mode = "server";
                serverRaw = PackagePresetSelector.order(app, kind);
                // An empty preset list leaves the mode as server with no ids, rather than custom.
                hasServerOrder = serverRaw.length() > 0;
                saved = new JSONArray();
            }
        }
        // A server or preset list is passed as mode custom, so its ids decide the order. Example:
        // mode server with brand ids [b, a] reaches the sort as custom with ids [b, a].
        JSONArray resolvedSaved = hasServerOrder ? serverRaw : saved;
        List<String> ids = new ArrayList<>(); for (int i = 0; i < resolvedSaved.length(); i++) ids.add(resolvedSaved.optString(i));
        // Names are compared with the locale of the current UI language, and items are matched to
        // ids by their id field.
        List<JSONObject> sorted = CatalogPackageOrder.sort(items, hasServerOrder ? "custom" : mode, ids, new Locale(new String[]{"ar", "fr", "en"}[app.strings.index()]), item -> item.optString("id"), item -> item.optString("name"));
        JSONArray out = new JSONArray(); for (JSONObject item : sorted) out.put(item); return out;
    }

    /**
     * Shows the mode picker; the presets entry appears only for kinds that support panel presets,
     * and modes and labels stay index-aligned.
     */
    void open(JSONArray source, Runnable refresh) {
        String[] modes = PackagePresetChoice.supports(kind)
                ? new String[]{"server", "asc", "desc", "custom", "presets"}
                : new String[]{"server", "asc", "desc", "custom"};
        String[] labels = PackagePresetChoice.supports(kind)
                ? new String[]{"Standard · " + tr("ترتيب السيرفر", "Ordre du serveur", "Server order"), tr("أبجدي — تصاعدي", "Alphabétique A → Z", "Alphabetical A → Z"), tr("أبجدي — تنازلي", "Alphabétique Z → A", "Alphabetical Z → A"), tr("ترتيبي المخصص", "Mon ordre personnalisé", "My custom order"), tr("ترتيبات اللوحة", "Ordres du panneau", "Panel presets")}
                : new String[]{tr("ترتيب السيرفر", "Ordre du serveur", "Server order"), tr("أبجدي — تصاعدي", "Alphabétique A → Z", "Alphabetical A → Z"), tr("أبجدي — تنازلي", "Alphabétique Z → A", "Alphabetical Z → A"), tr("ترتيبي المخصص", "Mon ordre personnalisé", "My custom order")};
        // The current mode is read through personalKind; a mode that is not in the list leaves the
        // first entry, server, checked.
        int checked = 0; String current = app.vault.packageMode(personalKind());
        for (int i = 0; i < modes.length; i++) if (modes[i].equals(current)) checked = i;

        new AlertDialog.Builder(app).setTitle(label())
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    // presets is not a stored mode: it hands off to the preset selector, which
                    // runs refresh itself after a choice.
                    if (modes[which].equals("presets")) {
                        dialog.dismiss();
                        PackagePresetSelector.open(app, refresh);
                        return;
                    }
                    // Changing mode keeps the ids currently read, so the custom list is carried
                    // across mode changes; for a kids key this also copies the borrowed ids into
                    // its own entry.
                    app.vault.packageOrder(kind, modes[which], app.vault.packageIds(personalKind()));
                    // Picking server sets the preset to standard and any other mode sets it to
                    // local, so apply stops following a panel preset after an explicit choice.
                    if (PackagePresetChoice.supports(kind)) app.vault.packagePreset(modes[which].equals("server") ? "standard" : "local");
                    dialog.dismiss(); refresh.run();
                })
                .setNeutralButton(tr("ترتيب يدوي", "Réorganiser", "Reorder manually"), (dialog, which) -> choose(source, refresh))
                .setPositiveButton(tr("ترتيب بالصوت أو كتابة أمر", "Commande vocale ou écrite", "Voice or typed command"), (dialog, which) -> command(source, refresh))
                .setNegativeButton(app.strings.text("cancel"), null).show();
    }

    private void choose(JSONArray source, Runnable refresh) {
        RemoteOrderDialog.show(app, apply(source), "", label(), ids -> { persist(ids); refresh.run(); });
    }

    /** Opens the remote-order editor focused on the given name. */
    void edit(JSONArray source, String focusedName, Runnable refresh) {
        RemoteOrderDialog.show(app, apply(source), focusedName, label(), ids -> { persist(ids); refresh.run(); });
    }

    /**
     * Moves one id within the displayed order; to is an index into the list after the removal.
     * Example: [a, b, c] with from 0 and to 2 gives [b, c, a]. Every entry of current must be an
     * object.
     */
    private void saveMove(JSONArray current, int from, int to) {
        List<String> ids = new ArrayList<>(); for (int i=0;i<current.length();i++) ids.add(current.optJSONObject(i).optString("id"));
        String id = ids.remove(from); ids.add(to, id); persist(new JSONArray(ids));
    }

    private void persist(JSONArray inputIds) {
        List<String> ids = new ArrayList<>(); for (int i = 0; i < inputIds.length(); i++) ids.add(inputIds.optString(i));
        // Keep previously saved channel ids that the new order doesn't list.
        if (kind.equals("channels")) {
            JSONArray existing = app.vault.packageIds(kind);
            // Saved ids go after the newly listed ones. Example: saved [x, y, z] and new [z, y]
            // become [z, y, x].
            for (int i = 0; i < existing.length(); i++) if (!ids.contains(existing.optString(i))) ids.add(existing.optString(i));
        }
        // Every reorder sets the mode to custom for kind. Where presets apply, it also switches
        // the preset to local so that the saved ids take effect.
        app.vault.packageOrder(kind, "custom", new JSONArray(ids));
        if (PackagePresetChoice.supports(kind)) app.vault.packagePreset("local");
    }

    private void command(JSONArray source, Runnable refresh) {
        // The text is parsed against the order apply currently shows, so row numbers in a command
        // refer to that order.
        NativeSearch.show(app, "", command -> {
            try {
                JSONArray ordered = VoiceOrdering.command(apply(source), command);
                // Nothing is saved until the user confirms the parsed order.
                new AlertDialog.Builder(app).setTitle(tr("اعتماد الترتيب؟", "Confirmer cet ordre ?", "Confirm this order?"))
                        .setMessage(command)
                        .setPositiveButton(app.strings.text("yes"), (d, w) -> { persist(VoiceOrdering.ids(ordered)); refresh.run(); })
                        .setNegativeButton(app.strings.text("cancel"), null).show();
            } catch (Exception unused) {
                // Any parse failure shows an example command; its confirm button reopens the
                // command input for another try.
                new AlertDialog.Builder(app).setMessage(tr("لم أتعرف على الاسم أو الأمر. مثال: انقل الباقة رقم 3 إلى المركز الأول. استخدم الاسم الكامل أو رقم الموقع.", "Nom ou commande non reconnu. Exemple : déplace bouquet numéro 3 à position 1.", "Unknown name/command. Example: move package number 3 to position 1. Use the exact name or row number."))
                        .setPositiveButton(app.strings.text("yes"), (d, w) -> command(source, refresh)).show();
            }
        });
    }
}

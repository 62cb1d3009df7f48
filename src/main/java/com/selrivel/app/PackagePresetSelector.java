/*
 * Lists the brand's panel package presets and decides which one drives package order for live,
 * movie and series. A preset is usable only when at least one of those three lists is non-empty.
 * effective resolves the saved choice against the usable ids and the brand default. order returns
 * the chosen preset's list for a kind, falling back to the brand's packageOrder. open stores the
 * user's pick in the vault, where effective and label read it back.
 */
package com.selrivel.app;

import android.app.AlertDialog;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reusable selector for LIVE/VOD/Series package catalogue presets. */
final class PackagePresetSelector {
    private static String tr(MainActivity a, String ar, String fr, String en) {
        return new String[]{ar, fr, en}[a.strings.index()];
    }

    static JSONArray presets(MainActivity activity) {
        // A brand without packagePresets yields an empty array, so callers can loop without null
        // checks.
        JSONArray source = activity.brand.optJSONArray("packagePresets");
        return source == null ? new JSONArray() : source;
    }

    /**
     * A missing packages object, or empty or missing lists for all three kinds, make the preset
     * unready.
     */
    static boolean ready(JSONObject preset) {
        JSONObject packages = preset.optJSONObject("packages");
        if (packages == null) return false;
        for (String kind : new String[]{"live", "movie", "series"}) {
            JSONArray order = packages.optJSONArray(kind);
            if (order != null && order.length() > 0) return true;
        }
        return false;
    }

    /**
     * Only ready presets are candidates. resolve passes standard and local through unchanged.
     * Otherwise a saved ready preset id wins, then a ready packageDefaultPreset, and if neither
     * applies the result is panel. Example: when the saved preset is empty and the default is
     * ready, the default id is returned.
     */
    static String effective(MainActivity activity) {
        List<String> ids = new ArrayList<>();
        JSONArray presets = presets(activity);
        for (int i = 0; i < presets.length(); i++) {
            JSONObject preset = presets.optJSONObject(i);
            if (preset != null && ready(preset)) ids.add(preset.optString("id"));
        }
        return PackagePresetChoice.resolve(activity.vault.packagePreset(), activity.brand.optString("packageDefaultPreset"), ids);
    }

    /**
     * When no preset carries the effective id, for example when effective returns panel, the
     * brand's packageOrder list for the kind is used. A found preset that lacks this kind gives an
     * empty array, not the fallback.
     */
    static JSONArray order(MainActivity activity, String kind) {
        String id = effective(activity);
        JSONArray presets = presets(activity);
        for (int i = 0; i < presets.length(); i++) {
            JSONObject preset = presets.optJSONObject(i);
            if (preset != null && preset.optString("id").equals(id)) {
                JSONObject packages = preset.optJSONObject("packages");
                JSONArray value = packages == null ? null : packages.optJSONArray(kind);
                return value == null ? new JSONArray() : value;
            }
        }
        JSONObject legacy = activity.brand.optJSONObject("packageOrder");
        JSONArray value = legacy == null ? null : legacy.optJSONArray(kind);
        return value == null ? new JSONArray() : value;
    }

    /**
     * Describes the saved choice rather than the effective one; an id that no preset carries any
     * longer gets the removed-order text.
     */
    static String label(MainActivity activity) {
        String saved = activity.vault.packagePreset();
        if (saved.equals("panel")) return tr(activity, "اتباع ترتيب اللوحة", "Suivre le panneau", "Follow panel order");
        if (saved.equals("standard")) return "Standard · " + tr(activity, "ترتيب سيرفر الاشتراك", "Ordre du fournisseur", "Provider order");
        if (saved.equals("local")) return tr(activity, "ترتيبي اليدوي / الأبجدي", "Mon ordre manuel / alphabétique", "My manual / alphabetical order");
        JSONArray presets = presets(activity);
        for (int i = 0; i < presets.length(); i++) {
            JSONObject preset = presets.optJSONObject(i);
            if (preset != null && preset.optString("id").equals(saved)) return preset.optString("name");
        }
        return tr(activity, "الترتيب المحذوف — اتباع اللوحة", "Ordre supprimé — suivre le panneau", "Removed order — follow panel");
    }

    static void open(MainActivity activity, Runnable refresh) {
        // ids and labels are parallel lists, so which indexes both: panel, standard, every
        // non-null preset, then local.
        List<String> ids = new ArrayList<>(), labels = new ArrayList<>();
        ids.add("panel"); labels.add(tr(activity, "اتباع الترتيب المعتمد من اللوحة", "Suivre l’ordre approuvé du panneau", "Follow approved panel order"));
        ids.add("standard"); labels.add("Standard · " + tr(activity, "ترتيب سيرفر اشتراكي الأصلي", "Ordre original de mon fournisseur", "My provider’s original order"));
        JSONArray presets = presets(activity);
        for (int i = 0; i < presets.length(); i++) {
            JSONObject preset = presets.optJSONObject(i);
            if (preset == null) continue;
            ids.add(preset.optString("id"));
            // Unready presets stay in the list but are marked empty.
            labels.add(preset.optString("name") + (ready(preset) ? "" : " · " + tr(activity, "فارغ", "Vide", "Empty")));
        }
        ids.add("local"); labels.add(tr(activity, "استعمال ترتيبي اليدوي / الأبجدي", "Utiliser mon ordre manuel / alphabétique", "Use my manual / alphabetical order"));
        new AlertDialog.Builder(activity).setTitle(tr(activity, "ترتيبات الباقات الخاصة", "Ordres de bouquets", "Package order presets"))
                .setSingleChoiceItems(labels.toArray(new String[0]), ids.indexOf(activity.vault.packagePreset()), (dialog, which) -> {
                    for (int i = 0; i < presets.length(); i++) {
                        JSONObject preset = presets.optJSONObject(i);
                        // Choosing an empty preset only shows a toast and returns, leaving the
                        // dialog open and the saved choice unchanged.
                        if (preset != null && preset.optString("id").equals(ids.get(which)) && !ready(preset)) {
                            Toast.makeText(activity, tr(activity,
                                    "هذا الترتيب فارغ؛ يجب إضافة باقات من اللوحة أولًا.",
                                    "Ce preset est vide ; ajoutez des bouquets dans le panneau.",
                                    "This preset is empty; add packages in the panel first."), Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    // Any other choice is saved as is. Choosing panel stores the literal panel,
                    // which effective resolves to the brand default when that default is ready.
                    activity.vault.packagePreset(ids.get(which)); dialog.dismiss(); refresh.run();
                })
                .setNegativeButton(activity.strings.text("cancel"), null).show();
    }
}

/*
 * Lets the user toggle which Live packages are hidden for the current account on this device. The
 * hidden set is read once into draft, and both toggles and Show all only edit draft. Nothing is
 * persisted until Save passes a copy to LocalLivePackages.save. names holds the rows: cached names
 * of hidden packages first, then names from the category list fetched by load(), which callers
 * invoke after construction; those names are also cached for later visits. Callbacks and save
 * check that the screen is still shown and the account is unchanged.
 */
package com.selrivel.app;

import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class LivePackageVisibilityScreen {
    final LinearLayout root;
    private final MainActivity app;
    private final String account;
    private final LinearLayout rows;
    private final Button save;
    /**
     * Working copy of the hidden package ids; changes here stay unsaved until Save.
     */
    private final Set<String> draft;
    /**
     * Insertion order fixes row order, and put on an existing id only updates its name.
     */
    private final Map<String, String> names = new LinkedHashMap<>();

    LivePackageVisibilityScreen(MainActivity activity) {
        app = activity; account = app.vault.account(); draft = LocalLivePackages.hidden(app);
        root = TvUi.column(app); TvUi.style(app, root, app.strings);
        root.addView(TvUi.heading(app, t("إخفاء وإظهار باقات Live", "Masquer / afficher les bouquets Live", "Hide / show Live packages")));
        root.addView(TvUi.text(app, t("اختيارات خاصة باشتراكك على هذا الجهاز. اضغط OK لتغيير الظهور، ثم احفظ. لا تُحذف القنوات.",
                "Choix privés à votre abonnement sur cet appareil. OK pour modifier, puis Enregistrer. Aucune chaîne supprimée.",
                "Private choices for your subscription on this device. Press OK to toggle, then Save. No channels are deleted."), 16));
        LinearLayout top = TvUi.row(app); TvUi.add(top, TvUi.button(app, app.strings.text("back"), app::homeSettings));
        save = TvUi.button(app, t("حفظ", "Enregistrer", "Save"), this::save); TvUi.add(top, save);
        TvUi.add(top, TvUi.button(app, t("إظهار كل الباقات", "Afficher tous les bouquets", "Show all packages"), () -> { draft.clear(); render(); }));
        root.addView(top);
        ScrollView scroll = new ScrollView(app); rows = TvUi.column(app); scroll.addView(rows);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // Hidden packages show their cached names until the category list arrives.
        SharedPreferences names = NativePreferences.store(app);
        // LivePackageMask.key throws unless the account identity is 64 lowercase hex characters,
        // and this loop runs only when something is already hidden; a missing cache entry yields a
        // label like Package #42.
        for (String id : draft) this.names.put(id, names.getString(LivePackageMask.key(account) + ":name:" + id, t("باقة رقم ", "Bouquet n° ", "Package #") + id));
        // The loading line is appended after the initial rows and removed by the next render.
        render(); rows.addView(TvUi.text(app, app.strings.text("loading"), 16));
    }

    void load() {
        app.get("?action=categories&kind=live&localVisibility=all", new TvApi.Callback() {
            @Override public void success(Object value) {
                if (!active()) return;
                JSONArray items = (JSONArray) value;
                SharedPreferences.Editor cache = NativePreferences.store(app).edit();
                for (int i=0;i<items.length();i++) {
                    JSONObject item = items.optJSONObject(i); if (item==null) continue;
                    String id=item.optString("id"), name=item.optString("name");
                    // Only ids of 1 to 30 digits are kept; other ids are neither shown nor cached.
                    if (id.matches("\\d{1,30}")) { names.put(id,name); cache.putString(LivePackageMask.key(account)+":name:"+id,name); }
                }
                cache.apply(); render();
            }
            @Override public void failure(String message) {
                // Failure still renders the cached hidden rows, then appends the message and a
                // Retry button that repeats the request.
                if (!active()) return; render(); rows.addView(TvUi.text(app, app.strings.text(message), 16));
                rows.addView(TvUi.button(app, t("إعادة المحاولة", "Réessayer", "Retry"), LivePackageVisibilityScreen.this::load));
            }
        });
    }

    /**
     * Comparing the account keeps a late reply or Save from acting after the subscription changed.
     */
    private boolean active() { return app.isCurrent(root) && account.equals(app.vault.account()); }
    private void render() {
        rows.removeAllViews();
        if (names.isEmpty()) rows.addView(TvUi.text(app, app.strings.text("empty"), 16));
        for (Map.Entry<String,String> entry : names.entrySet()) {
            String id=entry.getKey(); String name=entry.getValue();
            // The button is created first so its listener can refer to it and relabel only itself,
            // without rebuilding the list.
            Button item=TvUi.button(app,label(id,name),()->{});
            item.setOnClickListener(v->{if(draft.contains(id))draft.remove(id);else draft.add(id);item.setText(label(id,name)); item.setContentDescription(label(id,name));});
            item.setTag("live-package-visibility:"+id); rows.addView(item,new LinearLayout.LayoutParams(-1,-2));
        }
    }
    /**
     * Example: id 12 named Sports reads Hidden · Sports while it is in draft, otherwise Visible ·
     * Sports.
     */
    private String label(String id,String name){ return (draft.contains(id)?t("مخفي · ","Masqué · ","Hidden · "):t("ظاهر · ","Visible · ","Visible · "))+name; }
    private void save() {
        if (!active()) return;
        // On failure the screen stays open with draft intact so Save can be retried.
        if (LocalLivePackages.save(app,new HashSet<>(draft))) { Toast.makeText(app,t("حُفظت اختيارات اشتراكك","Vos choix sont enregistrés","Your choices were saved"),Toast.LENGTH_SHORT).show(); app.homeSettings(); }
        else Toast.makeText(app,t("تعذر الحفظ، حاول مجددًا","Échec de l’enregistrement, réessayez","Save failed, please retry"),Toast.LENGTH_LONG).show();
    }
    private String t(String ar,String fr,String en){return new String[]{ar,fr,en}[app.strings.index()];}
}

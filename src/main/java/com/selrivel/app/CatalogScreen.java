/*
 * Builds a TV catalogue screen with a header, a row of content kinds allowed by the brand's
 * sections settings, filter controls, a five-column poster grid and a paging row. The filter state
 * (kind, categoryId, query, favourites) and the paging offset live in fields. Each control changes
 * them and calls load(), which either filters favourites locally or requests a 120-item page from
 * the server. render() then swaps in the items, refreshes the Cards adapter and rebuilds the
 * paging buttons. A generation counter makes sure only the latest server response renders.
 */
package com.selrivel.app;

import android.app.AlertDialog;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class CatalogScreen {
    final LinearLayout root;
    private final MainActivity app;
    private final TextView status, section;
    private final GridView grid;
    private final LinearLayout paging;
    private final Button category;
    /**
     * categories holds the last list fetched for the current kind; items is the page on screen,
     * read by the adapter, the click handlers and the favourite button.
     */
    private JSONArray categories = new JSONArray(), items = new JSONArray();
    private final Cards adapter = new Cards();
    private String kind = "live", categoryId = "all", query = "";
    /**
     * nextOffset is -1 when there is no further page; selection is the remembered grid position
     * used to restore focus and by the favourite button.
     */
    private int offset, nextOffset = -1, selection;
    private boolean favourites;
    /**
     * Incremented by every load(); server callbacks compare their captured value against it to
     * drop responses from superseded requests.
     */
    private int generation;

    CatalogScreen(MainActivity activity) { this(activity, "live"); }
    CatalogScreen(MainActivity activity, String preferredKind) {
        app = activity; root = TvUi.column(app); TvUi.style(app, root, app.strings);
        LinearLayout top = TvUi.row(app); TvUi.logo(app, top); top.addView(TvUi.heading(app, "PRINCE ULTRA"), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TvUi.add(top, TvUi.button(app, app.strings.text("back"), app::openHome));
        TvUi.add(top, TvUi.button(app, app.strings.text("language"), app::language));
        TvUi.add(top, TvUi.button(app, app.strings.text("logout"), app::logout));
        root.addView(top);
        LinearLayout nav = TvUi.row(app);
        JSONObject brandSections = app.brand.optJSONObject("sections");
        boolean chosen = false;
        // A kind is enabled unless sections sets it to false, and a missing sections object
        // enables all three. The first enabled kind is the default, and preferredKind wins only if
        // it is enabled. With {"live":false} and preferred "series", kind goes "movie" then
        // "series".
        for (String item : new String[]{"live","movie","series"}) if (brandSections == null || brandSections.optBoolean(item,true)) {
            if (!chosen) { kind = item; chosen = true; }
            if (item.equals(preferredKind)) kind = item;
            TvUi.add(nav, TvUi.button(app, app.strings.text(item), () -> changeKind(item)));
        }
        root.addView(nav);
        if (brandSections == null || brandSections.optBoolean("matches",true)) TvUi.add(nav, TvUi.button(app, app.strings.text("matches"), app::matches));
        TvUi.add(top, TvUi.button(app, app.strings.text("refresh"), () -> app.refreshBrand(true)));
        String announcement = app.brand.optString("announcement");
        // The "null" check skips an announcement stored as JSON null, which optString returns as
        // that text.
        if (!announcement.isEmpty() && !announcement.equals("null")) root.addView(TvUi.text(app, announcement, 18));

        LinearLayout controls = TvUi.row(app);
        category = TvUi.button(app, app.strings.text("categories"), this::chooseCategory); TvUi.add(controls, category);
        TvUi.add(controls, TvUi.button(app, app.strings.text("search"), this::search));
        Button playerMode = TvUi.button(app, NativePlayers.label(app, kind), () -> NativePlayers.choose(app, kind, this::restoreFocus));
        // The label is re-read on focus because the chooser and the kind buttons can both change
        // what it should show.
        playerMode.setOnFocusChangeListener((view, focused) -> playerMode.setText(NativePlayers.label(app, kind)));
        TvUi.add(controls, playerMode);
        TvUi.add(controls, TvUi.button(app, app.strings.text("favourites"), () -> { favourites = !favourites; offset = 0; selection = 0; load(); }));
        section = TvUi.text(app, "", 15); controls.addView(section, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(controls);
        status = TvUi.text(app, app.strings.text("loading"), 17); root.addView(status);
        grid = new GridView(app); grid.setNumColumns(5); grid.setHorizontalSpacing(TvUi.dp(app, 12)); grid.setVerticalSpacing(TvUi.dp(app, 10)); grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH); grid.setAdapter(adapter); grid.setFocusable(true); grid.setSelector(TvUi.background(app, 0, true)); grid.setDrawSelectorOnTop(true);
        // Zero height with weight 1 lets the grid take the remaining height of the column.
        root.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
        grid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { selection = position; }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        grid.setOnItemClickListener((parent, view, position, id) -> { selection = position; app.openItem(kind, items.optJSONObject(position)); });
        // Toasts the state after the toggle and redraws so the star prefix on the card updates.
        grid.setOnItemLongClickListener((parent, view, position, id) -> { JSONObject item = items.optJSONObject(position); app.vault.toggle(kind,item); Toast.makeText(app, app.strings.text(app.vault.isFavourite(kind,item.optString("id"))?"addFavourite":"removeFavourite"),0).show(); adapter.notifyDataSetChanged(); return true; });
        paging = TvUi.row(app); root.addView(paging);
        // With no enabled kind nothing is requested and only the empty message shows.
        if (!chosen) status.setText(app.strings.text("empty")); else { loadCategories(); load(); }
        PrincePlayerTheme.catalog(this);
    }

    /**
     * Clears the cached categories so the old kind's list cannot be offered before the new one
     * arrives.
     */
    private void changeKind(String nextKind) { kind = nextKind; categoryId = "all"; query = ""; favourites = false; offset = 0; selection = 0; category.setText(app.strings.text("categories")); categories = new JSONArray(); loadCategories(); load(); }
    /**
     * The kind is captured so a late response for a kind the user has already left is ignored.
     */
    private void loadCategories() { final String selectedKind = kind; app.get("?action=categories&kind=" + kind, new TvApi.Callback() {
        public void success(Object value) { if (kind.equals(selectedKind)) categories = (JSONArray) value; }
        public void failure(String message) { if (kind.equals(selectedKind)) status.setText(app.strings.text(message)); }
    }); }
    private void chooseCategory() {
        // For kids profiles the list is passed through PackageOrdering and the result replaces the
        // stored list.
        if (NativeProfiles.kids(app)) categories = new PackageOrdering(app, kind).apply(categories);
        // Label 0 is the synthetic "all" entry, so category i sits at label i+1; checked stays 0
        // when the current id is not found.
        String[] labels = new String[categories.length()+1]; labels[0] = app.strings.text("all"); int checked = 0;
        for (int i=0;i<categories.length();i++) { labels[i+1] = categories.optJSONObject(i).optString("name"); if (categoryId.equals(categories.optJSONObject(i).optString("id"))) checked = i+1; }
        // The choice maps back through the same shift: which 0 gives "all", and which 3 gives the
        // id of categories[2]. Picking leaves favourites mode and restarts at the first page.
        new AlertDialog.Builder(app).setTitle(app.strings.text("categories")).setSingleChoiceItems(labels, checked, (dialog, which) -> { categoryId = which == 0 ? "all" : categories.optJSONObject(which-1).optString("id"); category.setText(labels[which]); favourites = false; offset = 0; selection = 0; dialog.dismiss(); load(); }).setNegativeButton(app.strings.text("cancel"), null).show();
    }
    private void search() { NativeSearch.show(app, query, value -> { query = value; offset = 0; selection = 0; load(); }); }
    private void load() {
        // The generation is claimed before any asynchronous work, so the favourites path also
        // makes any pending server response stale.
        final int request = ++generation;
        // The grid stays disabled until render() or failure() re-enables it.
        status.setText(app.strings.text("loading")); paging.removeAllViews(); grid.setEnabled(false);
        section.setText(app.strings.text(kind) + (favourites ? " · " + app.strings.text("favourites") : "") + (!query.isEmpty() ? " · " + query : ""));
        if (favourites) {
            // Favourites are matched by case-insensitive substring of name against query and shown
            // as one page with next -1, so no Next button appears.
            JSONArray source = app.vault.favourites(kind); JSONArray filtered = new JSONArray();
            if (kind.equals("live")) source = LocalLivePackages.items(app,source);
            for (int i=0;i<source.length();i++) { JSONObject item = source.optJSONObject(i); if (item.optString("name").toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) filtered.put(item); }
            render(filtered, filtered.length(), -1); return;
        }
        // Category and query are URI-encoded; the limit of 120 matches the step the Previous
        // button subtracts.
        app.get("?action=items&kind=" + kind + "&categoryId=" + Uri.encode(categoryId) + "&q=" + Uri.encode(query) + "&offset=" + offset + "&limit=120", new TvApi.Callback() {
            public void success(Object value) {
                // A missing or JSON-null nextOffset becomes -1, marking the last page.
                if (request != generation) return; JSONObject result = (JSONObject) value; render(result.optJSONArray("items"), result.optInt("total"), result.isNull("nextOffset") ? -1 : result.optInt("nextOffset",-1));
            }
            public void failure(String message) {
                if (request != generation) return;
                // Retry reloads the categories too, since they may have failed with the same
                // error.
                status.setText(app.strings.text(message)); grid.setEnabled(true); Button retry = TvUi.button(app, app.strings.text("retry"), () -> { loadCategories(); load(); }); TvUi.add(paging, retry); retry.requestFocus();
            }
        });
    }
    private void render(JSONArray result, int total, int next) {
        // A null array becomes empty so the adapter and the status line never see null.
        items = result == null ? new JSONArray() : result; nextOffset = next; grid.setEnabled(true); adapter.notifyDataSetChanged();
        // The range is 1-based: offset 120 with 120 items and total 300 shows "121 – 240 / 300".
        status.setText(items.length() == 0 ? app.strings.text("empty") : (offset+1) + " – " + (offset+items.length()) + " / " + total); paging.removeAllViews();
        if (offset > 0) TvUi.add(paging, TvUi.button(app, app.strings.text("previous"), () -> { offset = Math.max(0, offset-120); selection = 0; load(); }));
        if (nextOffset >= 0) TvUi.add(paging, TvUi.button(app, app.strings.text("next"), () -> { offset = nextOffset; selection = 0; load(); }));
        // Acts on the remembered selection; in favourites mode it reloads so a removed item
        // disappears, and otherwise it only redraws the stars.
        TvUi.add(paging, TvUi.button(app, app.strings.text("addFavourite") + " / " + app.strings.text("removeFavourite"), () -> { JSONObject item = items.optJSONObject(selection); if (item != null) { app.vault.toggle(kind,item); if (favourites) load(); else adapter.notifyDataSetChanged(); } }));
        restoreFocus();
    }
    /**
     * Posted so it runs after the grid takes the new data; selection is clamped when the new page
     * is shorter.
     */
    void restoreFocus() { grid.post(() -> { if (items.length() > 0) { grid.setSelection(Math.min(selection, items.length()-1)); grid.requestFocus(); } }); }
    /**
     * Returns false when no filter is active so the caller handles back itself; otherwise it
     * clears every filter, reloads and consumes the key.
     */
    boolean back() { if (query.isEmpty() && !favourites && categoryId.equals("all")) return false; query = ""; favourites = false; categoryId = "all"; offset = 0; selection = 0; category.setText(app.strings.text("categories")); load(); return true; }

    /**
     * Builds a new card on every getView call without reusing the convert view.
     */
    private final class Cards extends BaseAdapter {
        public int getCount() { return items.length(); }
        public Object getItem(int position) { return items.optJSONObject(position); }
        public long getItemId(int position) { return position; }
        public View getView(int position, View convert, ViewGroup parent) {
            LinearLayout card = TvUi.column(app); card.setGravity(android.view.Gravity.CENTER); card.setBackground(TvUi.background(app, TvUi.PANEL,false)); card.setPadding(TvUi.dp(app,7),TvUi.dp(app,7),TvUi.dp(app,7),TvUi.dp(app,7));
            // Live cards get a 64dp image area and other kinds get 112dp.
            JSONObject item = items.optJSONObject(position); ImageView poster = new ImageView(app); poster.setScaleType(ImageView.ScaleType.FIT_CENTER); card.addView(poster,new LinearLayout.LayoutParams(-1,TvUi.dp(app,kind.equals("live")?64:112)));
            // Movie and series posters go through loadArtwork with name and kind; other kinds use
            // a plain load. Both paths first make the image path absolute.
            if (kind.equals("movie") || kind.equals("series")) app.images.loadArtwork(poster, app.api.absolute(item.optString("image")), item.optString("name"), kind); else app.images.load(poster, app.api.absolute(item.optString("image")));
            TextView title = TvUi.text(app, (app.vault.isFavourite(kind,item.optString("id"))?"★ ":"") + item.optString("name"), 14); title.setMaxLines(2); title.setMinLines(2); title.setGravity(android.view.Gravity.CENTER); card.addView(title);
            // Cards are not focusable, so the GridView keeps focus and draws its own selector.
            card.setContentDescription(item.optString("name")); card.setFocusable(false); card.setOnFocusChangeListener((view,hasFocus) -> card.setBackground(TvUi.background(app,TvUi.PANEL,hasFocus))); return card;
        }
    }
}

/*
 * Builds a live-TV catalog screen with a category list on the left and a paged channel list with a
 * toolbar on the right, both drawn over a preview layer. Categories load first through app.get. On
 * success they are filtered for sports if needed, rendered after two built-in entries (favourites
 * and all channels), and then the first channel page loads. Channel pages come from app.getLatest,
 * or from locally stored favourites when the favourites entry is selected, and are shown PAGE
 * items at a time with previous and next rows. Each async callback captures a token and checks it
 * against request or catRequest, so responses that arrive after a newer load or after release()
 * are ignored.
 */
package com.selrivel.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The screen owns the root view that the activity shows, and the activity drives it through back,
 * restoreFocus, suspend, resume and release.
 */
final class LiveCatalogScreen {
    /**
     * Serves both as the limit sent to the server and as the slice size for the favourites list,
     * and all pager arithmetic steps by this amount.
     */
    private static final int PAGE = 50;
    /**
     * A sentinel category id that makes loadChannels read local favourites instead of querying the
     * server.
     */
    private static final String FAV = "__fav";
    private final MainActivity app;
    private final boolean sports;
    /**
     * Both flags stay false for any section other than "sports" or "matches", for example "live".
     */
    private final boolean matches;
    /**
     * Category order is stored per section, while channel order is shared under the "channels"
     * key.
     */
    private final PackageOrdering packageOrdering;
    private final PackageOrdering channelOrdering;
    final FrameLayout root;
    private final LivePreview preview;
    private final LinearLayout cats, bar, rows;
    private final ScrollView catScroll, rowScroll;
    private final TextView title;
    /**
     * Holds the last category response, after the sports filter has run; favourites() also reads
     * it to narrow favourites in the sports and matches sections.
     */
    private JSONArray categories = new JSONArray();
    /**
     * Holds the page currently shown, which the channel ordering dialogs are opened on.
     */
    private JSONArray visibleChannels = new JSONArray();
    /**
     * Set by the focus listener that decorate installs, and read by restoreFocus.
     */
    private View lastFocus;
    /**
     * An empty category means all channels, and an empty query means no search filter.
     */
    private String category = "", query = "", selectedId = "";
    /**
     * A nextOffset of -1 means there is no further page; request and catRequest are generation
     * counters that are compared with callback tokens.
     */
    private int offset, nextOffset = -1, total, request, catRequest;
    /**
     * Maps each rendered category id to a runnable that redraws that row's selected state;
     * renderCategories rebuilds it.
     */
    private final Map<String, Runnable> categoryDecorations = new HashMap<>();
    /**
     * Once set, every pending callback returns without touching the views.
     */
    private boolean released;

    LiveCatalogScreen(MainActivity app, String section) {
        this.app = app;
        sports = section.equals("sports");
        matches = section.equals("matches");
        packageOrdering = new PackageOrdering(app, section);
        channelOrdering = new PackageOrdering(app, "channels");
        root = new FrameLayout(app);
        preview = new LivePreview(app, root);
        // Added first so that the preview sits beneath the content panels inside the FrameLayout.
        root.addView(preview.view, new FrameLayout.LayoutParams(-1, -1));
        NativeListBackground.apply(app, root, section);
        // Forces left-to-right layout, so the category panel stays on the left even in the Arabic
        // locale.
        root.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        LinearLayout content = TvUi.row(app); content.setPadding(dpToPx(24), dpToPx(16), dpToPx(24), dpToPx(16));
        content.setGravity(Gravity.TOP);
        cats = TvUi.column(app); catScroll = scroller(cats);
        LinearLayout rail = TvUi.column(app);
        // Uses the active menu section's title when one is set, and otherwise a localized key
        // chosen by section.
        rail.addView(TvUi.text(app, app.activeSection == null ? HomeText.t(app, matches ? "matches" : sports ? "sports" : "live") : NativeMenu.title(app, app.activeSection), 18));
        bar = TvUi.row(app); title = TvUi.text(app, "", 17); title.setSingleLine(true);
        rows = TvUi.column(app); rowScroll = scroller(rows);
        // The zero height with weight 1 lets the channel list fill whatever space the header and
        // bar leave in the rail.
        rail.addView(bar); rail.addView(rowScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout.LayoutParams railParams = new LinearLayout.LayoutParams(dpToPx(400), -1);
        railParams.setMargins(dpToPx(10), 0, dpToPx(10), 0);
        content.addView(panel(catScroll), new LinearLayout.LayoutParams(dpToPx(290), -1));
        content.addView(panel(rail), railParams);
        // The views are fully built before buildBar and loadCategories fill them, and
        // PrincePlayerTheme.live runs last on the finished screen.
        root.addView(content, new FrameLayout.LayoutParams(-1, -1)); buildBar(); loadCategories(); PrincePlayerTheme.live(this);
    }
    /**
     * Maps the flag to a section name, so this constructor never produces the matches mode.
     */
    LiveCatalogScreen(MainActivity app, boolean sports) { this(app, sports ? "sports" : "live"); }
    private int dpToPx(int v) { return TvUi.dp(app, v); }
    /**
     * The padding and disabled clipping leave room for the scale-up and elevation that decorate
     * applies to a focused child, so it can draw past the list edges.
     */
    private ScrollView scroller(View child) {
        ScrollView s = new MidpointListScroll(app); s.setFillViewport(false); s.setVerticalScrollBarEnabled(false);
        s.setClipChildren(false); s.setClipToPadding(false); s.setPadding(dpToPx(30), dpToPx(10), dpToPx(30), dpToPx(10));
        if (child instanceof ViewGroup) ((ViewGroup) child).setClipChildren(false);
        s.addView(child); return s; }
    private View panel(View body) { FrameLayout f = new FrameLayout(app); GradientDrawable b = new GradientDrawable(); b.setColor(0xB8121214);
        b.setCornerRadius(dpToPx(22)); b.setStroke(dpToPx(1), 0x33FFFFFF); f.setBackground(b); TvUi.round(f, dpToPx(22)); f.setPadding(dpToPx(6), dpToPx(6), dpToPx(6), dpToPx(6)); f.addView(body, new FrameLayout.LayoutParams(-1, -1)); return f; }
    /**
     * The index from app.strings selects Arabic (0), French (1) or English (2); any other index
     * would throw ArrayIndexOutOfBoundsException.
     */
    private String localize(String ar, String fr, String en) {
        String[] values = { ar, fr, en }; return values[app.strings.index()]; }

    /**
     * An empty label hides the text view, which gives icon-only chips such as home and search.
     */
    private View chip(int iconType, String label, Runnable action) {
        LinearLayout chip = TvUi.row(app);
        chip.setPadding(dpToPx(8), dpToPx(5), dpToPx(10), dpToPx(5));
        chip.setFocusable(true); chip.setClickable(true);
        Icon icon = new Icon(app, iconType);
        chip.addView(icon, new LinearLayout.LayoutParams(dpToPx(20), dpToPx(20)));
        TextView text = new TextView(app); text.setText(label); text.setTextSize(13f);
        text.setTextColor(0xFFFFFFFF); text.setSingleLine(true); text.setPadding(dpToPx(5), 0, 0, 0);
        if (label.isEmpty()) text.setVisibility(View.GONE);
        chip.addView(text); decorate(chip, 0x33000000, false, text, icon);
        chip.setOnClickListener(v -> action.run()); return chip;
    }

    /**
     * Sets the resting background and installs a focus listener that replaces it; calling this
     * again on the same view swaps the listener, which is how categoryDecorations restyles a row.
     * When focused, the text turns dark if the menu focus colour is white and white otherwise,
     * while the icon always turns dark.
     */
    private void decorate(View view, int normal, boolean active, TextView text, Icon icon) {
        view.setBackground(shape(active ? TvUi.ACCENT : normal, false));
        if (text != null && active) text.setTextColor(TvUi.accentText());
        if (icon != null && active) icon.color = TvUi.accentText();
        view.setOnFocusChangeListener((v, has) -> {
            int color = has ? NativeFocus.menuColor(app) : (active ? TvUi.ACCENT : normal);
            v.setBackground(shape(color, has));
            v.animate().scaleX(has ? NativeFocus.zoom(app, "live") : 1f).scaleY(has ? NativeFocus.zoom(app, "live") : 1f).setDuration(130).start();
            v.setElevation(has ? dpToPx(6) : 0);
            if (text != null) text.setTextColor(has ? (NativeFocus.menuColor(app) == 0xFFFFFFFF ? Color.rgb(16, 22, 30) : 0xFFFFFFFF) : (active ? TvUi.accentText() : 0xFFFFFFFF));
            if (icon != null) { icon.color = has ? Color.rgb(16, 22, 30) : (active ? TvUi.accentText() : 0xFFFFFFFF); icon.invalidate(); }
            // Records the view only on focus gain, so restoreFocus returns to the last view that
            // held focus.
            if (has) lastFocus = v;
        });
    }

    private GradientDrawable shape(int color, boolean border) {
        GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dpToPx(10));
        if (border) d.setStroke(dpToPx(2), 0xFFFFFFFF); return d;
    }

    /**
     * Called again after a search or a player choice so that the chip labels and the quoted query
     * in the title reflect the current state.
     */
    private void buildBar() {
        bar.removeAllViews();
        TvUi.add(bar, chip(0, "", app::openHome));
        TvUi.add(bar, chip(1, "", this::search));
        // Sorting categories only re-renders the list from the current categories and does not
        // reload anything.
        View orderCategories = chip(5, localize("ترتيب", "Trier", "Sort"), () -> packageOrdering.open(categories, this::renderCategories));
        orderCategories.setContentDescription(packageOrdering.label());
        orderCategories.setTag("package-order"); TvUi.add(bar, orderCategories);
        // Sorting channels reloads from offset 0, because the custom order is sent to the server
        // through channelOrderIds.
        TvUi.add(bar, chip(5, localize("ترتيب القنوات", "Trier les chaînes", "Sort channels"), () -> channelOrdering.open(visibleChannels, () -> loadChannels(0))));
        TvUi.add(bar, chip(4, NativePlayers.label(app, "live"), () -> NativePlayers.choose(app, "live", this::buildBar)));
        title.setText(query.isEmpty() ? "" : "\"" + query + "\"");
    }
    private void loadCategories() {
        // Incrementing catRequest makes any earlier pending category callback stale.
        int token = ++catRequest; cats.removeAllViews(); cats.addView(TvUi.text(app, app.strings.text("loading"), 16));
        app.get("?action=categories&kind=live" + (matches ? "&scope=matches" : sports ? "&scope=sports" : "") + NativeMenu.query(app), new TvApi.Callback() {
            @Override public void success(Object value) {
                // A response that is not an array is treated as an empty category list.
                if (released || token != catRequest || !app.isCurrent(root)) return; categories = value instanceof JSONArray ? (JSONArray) value : new JSONArray();
                if (sports) {
                    JSONArray sportsKeywords = app.brand.optJSONArray("sportsKeywords");
                    // The sports section needs sportsKeywords in the brand config. Without them
                    // the list is emptied, no channels load, and the retry button calls
                    // app.refreshBrand(true).
                    if (sportsKeywords == null) { categories = new JSONArray(); cats.removeAllViews(); LiveCatalogScreen.this.failure(cats, "SPORTS_CONFIG_UPDATE", () -> app.refreshBrand(true)); return; }
                    categories = SportsPackageFilter.filter(categories, sportsKeywords);
                }
                // Categories render before the first channel page loads, so the category rows
                // exist while channels are still fetching.
                renderCategories(); loadChannels(0);
            }
            @Override public void failure(String message) { if (!released && token == catRequest && app.isCurrent(root)) { cats.removeAllViews(); LiveCatalogScreen.this.failure(cats, message, () -> loadCategories()); } }
        });
    }

    /**
     * The message is looked up as a string key, and focus moves to the retry button so the remote
     * can reach it at once.
     */
    private void failure(LinearLayout target, String message, Runnable retry) {
        target.addView(TvUi.text(app, app.strings.text(message), 16)); View button = TvUi.button(app, app.strings.text("retry"), retry);
        TvUi.add(target, button); button.requestFocus();
    }

    /**
     * Numbers the rows by position: favourites is 00, all channels is 01, and server categories
     * start at 02 in their sorted order, so the third sorted category (i = 2) shows 04.
     */
    private void renderCategories() {
        cats.removeAllViews(); categoryDecorations.clear();
        String favourites = localize("المفضلة", "Favoris", "Favorites");
        String all = sports ? localize("كل القنوات الرياضية", "Toutes les chaînes sportives", "All sports channels") : localize("كل القنوات", "Toutes les chaînes", "All channels");
        addCategory(FAV, favourites, 3, 0); addCategory("", all, 5, 1);
        JSONArray ordered = packageOrdering.apply(categories);
        for (int i = 0; i < ordered.length(); i++) {
            JSONObject c = ordered.optJSONObject(i); if (c != null) addCategory(c.optString("id"), c.optString("name"), -1, i + 2);
        }
    }

    /**
     * If skipCategory drops a row, the remaining rows keep their passed-in numbers, so the
     * numbering may have gaps.
     */
    private void addCategory(String id, String label, int iconType, int number) {
        if (PrinceThemeChannelFavorites.skipCategory(this, id)) return;
        boolean active = id.equals(category);
        LinearLayout row = TvUi.row(app); row.setPadding(dpToPx(10), dpToPx(8), dpToPx(10), dpToPx(8));
        row.setFocusable(true); row.setClickable(true); TextView numberLabel = new TextView(app);
        numberLabel.setText(String.format(java.util.Locale.ROOT, "%02d", number)); numberLabel.setTextSize(13f);
        numberLabel.setTextColor(active ? TvUi.accentText() : 0xCCFFFFFF); row.addView(numberLabel, new LinearLayout.LayoutParams(dpToPx(30), -2));
        Icon icon = iconType >= 0 ? new Icon(app, iconType) : null;
        if (icon != null) row.addView(icon, new LinearLayout.LayoutParams(dpToPx(18), dpToPx(18)));
        TextView name = new TextView(app); name.setText(label); name.setTextSize(15f); name.setTextColor(0xFFFFFFFF);
        name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END); name.setPadding(dpToPx(6), 0, 0, 0); row.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
        decorate(row, 0, active, name, icon);
        // Since decorate resets the background to its resting look, the runnable replays the focus
        // listener with the row's current focus so that a focused row keeps its focused
        // appearance.
        categoryDecorations.put(id, () -> { boolean selected = id.equals(category); numberLabel.setTextColor(selected ? TvUi.accentText() : 0xCCFFFFFF); decorate(row, 0, selected, name, icon); row.getOnFocusChangeListener().onFocusChange(row, row.hasFocus()); });
        // A click clears the search, redraws only the previous row and the new row, and reloads
        // from offset 0. The null checks cover a previous id whose row was skipped or never
        // rendered.
        row.setOnClickListener(v -> { String previous = category; category = id; query = ""; title.setText(""); Runnable oldDecorate = categoryDecorations.get(previous); Runnable newDecorate = categoryDecorations.get(id); if (oldDecorate != null) oldDecorate.run(); if (newDecorate != null) newDecorate.run(); loadChannels(0); });
        // Reordering by long-press or the menu key applies only to server categories, not to the
        // favourites or all-channels entries.
        if (!id.isEmpty() && !id.equals(FAV)) {
            row.setOnLongClickListener(v -> { packageOrdering.edit(categories, id, this::renderCategories); return true; });
            row.setOnKeyListener((v, key, event) -> { if (event.getAction() == KeyEvent.ACTION_DOWN && key == KeyEvent.KEYCODE_MENU) { packageOrdering.edit(categories, id, this::renderCategories); return true; } return false; });
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.setMargins(0, dpToPx(2), 0, dpToPx(2)); cats.addView(row, params);
    }

    private void loadChannels(int start) {
        // Runs before the token is taken because it may change category, which decides the branch
        // below.
        PrinceThemeChannelFavorites.normalizeCategory(this);
        int token = ++request; offset = start; rows.removeAllViews(); rows.addView(TvUi.text(app, app.strings.text("loading"), 16));
        if (category.equals(FAV)) {
            JSONArray all = favourites(), filtered = new JSONArray();
            // Filters by a case-insensitive substring match on the name, using the default
            // locale's lowercase rules.
            for (int i = 0; i < all.length(); i++) { JSONObject item = all.optJSONObject(i); if (item != null && (query.isEmpty() || item.optString("name").toLowerCase().contains(query.toLowerCase()))) filtered.put(item); }
            // With 120 filtered items and start 50, end is 100, which is below 120, so nextOffset
            // is 100; with start 100, end is 150, so nextOffset is -1 and the page holds items 100
            // to 119.
            total = filtered.length(); int end = start + PAGE; nextOffset = end < total ? end : -1; JSONArray page = new JSONArray();
            for (int i = start; i < Math.min(total, end); i++) page.put(filtered.opt(i)); render(page); return;
        }
        // This local query string shadows the field, so the search text is read as this.query. The
        // channelOrder value is empty unless the channel sort mode is custom.
        String query = "?action=items&kind=live&offset=" + start + "&limit=" + PAGE + "&channelOrder=" + Uri.encode(channelOrderIds()) + "&channelSort=" + app.vault.packageMode("channels")
                + NativeMenu.query(app) + (matches ? "&scope=matches" : sports ? "&scope=sports" : "")
                + (category.isEmpty() ? "" : "&categoryId=" + Uri.encode(category)) + (this.query.isEmpty() ? "" : "&q=" + Uri.encode(this.query));
        // Captured so that retry reloads the same page and the response can be checked against the
        // requested start.
        final int pointOffset = start;
        app.getLatest("live-package-list", query, new TvApi.Callback() {
            // A nextOffset at or below the requested start is discarded so the Next row cannot
            // loop; for example, start 50 with a server nextOffset of 50 becomes -1.
            @Override public void success(Object value) { if (released || token != request || !app.isCurrent(root)) return; JSONObject response = (JSONObject) value; total = response.optInt("total"); nextOffset = response.isNull("nextOffset") ? -1 : response.optInt("nextOffset", -1); if (nextOffset >= 0 && nextOffset <= pointOffset) nextOffset = -1; render(response.optJSONArray("items") == null ? new JSONArray() : response.optJSONArray("items")); }
            @Override public void failure(String message) { if (!released && token == request && app.isCurrent(root)) { rows.removeAllViews(); LiveCatalogScreen.this.failure(rows, message, () -> loadChannels(pointOffset)); } }
        });
    }

    /**
     * Replaces the list with a new page and resets scrolling. Focus goes to the row matching
     * selectedId, or to the first row if none matches, and it is requested only when nothing
     * inside root already holds focus.
     */
    private void render(JSONArray items) {
        visibleChannels = items; rows.removeAllViews(); rowScroll.scrollTo(0, 0);
        // The Previous row steps back by PAGE and stops at 0, so offset 30 goes to 0.
        if (offset > 0) rows.addView(pager(localize("السابق", "Précédent", "Previous"), () -> loadChannels(Math.max(0, offset - PAGE))));
        if (items.length() == 0) rows.addView(TvUi.text(app, localize("لا توجد قنوات", "Aucune chaîne", "No channels"), 16));
        View first = null;
        // Numbering continues across pages, so the first row at offset 50 shows 051.
        for (int i = 0; i < items.length(); i++) { JSONObject item = items.optJSONObject(i); if (item == null) continue; View row = channelRow(item, offset + i + 1); rows.addView(row); if (first == null || item.optString("id").equals(selectedId)) first = row; }
        // The label shows the end of the next page's start over the total; at offset 0 with 230
        // channels it reads "50 / 230".
        if (nextOffset >= 0) rows.addView(pager(localize("التالي", "Suivant", "Next") + "  " + (offset + PAGE) + " / " + total, () -> loadChannels(nextOffset)));
        title.setText((query.isEmpty() ? "" : "\"" + query + "\"  ") + total);
        if (first != null && !root.hasFocus()) first.requestFocus();
    }

    private View pager(String label, Runnable action) {
        TextView view = new TextView(app); view.setText(label); view.setTextSize(15f); view.setTextColor(0xFFFFFFFF); view.setGravity(Gravity.CENTER);
        view.setPadding(dpToPx(8), dpToPx(10), dpToPx(8), dpToPx(10)); view.setFocusable(true); view.setClickable(true); decorate(view, 0x33FFFFFF, false, view, null);
        view.setOnClickListener(v -> action.run()); return view;
    }

    /**
     * Builds one channel row with a number, logo, name and a focusable star. A click plays the
     * channel, while long-press or INFO and BOOKMARK keys toggle the favourite.
     */
    private View channelRow(JSONObject item, int number) {
        LinearLayout row = TvUi.row(app); row.setPadding(dpToPx(8), dpToPx(5), dpToPx(8), dpToPx(5)); row.setFocusable(true); row.setClickable(true);
        TextView numberLabel = new TextView(app); numberLabel.setText(String.format(java.util.Locale.ROOT, "%03d", number)); numberLabel.setTextSize(13f); numberLabel.setTextColor(0xCCFFFFFF); row.addView(numberLabel, new LinearLayout.LayoutParams(dpToPx(38), -2));
        ImageView logo = new ImageView(app); logo.setScaleType(ImageView.ScaleType.FIT_CENTER); row.addView(logo, new LinearLayout.LayoutParams(dpToPx(36), dpToPx(26)));
        // Skips the image when it is empty or the literal text "null".
        String image = item.optString("image"); if (!image.isEmpty() && !image.equals("null")) app.images.load(logo, image);
        TextView name = new TextView(app); name.setText(item.optString("name")); name.setTextSize(15f); name.setTextColor(0xFFFFFFFF); name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END); name.setPadding(dpToPx(8), 0, 0, 0); row.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
        // The star is Icon type 3, drawn filled when on is true.
        Icon favourite = new Icon(app, 3); favourite.on = isFav(item.optString("id")); favourite.setId(View.generateViewId()); favourite.setFocusable(true); favourite.setClickable(true); favourite.setContentDescription(localize("حفظ القناة / إزالة الحفظ", "Enregistrer / retirer la chaîne", "Save / unsave channel"));
        // After toggling, the state is read back from the vault rather than flipped, so it stays
        // correct when toggleFav does nothing.
        favourite.setOnClickListener(v -> { toggleFav(item); favourite.on = isFav(item.optString("id")); favourite.invalidate(); });
        favourite.setOnFocusChangeListener((v, has) -> v.setBackgroundColor(has ? 0x6644BB88 : 0)); row.addView(favourite, new LinearLayout.LayoutParams(dpToPx(34), dpToPx(34)));
        boolean selected = item.optString("id").equals(selectedId);
        favourite.setOnKeyListener((v, key, event) -> { if (event.getAction() == KeyEvent.ACTION_DOWN && key == KeyEvent.KEYCODE_MENU) { channelOrdering.edit(visibleChannels, item.optString("id"), () -> loadChannels(0)); return true; } return false; });
        // The selected channel gets a translucent accent background (alpha 102) instead of the
        // active accent styling.
        decorate(row, selected ? Color.argb(102, Color.red(TvUi.ACCENT), Color.green(TvUi.ACCENT), Color.blue(TvUi.ACCENT)) : 0, false, name, null);
        row.setOnClickListener(v -> select(item));
        // In the favourites view, the current page reloads so that an unfavourited channel
        // disappears from the list.
        row.setOnLongClickListener(v -> { toggleFav(item); favourite.on = isFav(item.optString("id")); favourite.invalidate(); if (category.equals(FAV)) loadChannels(offset); return true; });
        // Only ACTION_DOWN events are consumed. MENU opens channel ordering, INFO and BOOKMARK
        // toggle the favourite, and all other keys pass through.
        row.setOnKeyListener((v, key, event) -> { if (event.getAction() != KeyEvent.ACTION_DOWN) return false; if (key == KeyEvent.KEYCODE_MENU || key == KeyEvent.KEYCODE_INFO || key == KeyEvent.KEYCODE_BOOKMARK) { if (key == KeyEvent.KEYCODE_MENU) channelOrdering.edit(visibleChannels, item.optString("id"), () -> loadChannels(0)); else { toggleFav(item); favourite.on = isFav(item.optString("id")); favourite.invalidate(); } return true; } return false; });
        return PrinceThemeChannelFavorites.row(row);
    }

    /**
     * Stores selectedId so the next render focuses this row, and stops the preview before opening
     * the player. playbackCategoryId is set only for all-digit ids, so the empty and FAV ids never
     * set it.
     */
    private void select(JSONObject channel) { selectedId = channel.optString("id"); preview.stop(); app.openLiveChannel(channel, matches ? "matches" : sports ? "sports" : ""); if (category.matches("\\d+")) app.playbackCategoryId = category; }
    /**
     * A new search rebuilds the bar to show the query and reloads from the first page.
     */
    private void search() { NativeSearch.show(app, query, value -> { query = value; buildBar(); loadChannels(0); }); }
    /**
     * In the plain live section, every stored favourite is returned. In sports or matches, an item
     * is kept only if its category_id matches the id of a currently loaded category.
     */
    private JSONArray favourites() { JSONArray favourites = LocalLivePackages.items(app, app.vault.favourites("live")); if (!sports && !matches) return favourites; JSONArray filtered = new JSONArray(); for (int i = 0; i < favourites.length(); i++) { JSONObject item = favourites.optJSONObject(i); if (item == null) continue; boolean match = false; for (int j = 0; !match && j < categories.length(); j++) { JSONObject category = categories.optJSONObject(j); match = category != null && category.optString("id").equals(item.optString("category_id")); } if (match) filtered.put(item); } return filtered; }
    /**
     * Returns an empty string unless the channel mode is custom. It takes at most 1000 ids of 1 to
     * 30 digits each, keeps the joined string within 16000 characters, and stops at the first id
     * that breaks a rule rather than skipping it.
     */
    private String channelOrderIds() { if (!app.vault.packageMode("channels").equals("custom")) return ""; JSONArray ids = app.vault.packageIds("channels"); StringBuilder out = new StringBuilder(); for (int i = 0; i < Math.min(ids.length(), 1000); i++) { String id = ids.optString(i); if (!id.matches("\\d{1,30}") || out.length() + id.length() + 1 > 16000) break; if (out.length() > 0) out.append(','); out.append(id); } return out.toString(); }
    private boolean isFav(String id) { return app.vault.isFavourite("live", id); }
    /**
     * When the theme disables favourites, the toggle does nothing and the vault is left unchanged.
     */
    private void toggleFav(JSONObject channel) { if (PrinceThemeChannelFavorites.disabled(this)) return; app.vault.toggle("live", channel); }

    /**
     * Back first clears an active search and stays on the screen; returning false lets the caller
     * handle navigation.
     */
    boolean back() { if (!query.isEmpty()) { query = ""; buildBar(); loadChannels(0); return true; } return false; }
    /**
     * Falls back to root when the remembered view has been removed, for example after the list was
     * rebuilt.
     */
    void restoreFocus() { if (lastFocus != null && lastFocus.isAttachedToWindow()) lastFocus.requestFocus(); else root.requestFocus(); }
    void suspend() { preview.suspend(); } void resume() { preview.resume(); }
    /**
     * Bumping both counters makes every pending callback's token mismatch, in addition to the
     * released flag.
     */
    void release() { released = true; request++; catRequest++; preview.release(); }

    // Icon types: 0 home, 1 search, 2 corners, 3 star, 4 play, anything else crown.
    static final class Icon extends View {
        /**
         * The color field is rewritten by decorate on focus changes, and on is read only by the
         * star.
         */
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); final int type; int color = 0xFFFFFFFF; boolean on;
        Icon(Context context, int iconType) { super(context); type = iconType; }
        /**
         * Every shape is drawn inside a centered square of side s, with coordinates and stroke
         * width given as fractions of s, so the icons scale with their layout size. The star
         * alternates ten points between radius 0.40s and 0.17s, starting at the top and stepping
         * 36 degrees.
         */
        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight(), s = Math.min(w, h), cx = w / 2f, cy = h / 2f;
            paint.setColor(color); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(s * .09f); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
            canvas.save(); canvas.translate(cx - s / 2, cy - s / 2); Path p = new Path();
            // The home icon is a roof line from the left to the peak to the right, plus an open
            // three-sided box for the walls.
            if (type == 0) { p.moveTo(s * .15f, s * .5f); p.lineTo(s * .5f, s * .18f); p.lineTo(s * .85f, s * .5f); p.moveTo(s * .25f, s * .45f); p.lineTo(s * .25f, s * .82f); p.lineTo(s * .75f, s * .82f); p.lineTo(s * .75f, s * .45f); canvas.drawPath(p, paint); }
            else if (type == 1) { canvas.drawCircle(s * .43f, s * .43f, s * .24f, paint); canvas.drawLine(s * .62f, s * .62f, s * .85f, s * .85f, paint); }
            else if (type == 3) { for (int i = 0; i < 10; i++) { double angle = -Math.PI / 2 + i * Math.PI / 5; float radius = i % 2 == 0 ? s * .40f : s * .17f; float x = s * .50f + (float) Math.cos(angle) * radius; float y = s * .53f + (float) Math.sin(angle) * radius; if (i == 0) p.moveTo(x, y); else p.lineTo(x, y); } p.close(); paint.setStyle(on ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE); canvas.drawPath(p, paint); }
            else if (type == 4) { paint.setStyle(Paint.Style.FILL); p.moveTo(s * .30f, s * .20f); p.lineTo(s * .80f, s * .50f); p.lineTo(s * .30f, s * .80f); p.close(); canvas.drawPath(p, paint); }
            else if (type == 2) { for (float x : new float[] { .15f, .85f }) for (float y : new float[] { .15f, .85f }) { p.moveTo(s * x, s * (y == .15f ? .38f : .62f)); p.lineTo(s * x, s * y); p.lineTo(s * (x == .15f ? .38f : .62f), s * y); } canvas.drawPath(p, paint); }
            else { p.moveTo(s * .10f, s * .78f); p.lineTo(s * .18f, s * .30f); p.lineTo(s * .36f, s * .52f); p.lineTo(s * .50f, s * .20f); p.lineTo(s * .64f, s * .52f); p.lineTo(s * .82f, s * .30f); p.lineTo(s * .90f, s * .78f); p.close(); paint.setStyle(Paint.Style.FILL); paint.setColor(TvUi.ACCENT); canvas.drawPath(p, paint); }
            // Undoes the translate so the canvas is left as it was passed in.
            canvas.restore();
        }
    }
}

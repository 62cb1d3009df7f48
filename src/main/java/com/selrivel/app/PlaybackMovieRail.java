/*
 * Opens a dialog that lists the movies or series of the current playback category as a paged grid
 * of poster cards, where clicking a card opens that item. show checks the category, builds and
 * sizes the dialog, works out card width, column count and poster height from the catalogue size
 * setting, and then calls load for the first page. load fetches 24 items per request and adds
 * rows, a More button, or an error with a Retry button to the shared content column. A main-thread
 * loop polls the appearance settings every 30 seconds and, when the scaled size changes, clears
 * the grid and reloads it from offset 0. The tag on content serves as a generation token, so
 * replies from superseded loads are dropped; every callback also checks that the dialog is still
 * showing and that the activity's active view is the one that opened it.
 */
package com.selrivel.app;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PlaybackMovieRail {
    static void show(MainActivity app) { show(app, "movie"); }

    static void show(MainActivity app, String kind) {
        // Any kind other than "series" reads the movie category id, so show(app) and unknown kinds
        // both browse movies.
        String categoryId = "series".equals(kind)
                ? app.playbackSeriesCategoryId : app.playbackMovieCategoryId;
        // A null or non-numeric category id stops here with a long toast, before any dialog or
        // request is made; the string arrays here and below are ordered Arabic, French, English
        // and picked by app.strings.index().
        if (!PlaybackMovieRailPolicy.allowedCategory(categoryId)) {
            Toast.makeText(app, new String[] {
                    "الباقة غير متوفرة؛ افتح المحتوى من باقته",
                    "Ouvrez ce contenu depuis son bouquet",
                    "Open this content from its package" }[app.strings.index()],
                    Toast.LENGTH_LONG).show();
            return;
        }
        // This is the view that was active when the rail opened; every later callback compares
        // against it and stops acting once the activity shows something else.
        View owner = app.activeView();
        Dialog dialog = new Dialog(app);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = TvUi.column(app);
        panel.setPadding(TvUi.dp(app, 24), TvUi.dp(app, 20),
                TvUi.dp(app, 24), TvUi.dp(app, 20));
        panel.setLayoutDirection(app.strings.rtl()
                ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        panel.setBackgroundColor(0xf2071c41);
        TvUi.round(panel, TvUi.dp(app, 22));
        panel.addView(TvUi.heading(app, ("series".equals(kind) ? new String[] {
                "مسلسلات الباقة نفسها", "Séries du même bouquet",
                "Series in this package" } : new String[] {
                "أفلام الباقة نفسها", "Films du même bouquet",
                "Movies in this package" })[app.strings.index()]));
        panel.addView(TvUi.button(app, app.strings.text("back"), dialog::dismiss));
        ScrollView scroll = new ScrollView(app);
        LinearLayout content = TvUi.column(app);
        content.setPadding(TvUi.dp(app, 10), TvUi.dp(app, 10),
                TvUi.dp(app, 10), TvUi.dp(app, 10));
        content.setClipChildren(false);
        scroll.addView(content);
        // A height of zero with weight 1 makes the scroll area take whatever height the heading
        // and back button leave.
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        dialog.setContentView(panel);
        dialog.show();
        // The dialog is sized to 85% of the display, so 1920x1080 pixels gives 1632x918; that size
        // and a transparent window background are applied after show(), so only the rounded panel
        // is drawn.
        int dialogWidth = Math.round(app.getResources().getDisplayMetrics().widthPixels * 0.85f);
        int dialogHeight = Math.round(app.getResources().getDisplayMetrics().heightPixels * 0.85f);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(dialogWidth, dialogHeight);
        }
        JSONObject tuning = NativeProfiles.config(app).optJSONObject("playbackCatalogue");
        String sizeKey = PlaybackCatalogueSize.key(NativeProfiles.kids(app), kind);
        // The size setting falls back to 75 when there is no playbackCatalogue object or no value
        // under the per-profile key from PlaybackCatalogueSize.key.
        int sizePercent = tuning == null ? 75
                : tuning.optInt(sizeKey, 75);
        // A one-element array lets the refresh callback update the last applied scaled percent;
        // only a change in this value triggers a rebuild.
        int[] appliedSizePercent = new int[] { PlaybackCatalogueSize.scale(sizePercent) };
        int availableWidth = dialogWidth - TvUi.dp(app, 80);
        int cardWidth = PlaybackCatalogueSize.width(
                availableWidth, sizePercent, TvUi.dp(app, 70));
        int columns = PlaybackCatalogueSize.columns(
                availableWidth, cardWidth, TvUi.dp(app, 10));
        // The poster height calculation receives the dialog height less 150 dp as its limit,
        // floored at 1 pixel.
        int imageHeight = PlaybackCatalogueSize.posterHeight(
                cardWidth, Math.max(1, dialogHeight - TvUi.dp(app, 150)));

        // Every page and every rebuild reuses this base query; for example, kind movie and
        // category 123 gives "?action=items&kind=movie&categoryId=123" plus the NativeMenu suffix,
        // and load appends limit and offset.
        String query = "?action=items&kind=" + kind
                + "&categoryId=" + Uri.encode(categoryId) + NativeMenu.query(app);
        load(app, dialog, content, query, kind, 0, cardWidth, columns,
                imageHeight, owner);
        Handler handler = new Handler(Looper.getMainLooper());
        // Holding the Runnable in an array lets its own callbacks post it again.
        Runnable[] refresh = new Runnable[1];
        refresh[0] = new Runnable() {
            @Override public void run() {
                // The loop stops without reposting once the dialog is closed or the active view
                // has changed; the check repeats when the reply arrives, because either can happen
                // while the request is in flight.
                if (!dialog.isShowing() || app.activeView() != owner) return;
                app.get("?action=info&appearanceOnly=1", new TvApi.Callback() {
                    @Override public void success(Object value) {
                        if (!dialog.isShowing() || app.activeView() != owner) return;
                        JSONObject fresh = ((JSONObject) value).optJSONObject("experience");
                        JSONObject freshCatalogue = fresh == null ? null
                                : fresh.optJSONObject("playbackCatalogue");
                        if (freshCatalogue != null) {
                            int freshPercent = PlaybackCatalogueSize.scale(
                                    freshCatalogue.optInt(sizeKey, 75));
                            try {
                                // The fresh settings are put into the object returned by
                                // NativeProfiles.config; if put throws a JSONException, it is
                                // ignored and the refresh continues.
                                NativeProfiles.config(app).put("playbackCatalogue", freshCatalogue);
                            } catch (JSONException ignored) { }
                            if (freshPercent != appliedSizePercent[0]) {
                                appliedSizePercent[0] = freshPercent;
                                // The focused card's id tag is kept so the rebuilt grid can return
                                // focus to the same item; if that id is gone or nothing was
                                // focused, focus goes to the first card.
                                View focused = content.findFocus();
                                String focusedId = focused != null
                                        && focused.getTag() instanceof String
                                        ? (String) focused.getTag() : "";
                                // A new tag marks a new generation, so pages still in flight with
                                // the old geometry see a different tag and discard their replies
                                // instead of adding cards to the cleared column.
                                content.setTag(new Object());
                                content.removeAllViews();
                                int freshCardWidth = PlaybackCatalogueSize.width(
                                        availableWidth, freshPercent, TvUi.dp(app, 70));
                                int freshColumns = PlaybackCatalogueSize.columns(
                                        availableWidth, freshCardWidth, TvUi.dp(app, 10));
                                int freshImageHeight = PlaybackCatalogueSize.posterHeight(
                                        freshCardWidth,
                                        Math.max(1, dialogHeight - TvUi.dp(app, 150)));
                                load(app, dialog, content, query, kind, 0, freshCardWidth,
                                        freshColumns, freshImageHeight, owner, focusedId);
                            }
                        }
                        // The next poll is scheduled 30 seconds after each reply rather than at a
                        // fixed rate, so polls never overlap.
                        handler.postDelayed(refresh[0], 30_000L);
                    }
                    // Errors are not shown; polling simply resumes after 30 seconds while the rail
                    // stays open.
                    @Override public void failure(String error) {
                        if (dialog.isShowing() && app.activeView() == owner) {
                            handler.postDelayed(refresh[0], 30_000L);
                        }
                    }
                });
            }
        };
        // Dismissing removes any pending poll; a request already in flight will not repost,
        // because the dialog is no longer showing.
        dialog.setOnDismissListener(ignored -> handler.removeCallbacks(refresh[0]));
        // The first poll runs on the next main-loop pass instead of waiting 30 seconds.
        handler.post(refresh[0]);
    }

    /**
     * This overload passes no preferred focus id, so the first card of the page receives focus.
     */
    private static void load(MainActivity app, Dialog dialog, LinearLayout content,
            String query, String kind, int offset, int cardWidth, int columns,
            int imageHeight, View owner) {
        load(app, dialog, content, query, kind, offset, cardWidth, columns,
                imageHeight, owner, "");
    }

    private static void load(MainActivity app, Dialog dialog, LinearLayout content,
            String query, String kind, int offset, int cardWidth, int columns,
            int imageHeight, View owner, String preferredFocusId) {
        // The generation is captured before the request, and the reply is ignored if a refresh has
        // replaced the tag in the meantime.
        Object generation = content.getTag();
        TextView loading = TvUi.text(app, app.strings.text("loading"), 16);
        content.addView(loading);
        // The loading text is added first and removed only by a reply that passes the checks
        // below.
        app.get(query + "&limit=24&offset=" + offset, new TvApi.Callback() {
            @Override public void success(Object value) {
                if (!dialog.isShowing() || app.activeView() != owner || content.getTag() != generation) {
                    return;
                }
                content.removeView(loading);
                JSONObject response = (JSONObject) value;
                JSONArray items = response.optJSONArray("items");
                // A page with no items shows the empty text and no More button; on a later page,
                // this text appears below the cards already loaded.
                if (items == null || items.length() == 0) {
                    content.addView(TvUi.text(app, app.strings.text("empty"), 16));
                    return;
                }
                // One-element arrays let the loop and the lambdas share the chosen focus target
                // and the row being filled.
                View[] preferredFocus = new View[1];
                LinearLayout[] currentRow = new LinearLayout[1];
                float cardZoom = NativeFocus.zoom(app, kind);
                int cardHorizontalMargin = TvUi.dp(app, 5);
                // Card height is the poster plus 48 dp and 10 dp; the focusInset padding on each
                // row, together with clipping turned off on rows and content, leaves room for a
                // card drawn at cardZoom.
                int cardHeight = imageHeight + TvUi.dp(app, 48) + TvUi.dp(app, 10);
                int focusInset = PlaybackCatalogueSize.focusInset(
                        cardHeight, cardZoom, TvUi.dp(app, 4));
                for (int index = 0; index < items.length(); index++) {
                    JSONObject item = items.optJSONObject(index);
                    if (item == null) continue;
                    // Rows start by position: with 4 columns, indexes 0, 4 and 8 open new rows,
                    // and cards at index % columns of 0 or columns - 1 are flagged as first or
                    // last column for their zoom pivot.
                    if (index % columns == 0) {
                        currentRow[0] = TvUi.row(app);
                        currentRow[0].setClipChildren(false);
                        currentRow[0].setClipToPadding(false);
                        currentRow[0].setPadding(0, focusInset, 0, focusInset);
                        content.addView(currentRow[0]);
                    }
                    PlaybackPosterCard card = new PlaybackPosterCard(
                            app, cardZoom, index % columns == 0,
                            index % columns == columns - 1);
                    // The refresh reads this id tag from the focused view to restore focus after a
                    // rebuild.
                    card.setTag(item.optString("id"));
                    LinearLayout cardContent = TvUi.column(app);
                    card.addView(cardContent);
                    cardContent.setPadding(TvUi.dp(app, 5), TvUi.dp(app, 5),
                            TvUi.dp(app, 5), TvUi.dp(app, 5));
                    NativeFocus.apply(app, card, kind);
                    ImageView image = new ImageView(app);
                    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    image.setBackgroundColor(0xff0a1626);
                    TvUi.round(image, TvUi.dp(app, 12));
                    cardContent.addView(image, new LinearLayout.LayoutParams(-1, imageHeight));
                    String picture = item.optString("image");
                    app.images.loadArtwork(
                            image, app.api.absolute(picture), item.optString("name"), kind);
                    TextView name = TvUi.text(app, item.optString("name"), 15);
                    name.setMinLines(2);
                    name.setMaxLines(2);
                    name.setEllipsize(TextUtils.TruncateAt.END);
                    name.setPadding(TvUi.dp(app, 4), TvUi.dp(app, 4),
                            TvUi.dp(app, 4), TvUi.dp(app, 4));
                    cardContent.addView(name);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cardWidth, -2);
                    params.setMargins(
                            cardHorizontalMargin, TvUi.dp(app, 8),
                            cardHorizontalMargin, TvUi.dp(app, 8));
                    currentRow[0].addView(card, params);
                    // A click is ignored once the activity has moved to another view; otherwise
                    // the dialog is dismissed and the activity's back handling runs before the
                    // item is opened with its full JSON.
                    card.setOnClickListener(view -> {
                        if (app.activeView() != owner) return;
                        dialog.dismiss();
                        app.onBackPressed();
                        app.openItem(kind, item);
                    });
                    // Focus goes to the first card of the page, unless a later card's id matches
                    // preferredFocusId.
                    if (preferredFocus[0] == null || item.optString("id").equals(preferredFocusId)) {
                        preferredFocus[0] = card;
                    }
                }
                // When nextOffset is missing, the total decides: offset 0 with 24 items and a
                // total of 60 gives 24, while a total of 24 gives no next page.
                int nextOffset = response.optInt("nextOffset", -1);
                if (nextOffset < 0 && response.optInt("total", 0)
                        > offset + items.length()) {
                    nextOffset = offset + items.length();
                }
                // The More button appears only when the next offset moves forward, so a server
                // offset equal to or behind the current one ends paging.
                if (nextOffset > offset) {
                    Button more = TvUi.button(app, new String[] {
                            "المزيد", "Plus", "More" }[app.strings.index()], () -> {});
                    int nextOffsetFinal = nextOffset;
                    // Pressing More removes the button and appends the next page below with the
                    // same geometry, and focus moves to that page's first card.
                    more.setOnClickListener(view -> {
                        content.removeView(more);
                        load(app, dialog, content, query, kind, nextOffsetFinal,
                                cardWidth, columns, imageHeight, owner);
                    });
                    content.addView(more);
                }
                if (preferredFocus[0] != null) preferredFocus[0].requestFocus();
            }

            @Override public void failure(String error) {
                // Failures from a superseded generation or a closed rail are dropped; otherwise
                // the loading text is replaced by the translated error and a Retry button.
                if (!dialog.isShowing() || app.activeView() != owner || content.getTag() != generation) {
                    return;
                }
                content.removeView(loading);
                TextView errorText = TvUi.text(app, app.strings.text(error), 16);
                content.addView(errorText);
                Button[] retry = new Button[1];
                retry[0] = TvUi.button(app, new String[] {
                        "إعادة المحاولة", "Réessayer", "Retry" }[app.strings.index()], () -> {
                    // Retry removes the error text and this button, then reloads this offset
                    // below the pages already loaded.
                    content.removeView(errorText);
                    content.removeView(retry[0]);
                    load(app, dialog, content, query, kind, offset, cardWidth,
                            columns, imageHeight, owner);
                });
                content.addView(retry[0]);
            }
        });
    }

    private PlaybackMovieRail() { }
}

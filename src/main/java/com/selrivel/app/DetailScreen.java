/*
 * Builds the detail page for one movie or series. It shows a loading message first, then renders
 * the fetched detail object as a hero row, favourite and player buttons, and either a watch button
 * or a season picker with episode rows. load fetches the data, and render rebuilds the whole
 * content column from info. Any change, such as a favourite toggle, player choice or season
 * choice, simply calls render again. The focus field remembers which button should hold focus
 * after each rebuild, and restoreFocus applies it.
 */
package com.selrivel.app;

import android.app.AlertDialog;
import android.graphics.Color;
import android.net.Uri;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.json.JSONArray;
import org.json.JSONObject;

final class DetailScreen {
    final ScrollView root;
    private final MainActivity app;
    private final String kind;
    private final JSONObject item;
    private final LinearLayout content;
    private JSONObject info;
    private Button focus;
    private int selectedSeason;

    DetailScreen(MainActivity app, String kind, JSONObject item) {
        this.app = app;
        this.kind = kind;
        this.item = item;
        root = new ScrollView(app);
        content = TvUi.column(app);
        TvUi.style(app, content, app.strings);
        root.addView(content);
        JSONObject config = NativeProfiles.config(app).optJSONObject("detailBackground");
        // The content column becomes transparent when customer backgrounds or the profile's detail
        // background is enabled, so the image behind it shows through.
        if (CustomerBackgroundPreferences.enabled(app) || config != null
                && config.optBoolean("enabled", false)) {
            content.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    void load() {
        content.removeAllViews();
        content.addView(TvUi.text(app, app.strings.text("loading"), 20));
        app.get("?action=detail&kind=" + kind + "&id=" + Uri.encode(item.optString("id")),
                new TvApi.Callback() {
            @Override public void success(Object value) {
                // render relies on info being set, and it is only called after a successful fetch.
                info = (JSONObject) value;
                render();
            }

            @Override public void failure(String message) {
                content.removeAllViews();
                content.addView(TvUi.text(app, app.strings.text(message), 20));
                // On failure, the retry button takes focus and calls load again, which resets the
                // column to the loading message.
                focus = TvUi.button(app, app.strings.text("retry"), DetailScreen.this::load);
                content.addView(focus);
                content.addView(TvUi.button(app, app.strings.text("back"), app::onBackPressed));
                focus.requestFocus();
            }
        });
    }

    String backgroundKind() { return kind; }

    private void render() {
        // Passes the detail and list objects to the activity, which sets the background behind
        // this page.
        app.setCustomerDetailBackground(root, info, item);
        content.removeAllViews();
        content.addView(TvUi.button(app, app.strings.text("back"), app::onBackPressed));
        LinearLayout hero = TvUi.row(app);
        ImageView poster = new ImageView(app);
        poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
        TvUi.round(poster, TvUi.dp(app, 18));
        hero.addView(poster, new LinearLayout.LayoutParams(TvUi.dp(app, 150),
                TvUi.dp(app, 200)));
        app.images.loadArtwork(poster,
                app.api.absolute(info.optString("poster", item.optString("image"))),
                info.optString("name", item.optString("name")), kind);
        LinearLayout text = TvUi.column(app);
        hero.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        text.addView(TvUi.heading(app, info.optString("name", item.optString("name"))));
        // Missing fields become empty parts, but the separators still appear. For example, with no
        // year or duration the line reads " · Drama · 7.1 · ".
        String meta = clean("year") + " · " + clean("genre") + " · " + clean("rating")
                + " · " + clean("duration");
        text.addView(TvUi.text(app, meta, 15));
        String plot = clean("plot");
        text.addView(TvUi.text(app, plot.isEmpty() ? app.strings.text("noDescription") : plot, 17));
        content.addView(hero);

        // Toggling a favourite re-renders the page so the label swaps between add and remove.
        Button favourite = TvUi.button(app, "", () -> {
            app.vault.toggle(kind, item);
            render();
        });
        favourite.setText(app.strings.text(app.vault.isFavourite(kind, item.optString("id"))
                ? "removeFavourite" : "addFavourite"));
        content.addView(favourite);
        content.addView(TvUi.button(app, NativePlayers.label(app, kind),
                () -> NativePlayers.choose(app, kind, this::render)));

        if (kind.equals("movie")) {
            // Saved progress is shown above the watch button. The container extension defaults to
            // mp4.
            PlaybackInfo.savedProgress(app, content, app.vault.progress("movie", item.optString("id")));
            focus = TvUi.button(app, app.strings.text("watch"), () -> app.play("movie",
                    item.optString("id"), info.optString("ext", "mp4"), item.optString("name")));
            content.addView(focus);
        } else {
            JSONArray seasons = info.optJSONArray("seasons");
            if (seasons == null || seasons.length() == 0) {
                content.addView(TvUi.text(app, app.strings.text("empty"), 18));
                focus = favourite;
            } else {
                content.addView(TvUi.heading(app, app.strings.text("seasons")));
                // Keeps the remembered season in range if a re-render brings fewer seasons. It
                // starts at 0 for a new screen.
                selectedSeason = Math.min(selectedSeason, seasons.length() - 1);
                String[] labels = new String[seasons.length()];
                for (int i = 0; i < seasons.length(); i++) {
                    labels[i] = app.strings.text("season") + " "
                            + seasons.optJSONObject(i).optString("season");
                }
                Button seasonButton = TvUi.button(app, labels[selectedSeason], () ->
                        new AlertDialog.Builder(app).setTitle(app.strings.text("seasons"))
                                .setSingleChoiceItems(labels, selectedSeason, (dialog, which) -> {
                                    // Choosing a season rebuilds the page to list that season's
                                    // episodes.
                                    selectedSeason = which;
                                    dialog.dismiss();
                                    render();
                                }).setNegativeButton(app.strings.text("cancel"), null).show());
                content.addView(seasonButton);
                focus = seasonButton;
                JSONArray episodes = seasons.optJSONObject(selectedSeason).optJSONArray("episodes");
                if (episodes != null) {
                    for (int i = 0; i < episodes.length(); i++) {
                        JSONObject episode = episodes.optJSONObject(i);
                        final int episodeIndex = i;
                        Button row = TvUi.button(app,
                                episode.optString("num") + " · " + episode.optString("title"), () -> {
                            // Records the focused row before playback, so restoreFocus can return
                            // to it later.
                            focus = (Button) app.getCurrentFocus();
                            app.playEpisode(item, seasons, selectedSeason, episodeIndex);
                        });
                        content.addView(row, new LinearLayout.LayoutParams(-1, -2));
                        // Each episode's saved progress is placed directly after its row.
                        PlaybackInfo.savedProgress(app, content,
                                app.vault.progress("episode", episode.optString("id")));
                    }
                }
            }
        }
        restoreFocus();
    }

    private String clean(String key) {
        String value = info.optString(key);
        // Android's optString can return the text "null" for a JSON null value, and that is shown
        // as empty.
        return value.equals("null") ? "" : value;
    }

    void restoreFocus() {
        // The request is posted so it runs after the rebuilt views are laid out.
        if (focus != null) focus.post(() -> focus.requestFocus());
    }
}

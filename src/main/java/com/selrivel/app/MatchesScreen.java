/*
 * Builds the matches screen: a heading with a count, back and refresh buttons, and a scrolling
 * list of match rows loaded for today's date. Each load bumps a generation counter, so only the
 * newest reply replaces the list, and only while this screen is current. MatchRefresh reloads
 * every minute without the fresh flag, while the refresh button adds fresh=1. Rows come from the
 * response's manual array. Playable rows are buttons that tune through MatchTuner, others show a
 * missing-channel warning, and each row gets a status line that blinks when live.
 */
package com.selrivel.app;

import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

final class MatchesScreen {
    final LinearLayout root;
    private final MainActivity app;
    private final TextView heading;
    private final LinearLayout list;
    /**
     * Incremented on every load; a reply whose number is no longer current is dropped, e.g. after
     * two quick refreshes numbered 1 and 2, only reply 2 is shown.
     */
    private int generation;

    MatchesScreen(final MainActivity app) {
        this.app = app;
        root = TvUi.column(app); TvUi.style(app, root, app.strings);
        heading = TvUi.heading(app, app.strings.text("matches")); root.addView(heading);
        LinearLayout actions = TvUi.row(app);
        TvUi.add(actions, TvUi.button(app, app.strings.text("back"), app::openHome));
        TvUi.add(actions, TvUi.button(app, app.strings.text("refresh"), () -> load(true)));
        root.addView(actions);
        ScrollView scroll = new ScrollView(app);
        LinearLayout scrollColumn = TvUi.column(app);
        list = TvUi.column(app);
        scrollColumn.addView(list);
        scroll.addView(scrollColumn);
        // Zero height with weight 1 lets the scroller take the space left under the heading and
        // buttons.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // Timed reloads follow root's attachment, so they stop while this screen is off the
        // window.
        new MatchRefresh(root, this::load);
    }

    void load() { load(false); }

    private void load(final boolean fresh) {
        final int request = ++generation;
        // The loading text appears at once, but the heading keeps the previous count until a reply
        // arrives.
        list.removeAllViews(); list.addView(TvUi.text(app, app.strings.text("loading"), 20));
        String day = app.api.today();
        app.get("?action=matches&schedule=table&date=" + day + (fresh ? "&fresh=1" : ""), new TvApi.Callback() {
            @Override public void success(final Object response) {
                if (!app.isCurrent(root) || request != generation) return;
                list.removeAllViews();
                JSONObject data = (JSONObject) response;
                CachedMatchClock.present(data, NativeProfiles.config(app));
                JSONArray rows = data.optJSONArray("manual");
                // A failed channel lookup shows the network error instead of rows and leaves the
                // heading unchanged.
                if ("unavailable".equals(data.optString("channelLookupStatus"))) {
                    list.addView(TvUi.text(app, app.strings.text("NETWORK_ERROR"), 20)); return;
                }
                int visible = rows(rows);
                heading.setText(app.strings.text("matches") + " (" + visible + ")");
                // An empty list reads empty when ok is true and network error otherwise.
                if (visible == 0) list.addView(TvUi.text(app, app.strings.text(data.optBoolean("ok") ? "empty" : "NETWORK_ERROR"), 20));
            }
            @Override public void failure(final String code) {
                if (!app.isCurrent(root) || request != generation) return;
                list.removeAllViews(); list.addView(TvUi.text(app, app.strings.text(code), 20));
            }
        });
    }
    private int rows(final JSONArray rows) {
        if (rows == null) return 0;
        int visible = 0;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            // Only object entries are drawn and counted toward visible.
            if (row == null) continue; visible++;
            String title = row.optString("home") + " — " + row.optString("away") + "\n" + row.optString("date") + " · " + row.optString("time") + " · " + row.optString("league");
            LinearLayout matchRow = TvUi.column(app);
            // With allowZero true, the row tunes by channelTarget or channel whenever there is no
            // variant picker or numeric channelId.
            if (row.optBoolean("playable")) matchRow.addView(TvUi.button(app, title, () -> MatchTuner.open(app, row, true)));
            else {
                matchRow.addView(TvUi.text(app, title, 20));
                String warning = new String[] {
                    "لا توجد قناة رياضية مطابقة في هذا الاشتراك؛ ",
                    "Aucune chaîne sportive correspondante dans cet abonnement ; ",
                    "No matching sports channel in this subscription; "
                }[app.strings.index()] + row.optString("channel");
                matchRow.addView(TvUi.text(app, warning, 16));
            }
            TextView status = TvUi.text(app, MatchPresentation.status(row, app.strings.index()), 16);
            matchRow.addView(status);
            // The blinker is bound to this status line and stops when the line leaves the window.
            if (row.optBoolean("live")) new MatchLiveBlink(status);
            list.addView(matchRow);
        }
        return visible;
    }
}

/*
 * Resolves which channel to play for a match and asks the server for it. open tries, in order: an
 * explicit unplayable flag, a picker when there are several channel variants, a numeric channelId,
 * a raw target when allowZero is set, and finally the broadcast names joined with |. tune sends
 * the target as a matchChannel request under the match-tune key and opens the returned channel. A
 * missing channel or an unconfigured code shows the no-channel dialog, and other failures show a
 * toast. Replies are ignored once the active view has changed.
 */
package com.selrivel.app;

import android.app.AlertDialog;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

final class MatchTuner {
    static void open(final MainActivity app, final JSONObject match, boolean allowZero) {
        app.api.cancelLatest("match-tune");
        // Only an explicit false blocks; a match without a playable field falls through.
        if (match.has("playable") && !match.optBoolean("playable")) { empty(app); return; }
        JSONArray variants = match.optJSONArray("channelVariants");
        // A single variant skips the picker and falls through to the fields below.
        if (variants != null && variants.length() > 1) {
            String[] labels = new String[variants.length()];
            String[] targets = new String[variants.length()];
            for (int i = 0; i < variants.length(); i++) {
                JSONObject variant = variants.optJSONObject(i);
                labels[i] = variant == null ? "" : variant.optString("name");
                // Null variants keep their slot with empty strings, which the dialog then skips as
                // non-numeric.
                targets[i] = variant == null ? "" : variant.optString("id");
            }
            MatchQualityDialog.show(app, labels, targets, selected -> tune(app, selected));
            return;
        }
        String matchedChannel = match.optString("channelId");
        // A numeric channelId tunes directly, ahead of the allowZero path.
        if (matchedChannel.matches("\\d+")) { tune(app, matchedChannel); return; }
        if (allowZero) {
            // The target is channelTarget, else channel, even when empty; an empty result ends in
            // the no-channel dialog.
            tune(app, match.optString("channelTarget", match.optString("channel")));
            return;
        }

        JSONArray chans = match.optJSONArray("chans");
        if (chans == null || chans.length() == 0) { empty(app); return; }
        StringBuilder target = new StringBuilder();
        for (int i = 0; i < chans.length(); i++) {
            JSONObject chan = chans.optJSONObject(i);
            if (chan == null) continue;
            String to = chan.optString("to");
            // Example: entries {to: null, name: A} and {to: 7} build the target A|7.
            if (to.isEmpty() || to.equals("null")) to = chan.optString("name");
            if (to.isEmpty()) continue;
            if (target.length() > 0) target.append("|");
            target.append(to);
        }
        tune(app, target.toString());
    }

    private static String text(final MainActivity app) {
        return new String[] {
            "اسم المباراة متاح، لكن لا توجد قناة ناقلة مرتبطة ومتاحة. اربط القناة من جدول المباريات في اللوحة.",
            "Le match est affiché, mais aucune chaîne liée n’est disponible. Reliez une chaîne dans le tableau du panneau.",
            "The match is listed, but no linked channel is available. Link a channel in the panel schedule."
        }[app.strings.index()];
    }

    static String unavailableText(final MainActivity app) {
        return new String[] { "لا توجد قناة متاحة", "Aucune chaîne disponible", "No channel available" }[app.strings.index()];
    }

    private static void empty(final MainActivity app) {
        new AlertDialog.Builder(app)
            .setMessage(text(app))
            .setPositiveButton(app.strings.text("yes"), null).show();
    }

    private static void tune(final MainActivity app, final String target) {
        // Blank targets never reach the server.
        if (target == null || target.trim().isEmpty()) { empty(app); return; }
        // Captured before the request so the callbacks can tell whether the user has moved to
        // another view.
        android.view.View origin = app.activeView();
        // The trimmed target is URL-encoded, so | separators and spaces survive in the query.
        app.getLatest("match-tune", "?action=matchChannel&target=" + Uri.encode(target.trim()),
            new TvApi.Callback() {
            @Override public void success(final Object response) {
                if (app.activeView() != origin) return;
                JSONObject channel = ((JSONObject) response).optJSONObject("channel");
                if (channel == null) empty(app); else app.openMatchChannel(channel);
            }
            @Override public void failure(final String code) {
                if (app.activeView() != origin) return;
                if ("MATCH_CHANNEL_NOT_CONFIGURED".equals(code)) empty(app);
                else android.widget.Toast.makeText(app, app.strings.text(code), android.widget.Toast.LENGTH_LONG).show();
            }
            });
    }

}

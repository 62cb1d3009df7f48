/*
 * Keeps a per-account YouTube watch history in private shared preferences and accepts history
 * reports sent back as broadcasts. attach stamps an outgoing intent with a fresh random token and
 * records that token with the current account and mode; onReceive and the external-video activity
 * accept a report only when it carries that latest token for the same, still current, non-kids
 * account. Entries are stored as a JSON string under items:<account> and merged through
 * YouTubeHistoryEntries.add.
 */
package com.selrivel.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class YouTubeHistoryReceiver extends BroadcastReceiver {
    static SharedPreferences store(Context context) {
        return context.getSharedPreferences("prince-youtube-history", Context.MODE_PRIVATE);
    }

    static Intent attach(MainActivity app, Intent intent, String mode) {
        String token = UUID.randomUUID().toString();
        String account = app.vault.account();
        store(app).edit().putString("token", token).putString("scope", account)
                .putString("mode", mode).apply();
        // history_owner names this package, and history_external tells the receiving side whether
        // external mode is currently allowed.
        return intent.putExtra("history_owner", app.getPackageName())
                .putExtra("history_token", token)
                .putExtra("history_external", NativeYouTube.allowed(app, "external"));
    }

    @Override public void onReceive(Context context, Intent intent) {
        SharedPreferences store = store(context);
        String token = intent.getStringExtra("token");
        String scope = store.getString("scope", "");
        String mode = intent.getStringExtra("mode");
        String id = intent.getStringExtra("id");
        // Only navigation and player reports are taken here, and the mode must equal the one
        // stored by attach; external openings are recorded by the activity with opened set to
        // true.
        if (token == null || !token.equals(store.getString("token", "")) || scope.isEmpty()
                || scope.endsWith(":kids") || !scope.equals(new SessionVault(context).account())
                || !Objects.equals(mode, store.getString("mode", ""))
                || id == null || !id.matches("[A-Za-z0-9_-]{11}")
                || !("player".equals(mode) || "navigation".equals(mode))) return;
        add(context, scope, id, intent.getStringExtra("title"), mode, false);
    }

    static JSONArray list(MainActivity app) {
        try {
            // Reads only the current account's list; unknown modes are dropped, and unparsable
            // JSON yields an empty list.
            JSONArray source = new JSONArray(store(app).getString("items:" + app.vault.account(), "[]"));
            JSONArray filtered = new JSONArray();
            for (int index = 0; index < source.length(); index++) {
                JSONObject item = source.optJSONObject(index);
                if (item != null && Arrays.asList("navigation", "player", "external")
                        .contains(item.optString("mode"))) filtered.put(item);
            }
            return filtered;
        } catch (Exception ignored) { return new JSONArray(); }
    }

    static void add(Context context, String scope, String videoId, String title,
                    String mode, boolean opened) {
        if (scope.isEmpty() || scope.endsWith(":kids")
                || videoId == null || !videoId.matches("[A-Za-z0-9_-]{11}")) return;
        // Any failure, including IllegalArgumentException for an invalid mode, is swallowed,
        // leaving the stored list unchanged.
        try {
            SharedPreferences store = store(context);
            JSONArray current = new JSONArray(store.getString("items:" + scope, "[]"));
            JSONArray next = YouTubeHistoryEntries.add(current, videoId, title, mode,
                    opened, System.currentTimeMillis());
            store.edit().putString("items:" + scope, next.toString()).apply();
        } catch (Exception ignored) {
        }
    }
}

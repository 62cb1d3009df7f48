/*
 * Hides live categories the user has masked, stored per account in preferences. hidden reads the
 * current account's set, and save writes a new one. response filters server replies for live
 * requests unless they ask for all visibility: category lists are filtered by id, and item pages
 * by category_id.
 */
package com.selrivel.app;

import android.net.Uri;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LocalLivePackages {
    static Set<String> hidden(MainActivity app) {
        // Without an account the set is empty. Either way a new HashSet is returned, so callers
        // can change it without altering the stored set.
        return app.vault.account().isEmpty() ? new HashSet<>() : new HashSet<>(NativePreferences.store(app)
                .getStringSet(LivePackageMask.key(app.vault.account()), new HashSet<>()));
    }

    static boolean save(MainActivity app, Set<String> ids) {
        Set<String> safe = new HashSet<>();
        // Only ids of 1 to 30 digits are stored and others are silently dropped. commit writes
        // synchronously and returns whether the write succeeded.
        for (String id : ids) if (id.matches("\\d{1,30}")) safe.add(id);
        return NativePreferences.store(app).edit().putStringSet(
                LivePackageMask.key(app.vault.account()), safe).commit();
    }

    /**
     * A null categories array yields an empty result.
     */
    static JSONArray items(MainActivity app, JSONArray categories) {
        JSONArray kept = new JSONArray();
        Set<String> hidden = hidden(app);
        for (int i = 0; categories != null && i < categories.length(); i++) {
            JSONObject category = categories.optJSONObject(i);
            if (category != null && LivePackageMask.visible(
                    category.optString("category_id"), hidden)) kept.put(category);
        }
        return kept;
    }

    static Object response(MainActivity app, String action, Object value) {
        // The action string is parsed under a placeholder host only to read its query parameters.
        Uri request = Uri.parse("https://local.invalid/" + action);
        // Non-live requests, or those with localVisibility=all, pass through unchanged.
        if (!"live".equals(request.getQueryParameter("kind")) || "all".equals(
                request.getQueryParameter("localVisibility"))) return value;
        if ("categories".equals(request.getQueryParameter("action")) && value instanceof JSONArray) {
            JSONArray packages = (JSONArray) value, kept = new JSONArray();
            Set<String> hidden = hidden(app);
            for (int i = 0; i < packages.length(); i++) {
                JSONObject item = packages.optJSONObject(i);
                if (item != null && !hidden.contains(item.optString("id"))) kept.put(item);
            }
            return kept;
        }
        if (value instanceof JSONObject && ((JSONObject) value).optJSONArray("items") != null) {
            try {
                // The page is reparsed from its text so that replacing items does not change the
                // caller's object.
                JSONObject page = new JSONObject(value.toString());
                page.put("items", items(app, page.optJSONArray("items")));
                return page;
            } catch (JSONException thrown) {
                // A JSON error here is rethrown unchecked.
                throw new IllegalStateException(thrown);
            }
        }
        return value;
    }
}

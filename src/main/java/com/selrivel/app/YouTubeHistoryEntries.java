/*
 * Builds the next history list: the new entry goes first, its title cut to 180 characters or
 * replaced by the id when null, then older entries follow in order, dropping any earlier entry
 * with the same id and mode and stopping at 30 in total.
 */
package com.selrivel.app;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class YouTubeHistoryEntries {
    static JSONArray add(JSONArray current, String videoId, String title, String mode, boolean opened, long now) throws JSONException {
        // Invalid ids or modes throw instead of being stored.
        if (videoId == null || !videoId.matches("[A-Za-z0-9_-]{11}")
                || !Arrays.asList("navigation", "player", "external").contains(mode)) {
            throw new IllegalArgumentException("INVALID_HISTORY_ENTRY");
        }
        JSONArray next = new JSONArray();
        next.put(new JSONObject().put("id", videoId)
                .put("title", title == null ? videoId : title.substring(0, Math.min(180, title.length())))
                .put("mode", mode).put("opened", opened).put("at", now));
        for (int index = 0; index < current.length() && next.length() < 30; index++) {
            JSONObject item = current.optJSONObject(index);
            if (item != null && (!videoId.equals(item.optString("id")) || !mode.equals(item.optString("mode")))) next.put(item);
        }
        return next;
    }
}

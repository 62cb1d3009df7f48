/*
 * Keeps an incrementally loaded, de-duplicated list of live channels for one context, built from
 * catalogue scope, query and category, plus a cursor used for channel stepping. select or reset
 * clears all state only when the context changes. fetch loads the next 250-item page, while page,
 * move and needsSteps read only what is already loaded. Callers queue callbacks through fetch, and
 * each queued callback runs once the in-flight request ends, whether it succeeds or fails.
 */
package com.selrivel.app;

import android.net.Uri;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LiveChannelDirectory {
    private String context = "", category = "", query = "";
    private final ArrayList<JSONObject> items = new ArrayList<>();
    private final HashMap<String, Integer> positions = new HashMap<>();
    private final ArrayList<Runnable> waiters = new ArrayList<>();
    private boolean loading, complete;
    private int nextOffset, total;
    String cursor = "";
    int pendingSteps;

    boolean select(MainActivity app, String categoryId) {
        // reset empties query, so it is set again afterwards; an unchanged context returns false
        // and keeps the loaded items.
        boolean changed = reset(app.api.catalogue.scope() + "|" + app.playbackLiveQuery + "|" + categoryId, categoryId);
        query = app.playbackLiveQuery;
        return changed;
    }

    boolean reset(String newContext, String categoryId) {
        if (newContext.equals(context)) return false;
        context = newContext; category = categoryId; query = "";
        items.clear(); positions.clear(); waiters.clear();
        loading = false; complete = false; nextOffset = 0; total = 0;
        cursor = ""; pendingSteps = 0;
        return true;
    }

    void prime(MainActivity app, String categoryId, String channelId) {
        select(app, categoryId); cursor = channelId;
        if (items.isEmpty()) fetch(app, () -> {});
    }

    /**
     * Returns -1 for an id that is not loaded yet.
     */
    int position(String id) { Integer value = positions.get(id); return value == null ? -1 : value; }

    /**
     * An unknown cursor returns null without moving; otherwise the cursor follows the target, and
     * null still signals that the index did not change.
     */
    JSONObject move(int direction) {
        int index = position(cursor); if (index < 0) return null;
        int next = ChannelStepPolicy.target(index, direction, items.size());
        JSONObject item = items.get(next); cursor = item.optString("id");
        return next == index ? null : item;
    }

    boolean needsSteps(String id, int direction) {
        int index = position(id);
        // Example: with 250 items loaded and paging incomplete, index 249 stepping +1 gives 250 >=
        // 250, so more must be fetched.
        return !complete && (index < 0 || (direction > 0 && index + direction >= items.size()));
    }

    JSONObject page(int offset, int pageSize) {
        // null tells the caller to fetch first; once the list is complete, an offset past the end
        // yields an empty page.
        if (offset >= items.size() && !complete) return null;
        try {
            JSONArray visible = new JSONArray();
            for (int i = offset; i < Math.min(items.size(), offset + pageSize); i++) visible.put(items.get(i));
            int next = offset + visible.length();
            // Example: offset 240 and size 20 over 250 complete items gives next 250, reported as
            // -1; total never reports fewer than the items held.
            return new JSONObject().put("items", visible).put("total", Math.max(total, items.size()))
                    .put("nextOffset", next >= items.size() && complete ? -1 : next);
        } catch (JSONException error) { throw new IllegalStateException(error); }
    }

    void fetch(MainActivity app, Runnable done) {
        if (complete) { done.run(); return; }
        // Only one request runs at a time; later callers just wait for it.
        waiters.add(done); if (loading) return;
        // The context is captured so that a reply for an older category or query is dropped after
        // a reset.
        loading = true; String expected = context; int offset = nextOffset;
        app.get("?action=items&kind=live&limit=250&offset=" + offset + "&categoryId=" + Uri.encode(category) + query, new TvApi.Callback() {
            @Override public void success(Object value) {
                if (!expected.equals(context)) return;
                // loading is cleared before the waiters run so that a waiter can call fetch for
                // the next page.
                accept((JSONObject) value, offset); loading = false; notifyWaiters();
            }
            @Override public void failure(String message) {
                if (!expected.equals(context)) return;
                // Clearing pendingSteps abandons queued channel steps after a failed load.
                loading = false; pendingSteps = 0; notifyWaiters(); Toast.makeText(app, app.strings.text(message), Toast.LENGTH_SHORT).show();
            }
        });
    }

    void accept(JSONObject response, int requestedOffset) {
        JSONArray page = response.optJSONArray("items");
        for (int i = 0; page != null && i < page.length(); i++) {
            JSONObject item = page.optJSONObject(i);
            // Ids already present are skipped, so overlapping pages neither duplicate channels nor
            // shift positions.
            if (item != null && !positions.containsKey(item.optString("id"))) { positions.put(item.optString("id"), items.size()); items.add(item); }
        }
        total = response.optInt("total", items.size());
        nextOffset = response.optInt("nextOffset", -1);
        // Stop paging when the server makes no progress, returns nothing, or the local cap is reached.
        complete = nextOffset <= requestedOffset || page == null || page.length() == 0 || items.size() >= 25000;
    }

    private void notifyWaiters() {
        // Waiters are copied and cleared first so callbacks can queue new ones without disturbing
        // this loop.
        ArrayList<Runnable> ready = new ArrayList<>(waiters); waiters.clear();
        for (Runnable callback : ready) callback.run();
    }
}

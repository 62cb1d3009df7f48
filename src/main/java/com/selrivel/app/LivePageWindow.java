/*
 * Serves one window of a live listing that spans several stored pages, using per-page counts saved
 * earlier so that pages before the offset are never read. counts builds a page's {total,
 * categories} summary. read first sums the stored summaries to find where the offset falls. It
 * then reads only the pages it needs, recounting each one and checking it against its stored
 * summary. A missing page, a bad or mismatched count, a short result or any exception yields null,
 * never a partial window.
 */
package com.selrivel.app;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

final class LivePageWindow {
    private LivePageWindow() {}

    /**
     * Only the unfiltered, source-sorted, server-ordered full live listing qualifies. query may be
     * null or empty, but prefix and visibility must be non-null because isEmpty is called on them
     * directly.
     */
    static boolean supports(String kind, String policy, String query, String sort,
                            String order, String prefix, String visibility) {
        return "live".equals(kind) && "full".equals(policy)
                && (query == null || query.isEmpty()) && "source".equals(sort)
                && "server".equals(order) && prefix.isEmpty() && visibility.isEmpty();
    }

    /**
     * Entries that are not objects are neither counted nor grouped. The category key falls back
     * from category_id to categoryId, then to "", so two items in "5" plus one with neither field
     * gives total 3 and categories {"5":2,"":1}.
     */
    static JSONObject counts(JSONArray items) throws Exception {
        JSONObject groups = new JSONObject();
        int total = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            total += 1;
            String category = item.optString("category_id", item.optString("categoryId"));
            groups.put(category, groups.optInt(category) + 1);
        }
        return new JSONObject().put("total", total).put("categories", groups);
    }

    /**
     * The length check plus the one-way key loop together prove that both maps hold the same keys
     * with equal counts. getInt throws on a missing or non-numeric field, which read turns into
     * null.
     */
    private static boolean sameCounts(JSONObject actual, JSONObject claimed) throws Exception {
        if (actual.getInt("total") != claimed.getInt("total")) return false;
        JSONObject left = actual.getJSONObject("categories");
        JSONObject right = claimed.getJSONObject("categories");
        if (left.length() != right.length()) return false;
        Iterator<String> keys = left.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!right.has(key) || left.getInt(key) != right.getInt(key)) return false;
        }
        return true;
    }

    interface Pages {
        boolean exists(String request);
        JSONArray read(String request);
    }

    /**
     * Returns null unless limit is 1 to 250, offset is non-negative, and every key is non-empty,
     * has a stored summary and exists in pages.
     */
    static JSONObject read(JSONArray keys, JSONObject countsByRequest, String category,
                           int offset, int limit, Pages pages) {
        if (keys == null || countsByRequest == null || offset < 0 || limit < 1 || limit > 250) {
            return null;
        }
        try {
            // The first pass uses only stored summaries: matches[i] is the page total for "all",
            // otherwise that category's count, with 0 when the category is absent.
            int[] matches = new int[keys.length()];
            long total = 0;
            for (int i = 0; i < keys.length(); i++) {
                String request = keys.optString(i);
                JSONObject counted = countsByRequest.optJSONObject(request);
                if (request.isEmpty() || counted == null || !pages.exists(request)) return null;
                int pageTotal = counted.getInt("total");
                JSONObject grouped = counted.getJSONObject("categories");
                int pageMatches = "all".equals(category) ? pageTotal : grouped.optInt(category);
                // Rejects summaries that are negative or that claim more category matches than the
                // page holds.
                if (pageTotal < 0 || pageMatches < 0 || pageMatches > pageTotal) return null;
                matches[i] = pageMatches;
                total += pageMatches;
            }
            // total is a long so that summing many pages cannot wrap, and anything beyond int
            // range is refused.
            if (total > Integer.MAX_VALUE) return null;
            JSONArray chosen = new JSONArray();
            int skipped = offset;
            for (int i = 0; i < keys.length() && chosen.length() < limit; i++) {
                // Whole pages that lie before the offset are passed over unread. With matches [10,
                // 10] and offset 15, page 0 is skipped, leaving 5, and page 1 is read with its
                // first 5 matches dropped.
                if (skipped >= matches[i]) { skipped -= matches[i]; continue; }
                JSONArray page = pages.read(keys.getString(i));
                // A page whose current contents no longer match its stored counts invalidates the
                // whole window.
                if (page == null || !sameCounts(counts(page),
                        countsByRequest.getJSONObject(keys.getString(i)))) return null;
                for (int j = 0; j < page.length() && chosen.length() < limit; j++) {
                    JSONObject item = page.optJSONObject(j);
                    if (item == null || !("all".equals(category) || category.equals(
                            item.optString("category_id", item.optString("categoryId"))))) continue;
                    if (skipped > 0) skipped -= 1;
                    else chosen.put(item);
                }
            }
            // The expected size is limit capped by the matches left after offset. With limit 20,
            // total 20 and offset 15 that is 5, so any shortfall means the summaries overstated
            // the pages.
            int requiredLength = (int) Math.min((long) limit, Math.max(0, total - offset));
            if (chosen.length() != requiredLength) return null;
            // nextOffset is -1 once the window reaches the end. In the example above, 15 + 5 = 20
            // is not below 20, so it is -1.
            return new JSONObject().put("items", chosen).put("total", total).put("offset", offset)
                    .put("nextOffset", offset + chosen.length() < total
                            ? offset + chosen.length() : -1);
        } catch (Exception ignored) {
            return null;
        }
    }
}

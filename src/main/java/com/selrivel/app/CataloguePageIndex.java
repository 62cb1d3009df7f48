/*
 * Keeps an index from category ids to the page keys holding items of that category. add() files a
 * page under each category its items mention, and select() returns a category's pages or the full
 * page list.
 */
package com.selrivel.app;

import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class CataloguePageIndex {
    private CataloguePageIndex() {
    }

    static void add(JSONObject index, String pageKey, JSONArray items) {
        // The set removes duplicate categories within one page while keeping first-seen order.
        LinkedHashSet<String> categories = new LinkedHashSet<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) {
                // category_id is preferred, with categoryId as the fallback; items with neither
                // are skipped.
                String category = item.optString("category_id", item.optString("categoryId"));
                if (!category.isEmpty()) categories.add(category);
            }
        }
        for (String category : categories) {
            JSONArray pages = index.optJSONArray(category);
            if (pages == null) {
                pages = new JSONArray();
                try {
                    index.put(category, pages);
                } catch (Exception ignored) {
                    // If the new array cannot be stored, the remaining categories are not indexed.
                    return;
                }
            }
            boolean present = false;
            // The linear scan keeps each page key at most once per category.
            for (int i = 0; i < pages.length(); i++) {
                if (pageKey.equals(pages.optString(i))) {
                    present = true;
                    break;
                }
            }
            if (!present) pages.put(pageKey);
        }
    }

    static JSONArray select(JSONObject index, String categoryId) {
        // select reads the category map from "categoryPages" and the full list from "pages" of the
        // object it receives.
        JSONObject categoryPages = index.optJSONObject("categoryPages");
        JSONArray matching = categoryPages == null ? null
                : categoryPages.optJSONArray(categoryId);
        // "all" or an unknown category returns the "pages" array, which can be null.
        return "all".equals(categoryId) || matching == null
                ? index.optJSONArray("pages") : matching;
    }
}

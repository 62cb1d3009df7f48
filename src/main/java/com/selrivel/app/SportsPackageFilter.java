package com.selrivel.app;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/// Keeps the live packages whose name contains one of the brand's sports keywords.
final class SportsPackageFilter {
    private SportsPackageFilter() {}

    /** Matching ignores case; blank keywords match nothing. The packages keep their order. */
    static JSONArray filter(JSONArray categories, JSONArray keywords) {
        JSONArray kept = new JSONArray();
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.optJSONObject(i);
            if (category == null) continue;
            String name = category.optString("name").toLowerCase(Locale.ROOT);
            for (int k = 0; k < keywords.length(); k++) {
                String keyword = keywords.optString(k).trim().toLowerCase(Locale.ROOT);
                if (!keyword.isEmpty() && name.contains(keyword)) { kept.put(category); break; }
            }
        }
        return kept;
    }
}

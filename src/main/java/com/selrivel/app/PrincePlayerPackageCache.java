/*
 * Chooses which page list of a plan belongs to a category and adds a settings button that
 * refreshes the package catalogue. The button reaches the api object and its catalogue by
 * reflection, requests the category lists for live, movie and series, preloads the catalogue for
 * the current profile, starts the library cache, then reports success or failure in a dialog.
 */
package com.selrivel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/** Category page selection and package storage setting. */
final class PrincePlayerPackageCache {
    private PrincePlayerPackageCache() {}

    /**
     * "all" returns the plan's pages array; any other category is looked up under categoryPages,
     * giving null when the map or the entry is absent.
     */
    static JSONArray select(JSONObject plan, String category) {
        if ("all".equals(category)) return plan.optJSONArray("pages");
        JSONObject categoryPages = plan.optJSONObject("categoryPages");
        return categoryPages == null ? null : categoryPages.optJSONArray(category);
    }

    static void settings(Activity activity, LinearLayout content) {
        Button caching = new Button(activity);
        caching.setAllCaps(false);
        caching.setFocusable(true);
        caching.setText(PrincePlayerLanguage.t(activity, "Package storage"));
        caching.setOnClickListener(view -> {
            try {
                Object library = PrincePlayerLibraryCache.field(activity, "api");
                Object cache = PrincePlayerLibraryCache.field(library, "catalogue");
                String profile = PrincePlayerLibraryCache.NativeBridge.kids(activity) ? "kids" : "full";
                // Profile and language are appended to each category request, for example
                // "?action=categories&kind=live&profile=full&lang=en".
                String query = "&profile=" + profile + "&lang="
                    + Uri.encode(PrincePlayerLanguage.locale(activity).getLanguage());
                for (String categoryKind : new String[]{"live", "movie", "series"}) {
                    PrincePlayerLibraryCache.call(library, "prepare",
                        "?action=categories&kind=" + categoryKind + query);
                }
                PrincePlayerLibraryCache.call(cache, "preload", profile, false);
                PrincePlayerLibraryCache.start(activity);
                new AlertDialog.Builder(activity)
                    .setTitle(PrincePlayerLanguage.t(activity, "Package storage"))
                    .setMessage(PrincePlayerLanguage.t(activity, "Package storage note"))
                    .setPositiveButton(android.R.string.ok, null).show();
            } catch (Exception error) {
                new AlertDialog.Builder(activity)
                    .setTitle(PrincePlayerLanguage.t(activity, "Package storage"))
                    .setMessage(PrincePlayerLanguage.t(activity, "Library cache unavailable"))
                    .setPositiveButton(android.R.string.ok, null).show();
            }
        });
        content.addView(caching, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}

/*
 * Finds a poster URL for a movie or series title through the public IMDb suggestion endpoint,
 * returning an empty string unless exactly one result matches. Results, empty ones included, are
 * kept in a 128-entry in-memory LRU keyed by type and title. find is synchronized, so lookups run
 * one at a time.
 */
package com.selrivel.app;

import android.util.LruCache;

import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class ImdbArtwork {
    private static final LruCache<String, String> cache = new LruCache<>(128);

    /**
     * Normalises with NFKC, lower-cases, and drops punctuation and whitespace, so "Spider-Man:
     * Home" and "spiderman home" compare equal.
     */
    private static String normal(String value) {
        return Normalizer.normalize(value, Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT).replaceAll("[\\p{P}\\p{Z}\\s]", "");
    }

    static synchronized String find(String title, String type) throws Exception {
        if (!type.equals("movie") && !type.equals("series")) return "";
        String key = type + ":" + title; String cached = cache.get(key); if (cached != null) return cached;
        // A year from 1900 to 2099 anywhere in the title must equal the result's year; 0 disables
        // that check.
        Matcher year = Pattern.compile("\\b(19\\d{2}|20\\d{2})\\b").matcher(title);
        int release = year.find() ? Integer.parseInt(year.group()) : 0;
        // For example, "Dune (2021) [MULTI] 1080p" becomes "Dune", with release 2021.
        String clean = title.replaceAll("\\[[^\\]]*\\]", "").replaceAll("\\((19\\d{2}|20\\d{2})\\)", "")
                .replaceAll("(?i)\\b(1080p|720p|2160p|4k|multi|fhd|hd|sd)\\b", "").trim();
        if (clean.isEmpty() || clean.length() > 180) return "";
        // The path is the lowercase first character, then the title with spaces encoded as %20.
        JSONArray results = PublicJson.get(
                "https://v3.sg.media-imdb.com/suggestion/" + Character.toLowerCase(clean.charAt(0))
                        + "/" + URLEncoder.encode(clean, "UTF-8").replace("+", "%20") + ".json")
                .optJSONArray("d");
        String match = ""; int accepted = 0;
        for (int i = 0; results != null && i < results.length(); i++) {
            JSONObject item = results.optJSONObject(i); if (item == null || !normal(item.optString("l")).equals(normal(clean))) continue;
            String id = item.optString("qid"); boolean right = type.equals("movie") ? id.equals("movie") : id.equals("tvSeries") || id.equals("tvMiniSeries");
            if (!right || (release != 0 && release != item.optInt("y"))) continue;
            JSONObject image = item.optJSONObject("i"); String url = image == null ? "" : image.optString("imageUrl");
            if (!url.startsWith("https://m.media-amazon.com/")) continue;
            accepted++; match = url;
        }
        // Two or more matches count as ambiguous and give no poster.
        if (accepted != 1) match = "";

        cache.put(key, match); return match;
    }
}

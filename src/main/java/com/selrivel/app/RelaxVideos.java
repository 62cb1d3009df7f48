/*
 * Builds the four built-in video entries used when the configuration has none, each with a title,
 * a credit and three API paths (hdUrl, fhdUrl, uhdUrl).
 */
package com.selrivel.app;

import org.json.JSONArray;
import org.json.JSONObject;

final class RelaxVideos {
    /** Built-in relaxation videos, used when the configuration lists none. */
    static JSONArray defaults() {
        JSONArray out = new JSONArray();
        String[] titles = {
                "الغابة · Forêt · Forest",
                "البحر · Mer · Sea",
                "الصحراء · Désert · Desert",
                "النار · Feu · Fire"
        };
        String[] credits = {
                "Sam Rivera / Pexels", "Alex Moreno / Pexels",
                "Sam Rivera / Pexels", "Jordan Lee / Pexels"
        };
        for (int i = 0; i < titles.length; i ++) {
            // Each entry takes three consecutive numbers, one per quality, so entries never share
            // a file: entry 1 uses base + 3, + 4 and + 5 above the start.
            long base = 1791730000001L + i * 3L;
            try {
                out.put(new JSONObject()
                        .put("title", titles[i])
                        .put("credit", credits[i] + " · Nova Studio edit")
                        .put("hdUrl", "/api/brand/gallery-" + base + ".mp4")
                        .put("fhdUrl", "/api/brand/gallery-" + (base + 1) + ".mp4")
                        .put("uhdUrl", "/api/brand/gallery-" + (base + 2) + ".mp4"));
            } catch (Exception ignored) {}
        }
        return out;
    }
}

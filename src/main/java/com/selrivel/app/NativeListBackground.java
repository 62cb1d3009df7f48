/*
 * Fills a catalog screen's root with its background. A kids profile gets KidsArt plus an image
 * cycled by KidsBackgroundCycle; other profiles use the brand's catalogBackgrounds entry for the
 * key, first setting a solid color and then, when enabled, a translucent image.
 */
package com.selrivel.app;

import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeListBackground {
    /**
     * "inherit" maps to the app background; any unknown name gives black.
     */
    static int color(String name) { switch(name) { case "green": return Color.rgb(6,68,47); case "gold": return Color.rgb(140,101,0); case "red": return Color.rgb(98,23,36); case "navy": return Color.rgb(7,29,73); case "inherit": return TvUi.BACKGROUND; default: return Color.BLACK; } }
    /**
     * Returns an empty object when the entry is missing, so callers fall back to their defaults.
     */
    static JSONObject config(MainActivity app, String key) { JSONObject root = app.brand.optJSONObject("catalogBackgrounds"); JSONObject item = root == null ? null : root.optJSONObject(key); return item==null ? new JSONObject() : item; }
    static void apply(MainActivity app, FrameLayout root, String key) {
        if (NativeProfiles.kids(app)) {
            root.addView(KidsArt.create(app), new FrameLayout.LayoutParams(-1,-1));
            ImageView image = new ImageView(app); image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            root.addView(image, new FrameLayout.LayoutParams(-1,-1)); KidsBackgroundCycle.bind(app, root, image); return;
        }
        // The solid color is set even when the mode is "off" or no images are listed.
        JSONObject config = config(app,key); root.setBackgroundColor(color(config.optString("solidColor","inherit"))); JSONArray images = config.optJSONArray("images");
        if (config.optString("mode","off").equals("off") || images == null || images.length()==0) return;
        // Opacity percent is clamped to 0–0.8; the default 45 gives 0.45 and 100 gives 0.8.
        ImageView image = new ImageView(app); image.setScaleType(ImageView.ScaleType.CENTER_CROP); image.setAlpha(Math.max(0,Math.min(0.8f,config.optInt("opacity",45)/100f)));
        root.addView(image,new FrameLayout.LayoutParams(-1,-1));
        // Only the first listed image is loaded.
        app.images.loadBackground(image, app.api.absolute(images.optString(0)));
    }
}

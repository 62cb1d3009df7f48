/*
 * Replaces a menu icon with a remotely configured image when the theme supplies one. key maps icon
 * ids to names. wrap looks the name up in the theme's remote "icons" object and resolves a
 * site-relative path through the api object. It accepts only https URLs that have a host and no
 * user info. It then stacks an ImageView over the original icon inside a FrameLayout. The image
 * loader is found and called by reflection. The original icon is hidden only while a bitmap is
 * shown, and when the reflective lookup or call fails, the original view is returned on its own.
 */
package com.selrivel.app;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONObject;

final class PrincePlayerIconImages {
    private PrincePlayerIconImages() {}

    static String key(int iconId) {
        String[] keys = {"live", "movie", "series", "account",
                "playlist", "settings", "recharge", "quit"};
        // Id 13 maps to "sports" and ids 0 to 7 map through the array; every other id gives null,
        // which wrap treats as no override.
        if (iconId == 13) return "sports";
        return iconId >= 0 && iconId < keys.length ? keys[iconId] : null;
    }

    static View wrap(PrincePlayerUi.PrincePlayerKit kit, String key, View original) {
        if (key == null || !PrincePlayerTheme.selected(kit.a)) return original;
        JSONObject remote = PrincePlayerTheme.remote(kit.a).optJSONObject("icons");
        String source = remote == null ? "" : remote.optString(key, "").trim();
        if (source.isEmpty()) return original;
        // Only rooted single-slash paths without backslashes are resolved; a protocol-relative
        // "//host" value is left alone and later fails the https check.
        if (source.startsWith("/") && !source.startsWith("//") && !source.contains("\\")) {
            Object api = PrincePlayerIntro.get(kit.a, "api");
            Object absolute = PrincePlayerIntro.call(api, "absolute", source);
            // If absolute returns null, the path stays relative and fails the scheme check.
            if (absolute != null) source = absolute.toString();
        }
        try {
            URI icon = new URI(source);
            if (!"https".equals(icon.getScheme()) || icon.getHost() == null
                    || icon.getUserInfo() != null) return original;
        } catch (URISyntaxException ignored) { return original; }
        Object images = PrincePlayerIntro.get(kit.a, "images");
        if (images == null) return original;
        FrameLayout wrapper = new FrameLayout(kit.a);
        wrapper.setFocusable(false);
        // -1 is MATCH_PARENT, so the original and the image both fill the wrapper.
        wrapper.addView(original, new FrameLayout.LayoutParams(-1, -1));
        ImageView image = new ImageView(kit.a) {
            @Override public void setImageDrawable(Drawable drawable) {
                // Only bitmaps are shown; any other drawable clears the image and keeps the
                // original visible, and INVISIBLE keeps the original's layout space.
                super.setImageDrawable(drawable instanceof BitmapDrawable ? drawable : null);
                if (original != null) {
                    original.setVisibility(drawable instanceof BitmapDrawable
                            ? View.INVISIBLE : View.VISIBLE);
                }
            }
        };
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setFocusable(false);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        wrapper.addView(image, new FrameLayout.LayoutParams(-1, -1));
        try {
            Method load = images.getClass().getDeclaredMethod(
                    "load", ImageView.class, String.class);
            load.setAccessible(true);
            load.invoke(images, image, source);
            return wrapper;
        } catch (ReflectiveOperationException ignored) {
            // The original is detached from the wrapper, so it can be returned without already
            // having a parent.
            wrapper.removeView(original);
            return original;
        }
    }
}

/*
 * Resolves the display name and logo path for the normal or shared profile from the profile
 * config, falling back to the launcher name resource, a fixed shared name or the brand logo.
 */
package com.selrivel.app;

import org.json.JSONObject;

final class NativeIdentity {
    static String name(MainActivity app, boolean shared) {
        String fallback = shared ? "Prince Kids" : app.getString(R.string.launcher_name);
        return clean(NativeProfiles.config(app).optString(shared ? "kidsName" : "launcherName", ""), fallback);
    }

    static String clean(String value, String fallback) {
        // Null, blank or the literal text "null" all give the fallback; anything else is returned
        // trimmed.
        if (value == null || value.trim().isEmpty() || "null".equals(value)) return fallback;
        return value.trim();
    }

    static String logo(MainActivity app, boolean shared) {
        JSONObject theme = NativeProfiles.config(app);
        // Order is kidsIcon then launcherIcon for the shared profile, then the brand logo; a
        // literal "null" ends as an empty string.
        String path = theme.optString(shared ? "kidsIcon" : "launcherIcon", "");
        if (path.isEmpty() && shared) path = NativeProfiles.config(app).optString("launcherIcon", "");
        if (path.isEmpty()) path = app.brand.optString("logo", "");
        return "null".equals(path) ? "" : path;
    }

    static String activeName(MainActivity app) {
        return name(app, NativeProfiles.kids(app));
    }
}

/*
 * Copies the profile config's screenSharing.enabled flag into preferences, so allowed() can read
 * it with only a Context; a missing object or flag stores, and reads, false.
 */
package com.selrivel.app;

import android.content.Context;

import org.json.JSONObject;

final class NativeSharePolicy {
    static void sync(MainActivity activity) {
        JSONObject screen = NativeProfiles.config(activity).optJSONObject("screenSharing");
        NativePreferences.store(activity).edit()
                .putBoolean("owner_screen_sharing", screen != null && screen.optBoolean("enabled", false))
                .apply();
    }

    static boolean allowed(Context context) {
        return NativePreferences.store(context).getBoolean("owner_screen_sharing", false);
    }
}

/*
 * Reads and writes customer background settings in NativePreferences under keys scoped to the
 * vault's account. The on/off flag is stored per account and reads as false when there is no
 * account. Galleries are cached as JSON arrays per account, mode and kind, and refresh removes all
 * four cached galleries of the current account while leaving the flag.
 */
package com.selrivel.app;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

final class CustomerBackgroundPreferences {
    static boolean enabled(MainActivity activity) {
        String account = activity.vault.account();
        return !account.isEmpty() && NativePreferences.store(activity)
                .getBoolean(CustomerBackgroundPolicy.preferenceKey(account), false);
    }

    static void set(MainActivity activity, boolean value) {
        String account = activity.vault.account();
        if (account.isEmpty()) return;
        NativePreferences.store(activity).edit()
                .putBoolean(CustomerBackgroundPolicy.preferenceKey(account), value).apply();
    }

    /**
     * Cached entries pass through add again, so they are normalized and capped; malformed JSON or
     * an invalid kind leaves what was collected so far, usually an empty list.
     */
    static List<String> gallery(MainActivity activity, String account, boolean kids, String kind) {
        List<String> values = new ArrayList<>();
        try {
            JSONArray cached = new JSONArray(NativePreferences.store(activity).getString(
                    CustomerBackgroundPolicy.galleryKey(account, kids, kind), "[]"));
            for (int i = 0; i < cached.length() && values.size() < CustomerBackgroundPolicy.MAX_IMAGES; i++)
                CustomerBackgroundPolicy.add(values, cached.optString(i));
        } catch (Exception ignored) {}
        return values;
    }

    /**
     * The images are stored as given, without filtering; galleryKey throws for kinds other than
     * movie and series.
     */
    static void save(MainActivity activity, String account, boolean kids, String kind, List<String> images) {
        NativePreferences.store(activity).edit()
                .putString(CustomerBackgroundPolicy.galleryKey(account, kids, kind), new JSONArray(images).toString())
                .apply();
    }

    static void refresh(MainActivity activity) {
        String account = activity.vault.account();
        if (account.isEmpty()) return;
        SharedPreferences.Editor editor = NativePreferences.store(activity).edit();
        // Clears every combination of full or kids mode with movie or series.
        for (boolean kids : new boolean[] { false, true })
            for (String kind : new String[] { "movie", "series" })
                editor.remove(CustomerBackgroundPolicy.galleryKey(account, kids, kind));
        editor.apply();
    }
}

/*
 * Saves the account's expiry time and builds a localized "expires" line for it. `save` turns the
 * user object's "exp" epoch seconds into milliseconds and stores them, with 0 meaning unknown.
 * `label` reads that value back and formats it in the app's current language.
 */
package com.selrivel.app;

import android.content.Context;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

final class SubscriptionExpiry {
    static void save(Context context, JSONObject user) {
        // A missing "exp" becomes null. `String.valueOf` turns that into "null", which fails to
        // parse, so the stored value is 0.
        long expiry = timestamp(user.opt("exp"));
        NativePreferences.store(context).edit()
                .putLong("subscription_expiry", expiry)
                .apply();
    }

    static long timestamp(Object epochSeconds) {
        try {
            // Only whole numbers parse, so "1.5" or an empty value gives 0. Zero or negative
            // seconds also give 0, which `label` shows as unavailable. For example, "60" becomes
            // 60000 ms.
            long seconds = Long.parseLong(String.valueOf(epochSeconds));
            // Upper bound keeps the conversion to milliseconds from overflowing.
            return seconds > 0 && seconds < 9_223_372_036_854_775L
                    ? seconds * 1_000L : 0L;
        } catch (NumberFormatException ignored) { return 0L; }
    }

    static String label(MainActivity activity) {
        long expiry = NativePreferences.store(activity)
                .getLong("subscription_expiry", 0L);
        // The three prefixes follow the Arabic, French, English order of `Strings.index()`.
        String prefix = new String[]{
                "انتهاء الاشتراك: ", "Fin de l'abonnement : ", "Subscription expires: "
        }[activity.strings.index()];
        String unavailable = new String[]{"غير متاح", "Indisponible", "Unavailable"}[
                activity.strings.index()];
        // The locale comes from the same index, so the month names and layout match the interface
        // language. A stored 0 skips formatting and shows the unavailable text instead.
        String date = expiry > 0 ? DateFormat.getDateInstance(
                DateFormat.MEDIUM, new Locale(new String[]{"ar", "fr", "en"}[activity.strings.index()]))
                .format(new Date(expiry)) : unavailable;
        return prefix + date;
    }
}

/*
 * Decides whether a brand announcement or an update dialog may be shown, and remembers in a
 * private preferences file which ones were already acknowledged. Announcements pass through
 * prepare, which records a key per activity in notices, then shown, which persists that key.
 * Update dialogs pass through updateAllowed and updateShown in the same way through pending.
 * Activity and dialog state is reached by reflection on field names, and failures are logged
 * rather than thrown. Release announcements and update payloads share the key form release_ plus a
 * hash of the normalised version, so either path's acknowledgement counts for both.
 */
package com.selrivel.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Announcement and update message acknowledgement memory. */
final class PrincePlayerMessages {
    private static final String PREFS = "prince_message_options";
    /**
     * Matches a leading update word in Arabic, English or French, an optional colon (ASCII or
     * full-width) and optional v, then a two- or three-part version such as 2.1 or 2.1.0; the
     * lookahead rejects a fourth part or trailing digit.
     */
    private static final Pattern RELEASE = Pattern.compile(
        "^(?:تحديث|update|mise\\s+à\\s+jour)\\s*[:：]?\\s*v?\\s*(\\d+(?:\\.\\d+){1,2})(?![\\d.])",
        Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private static final Pattern VERSION = Pattern.compile("^(\\d+(?:\\.\\d+)*)");
    /**
     * Weak keys let dialogs and activities be collected while an entry is still waiting; the
     * synchronized wrappers guard the shared maps across threads.
     */
    private static final Map<Object, String> pending = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Activity, String> notices = Collections.synchronizedMap(new WeakHashMap<>());

    private PrincePlayerMessages() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean stopped(Context context) {
        return prefs(context).getBoolean("stopped", false);
    }

    /**
     * Returns the result PrincePlayerTheme.commit reports for the write, so callers can tell when
     * the flag was not saved.
     */
    static boolean stop(Context context, boolean enabled) {
        return PrincePlayerTheme.commit(prefs(context), prefs(context).edit()
            .putBoolean("stopped", enabled));
    }

    /**
     * Looks only at fields declared on the object's own class, not inherited ones, and opens
     * private fields before reading.
     */
    private static Object get(Object source, String name) throws ReflectiveOperationException {
        Field field = source.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(source);
    }

    private static void set(Object source, String name, Object value)
        throws ReflectiveOperationException {
        Field field = source.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(source, value);
    }

    /**
     * Null becomes an empty string; the French phrase is removed in any case, with an optional
     * trailing full stop or exclamation mark, before trimming.
     */
    static String clean(String text) {
        return text == null ? "" : text.replaceAll(
            "(?iu)Vérifier les données si nécessaire[.!]?", "").trim();
    }

    private static String release(String message) {
        Matcher matcher = RELEASE.matcher(message);
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * Strips one leading v and keeps the leading dotted digits, then drops trailing zero parts but
     * never the first: "v1.2.0" gives "1.2", "01.0" gives "1", "0.0" gives "0". Text with no
     * leading digit gives "".
     */
    private static String version(String text) {
        Matcher match = VERSION.matcher((text == null ? "" : text.trim())
            .replaceFirst("^[vV]", ""));
        if (!match.find()) return "";
        String[] parts = match.group(1).split("\\.");
        int end = parts.length - 1;
        while (end > 0 && Integer.parseInt(parts[end]) == 0) end--;
        StringBuilder normalised = new StringBuilder();
        for (int i = 0; i <= end; i++) {
            if (i > 0) normalised.append('.');
            normalised.append(Integer.parseInt(parts[i]));
        }
        return normalised.toString();
    }

    /**
     * Missing parts count as zero, so "1.2" against "1.2.1" compares 0 with 1 at the third part
     * and returns a negative value.
     */
    private static int compare(String first, String second) {
        String[] one = version(first).split("\\.");
        String[] two = version(second).split("\\.");
        for (int i = 0; i < Math.max(one.length, two.length); i++) {
            int left = i < one.length ? Integer.parseInt(one[i]) : 0;
            int right = i < two.length ? Integer.parseInt(two[i]) : 0;
            if (left != right) return Integer.compare(left, right);
        }
        return 0;
    }

    /**
     * Produces 64 lowercase hex digits from the SHA-256 of the UTF-8 bytes; any failure becomes an
     * unchecked exception.
     */
    private static String hash(String text) {
        try {
            byte[] raw = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
            char[] digits = "0123456789abcdef".toCharArray();
            char[] hex = new char[raw.length * 2];
            for (int i = 0; i < raw.length; i++) {
                hex[i * 2] = digits[(raw[i] & 0xFF) >>> 4];
                hex[i * 2 + 1] = digits[raw[i] & 0x0F];
            }
            return new String(hex);
        } catch (Exception error) {
            throw new IllegalStateException("Message identity unavailable", error);
        }
    }

    /**
     * "Update: v2.1.0" yields "release_" plus the hash of "2.1", the same key updateAllowed builds
     * for version 2.1; other text is keyed by the hash of its full content.
     */
    static String noticeKey(String message) {
        String detected = release(message);
        return detected.isEmpty()
            ? "notice_" + hash(message)
            : "release_" + hash(version(detected));
    }

    private static boolean seen(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    /**
     * Skips the write when the key is already stored; a failed write is only logged, so the
     * message may appear again later.
     */
    private static void remember(Context context, String key) {
        if (!seen(context, key)
            && !PrincePlayerTheme.commit(prefs(context), prefs(context).edit()
                .putBoolean(key, true))) Log.w("PrinceMessages",
                "Could not persist message acknowledgement");
    }

    /**
     * True only when the message names a release and the installed version name parses to a number
     * not lower than it; an unparseable installed name keeps the message.
     */
    private static boolean obsolete(Activity app, String message) throws Exception {
        String release = release(message);
        if (release.isEmpty()) return false;
        String installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        return !version(installed).isEmpty() && compare(release, installed) <= 0;
    }

    private static String notice(Activity activity) throws Exception {
        JSONObject brand = (JSONObject) get(activity, "brand");
        return brand == null ? "" : clean(brand.optString("announcement"));
    }

    /**
     * Announcements apply only while the activity's signedIn field is Boolean.TRUE and its
     * playback field is null.
     */
    private static boolean eligible(Activity activity) throws Exception {
        return Boolean.TRUE.equals(get(activity, "signedIn")) && get(activity, "playback") == null;
    }

    /**
     * Clearing first means any early return or failure leaves no key for shown to persist.
     */
    static void prepare(Activity activity) {
        notices.remove(activity);
        try {
            if (!eligible(activity)) return;
            String message = notice(activity);
            // The literal text "null" is treated like an empty announcement.
            if (message.isEmpty() || "null".equals(message)) return;
            String key = noticeKey(message);
            // Messages that must not pop up are parked in the activity's pendingAnnouncement field
            // instead of being queued.
            if (stopped(activity) || obsolete(activity, message) || seen(activity, key)) {
                set(activity, "pendingAnnouncement", message);
                return;
            }
            if (message.equals(get(activity, "pendingAnnouncement"))) {
                set(activity, "pendingAnnouncement", "");
            }
            notices.put(activity, key);
        } catch (Exception error) {
            Log.w("PrinceMessages", "Announcement preparation contract unavailable");
        }
    }

    /**
     * Consumes the key left by prepare and re-checks every condition, persisting it only if the
     * same message is still current, still matches the key and now sits in pendingAnnouncement.
     */
    static void shown(Activity activity) {
        String key = notices.remove(activity);
        if (key == null) return;
        try {
            if (!eligible(activity) || stopped(activity)) return;
            String message = notice(activity);
            if (!message.isEmpty() && !"null".equals(message) && !obsolete(activity, message)
                && message.equals(get(activity, "pendingAnnouncement"))
                && key.equals(noticeKey(message))) remember(activity, key);
        } catch (Exception error) {
            Log.w("PrinceMessages", "Announcement acknowledgement contract unavailable");
        }
    }

    /**
     * Returns whether the update dialog may proceed; any failure returns true. A release whose
     * code is at or below the installed version code is refused even for manual checks; a seen
     * release is refused only for automatic ones.
     */
    static boolean updateAllowed(Object dialog, Object payload) {
        try {
            Activity app = (Activity) get(dialog, "val$a");
            boolean manual = Boolean.TRUE.equals(get(dialog, "val$manual"));
            pending.remove(dialog);
            // The stop flag silences automatic checks only; a manual check continues.
            if (!manual && stopped(app)) return false;
            if (!(payload instanceof JSONObject)) return true;
            JSONObject release = ((JSONObject) payload).optJSONObject("release");
            if (release == null) return true;
            int code = release.optInt("code", 0);
            PackageInfo current = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            String releaseVersion = version(release.optString("version"));
            // With no usable version the key falls back to the code, for example "code:21"; a
            // version of "2.1.0" gives the same key as "2.1".
            String key = "release_" + hash(releaseVersion.isEmpty() ? "code:" + code : releaseVersion);
            if (code > 0 && code <= current.getLongVersionCode()) return false;
            // Example: code 21 with installed code 20 on an automatic check is refused if release_
            // plus the hash of "2.1" was stored before.
            if (!manual && code > 0 && seen(app, key)) return false;
            pending.put(dialog, key);
            return true;
        } catch (Exception error) {
            Log.w("PrinceMessages", "Update message contract unavailable; native validation retained");
            return true;
        }
    }

    /**
     * Persists the key queued by updateAllowed for this dialog; no key means the last check
     * refused it or failed.
     */
    static void updateShown(Object dialog) {
        String key = pending.remove(dialog);
        if (key == null) return;
        try {
            remember((Activity) get(dialog, "val$a"), key);
        } catch (Exception error) {
            Log.w("PrinceMessages", "Update acknowledgement contract unavailable");
        }
    }

    /**
     * Adds a full-width toggle for the stop flag whose spoken description is taken from the
     * Arabic, French and English texts by language index.
     */
    static void settings(Activity activity, LinearLayout content) {
        Button stop = new Button(activity);
        stop.setAllCaps(false);
        stop.setFocusable(true);
        stop.setTag("prince-stop-message");
        stop.setText("Stop Message : " + (stopped(activity) ? "ON" : "OFF"));
        stop.setContentDescription("Stop Message. "
            + new String[]{
                "ON: إيقاف الرسائل التلقائية. OFF: عرض كل رسالة جديدة مرة واحدة. زر Update يبقى متاحًا.",
                "ON : arrêter les messages automatiques. OFF : chaque nouveau message une seule fois. Update reste disponible.",
                "ON: stop automatic messages. OFF: show each new message once. Manual Update remains available."
            }[PrincePlayerLanguage.index(activity)]);
        // On a failed save the label keeps its old state and the shared failure notice is shown.
        stop.setOnClickListener(view -> {
            if (!stop(activity, !stopped(activity))) PrincePlayerTheme.failed(activity);
            else stop.setText("Stop Message : " + (stopped(activity) ? "ON" : "OFF"));
        });
        content.addView(stop, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}

/*
 * Runs a periodic check on the main thread that invalidates a playlist owner's catalogue once a
 * configured number of minutes has passed since the last refresh for the signed-in account. resume
 * and pause keep at most one 60-second timer per owner in a weak map, and each timer calls tick.
 * tick reads the owner's fields reflectively, applies the brand's experience.mizajour settings and
 * compares the stored per-account timestamp. markRefresh and tick share that timestamp in the
 * prince-mizajour preferences under the key last:<account>.
 */
package com.selrivel.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONObject;

final class PrinceCatalogueAutoRefresh {
    /**
     * Delay between checks in milliseconds; it sets how often the refresh age is tested, not the
     * refresh interval itself, which comes from the brand settings in minutes.
     */
    private static final long CHECK = 60_000L;
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Maps each playlists owner to its current timer task; weak keys let an owner that is no
     * longer referenced drop out, and access is synchronized because resume, pause and the running
     * tasks share it.
     */
    private static final Map<Object, Runnable> timers = new WeakHashMap<>();

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static Object call(Object owner, String name) throws Exception {
        Method method = owner.getClass().getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(owner);
    }

    private static SharedPreferences preferences(Object catalogue) throws Exception {
        Object vault = field(catalogue, "vault");
        Context context = (Context) field(vault, "context");
        return context.getSharedPreferences("prince-mizajour", Context.MODE_PRIVATE);
    }

    private static String account(Object catalogue) throws Exception {
        return (String) call(field(catalogue, "vault"), "account");
    }

    /**
     * Stamps the current wall-clock time for the catalogue's account so tick measures the next
     * interval from now; a blank account stores nothing, and any reflective or cast failure is
     * only logged.
     */
    public static void markRefresh(Object catalogue) {
        try {
            String account = account(catalogue);
            if (!account.isEmpty()) {
                preferences(catalogue).edit()
                        .putLong("last:" + account, System.currentTimeMillis())
                        .apply();
            }
        } catch (Exception error) {
            Log.w("PrinceMizajour", "Refresh time unavailable");
        }
    }

    public static void resume(Object playlists) {
        // Cancels any earlier timer first, so repeated resume calls leave one active task per
        // owner.
        pause(playlists);
        // The task holds the owner only weakly, so a posted callback does not keep it alive; once
        // the owner is collected the task stops without rescheduling.
        WeakReference<Object> owner = new WeakReference<>(playlists);

        // One-element array lets the anonymous task compare against its own reference, which can
        // only be assigned after construction.
        final Runnable[] slot = new Runnable[1];
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Object target = owner.get();
                if (target == null) return;
                synchronized (timers) {
                    // A task that is no longer the registered one for this owner, because pause
                    // removed it or a later resume replaced it, exits without ticking or
                    // rescheduling.
                    if (timers.get(target) != slot[0]) return;
                }
                tick(target, System.currentTimeMillis());
                // Reschedules itself whatever tick returned, so the check repeats every minute
                // until pause or a newer resume.
                main.postDelayed(this, CHECK);
            }
        };

        slot[0] = task;
        synchronized (timers) { timers.put(playlists, task); }
        main.postDelayed(task, CHECK);
    }

    public static void pause(Object playlists) {
        Runnable task;
        synchronized (timers) { task = timers.remove(playlists); }
        if (task != null) main.removeCallbacks(task);
    }

    /**
     * Returns true only when it has invalidated the catalogue; it returns false when the owner is
     * in the background, signed out or playing, when the feature is off or misconfigured, when the
     * interval has not elapsed, when a load is running, or when any reflective step throws.
     */
    static boolean tick(Object playlists, long now) {
        try {
            if (!Boolean.TRUE.equals(field(playlists, "foreground"))
                    || !Boolean.TRUE.equals(field(playlists, "signedIn"))
                    || field(playlists, "playback") != null) {
                return false;
            }

            JSONObject brand = (JSONObject) field(playlists, "brand");
            JSONObject experience = brand == null ? null : brand.optJSONObject("experience");
            JSONObject mizajour = experience == null ? null : experience.optJSONObject("mizajour");
            if (mizajour == null || !mizajour.optBoolean("enabled", false)) return false;

            // Interval defaults to 60 minutes; values outside 15 to 43200 minutes disable the
            // refresh for this tick rather than being clamped.
            int interval = mizajour.optInt("intervalMinutes", 60);
            if (interval < 15 || interval > 43200) return false;

            Object catalogue = field(field(playlists, "api"), "catalogue");
            String account = account(catalogue);
            if (account.isEmpty()) return false;

            SharedPreferences preferences = preferences(catalogue);
            String key = "last:" + account;
            long last = preferences.getLong(key, 0L);
            // No stored time, or a stored time later than now such as after a clock change, only
            // resets the baseline to now, so that check never refreshes.
            if (last <= 0L || now < last) {
                preferences.edit().putLong(key, now).apply();
                return false;
            }
            // The long multiplier keeps the product from overflowing int: 43200 minutes is
            // 2,592,000,000 ms. With 60 minutes, last at 1,000,000 and now at 3,500,000, the gap
            // 2,500,000 is below 3,600,000, so nothing happens yet.
            if (now - last < interval * 60_000L) return false;

            Set<?> warming = (Set<?>) field(catalogue, "warming");
            String scope = (String) call(catalogue, "scope");
            // Skip while a load for the current scope is still running.
            synchronized (warming) {
                for (Object entry : warming) {
                    // Matches by prefix, so any warming entry whose text begins with the scope
                    // string blocks the refresh.
                    if (entry.toString().startsWith(scope)) return false;
                }
            }

            call(catalogue, "invalidate");
            // The timestamp is written only after invalidate returns; if invalidate throws, the
            // catch skips it and the next minute's tick tries again.
            preferences.edit().putLong(key, now).apply();
            return true;
        } catch (Exception error) {
            Log.w("PrinceMizajour", "Automatic refresh deferred");
            return false;
        }
    }
}

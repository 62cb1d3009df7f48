/*
 * Keeps one JSON snapshot of the latest playback state for a single stream and activity, and adds
 * it to an outgoing request body. begin records the stream and activity weakly and emits
 * "starting". ready, error and cancel emit only when called with that same stream, moving the
 * state to playing, error or idle. attach copies the snapshot into the body's device object along
 * with the app version name, but the snapshot goes in only when the activity is the one given to
 * begin. Every entry point synchronizes on the class, so emit and the shared sequence counter are
 * reached by one thread at a time.
 */
package com.selrivel.app;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

final class PrincePlayerDiagnostics {
    /**
     * Weak references let the recorded stream and activity be collected even while they are still
     * the latest ones recorded.
     */
    private static WeakReference<Object> screen = new WeakReference<>(null);
    private static WeakReference<Activity> app = new WeakReference<>(null);
    private static JSONObject snapshot;
    /**
     * The session prefix comes from boot-relative time and is followed by the sequence counter,
     * giving ids such as prefix-1, prefix-2, and so on.
     */
    private static final String SESSION = Long.toHexString(SystemClock.elapsedRealtimeNanos());
    private static int sequence;

    private PrincePlayerDiagnostics() {}

    static synchronized void begin(Object stream, Object activity) {
        if (!(activity instanceof Activity)) return;
        screen = new WeakReference<>(stream);
        app = new WeakReference<>((Activity) activity);
        emit("starting", null, "none");
    }

    static synchronized void ready(Object stream, long startupMs) {
        // Startup time is clamped to 0..120000 ms; for example, -5 becomes 0 and 200000 becomes
        // 120000.
        if (screen.get() == stream) emit("playing", Math.min(120000L, Math.max(0L, startupMs)), "none");
    }

    static synchronized void error(Object stream, String error) {
        if (screen.get() != stream) return;
        // Only these three error codes are recorded; any other string leaves the snapshot
        // unchanged.
        if (!"startup_timeout".equals(error) && !"window_timeout".equals(error)
                && !"playback_error".equals(error)) return;
        emit("error", null, error);
    }

    static synchronized void cancel(Object stream) {
        // Cancel does nothing before the first snapshot exists and leaves an error or idle state
        // in place, so a later cancel cannot hide an error.
        if (screen.get() != stream || snapshot == null || "error".equals(
                snapshot.optString("state")) || "idle".equals(snapshot.optString("state"))) return;
        emit("idle", null, "none");
    }

    private static void emit(String state, Long startup, String error) {
        try {
            JSONObject value = new JSONObject();
            // The pre-increment makes the first event id end in -1.
            value.put("eventId", SESSION + "-" + Integer.toHexString(++sequence));
            value.put("player", "vlc");
            value.put("state", state);
            value.put("startupMs", startup == null ? JSONObject.NULL : startup);
            value.put("error", error);
            // The snapshot is replaced only after every put succeeds, so a failure keeps the
            // previous snapshot.
            snapshot = value;
        } catch (Exception ignored) {
            Log.w("PrincePlayer", "Playback diagnostics snapshot unavailable");
        }
    }

    public static synchronized void attach(Object activity, JSONObject body) {
        if (!(activity instanceof Activity) || body == null) return;
        JSONObject device = body.optJSONObject("device");
        if (device == null) return;
        Activity currentActivity = (Activity) activity;
        try {
            String version = currentActivity.getPackageManager().getPackageInfo(currentActivity.getPackageName(), 0).versionName;
            if (version != null && !version.isEmpty()) device.put("version", version);
            // The snapshot is copied by parsing its string form, so later edits to the body do not
            // reach the stored snapshot.
            if (app.get() == currentActivity && snapshot != null)
                device.put("health", new JSONObject(snapshot.toString()));
        } catch (Exception ignored) {
            Log.w("PrincePlayer", "Playback diagnostics attachment unavailable");
        }
    }
}

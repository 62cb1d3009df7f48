/*
 * Supervises VLC startup for live screens; any other kind of screen gets play invoked at once with
 * no supervision. For live screens, play cancels any earlier supervisor, stores a new Startup in a
 * tag on the video view and runs it on the main looper. Startup waits for the view to be laid out,
 * calls play, then polls every 750 ms until one of three things happens: event reports a video
 * output, an audio-only stream is seen running, or a deadline passes. The STATE tag is the state
 * shared by play, event and cancel. The RETRIED tag records that the one automatic restart has
 * been spent, so a second timeout shows a playback error instead. Every access to the screen and
 * the player goes through reflection by member name.
 */
package com.selrivel.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Method;

final class PrincePlayerVlcStartup {
    private static final int STATE = 0x7ef00071;
    private static final int RETRIED = 0x7ef00072;

    private PrincePlayerVlcStartup() {
    }

    public static void play(Object screen, Object vlc) {
        // Only screens whose kind field equals "live" are supervised; any other value, including
        // null, plays immediately.
        if (!"live".equals(get(screen, "kind"))) {
            call(vlc, "play");
            return;
        }
        Object view = get(screen, "video");
        if (!(view instanceof View)) throw new IllegalStateException("VLC startup view unavailable");
        View video = (View) view;
        // Cancelling first finishes any Startup still tagged on this view, so its queued callbacks
        // are removed before the new one takes the tag.
        cancel(screen);
        Startup startup = new Startup(screen, vlc, video);
        PrincePlayerDiagnostics.begin(screen, get(screen, "app"));
        video.setTag(STATE, startup);
        // The first step runs synchronously on the caller's thread; every later step is posted to
        // the Startup's main-looper handler.
        startup.run();
    }

    /**
     * Events are ignored unless the tagged Startup has the same player instance and callback
     * generation and still passes current(), so late events from a replaced player cannot finish a
     * newer startup.
     */
    public static void event(Object screen, Object vlc, int callbackGeneration, Object event) {
        Object view = get(screen, "video");
        if (!(view instanceof View)) return;
        Object state = ((View) view).getTag(STATE);
        if (!(state instanceof Startup) || ((Startup) state).vlc != vlc
                || ((Startup) state).generation != callbackGeneration || !((Startup) state).current()) return;
        Object type = get(event, "type");
        // 0x0112: video output event
        if (!(type instanceof Number) || ((Number) type).intValue() != 0x0112) return;
        Object count = call(event, "getVoutCount");
        // A non-numeric or zero vout count means no video surface yet, so polling in run
        // continues.
        if (!(count instanceof Number) || ((Number) count).intValue() <= 0) return;
        PrincePlayerDiagnostics.ready(screen, SystemClock.elapsedRealtime() - ((Startup) state).created);
        ((View) view).setTag(RETRIED, null);
        ((Startup) state).finish();
    }

    /**
     * With no Startup tagged on the view, only the diagnostics cancel takes effect.
     */
    public static void cancel(Object screen) {
        PrincePlayerDiagnostics.cancel(screen);
        Object view = get(screen, "video");
        if (!(view instanceof View)) return;
        Object state = ((View) view).getTag(STATE);
        if (state instanceof Startup) ((Startup) state).finish();
    }

    static Object get(Object target, String name) {
        return PrincePlayerIntro.get(target, name);
    }

    /**
     * Walks the runtime class and then each superclass, invoking the first declared method whose
     * name and parameter count match; argument types are not compared. A
     * ReflectiveOperationException, which includes an exception thrown inside the invoked method,
     * becomes an IllegalStateException naming the method.
     */
    static Object call(Object target, String name, Object... values) {
        if (target == null) throw new IllegalStateException("VLC startup target unavailable");
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (!method.getName().equals(name)
                        || method.getParameterTypes().length != values.length) continue;
                try {
                    method.setAccessible(true);
                    return method.invoke(target, values);
                } catch (ReflectiveOperationException ignored) {
                    throw new IllegalStateException("VLC startup contract: " + name);
                }
            }
        }
        throw new IllegalStateException("VLC startup method unavailable: " + name);
    }

    private static final class Startup implements Runnable {
        final Handler handler = new Handler(Looper.getMainLooper());
        final Object screen;
        final Object vlc;
        final View video;
        final int generation;
        /**
         * Baseline for the 2000 ms layout wait and for the readiness time reported to diagnostics.
         */
        final long created = SystemClock.elapsedRealtime();
        /**
         * Zero until play has been issued, so zero marks the layout-waiting phase of run.
         */
        long started;
        boolean done;

        Startup(Object screen, Object vlc, View video) {
            this.screen = screen;
            this.vlc = vlc;
            this.video = video;
            Object value = get(screen, "generation");
            // Falls back to -1 when the screen's generation is absent or not a Number.
            this.generation = value instanceof Number ? ((Number) value).intValue() : -1;
        }

        /**
         * Every condition must hold: not finished, activity present and not finishing, screen
         * neither closed nor suspended, the same player object and generation still on the screen,
         * and the activity's isCurrent accepting the screen root.
         */
        boolean current() {
            Object activity = get(screen, "app");
            return !done && activity instanceof Activity && !((Activity) activity).isFinishing()
                    && !Boolean.TRUE.equals(get(screen, "closed"))
                    && !Boolean.TRUE.equals(get(screen, "suspended"))
                    && vlc == get(screen, "player")
                    && Integer.valueOf(generation).equals(get(screen, "generation"))
                    && Boolean.TRUE.equals(call(activity, "isCurrent", get(screen, "root")));
        }

        void finish() {
            done = true;
            handler.removeCallbacks(this);
            // Clears the tag only if it still points at this instance, so finishing an older
            // startup never detaches a newer one.
            if (video.getTag(STATE) == this) video.setTag(STATE, null);
        }

        public void run() {
            try {
                if (!current()) {
                    finish();
                    return;
                }
                long now = SystemClock.elapsedRealtime();
                if (started == 0L) {
                    // The view is re-checked every 50 ms. A view that gets its size at 1.9 s still
                    // starts; one still unattached or zero-sized at 2.0 s produces window_timeout
                    // and the error screen.
                    if (!video.isAttachedToWindow() || video.getWidth() <= 0 || video.getHeight() <= 0) {
                        if (now - created < 2000L) handler.postDelayed(this, 50L);
                        else {
                            PrincePlayerDiagnostics.error(screen, "window_timeout");
                            finish();
                            call(screen, "showError", "PLAYBACK");
                        }
                        return;
                    }
                    started = now;
                    call(vlc, "play");
                    // The done check avoids reposting when play has already led to finish during
                    // the call.
                    if (!done) handler.postDelayed(this, 750L);
                    return;
                }
                // Once playback has been requested, a false playing flag on the screen ends
                // supervision without reporting an error.
                if (!Boolean.TRUE.equals(get(screen, "playing"))) {
                    finish();
                    return;
                }
                // A position above zero with no video tracks but at least one audio track is
                // treated as a successful start, since no vout event would come.
                Object time = call(vlc, "getTime");
                if (time instanceof Number && ((Number) time).longValue() > 0L) {
                    Object videoTracks = call(vlc, "getVideoTracksCount");
                    Object audioTracks = call(vlc, "getAudioTracksCount");
                    // An audio-only stream that is already playing counts as started.
                    if (videoTracks instanceof Number && audioTracks instanceof Number
                            && ((Number) videoTracks).intValue() == 0
                            && ((Number) audioTracks).intValue() > 0) {
                        PrincePlayerDiagnostics.ready(screen, now - created);
                        video.setTag(RETRIED, null);
                        finish();
                        return;
                    }
                }
                SharedPreferences preferences = ((Activity) get(screen, "app"))
                        .getSharedPreferences("tv-settings", Activity.MODE_PRIVATE);
                int cache = PrincePlayerVlcOptions.cacheMs(
                        preferences.getString("playback_tuning", "balanced"), true);
                // The deadline counts from started and is max(6500, cache + 3000) ms. For example,
                // a cache of 2000 gives 6500 ms and a cache of 5000 gives 8000 ms, with the cache
                // taken from the saved tuning or "balanced" by default.
                if (now - started < Math.max(6500, cache + 3000)) handler.postDelayed(this, 750L);
                else {
                    // The flag is read before anything else, so the first timeout restarts once
                    // through screen.start(0L, true) and the next one shows the error.
                    boolean alreadyRetried = Boolean.TRUE.equals(video.getTag(RETRIED));
                    PrincePlayerDiagnostics.error(screen, "startup_timeout");
                    finish();
                    if (!alreadyRetried) {
                        video.setTag(RETRIED, Boolean.TRUE);
                        Log.i("PrincePlayer", "VLC cold start: one same-player recovery");
                        call(screen, "start", 0L, true);
                    } else call(screen, "showError", "PLAYBACK");
                }
            } catch (RuntimeException error) {
                // Any runtime failure in a step, including a reflective contract failure from
                // call, ends supervision with the playback error screen.
                PrincePlayerDiagnostics.error(screen, "playback_error");
                finish();
                Log.e("PrincePlayer", "VLC startup recovery unavailable: "
                        + error.getClass().getSimpleName());
                call(screen, "showError", "PLAYBACK");
            }
        }
    }
}

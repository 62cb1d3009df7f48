/*
 * Runs a repeating liveness check on the main thread and reports failure once. start schedules a
 * check ten seconds later. Each check pings the probe and arms a fifteen-second timeout. A success
 * answer cancels that timeout and schedules the next check; the timeout, or an exception from the
 * probe, stops the watchdog and runs the failure callback. A generation counter, bumped by every
 * check and every stop, marks callbacks from earlier rounds as stale so they do nothing.
 */
package com.selrivel.app;

import android.os.Handler;
import android.os.Looper;

final class PrinceTvLiteWatchdog {
    private static final long INTERVAL_MS = 10000L;
    private static final long DEADLINE_MS = 15000L;

    interface Probe {
        void ping(Runnable success);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Probe probe;
    private final Runnable failed;
    private final Runnable tick = this::check;
    private boolean running;
    private int generation;
    private Runnable pendingTimeout;

    PrinceTvLiteWatchdog(Probe probe, Runnable failed) {
        this.probe = probe;
        this.failed = failed;
    }

    void start() {
        // Calling stop first cancels any pending tick or timeout, so calling start twice never
        // leaves two loops running.
        stop();
        running = true;
        handler.postDelayed(tick, INTERVAL_MS);
    }

    void stop() {
        running = false;
        // Bumping the generation invalidates callbacks already handed to the probe. If round 3 is
        // in flight and stop moves the counter to 4, a late success for round 3 fails its
        // generation check and is ignored.
        generation++;
        handler.removeCallbacks(tick);
        if (pendingTimeout != null) handler.removeCallbacks(pendingTimeout);
        pendingTimeout = null;
    }

    private void check() {
        if (!running) return;
        int expected = ++generation;
        // Fails the session unless the probe answers before the deadline.
        Runnable timeout = () -> {
            if (!running || generation != expected) return;
            stop();
            failed.run();
        };
        pendingTimeout = timeout;
        handler.postDelayed(timeout, DEADLINE_MS);
        try {
            probe.ping(() -> {
                // Besides the round check, pendingTimeout must still be this round's timeout. Only
                // then is the next tick scheduled, so one success restarts the loop at most once.
                if (!running || generation != expected || pendingTimeout != timeout) return;
                handler.removeCallbacks(timeout);
                pendingTimeout = null;
                handler.postDelayed(tick, INTERVAL_MS);
            });
        } catch (RuntimeException ignored) {
            // A probe that throws counts as an immediate missed deadline. The timeout's own checks
            // still apply.
            timeout.run();
        }
    }
}

/*
 * Runs an action after a backoff delay from LiveReconnectPolicy, with at most one run pending, and
 * only while the owner view has window focus and close has not been called.
 */
package com.selrivel.app;

import android.os.SystemClock;
import android.view.View;

final class LiveReconnect {
    private final View owner;
    private final LiveReconnectPolicy policy = new LiveReconnectPolicy();
    private final Runnable task;
    private boolean pending, closed;

    LiveReconnect(View owner, Runnable action) {
        this.owner = owner;
        task = () -> {
            pending = false;
            // Focus is checked again at run time because it may be lost during the delay.
            if (!closed && owner.hasWindowFocus()) action.run();
        };
    }
    boolean schedule() {
        if (closed || !owner.hasWindowFocus()) return false;
        // An already pending run returns true without consulting the policy, so no attempt is
        // spent.
        if (pending) return true;
        long delay = policy.delay(SystemClock.elapsedRealtime());
        // A negative delay means the policy's attempts are used up.
        if (delay < 0L) return false;
        pending = true; owner.postDelayed(task, delay); return true;
    }
    void close() { closed = true; pending = false; owner.removeCallbacks(task); }
}

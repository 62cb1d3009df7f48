/*
 * Reloads a view's content once a minute while the view stays attached. A main-thread Handler
 * reposts this Runnable every 60 s, and load runs only when the view's window has focus, so a
 * covering dialog skips reloads without stopping the timer. Attaching restarts the countdown and
 * detaching cancels it.
 */
package com.selrivel.app;

import android.os.Handler;
import android.os.Looper;

final class MatchRefresh implements android.view.View.OnAttachStateChangeListener, Runnable {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final android.view.View view;
    private final Runnable load;

    MatchRefresh(final android.view.View view, final Runnable load) {
        this.view = view;
        this.load = load;
        view.addOnAttachStateChangeListener(this);
        if (view.isAttachedToWindow()) handler.postDelayed(this, 60_000L);
    }

    @Override public void run() {
        if (!view.isAttachedToWindow()) return;
        // An unfocused tick still reschedules, so reloads resume on the next minute after focus
        // returns.
        if (view.hasWindowFocus()) load.run();
        handler.postDelayed(this, 60_000L);
    }

    @Override public void onViewAttachedToWindow(final android.view.View attachedView) {
        // Removing first leaves one pending post even if attach fires after the constructor
        // already scheduled one.
        handler.removeCallbacks(this);
        handler.postDelayed(this, 60_000L);
    }

    @Override public void onViewDetachedFromWindow(final android.view.View detachedView) {
        handler.removeCallbacks(this);
    }
}

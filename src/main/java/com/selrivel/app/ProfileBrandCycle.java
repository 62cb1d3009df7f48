/*
 * Switches a title view between an identity text and a hint text on a fixed cycle, using a
 * separate pixel text size for each. Timing restarts each time the view is attached and stops when
 * it is detached. ProfileSwitchText decides from the elapsed time which text is due, and each
 * update schedules the next one at the next period boundary.
 */
package com.selrivel.app;

import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

final class ProfileBrandCycle implements View.OnAttachStateChangeListener {
    private final TextView title;
    private final String identity;
    private final String hint;
    private final float identitySize;
    private final float hintSize;
    private final Runnable tick = this::update;
    private long started;

    ProfileBrandCycle(TextView title, String identity, String hint,
            float identitySize, float hintSize) {
        this.title = title;
        this.identity = identity;
        this.hint = hint;
        this.identitySize = identitySize;
        this.hintSize = hintSize;
        title.addOnAttachStateChangeListener(this);
        // A view that is already attached gets no attach callback, so the cycle starts here by
        // hand.
        if (title.isAttachedToWindow()) {
            onViewAttachedToWindow(title);
        }
    }

    private void update() {
        if (!title.isAttachedToWindow()) {
            return;
        }
        long elapsed = SystemClock.uptimeMillis() - started;
        boolean helpVisible = ProfileSwitchText.showHint(elapsed);
        title.setText(helpVisible ? hint : identity);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                helpVisible ? hintSize : identitySize);
        // Removing before posting keeps exactly one tick pending, even when update runs from the
        // attach callback while an earlier tick is still queued.
        title.removeCallbacks(tick);
        // The delay targets the next boundary. At elapsed 8500 with a 7000 ms period, the delay is
        // 7000 - 1500 = 5500, so the next switch comes at 14000.
        title.postDelayed(tick,
                ProfileSwitchText.PERIOD_MS - elapsed % ProfileSwitchText.PERIOD_MS);
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        started = SystemClock.uptimeMillis();
        update();
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        title.removeCallbacks(tick);
    }
}

/*
 * Keeps a view blinking while it is attached to a window. It fades fully out and back in on an
 * endless loop, starting on attach, or at once if already attached. The loop is cleared on detach.
 */
package com.selrivel.app;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

final class MatchLiveBlink implements android.view.View.OnAttachStateChangeListener {
    private final android.view.View label;
    MatchLiveBlink(final android.view.View label) {
        this.label = label;
        label.addOnAttachStateChangeListener(this);
        if (label.isAttachedToWindow()) start();
    }

    private void start() {
        AlphaAnimation animation = new AlphaAnimation(1f, 0f);
        // 600 ms each way, so one out-and-back cycle takes 1.2 s.
        animation.setDuration(600);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        label.startAnimation(animation);
    }

    @Override public void onViewAttachedToWindow(final android.view.View view) { start(); }
    @Override public void onViewDetachedFromWindow(final android.view.View view) { label.clearAnimation(); }
}

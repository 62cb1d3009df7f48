/*
 * Runs an endless one-second fade-out and fade-in on a view while it is attached to a window. The
 * animation restarts on each attach and is cleared on detach.
 */
package com.selrivel.app;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/// Keeps the branding blink tied to the lifetime of the title view.
final class BrandNameBlink implements View.OnAttachStateChangeListener {
    private final View name;

    BrandNameBlink(View name) {
        this.name = name;
        name.addOnAttachStateChangeListener(this);
        // The listener fires only on later attaches, so a view that is already attached is started
        // here.
        if (name.isAttachedToWindow()) start();
    }

    private void start() {
        AlphaAnimation blink = new AlphaAnimation(1f, 0f);
        blink.setDuration(1_000);
        // REVERSE with INFINITE repeats makes each cycle fade back in instead of jumping to full
        // opacity.
        blink.setRepeatMode(Animation.REVERSE);
        blink.setRepeatCount(Animation.INFINITE);
        name.startAnimation(blink);
    }

    @Override public void onViewAttachedToWindow(View ignored) { start(); }

    @Override public void onViewDetachedFromWindow(View ignored) { name.clearAnimation(); }
}

/*
 * Forces every GradientDrawable reachable from a bound view's background to a stored corner
 * radius, and applies it again whenever focus moves. bind stores the radius as a view tag and
 * shapes the background at once. On attach it installs one focus listener per root view, marked by
 * a second tag. Each focus change posts a walk from the old and new focused views up through their
 * parents, reshaping any ancestor that carries a radius tag. shape recurses through selector,
 * layer, inset and other container drawables, calling mutate before changing each one.
 */
package com.selrivel.app;

import android.graphics.drawable.AnimatedStateListDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewTreeObserver;

final class PrincePlayerCorners {
    /**
     * RADIUS holds the Float radius of a bound view; BOUND marks root views that already carry the
     * focus listener.
     */
    private static final int RADIUS = 2129657864;
    private static final int BOUND = 2129657865;

    static void bind(View view, float radius) {
        // The attach listener is added only on the first bind, so binding again just updates the
        // radius and reshapes without stacking listeners.
        boolean first = view.getTag(RADIUS) == null;
        view.setTag(RADIUS, radius);
        morph(view);
        // Each attach runs observe on the current root and reshapes the background again.
        if (first) view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View attached) {
                observe(attached.getRootView());
                morph(attached);
            }
            public void onViewDetachedFromWindow(View detached) {}
        });
        // A view that is already attached gets no attach callback for that attach, so the root is
        // observed directly here.
        if (view.isAttachedToWindow()) observe(view.getRootView());
    }

    private static void observe(View root) {
        // The BOUND flag keeps one focus listener per root, however many bound views share that
        // root.
        if (Boolean.TRUE.equals(root.getTag(BOUND))) return;
        root.setTag(BOUND, Boolean.TRUE);
        root.getViewTreeObserver().addOnGlobalFocusChangeListener(new ViewTreeObserver.OnGlobalFocusChangeListener() {
            public void onGlobalFocusChanged(View oldFocus, View focus) {
                // Both walks are posted to the views' message queues, so they run after this
                // focus-change callback returns rather than inside it.
                if (oldFocus != null) oldFocus.post(() -> ancestors(oldFocus));
                if (focus != null) focus.post(() -> ancestors(focus));
            }
        });
    }

    /**
     * Climbs from a view to the top of its hierarchy; morph skips ancestors without a radius tag,
     * so only bound views change.
     */
    private static void ancestors(View view) {
        while (view != null) {
            morph(view);
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
    }

    private static void morph(View view) {
        Object saved = view.getTag(RADIUS);
        // The instanceof check also rejects a missing tag, because null is not a Float.
        if (saved instanceof Float) shape(view.getBackground(), (Float) saved, 0);
    }

    private static void shape(Drawable drawable, float radius, int depth) {
        // The depth cap of 8 bounds recursion through nested container drawables.
        if (drawable == null || depth > 8) return;
        Drawable drawableValue = drawable.mutate();
        if (drawableValue instanceof GradientDrawable) {
            GradientDrawable gradient = (GradientDrawable) drawableValue;
            // The setter is skipped when the radius already matches.
            if (gradient.getCornerRadius() != radius) gradient.setCornerRadius(radius);
        } else if (drawableValue instanceof StateListDrawable && !(drawableValue instanceof AnimatedStateListDrawable)) {
            // The view's real state is copied before the loop overwrites it with trial
            // combinations.
            int[] saved = drawableValue.getState().clone();
            // Visit the child selected for each common state combination,
            // then restore the selector's original state.
            for (int[] item : new int[][]{new int[0], {android.R.attr.state_enabled}, {android.R.attr.state_enabled, android.R.attr.state_focused}, {android.R.attr.state_enabled, android.R.attr.state_pressed}, {android.R.attr.state_enabled, android.R.attr.state_selected}, {android.R.attr.state_enabled, android.R.attr.state_focused, android.R.attr.state_selected}, {android.R.attr.state_enabled, android.R.attr.state_pressed, android.R.attr.state_selected}}) {
                drawableValue.setState(item);
                shape(drawableValue.getCurrent(), radius, depth + 1);
            }
            // Without this restore, the selector would keep showing the child for the last
            // combination tried (enabled, pressed, selected).
            drawableValue.setState(saved);
        } else if (drawableValue instanceof LayerDrawable) {
            LayerDrawable layers = (LayerDrawable) drawableValue;
            for (int index = 0; index < layers.getNumberOfLayers(); index++)
                shape(layers.getDrawable(index), radius, depth + 1);
        } else if (drawableValue instanceof InsetDrawable) {
            shape(((InsetDrawable) drawableValue).getDrawable(), radius, depth + 1);
        } else if (drawableValue.getCurrent() != drawableValue) {
            shape(drawableValue.getCurrent(), radius, depth + 1);
        }
    }
}

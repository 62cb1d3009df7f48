/*
 * Makes a screen's row of controls reachable by directional focus, reading the screen's fields by
 * reflection. `attach` only acts on a root view of one exact class and passes that view's
 * enclosing instance to `bind`. `bind` then does four things. It makes the root focusable only as
 * a fallback and keeps the video view out of focus. It links each control to its left and right
 * neighbours, honouring RTL layout. It records every focused control back into the host's
 * `lastControl` field. Finally, once the root is attached, it requests focus on the remembered
 * control or the first one. View tags under the keys `CONTROL` and `BOUND` carry state between
 * repeated `bind` calls.
 */
package com.selrivel.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;

final class PrincePlayerRelaxControls {
    private static final int CONTROL = 2129658426;
    private static final int BOUND = 2129658425;

    private PrincePlayerRelaxControls() {
    }

    /**
     * Uses `getDeclaredField`, so only fields declared on the target's own class are found, not
     * inherited ones. Any reflective failure becomes an `IllegalStateException` naming the field,
     * so a renamed field fails loudly instead of being skipped.
     */
    static Object get(Object target, String name) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("RELX contract: " + name, exception);
        }
    }

    static void attach(View root) {
        // Any other root class returns silently. `this$0` is the Java field holding an inner
        // class's enclosing instance, which becomes the host.
        if (!root.getClass().getName().equals("com.selrivel.app.RelaxScreen$1")) return;
        bind(get(root, "this$0"));
    }

    static void bind(Object host) {
        View root = (View) get(host, "root");
        View panel = (View) get(host, "panel");
        LinearLayout row = (LinearLayout) get(host, "controls");
        // If any of the three views is still null, nothing is changed, and a later call can bind
        // once they exist.
        if (root == null || panel == null || row == null) return;

        // With `FOCUS_AFTER_DESCENDANTS`, the root takes focus only when no descendant accepts it.
        root.setFocusable(true);
        root.setFocusableInTouchMode(true);
        panel.setFocusable(false);
        row.setFocusable(false);
        if (root instanceof ViewGroup) {
            ((ViewGroup) root).setDescendantFocusability(
                    ViewGroup.FOCUS_AFTER_DESCENDANTS);
        }
        // Blocking the video view and all its descendants keeps directional keys from landing
        // inside the player surface.
        View video = (View) get(host, "videoView");
        if (video != null) {
            video.setFocusable(false);
            video.setFocusableInTouchMode(false);
            if (video instanceof ViewGroup) {
                ((ViewGroup) video).setDescendantFocusability(
                        ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            }
        }
        panel.bringToFront();
        row.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // The preferred control is matched by its text, not by identity, so a different child with
        // the same label counts as a match. If several children share that label, the last one
        // wins.
        View preferred = (View) get(host, "lastControl");
        boolean rtl = row.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        View match = null;
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            child.setFocusable(true);
            child.setFocusableInTouchMode(true);
            // Next-focus links refer to ids, so each child needs a unique id before the second
            // loop runs.
            if (child.getId() == View.NO_ID) {
                child.setId(View.generateViewId());
            }
            if (preferred instanceof TextView && child instanceof TextView
                    && ((TextView) preferred).getText().toString()
                    .equals(((TextView) child).getText().toString())) {
                match = child;
            }
            // The `CONTROL` tag stops the focus listener from being wrapped again when `bind` runs
            // a second time; any listener already set is still called first.
            if (!Boolean.TRUE.equals(child.getTag(CONTROL))) {
                child.setTag(CONTROL, Boolean.TRUE);
                View.OnFocusChangeListener original = child.getOnFocusChangeListener();
                child.setOnFocusChangeListener((view, focused) -> {
                    if (original != null) original.onFocusChange(view, focused);
                    if (focused) {
                        try {
                            Field field = host.getClass()
                                    .getDeclaredField("lastControl");
                            field.setAccessible(true);
                            // The view stored here is what the next `bind` reads back as
                            // `preferred`.
                            field.set(host, view);
                        } catch (ReflectiveOperationException exception) {
                            throw new IllegalStateException("RELX focus contract", exception);
                        }
                    }
                });
            }
        }
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            // Neighbours are clamped at both ends, so focus stops at the edges. With three
            // children: i=0 gives before=0, after=1; i=2 gives before=1, after=2. In RTL the left
            // and right targets swap.
            View before = row.getChildAt(Math.max(0, i - 1));
            View after = row.getChildAt(Math.min(row.getChildCount() - 1, i + 1));
            child.setNextFocusLeftId((rtl ? after : before).getId());
            child.setNextFocusRightId((rtl ? before : after).getId());
        }
        // If there is no match, any earlier `BOUND` target on the row stays in place.
        if (match != null) row.setTag(BOUND, match);
        // The request runs later, so it rechecks attachment, visibility and emptiness at that
        // time. A stored target no longer inside the row falls back to the first child, and focus
        // already in the row is left alone.
        Runnable request = () -> {
            if (!root.isAttachedToWindow() || panel.getVisibility() != View.VISIBLE
                    || row.getChildCount() == 0) return;
            Object value = row.getTag(BOUND);
            View target = value instanceof View
                    && ((View) value).getParent() == row ? (View) value : row.getChildAt(0);
            if (!row.hasFocus()) target.requestFocus();
        };
        if (root.isAttachedToWindow()) root.post(request);
        else if (!Boolean.TRUE.equals(root.getTag(BOUND))) {
            root.setTag(BOUND, Boolean.TRUE);
            root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View view) {
                    view.post(request);
                    view.removeOnAttachStateChangeListener(this);
                }
                @Override public void onViewDetachedFromWindow(View view) {
                }
            });
        }
    }
}

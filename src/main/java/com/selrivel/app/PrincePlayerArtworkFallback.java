/*
 * Keeps placeholder or empty artwork invisible in a view tree without changing the layout. attach
 * installs one Watch per root, marked by a tag. While the root is attached, each pre-draw pass
 * runs syncStyle over its visible descendants. An ImageView showing a placeholder, or empty while
 * marked or already hidden, has its alpha saved and set to 0. The saved alpha comes back once a
 * real drawable appears.
 */
package com.selrivel.app;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

final class PrincePlayerArtworkFallback {
    static final int ART = 2129657902;
    private static final int ROOT = 2129657903;
    private static final int IMAGE = 2129657904;

    private PrincePlayerArtworkFallback() {}

    /**
     * The ROOT tag makes repeat calls harmless. If the root is already on screen, the attach
     * handler is run by hand because its event has already happened.
     */
    static void attach(Activity activity, View root) {
        if (root == null || root.getTag(ROOT) != null) return;
        Watch watch = new Watch(activity, root);
        root.setTag(ROOT, watch);
        root.addOnAttachStateChangeListener(watch);
        if (root.isAttachedToWindow()) watch.onViewAttachedToWindow(root);
    }

    static void mark(ImageView image) {
        image.setTag(ART, Boolean.TRUE);
    }

    /**
     * Holds the alpha an image had before it was hidden, so the value can be restored exactly.
     */
    private static final class State {
        final int alpha;

        State(ImageView image) {
            alpha = image.getImageAlpha();
        }
    }

    static void sync(Activity activity, View root) {
        syncStyle(activity, root);
    }

    /**
     * An invisible view is skipped together with its whole subtree, so hidden images inside it
     * keep their state until it shows again.
     */
    private static void syncStyle(Activity activity, View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof ImageView) {
            ImageView image = (ImageView) view;
            Drawable drawable = image.getDrawable();
            Object stored = image.getTag(IMAGE);
            State state = stored instanceof State ? (State) stored : null;
            boolean placeholder = drawable != null && "com.selrivel.app.PosterPlaceholder"
                    .equals(drawable.getClass().getName());
            // Placeholders and empty marked images stay hidden; a real image restores the saved alpha.
            boolean hidden = placeholder
                    || drawable == null && (Boolean.TRUE.equals(image.getTag(ART)) || state != null);
            if (hidden) {
                if (state == null) image.setTag(IMAGE, new State(image));
                if (drawable != null) image.setImageDrawable(null);
                if (image.getImageAlpha() != 0) image.setImageAlpha(0);
            } else if (state != null) {
                image.setImageAlpha(state.alpha);
                image.setTag(IMAGE, null);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                syncStyle(activity, group.getChildAt(index));
            }
        }
    }

    private static final class Watch implements View.OnAttachStateChangeListener,
            ViewTreeObserver.OnPreDrawListener {
        final Activity app;
        final View root;
        ViewTreeObserver observer;

        Watch(Activity app, View root) {
            this.app = app;
            this.root = root;
        }

        @Override
        public void onViewAttachedToWindow(View view) {
            // Unregisters from any earlier observer first, so repeated attach events do not add
            // the listener twice.
            if (observer != null && observer.isAlive()) observer.removeOnPreDrawListener(this);
            observer = view.getViewTreeObserver();
            observer.addOnPreDrawListener(this);
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            if (observer != null && observer.isAlive()) observer.removeOnPreDrawListener(this);
            observer = null;
        }

        @Override
        public boolean onPreDraw() {
            if (!app.isFinishing() && !app.isDestroyed()) sync(app, root);
            return true;
        }
    }
}

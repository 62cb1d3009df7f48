/*
 * Helpers for reading and clicking any activity's views. One recursive walk serves both jobs: it
 * collects each visible TextView's trimmed, non-empty text, and it can also record the first view
 * whose text equals a wanted string.
 */
package com.selrivel.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Reads and clicks the screens of the app's other activities (the YouTube players, TV Lite). */
final class Screens {
    /**
     * This class only holds static helpers and is never instantiated.
     */
    private Screens() {}

    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        walk(activity.getWindow().getDecorView(), texts, null, null);
        return texts;
    }

    /** Clicks the view showing text, or its nearest clickable parent. */
    static void click(AppDriver app, Activity activity, String text) {
        View[] found = new View[1];
        walk(activity.getWindow().getDecorView(), new ArrayList<>(), text, found);
        View view = found[0];
        // The error message lists every visible text, showing what was on screen instead.
        if (view == null) throw new IllegalStateException("Nothing shows " + text + " in " + texts(activity));
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        // Settling after the click lets whatever the click started finish before the caller reads
        // the screen.
        app.settle();
    }

    /** The first view of the given type under view, depth first. */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static void walk(View view, List<String> texts, String wanted, View[] found) {
        // A view that is invisible or gone is skipped together with its whole subtree, so hidden
        // texts are neither listed nor clicked.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            if (!text.isEmpty()) texts.add(text);
            // The match is against the trimmed text in depth-first order, so the first matching
            // view wins.
            if (found != null && found[0] == null && text.equals(wanted)) found[0] = view;
        }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) walk(((ViewGroup) view).getChildAt(i), texts, wanted, found);
    }
}

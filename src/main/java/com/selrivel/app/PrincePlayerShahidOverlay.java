/*
 * Adds a logo overlay to a player's FrameLayout root when the theme is "shahid" and the host's
 * current watch is a movie, series or episode, then sizes and places it from two stored
 * preferences. apply decides whether the overlay should exist, creates it once under a tag, and
 * adds a layout listener so layout runs again on every root resize. details does the same on a
 * detail screen. layout reads the preferences on each call, so a value saved through choose takes
 * effect on the next layout pass. A position of 4 hides the logo, and 5 selects automatic mode,
 * where bounds stored in a view tag override the corner placement.
 */
package com.selrivel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;

import org.json.JSONObject;

final class PrincePlayerShahidOverlay {
    private static final String POSITION = "logo_position";
    private static final String SIZE = "logo_size";
    static final String TAG = "shahid-playback-logo";

    private PrincePlayerShahidOverlay() {
    }

    /**
     * Walks up the class chain reading a field by name, private ones included; returns null for a
     * null object or when no class declares the field, and throws IllegalStateException when
     * access is refused.
     */
    static Object field(Object object, String name) {
        if (object == null) return null;
        Class<?> current = object.getClass();
        while (current != null) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            } catch (IllegalAccessException unavailable) {
                throw new IllegalStateException("Playback field inaccessible", unavailable);
            }
        }
        return null;
    }

    /**
     * True only when the "view" call returns this exact View instance, compared by identity. A
     * missing playback object gives false, but a failing call throws.
     */
    static boolean playerRoot(Activity host, View root) {
        Object playback = field(host, "playback");
        if (playback == null) return false;
        try {
            return PrincePlayerLibraryCache.call(playback, "view") == root;
        } catch (Exception unavailable) {
            throw new IllegalStateException("Playback view unavailable", unavailable);
        }
    }

    static boolean eligible(Activity host, View root) {
        if (!"shahid".equals(PrincePlayerTheme.theme(host)) || !playerRoot(host, root)) return false;
        Object watch = field(host, "currentWatch");
        // A missing or non-JSON currentWatch yields an empty kind, which is never eligible.
        String kind = watch instanceof JSONObject ? ((JSONObject) watch).optString("kind") : "";
        return kind.equals("movie") || kind.equals("series") || kind.equals("episode");
    }

    static void apply(Activity host, View root) {
        if (!(root instanceof FrameLayout)) return;
        FrameLayout content = (FrameLayout) root;
        View existing = content.findViewWithTag(TAG);
        SharedPreferences preferences = PrincePlayerTheme.appearance(host);
        // An unset position defaults to 5, automatic mode.
        int position = preferences.getInt(POSITION, 5);
        // Position 4 means hidden, so it removes the overlay just as ineligibility does; the
        // tracker is stopped before the view is detached.
        if (!eligible(host, root) || position == 4) {
            if (existing != null && existing.getParent() == content) {
                PrincePlayerLogoTracker.stop(existing);
                content.removeView(existing);
            }
            return;
        }
        if (existing == null) {
            existing = new PrincePlayerShahidLogo(host);
            existing.setTag(TAG);
            // The 1x1 params are placeholders; the layout call below sets the real size.
            content.addView(existing, new FrameLayout.LayoutParams(1, 1));
            final View listenerView = existing;
            // Re-sizes the overlay on every root layout change. Once the overlay has been removed,
            // the listener removes itself.
            content.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int a, int b, int c, int d, int old, int oldTop,
                        int oldEnd, int oldBottom) {
                    if (listenerView.getParent() == content) layout(host, content, listenerView);
                    else view.removeOnLayoutChangeListener(this);
                }
            });
        }
        layout(host, content, existing);
        // Only automatic mode binds the tracker, while the corner positions stop it.
        if (position == 5) PrincePlayerLogoTracker.bind(host, content, existing);
        else PrincePlayerLogoTracker.stop(existing);
        // Moves the overlay to the top of the content's z-order so it draws over the player's
        // other children.
        existing.bringToFront();
    }

    static void layout(Activity host, FrameLayout root, View overlay) {
        SharedPreferences preferences = PrincePlayerTheme.appearance(host);
        int stored = preferences.getInt(POSITION, 5);
        // Maps automatic mode (5) to 0 for use when no tracked bounds exist. Indices 0 to 3 follow
        // choose's order: upper right, upper left, lower right, lower left.
        int position = Math.max(0, Math.min(3, stored == 5 ? 0 : stored));
        int size = Math.max(0, Math.min(2, preferences.getInt(SIZE, 1)));
        float percent = new float[]{.12f, .18f, .24f}[size];
        // Width is a share of the root, at least 48 px, and height is 32% of it, at least 18.
        // Example: a root 1000 px wide at Medium gives 180 x 58; a root 200 px wide at Small gives
        // 24, raised to 48, with height 15 raised to 18.
        int width = Math.max(48, Math.round(root.getWidth() * percent));
        int height = Math.max(18, Math.round(width * .32f));
        // Even indices sit on the right; indices 2 and 3 sit at the bottom.
        boolean right = position % 2 == 0;
        int gravity = (right ? Gravity.RIGHT : Gravity.LEFT) | (position >= 2 ? Gravity.BOTTOM : Gravity.TOP);
        Object targetBoundsTag = overlay.getTag(R.id.player_logo_tracking_bounds);
        FrameLayout.LayoutParams current;
        // Automatic mode: center the overlay on the tracked logo bounds, clamped to the root
        if (stored == 5 && targetBoundsTag instanceof RectF) {
            RectF bounds = (RectF) targetBoundsTag;
            // The tracked box is at least the computed size, no larger than the root, and its
            // margins keep it inside the root. Example: root width 1000, box width 180, bounds
            // centerX 980 gives margin 890, clamped to 820.
            int trackedWidth = Math.min(root.getWidth(), Math.max(width, Math.round(bounds.width())));
            int trackedHeight = Math.min(root.getHeight(), Math.max(height, Math.round(bounds.height())));
            FrameLayout.LayoutParams tracked = new FrameLayout.LayoutParams(trackedWidth, trackedHeight,
                    Gravity.TOP | Gravity.LEFT);
            tracked.leftMargin = Math.max(0, Math.min(root.getWidth() - trackedWidth,
                    Math.round(bounds.centerX() - trackedWidth / 2f)));
            tracked.topMargin = Math.max(0, Math.min(root.getHeight() - trackedHeight,
                    Math.round(bounds.centerY() - trackedHeight / 2f)));
            overlay.setLayoutParams(tracked);
            return;
        }
        current = (FrameLayout.LayoutParams) overlay.getLayoutParams();
        // Skips setLayoutParams when nothing changed, since this runs from a layout-change
        // listener and setting params requests another layout; the zero-margin check makes margins
        // left over from tracking get reset.
        if (current.width == width && current.height == height && current.gravity == gravity
                && current.leftMargin == 0 && current.topMargin == 0) return;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, gravity);
        overlay.setLayoutParams(params);
    }

    /**
     * Adds buttons for position and size, each opening choose, plus an explanatory note.
     */
    static void settings(Activity host, LinearLayout parent) {
        Button position = new Button(host);
        position.setAllCaps(false);
        position.setTag("shahid-logo-position");
        position.setText(PrincePlayerLanguage.t(host, "Shahid logo position"));
        position.setOnClickListener(view -> choose(host, false));
        parent.addView(position);
        Button size = new Button(host);
        size.setAllCaps(false);
        size.setTag("shahid-logo-size");
        size.setText(PrincePlayerLanguage.t(host, "Shahid logo size"));
        size.setOnClickListener(view -> choose(host, true));
        parent.addView(size);
        TextView note = new TextView(host);
        note.setText(PrincePlayerLanguage.t(host, "Shahid logo overlay note"));
        note.setPadding(16, 8, 16, 16);
        parent.addView(note);
    }

    /**
     * Unlike apply, this skips the watch-kind and player-root checks and does not look for an
     * existing overlay, and its tag differs from TAG.
     */
    static void details(Activity host, FrameLayout parent) {
        if (!"shahid".equals(PrincePlayerTheme.theme(host))
                || PrincePlayerTheme.appearance(host).getInt(POSITION, 5) == 4) return;
        View overlay = new PrincePlayerShahidLogo(host);
        overlay.setTag("shahid-detail-logo");
        parent.addView(overlay, new FrameLayout.LayoutParams(1, 1));
        parent.addOnLayoutChangeListener((view, a, b, c, d, old, oldTop, oldEnd, oldBottom) ->
            layout(host, parent, overlay));
        layout(host, parent, overlay);
    }

    static void choose(Activity host, boolean size) {
        SharedPreferences preferences = PrincePlayerTheme.appearance(host);
        String key = size ? SIZE : POSITION;
        String[] options = size ?
                PrincePlayerLanguage.strings(host, "Small", "Medium", "Large") :
                PrincePlayerLanguage.strings(host, "Upper right", "Upper left", "Lower right", "Lower left",
                        "Hidden", "Automatic logo");
        int fallback = size ? 1 : 5;
        // Clamps the stored value to a valid option index; the one-element array lets the click
        // lambda update the choice.
        final int[] selected = {Math.max(0, Math.min(options.length - 1, preferences.getInt(key, fallback)))};
        AlertDialog dialog = new AlertDialog.Builder(host)
                .setTitle(PrincePlayerLanguage.t(host, size ? "Shahid logo size" : "Shahid logo position"))
                .setSingleChoiceItems(options, selected[0], (choice, index) -> selected[0] = index)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(PrincePlayerLanguage.t(host, "حفظ / Enregistrer"), (clicked, button) -> {
                    // commit writes synchronously and reports failure through failed; nothing here
                    // relayouts, so the new value shows on the next layout pass.
                    if (!preferences.edit().putInt(key, selected[0]).commit()) PrincePlayerTheme.failed(host);
                }).create();
        dialog.show();
        // Styling runs after show, once the dialog has been created and displayed.
        PrincePlayerDialogs.style(host, dialog);
    }

    /**
     * Logs a warning and shows a long localized toast on the host.
     */
    static void unavailable(Activity host) {
        Log.w("PrinceShahid", "Playback logo contract unavailable");
        Toast.makeText(host, PrincePlayerLanguage.t(host, "Playback logo unavailable"), Toast.LENGTH_LONG).show();
    }
}

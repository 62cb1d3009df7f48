/*
 * Exposes public entry points that delegate screen building to home and catalog helpers, plus
 * `screen`, which restyles an arbitrary root view. `screen` defers its work with `post` and then
 * skips roots whose activity or class name mentions youtube. It also skips roots that contain the
 * playback view or already hold a subtree tagged as a custom screen. Any remaining root is styled
 * with the current theme palette, font family and text scale.
 */
package com.selrivel.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.Locale;

import org.json.JSONArray;

public final class PrincePlayerShahid {
    static final int[] PALETTE = {0xff0d1020, 0xff171b2e,
            0xff22c8a0, 0xffffffff, 0xff2c3354};

    private PrincePlayerShahid() {
    }

    public static void home(Activity activity, Object main, int[] palette,
            String font, float scale) {
        // The dialog palette is set before the home screen is built. Any throwable from building
        // it is reported through the theme failure handler rather than thrown; `live`, `catalog`
        // and `netflix` do not catch this way.
        PrincePlayerDialogs.setPalette(palette, font);
        try {
            PrincePlayerShahidHome.home(activity, main, palette, font, scale);
        } catch (Throwable error) {
            PrincePlayerTheme.failure(activity, error);
        }
    }

    public static void live(Activity activity, Object main, int[] palette,
            String font, float scale) {
        PrincePlayerShahidCatalog.live(activity, main, palette, font, scale);
    }

    public static void catalog(Activity activity, Object main, int[] palette,
            String font, float scale) {
        PrincePlayerShahidCatalog.catalog(activity, main, palette, font, scale);
    }

    public static void netflix(Activity activity, Object main, int[] palette,
            String font, float scale) {
        PrincePlayerShahidCatalog.netflix(activity, main, palette, font, scale);
    }

    public static void render(Object main, JSONArray rows) {
        PrincePlayerShahidCatalog.render(main, rows);
    }

    /**
     * Searches the whole subtree depth-first, returning true at the first view tagged as one of
     * the three custom screens.
     */
    private static boolean custom(View view) {
        Object tag = view.getTag();
        if ("shahid-home".equals(tag) || "shahid-catalog".equals(tag)
                || "shahid-live".equals(tag)) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (custom(group.getChildAt(i))) return true;
            }
        }
        return false;
    }

    /**
     * The child itself counts as contained. The walk stops at the first parent that is not a
     * `View`.
     */
    private static boolean contains(View ancestor, View child) {
        View current = child;
        while (current != null) {
            if (current == ancestor) return true;
            current = current.getParent() instanceof View
                    ? (View) current.getParent() : null;
        }
        return false;
    }

    public static void screen(Activity activity, View root) {
        if (root == null) return;
        // The work runs after the current message; the root may have been detached by then, so
        // attachment is checked again.
        root.post(new Runnable() {
            @Override
            public void run() {
                if (!root.isAttachedToWindow()) return;
                try {
                    // Class names are lowercased with `Locale.ROOT`, so the match is
                    // case-insensitive and independent of the device language.
                    String marker = (activity.getClass().getName() + " "
                            + root.getClass().getName()).toLowerCase(Locale.ROOT);
                    if (marker.contains("youtube")) return;
                    Object playback = PrincePlayerIntro.get(activity, "playback");
                    Object view = PrincePlayerIntro.call(playback, "view");
                    // A root that holds the playback view is left unstyled, so the player is not
                    // restyled.
                    if (view instanceof View && contains(root, (View) view)) return;
                    if (custom(root)) return;
                    PrincePlayerUi.apply(root, PrincePlayerTheme.palette(activity),
                            PrincePlayerTheme.family(activity),
                            PrincePlayerTheme.textScale(activity));
                } catch (Throwable error) {
                    PrincePlayerTheme.failure(activity, error);
                }
            }
        });
    }
}

/*
 * Hides and disables channel-favourite controls when the saved appearance theme is intro, player
 * or shahid. The screen methods read the private fields app, FAV and category by reflection, so a
 * missing field raises IllegalStateException. row works on its own: it hides the last child of a
 * themed row when that child looks like a favourite icon.
 */
package com.selrivel.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.Locale;

/** Hides favourite controls in the channel catalog for themed appearances. */
final class PrinceThemeChannelFavorites {
    private PrinceThemeChannelFavorites() {}

    /**
     * When no theme is stored it defaults to "prince", which counts as unthemed.
     */
    static boolean themed(Context context) {
        String theme = context.getSharedPreferences(
                "prince_player_appearance",
                Context.MODE_PRIVATE).getString(
                "theme", "prince");
        return "intro".equals(theme) || "player".equals(theme)
                || "shahid".equals(theme);
    }

    /**
     * getDeclaredField searches only the screen's own class, not its superclasses.
     */
    private static Object field(Object screen, String name) {
        try {
            Field f = screen.getClass()
                    .getDeclaredField(name);
            f.setAccessible(true);
            return f.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(
                    "Channel favourites contract: " + name, e);
        }
    }

    public static boolean disabled(Object screen) {
        Object context = field(screen, "app");
        // If app is not a Context, the screen is treated as not disabled instead of failing.
        return context instanceof Context && themed((Context) context);
    }

    public static boolean skipCategory(Object screen, String category) {
        // Calling equals on the category means a null FAV cannot throw here. A null category is
        // never skipped.
        return disabled(screen) && category != null
                && category.equals(field(screen, "FAV"));
    }

    public static void normalizeCategory(Object screen) {
        if (!disabled(screen)) return;
        // The category is reset only while it equals FAV. FAV is dereferenced here, so it must be
        // non-null.
        if (!field(screen, "FAV").equals(field(screen, "category"))) return;
        try {
            Field f = screen.getClass()
                    .getDeclaredField("category");
            f.setAccessible(true);
            f.set(screen, "all");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Channel category contract",
                    e);
        }
    }

    public static View row(View row) {
        if (!themed(row.getContext()) || !(row instanceof ViewGroup))
            return row;
        ViewGroup group = (ViewGroup) row;
        // Only rows with four or five children are handled, and the favourite control is taken to
        // be the last child.
        if (group.getChildCount() < 4 || group.getChildCount() > 5)
            return row; // Unknown shape: leave the row untouched.
        View top = group.getChildAt(group.getChildCount() - 1);
        // String.valueOf turns a null description into "null", which contains none of the three
        // substrings.
        String description = String.valueOf(top.getContentDescription())
                .toLowerCase(Locale.ROOT);
        boolean favourite =
                top.getClass().getName().endsWith("LiveCatalogScreen$Icon")
                || description.contains("favor")
                || description.contains("favour")
                || description.contains("\u0645\u0641\u0636\u0644");
        if (!favourite) return row;
        // The icon loses its listeners, focus and clickability as well as its visibility, so key
        // and click events cannot reach it.
        top.setOnClickListener(null);
        top.setOnLongClickListener(null);
        top.setOnKeyListener(null);
        top.setFocusable(false);
        top.setClickable(false);
        top.setLongClickable(false);
        top.setEnabled(false);
        top.setVisibility(View.GONE);
        // The long-press handling on the row itself is removed as well.
        group.setOnLongClickListener(null);
        group.setLongClickable(false);
        return row;
    }
}

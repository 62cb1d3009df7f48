/*
 * Adds channel-preview controls to the intro screen when the theme is selected, working on an
 * owner object whose private members it reaches by name and by reflection. It restyles selection
 * in the category and channel scroll lists and makes the preview surface fill its frame. It then
 * lays a focusable overlay over the preview that opens the current channel full screen. Each rail
 * row is tied to its channel JSON, so a first tap plays that channel in the preview and a tap on
 * the channel already playing opens it full screen. Work done once is recorded in view tags, so
 * repeated bind calls only touch what changed.
 */
package com.selrivel.app;

import android.app.Activity;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;

final class PrincePlayerLivePreview {
    private static final int BOUND = 2129657877;
    private static final int OVERLAY = 2129657878;
    private static final int SIZED = 2129657883;

    private PrincePlayerLivePreview() {}

    /**
     * Expected to be called again whenever the rail or theme changes; each step checks its own tag
     * so reruns are cheap and do not stack listeners or overlays.
     */
    static void bind(Activity activity, Object owner, FrameLayout livePreview,
            ScrollView rail) {
        if (!PrincePlayerTheme.selected(activity)) return;
        unifySelection(activity, owner, rail);
        Object preview = PrincePlayerIntro.get(owner, "preview");
        // fillWindow runs before the channel check, so the surface is sized even when no channel
        // list is available yet.
        fillWindow(preview, livePreview);
        Object channels = PrincePlayerIntro.get(owner, "visibleChannels");
        // Without a channel array or a preview object there is nothing to bind, so the overlay and
        // row listeners are skipped.
        if (!(channels instanceof JSONArray && preview != null)) return;
        if (livePreview.getTag(OVERLAY) == null) {
            View overlay = new View(activity);
            overlay.setFocusable(true); overlay.setClickable(true);
            overlay.setContentDescription("تكبير القناة / Plein écran");
            overlay.setOnClickListener(view -> {
                try {
                    Object current = invoke(preview, "current", new Class[0]);
                    if (current instanceof JSONObject) {
                        fullscreen(owner, (JSONObject) current);
                    } else {
                        Toast.makeText(activity, PrincePlayerLanguage.t(activity,
                                "اختر قناة أولًا / Choisissez une chaîne"),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (ReflectiveOperationException ignored) { failure(activity); }
            });
            // The index is 1 when a child already exists, putting the overlay directly above the
            // first child (the surface) and under any later ones; on an empty frame it becomes
            // child 0.
            livePreview.addView(overlay, Math.min(1, livePreview.getChildCount()),
                    new FrameLayout.LayoutParams(-1, -1));
            livePreview.setTag(OVERLAY, overlay);
        }
        View overlay = (View) livePreview.getTag(OVERLAY);
        boolean player = "player".equals(PrincePlayerTheme.theme(activity));
        // The tag holds the theme flag used for the last background, so the drawable is rebuilt
        // only when the player theme is switched on or off.
        if (!Boolean.valueOf(player).equals(overlay.getTag(2129657901))) {
            if (!player) overlay.setBackgroundColor(0);
            else {
                PrincePlayerUi.PrincePlayerKit ui = new PrincePlayerUi.PrincePlayerKit(activity,
                        PrincePlayerTheme.palette(activity), "sans-serif", 1f);
                StateListDrawable state = new StateListDrawable();
                // In the player theme a focused overlay shows an outlined shape; in any other
                // state the second, empty-state entry draws a plain shape, because a
                // StateListDrawable uses the first entry that matches.
                state.addState(new int[]{android.R.attr.state_focused},
                        ui.shape(0, -1, 2f, 0f));
                state.addState(new int[0], ui.shape(0, 0, 0f, 0f));
                overlay.setBackground(state);
            }
            overlay.setTag(2129657901, Boolean.valueOf(player));
        }

        if (!(rail.getChildAt(0) instanceof ViewGroup)) return;
        ViewGroup rows = (ViewGroup) rail.getChildAt(0);
        JSONArray all = (JSONArray) channels;
        Object offsetValue = PrincePlayerIntro.get(owner, "offset");
        int offset = offsetValue instanceof Number ? ((Number) offsetValue).intValue() : 0;
        for (int i = 0; i < rows.getChildCount(); i++) {
            View child = rows.getChildAt(i);
            if (!(child instanceof ViewGroup)) continue;
            ViewGroup row = (ViewGroup) child;
            // A row with a logo has five children with the tagged logo at index 1; the player
            // theme removes the logo, which leaves four children with the name at index 2.
            boolean hasLogo = row.getChildCount() == 5
                    && "intro-channel-logo".equals(row.getChildAt(1).getTag());
            if ("player".equals(PrincePlayerTheme.theme(activity)) && hasLogo) {
                row.removeViewAt(1); hasLogo = false;
            }
            int nameIndex = hasLogo ? 3 : 2;
            if (row.getChildCount() != (hasLogo ? 5 : 4)
                    || !(row.getChildAt(0) instanceof TextView)
                    || !(row.getChildAt(nameIndex) instanceof TextView)) continue;
            int number;
            try {
                number = Integer.parseInt(((TextView) row.getChildAt(0)).getText().toString());
            } catch (NumberFormatException ignored) { continue; }
            // Row numbers are 1-based and follow the current offset; for example, with offset 20 a
            // row showing "23" maps to channel index 2, and an out-of-range index gives null.
            JSONObject channel = all.optJSONObject(number - offset - 1);
            // A row is skipped when its name no longer matches that channel, as in a stale row, or
            // when it is already bound to this same JSONObject instance, which is compared by
            // reference.
            if (channel == null || channel.optString("id").isEmpty() || !channel.optString("name")
                    .contentEquals(((TextView) row.getChildAt(nameIndex)).getText())
                    || row.getTag(BOUND) == channel) continue;
            if ("player".equals(PrincePlayerTheme.theme(activity))) compactRow(activity, row);
            row.setTag(BOUND, channel);
            // The listener captures this row's channel; a failed reflective call shows the failure
            // toast instead of crashing.
            row.setOnClickListener(view -> {
                try {
                    Object current = invoke(preview, "current", new Class[0]);
                    if (current instanceof JSONObject && channel.optString("id")
                            .equals(((JSONObject) current).optString("id"))) {
                        fullscreen(owner, channel);
                    } else {
                        invoke(preview, "play", new Class[]{JSONObject.class}, channel);
                        set(owner, "selectedId", channel.optString("id"));
                        Object title = PrincePlayerIntro.get(owner, "title");
                        if (title instanceof TextView)
                            ((TextView) title).setText(channel.optString("name"));
                    }
                } catch (ReflectiveOperationException ignored) { failure(activity); }
            });
        }
    }

    /**
     * Applies flat selection styling with the accent colour to every child of the category scroll
     * and of the rail; the kit is created lazily, so it is built only when some child exists.
     */
    private static void unifySelection(Activity activity, Object owner, ScrollView rail) {
        Object[] sources = {PrincePlayerIntro.get(owner, "catScroll"), rail};
        PrincePlayerUi.PrincePlayerKit ui = null;
        for (Object source : sources) {
            if (!(source instanceof ScrollView)) continue;
            ScrollView scroll = (ScrollView) source;
            if (scroll.getChildCount() == 0 || !(scroll.getChildAt(0) instanceof ViewGroup)) continue;
            ViewGroup box = (ViewGroup) scroll.getChildAt(0);
            for (int i = 0; i < box.getChildCount(); i++) {
                if (ui == null) ui = new PrincePlayerUi.PrincePlayerKit(activity,
                        PrincePlayerTheme.palette(activity), PrincePlayerTheme.family(activity),
                        PrincePlayerTheme.textScale(activity));
                PrincePlayerIntroCatalog.flatSelection(ui, box.getChildAt(i), ui.acc);
            }
        }
    }

    /** Makes the native preview surface fill the preview frame without padding. */
    static void fillWindow(Object owner, FrameLayout livePreview) {
        Object provider = PrincePlayerIntro.get(owner, "surface");
        if (!(provider instanceof View)) return;
        View surface = (View) provider;
        if (Boolean.TRUE.equals(surface.getTag(SIZED))) return;
        try {
            surface.getClass().getMethod("setResizeMode", int.class).invoke(surface, 4);
        } catch (ReflectiveOperationException stale) {
            throw new IllegalStateException("Native preview resize contract", stale);
        }
        livePreview.setPadding(0, 0, 0, 0); livePreview.setClipChildren(true);
        livePreview.setClipToPadding(true); surface.setPadding(0, 0, 0, 0);
        surface.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        surface.setTag(SIZED, Boolean.TRUE);
    }

    /**
     * Only reached in the player theme: it hides child 1 and shrinks it to zero size, gives the
     * number a fixed 29-unit width, and lets the name take the remaining weight on up to two
     * ellipsized lines.
     */
    private static void compactRow(Activity activity, ViewGroup row) {
        if (!(row instanceof LinearLayout)) return;
        PrincePlayerUi.PrincePlayerKit ui = new PrincePlayerUi.PrincePlayerKit(activity,
                PrincePlayerTheme.palette(activity), "sans-serif", 1f);
        View logo = row.getChildAt(1); logo.setVisibility(View.GONE);
        logo.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        TextView number = (TextView) row.getChildAt(0);
        number.setLayoutParams(new LinearLayout.LayoutParams(ui.px(29.0f), -1));
        number.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        TextView name = (TextView) row.getChildAt(2);
        name.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 1f));
        name.setPadding(ui.px(3.0f), 0, ui.px(2.0f), 0);
        name.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        name.setSingleLine(false); name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END);
        row.getChildAt(3).setLayoutParams(new LinearLayout.LayoutParams(
                ui.px(24.0f), ui.px(28.0f)));
        ((LinearLayout) row).setGravity(Gravity.CENTER_VERTICAL);
        // Forcing left-to-right keeps the number on the left even when the activity uses a
        // right-to-left locale.
        row.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        row.setPadding(ui.px(4.0f), row.getPaddingTop(), ui.px(4.0f), row.getPaddingBottom());
    }

    private static void fullscreen(Object owner, JSONObject channel) throws ReflectiveOperationException {
        invoke(owner, "select", new Class[]{JSONObject.class}, channel);
    }

    /**
     * getDeclaredMethod finds only methods declared on the owner's own runtime class, not
     * inherited ones; setAccessible allows private ones, and lookup failures surface as
     * ReflectiveOperationException for the callers' toast.
     */
    private static Object invoke(Object owner, String name, Class<?>[] types,
            Object... args) throws ReflectiveOperationException {
        Method method = owner.getClass().getDeclaredMethod(name, types);
        method.setAccessible(true); return method.invoke(owner, args);
    }

    private static void set(Object owner, String name, Object value)
            throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true); field.set(owner, value);
    }

    /**
     * Reports a failed preview action to the user with a long, localised toast.
     */
    private static void failure(Activity activity) {
        Toast.makeText(activity, PrincePlayerLanguage.t(activity, "تعذر تشغيل المعاينة. "
                + "لم يتم تغيير المشغّل أو إعدادات الحساب."), Toast.LENGTH_LONG).show();
    }
}

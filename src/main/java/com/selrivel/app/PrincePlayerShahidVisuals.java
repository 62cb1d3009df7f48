/*
 * Builds the focus and press styling for pill buttons, list rows, category tabs and content cards,
 * mostly as StateListDrawables whose look is chosen by the view's focused, pressed or selected
 * state. focusCard wraps any existing focus listener so that each focus change recomputes margins
 * through updateFocusSpace, reapplies the ring and outline, and scales the card. revealFocus then
 * asks ancestors to scroll the enlarged rectangle on screen, and fitFocusPivot picks a pivot so
 * the growth stays inside a HorizontalScrollView. Margin state lives in view tags:
 * reserveFocusSpace stores its arguments for later replay, and stabilizeFocusHeight adds a flag
 * that keeps vertical space reserved. nativeFocusRing configures rings by reflection on view
 * classes that declare the expected members.
 */
package com.selrivel.app;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Shared Shahid-only control surfaces and card-level utilities. */
final class PrincePlayerShahidVisuals {
    /**
     * Tag key whose true value marks a view already set up by focusCard, so repeated calls do not
     * stack listeners or rings.
     */
    private static final int SCALED = 2129657881;

    /**
     * ACC is the fallback ring colour when neither the card nor the theme supplies one, and BG is
     * the ink colour for primary pills.
     */
    static final int PANEL = -15262930, BG = -15921120, RANK = -2087842;
    static final int ACC = -14497632, MUTED = -4933169;

    private PrincePlayerShahidVisuals() {}

    /**
     * Focused and pressed states reuse the accent's RGB under fixed alphas, 0x55 and 0x77, with a
     * 2.5 accent stroke. StateListDrawable takes the first matching entry, so the empty state set
     * must stay last or it would match every state. Because focused comes before pressed, a view
     * that is both shows the focused look.
     */
    static StateListDrawable ring(PrincePlayerUi.PrincePlayerKit k, int rest, float radius) {
        StateListDrawable sl = new StateListDrawable();
        sl.addState(new int[]{android.R.attr.state_focused},
                k.shape(0x55000000 | (k.acc & 0xffffff), k.acc, 2.5f, radius));
        sl.addState(new int[]{android.R.attr.state_pressed},
                k.shape(0x77000000 | (k.acc & 0xffffff), k.acc, 2.5f, radius));
        sl.addState(new int[0], k.shape(rest, 0, 0, radius));
        return sl;
    }

    static FrameLayout pill(PrincePlayerUi.PrincePlayerKit k, String text, int icon, boolean primary, Runnable action, String desc) {
        // A negative icon index means no icon, and the overload below then skips the icon view.
        return pill(k, text, icon >= 0 ? PrincePlayerShahidIcons.name(icon) : null, primary, action, desc);
    }

    static FrameLayout pill(PrincePlayerUi.PrincePlayerKit k, String text, String icon, boolean primary, Runnable action, String desc) {
        FrameLayout box = new FrameLayout(k.a);
        // Non-primary pills keep the panel RGB under alpha 0xcc, and the 100 radius gives rounded
        // ends at ordinary pill heights.
        box.setBackground(primary ? primaryRing(k) : ring(k, (k.panel & 0xffffff) | 0xcc000000, 100));
        box.setFocusable(true);
        box.setClickable(true);
        LinearLayout row = new LinearLayout(k.a);
        row.setGravity(Gravity.CENTER);
        row.setPadding(k.px(10), 0, k.px(10), 0);
        // Primary pills rest on a light fill, so their icon and label use the dark BG colour,
        // while the others are drawn in white.
        int ink = primary ? BG : 0xffffffff;
        if (icon != null) row.addView(PrincePlayerShahidIcons.make(k.a, icon, ink),
                new LinearLayout.LayoutParams(k.px(16), k.px(16)));

        if (text != null && !text.isEmpty()) {
            TextView label = k.tv(text, 12, true, ink);
            // The 5 left gap is added only when an icon sits before the label.
            label.setPadding(k.px(icon != null ? 5 : 0), 0, 0, 0);
            label.setHorizontallyScrolling(false);
            label.setGravity(Gravity.CENTER);
            label.setTag(2129657882, true);
            // Zero width with weight 1 lets the label take whatever row width the 16-unit icon
            // leaves free.
            row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        box.addView(row, new FrameLayout.LayoutParams(-1, -1));
        // Labelled pills are announced by their translated text and icon-only pills by desc, while
        // the view tag holds the untranslated desc in both cases.
        box.setContentDescription(text == null || text.isEmpty() ? desc : PrincePlayerLanguage.t(k.a, text));
        box.setTag(desc);
        box.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { action.run(); }
        });
        return box;
    }

    /**
     * Focused and pressed both fill solid accent with a stroke of 3, and at rest the fill is light
     * with no stroke, matching the BG ink chosen in pill.
     */
    private static StateListDrawable primaryRing(PrincePlayerUi.PrincePlayerKit k) {
        StateListDrawable sl = new StateListDrawable();
        sl.addState(new int[]{android.R.attr.state_focused},
                k.shape(k.acc, k.acc, 3f, 100));
        sl.addState(new int[]{android.R.attr.state_pressed},
                k.shape(k.acc, k.acc, 3f, 100));
        sl.addState(new int[0], k.shape(0xfff4f5fa, 0, 0, 100));
        return sl;
    }

    /** Edge strip on the leading side, shown while focused or selected. */
    static Drawable edge(final int color, final boolean rtl) {
        Drawable line = new Drawable() {
            final Paint p = new Paint();
            @Override public void draw(Canvas canvas) {
                Rect b = getBounds();
                // The strip is 9% of the bounds height with a 3-pixel floor, so a 20 px row gets 3
                // px and a 60 px row gets 5.4 px.
                float width = Math.max(3f, b.height() * .09f);
                p.setColor(color);
                if (rtl) canvas.drawRect(b.right - width, b.top, b.right, b.bottom, p);
                else canvas.drawRect(b.left, b.top, b.left + width, b.bottom, p);
            }
            // Alpha and colour filters are ignored, so the strip always draws in the colour passed
            // in.
            @Override public void setAlpha(int value) {}
            @Override public void setColorFilter(ColorFilter filter) {}
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_focused}, line);
        states.addState(new int[]{android.R.attr.state_selected}, line);
        // In any state other than focused or selected, the view draws nothing on this edge.
        states.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        return states;
    }

    static GradientDrawable fade(int top, int bottom) {
        // The two colours run top to bottom across the whole bounds.
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{top, bottom});
    }

    /**
     * The outline is read from the view's current size each time it is queried, so the clip
     * follows later resizes.
     */
    static void round(View view, final float radius) {
        view.setClipToOutline(true);
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View value, Outline outline) {
                outline.setRoundRect(0, 0, value.getWidth(), value.getHeight(), radius);
            }
        });
    }

    static void focusCard(final PrincePlayerUi.PrincePlayerKit k, View view) {
        // This guard makes the call idempotent: a second call returns before adding a second
        // layout or focus listener.
        if (Boolean.TRUE.equals(view.getTag(SCALED))) return;
        view.setTag(SCALED, true);
        // Setting the fixed-height flag first means any margins already reserved get their
        // vertical share now, so focus changes do not alter the card's height.
        stabilizeFocusHeight(view);
        nativeFocusRing(view, k.px(6), PrincePlayerCardFocus.scale(view), PrincePlayerCardFocus.color(view, ACC));
        view.setForeground(outline(k, view));
        // A relayout of a focused card with real size is followed by revealFocus and the scale
        // again. The work is posted, so it runs after this layout pass completes.
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View value, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (!value.hasFocus() || right <= left || bottom <= top) return;
                value.post(new Runnable() {
                    @Override public void run() {
                        // Between posting and running, the card may have been detached or lost
                        // focus, and scaling it then would leave a stray enlarged card.
                        if (!value.isAttachedToWindow() || !value.hasFocus()) return;
                        revealFocus(value);
                        float amount = PrincePlayerCardFocus.scale(value);
                        value.setScaleX(amount); value.setScaleY(amount);
                    }
                });
            }
        });
        // The earlier listener is kept and called first, so any behaviour it carries still runs.
        final View.OnFocusChangeListener previous = view.getOnFocusChangeListener();
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View focused, boolean hasFocus) {
                if (previous != null) previous.onFocusChange(focused, hasFocus);
                // The margins change before the scale, so the surrounding space is reserved when
                // the card grows.
                updateFocusSpace(focused);
                // Any running animation is cancelled so it cannot overwrite the scale set just
                // below.
                focused.animate().cancel();
                if (hasFocus) {
                    focused.setBackgroundColor(k.panel);
                    nativeFocusRing(focused, k.px(6), PrincePlayerCardFocus.scale(focused), PrincePlayerCardFocus.color(focused, ACC));
                    focused.setForeground(outline(k, focused)); revealFocus(focused);
                }
                // Losing focus restores scale 1 and elevation 0. The background set on focus is
                // left in place.
                float amount = hasFocus ? PrincePlayerCardFocus.scale(focused) : 1f;
                focused.setScaleX(amount); focused.setScaleY(amount);
                focused.setElevation(hasFocus ? k.px(6) : 0);
            }
        });
    }

    static void revealFocus(View view) {
        // Unmeasured views return early. The layout listener in focusCard retries once the view
        // has a size.
        if (view.getWidth() == 0 || view.getHeight() == 0) return;
        view.setScaleX(1); view.setScaleY(1);
        float growth = (PrincePlayerCardFocus.scale(view) - 1f) / 2f;
        // For a 200×100 card at scale 1.1, growth is 0.05, dx is 10 and dy is 5, so the requested
        // rectangle is (-10, -5, 210, 105). Rounding up keeps the whole scaled edge visible.
        int dx = (int) Math.ceil(view.getWidth() * growth), dy = (int) Math.ceil(view.getHeight() * growth);
        view.requestRectangleOnScreen(new Rect(-dx, -dy, view.getWidth() + dx, view.getHeight() + dy), true);
        fitFocusPivot(view);
    }

    static void reserveFocusSpace(View view, int horizontal, int vertical, int base) {
        // Only LinearLayout params are handled, and other parents leave the margins and the stored
        // tag unchanged.
        if (!(view.getLayoutParams() instanceof LinearLayout.LayoutParams)) return;
        // The arguments are stored so that updateFocusSpace and stabilizeFocusHeight can replay
        // them when focus changes.
        view.setTag(2129658418, new int[]{horizontal, vertical, base});
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        float growth = (PrincePlayerCardFocus.scale(view) - 1f) / 2f;
        // Each side gets base plus half of the horizontal growth, only while focused: horizontal
        // 200, scale 1.1 and base 4 give 14 focused and 4 otherwise.
        int side = base + (view.hasFocus() ? (int) Math.ceil(horizontal * growth) : 0);
        boolean fixedHeight = Boolean.TRUE.equals(view.getTag(2129658422));
        // Vertical space is reserved when the view is focused, or always when it was flagged by
        // stabilizeFocusHeight, which keeps its outer height constant.
        int end = base + (fixedHeight || view.hasFocus() ? (int) Math.ceil(vertical * growth) : 0);
        // When nothing changed, the params are left alone. This method never requests layout
        // itself, so callers that need a relayout must ask for it.
        if (params.getMarginStart() == side && params.getMarginEnd() == side &&
                params.leftMargin == side && params.rightMargin == side &&
                params.topMargin == end && params.bottomMargin == end) return;
        params.setMarginStart(side); params.setMarginEnd(side);
        params.leftMargin = side; params.rightMargin = side;
        params.topMargin = end; params.bottomMargin = end;
    }

    static void updateFocusSpace(View view) {
        Object stored = view.getTag(2129658418);
        if (stored instanceof int[]) {
            // Replays the stored reservation and forces a layout, because reserveFocusSpace only
            // mutates the params. Views without a stored reservation are untouched.
            int[] p = (int[]) stored; reserveFocusSpace(view, p[0], p[1], p[2]); view.requestLayout();
        }
    }

    static void stabilizeFocusHeight(View view) {
        // The flag is set before the replay so that the recomputed vertical margins already
        // include the growth.
        view.setTag(2129658422, true);
        Object stored = view.getTag(2129658418);
        if (stored instanceof int[]) {
            int[] p = (int[]) stored;
            reserveFocusSpace(view, p[0], p[1], p[2]);
        }
    }

    static void fitFocusPivot(View view) {
        // Scale is reset first, which keeps the position and width readings below at their
        // unscaled values.
        view.setScaleX(1); view.setScaleY(1);
        float pivot = view.getWidth() / 2f;
        int[] location = new int[2]; view.getLocationOnScreen(location);
        Rect viewport = new Rect();
        float expansion = view.getWidth() * (PrincePlayerCardFocus.scale(view) - 1f) / 2f;
        ViewParent parent = view.getParent();
        // Only the first ancestor HorizontalScrollView with a visible rectangle is used. With
        // none, the pivot stays centred.
        while (parent instanceof View) {
            View current = (View) parent;
            if ((current instanceof HorizontalScrollView) &&
                    current.getGlobalVisibleRect(viewport)) {
                // For a 200-wide card at scale 1.1, the expansion is 10. If the card starts 5 px
                // past the viewport's left edge, 5 − 10 falls outside it, so the pivot moves to
                // the left edge and the card grows only rightwards.
                if (location[0] - expansion < viewport.left) pivot = 0;
                else if (location[0] + view.getWidth() + expansion > viewport.right) pivot = view.getWidth();
                break;
            }
            parent = parent.getParent();
        }
        view.setPivotX(pivot); view.setPivotY(view.getHeight() / 2f);
    }

    /**
     * The foreground is transparent at rest and, when focused, has a stroke of 3 in the card's
     * colour over a transparent fill, so the content stays visible.
     */
    private static StateListDrawable outline(PrincePlayerUi.PrincePlayerKit k, View view) {
        StateListDrawable sl = new StateListDrawable();
        sl.addState(new int[]{android.R.attr.state_focused},
                k.shape(0, PrincePlayerCardFocus.color(view, ACC), 3f, 6));
        sl.addState(new int[0], k.shape(0, 0, 0, 6));
        return sl;
    }

    static void row(PrincePlayerUi.PrincePlayerKit k, View view, float height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            // Height grows with the font scale but never shrinks below the given base: 26 with fs
            // 1.3 becomes px(33.8).
            params.height = k.px(height * Math.max(1f, k.fs));
            if (params instanceof ViewGroup.MarginLayoutParams) ((ViewGroup.MarginLayoutParams) params).setMargins(0, 0, 0, k.px(2));
            view.setLayoutParams(params);
        }
        view.setMinimumHeight(0);
        view.setPadding(k.px(8), 0, k.px(8), 0);
        final StateListDrawable d = new StateListDrawable();
        d.addState(new int[]{android.R.attr.state_focused},
                k.shape(0x55000000 | (k.acc & 0xffffff), k.acc, 2, 6));
        d.addState(new int[]{android.R.attr.state_pressed},
                k.shape(0x77000000 | (k.acc & 0xffffff), k.acc, 2, 6));
        d.addState(new int[]{android.R.attr.state_selected},
                k.shape(0x33000000 | (k.acc & 0xffffff), k.acc, 1, 6));
        d.addState(new int[0], k.shape(0, 0, 0, 6));
        // Clearing the foreground removes any outline a card treatment left, so only the row
        // background marks state.
        view.setForeground(null); view.setBackground(d);
        final View.OnFocusChangeListener previous = view.getOnFocusChangeListener();
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View value, boolean hasFocus) {
                if (previous != null) previous.onFocusChange(value, hasFocus);
                // The background and text style are reapplied after the earlier listener, so this
                // row's look wins over whatever that listener set.
                value.setBackground(d); PrincePlayerShahidVisuals.text(value, k, 13);
            }
        });
        text(view, k, 13);
    }


    static void category(final PrincePlayerUi.PrincePlayerKit k, final View view) {
        // The ring is set up at scale 1, so category tabs get a ring but never grow.
        nativeCategoryRing(view, k.px(6), 1f);
        row(k, view, 26);
        final StateListDrawable d = new StateListDrawable();
        d.addState(new int[]{android.R.attr.state_focused},
                k.shape(0x55000000 | (k.acc & 0xffffff), k.acc, 2, 6));
        d.addState(new int[]{android.R.attr.state_pressed},
                k.shape(0x77000000 | (k.acc & 0xffffff), k.acc, 2, 6));
        d.addState(new int[]{android.R.attr.state_selected},
                k.shape(0x33000000 | (k.acc & 0xffffff), k.acc, 1, 6));
        d.addState(new int[0], k.shape(0, 0, 0, 6));
        // Tints are cleared so the state drawable's own colours show unaltered.
        view.setBackground(d); view.setBackgroundTintList(null); view.setForegroundTintList(null);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int p = 0; p < group.getChildCount(); p++) {
                View child = group.getChildAt(p);
                if (!(child instanceof LinearLayout)) continue;
                ViewGroup.LayoutParams childParams = child.getLayoutParams();
                // Inner rows wrap their width, fill the height and are centred, which centres the
                // tab's content as one group.
                childParams.width = -2; childParams.height = -1;
                if (childParams instanceof FrameLayout.LayoutParams) ((FrameLayout.LayoutParams) childParams).gravity = Gravity.CENTER;
                child.setLayoutParams(childParams);
                LinearLayout row = (LinearLayout) child; row.setGravity(Gravity.CENTER);
                for (int q = 0; q < row.getChildCount(); q++) {
                    View part = row.getChildAt(q);
                    if (part instanceof TextView) {
                        part.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
                        ((TextView) part).setGravity(Gravity.CENTER);
                    } else if (part.getClass() == View.class) {
                        if (part.getBackground() instanceof ColorDrawable && ((ColorDrawable) part.getBackground()).getColor() != Color.TRANSPARENT) view.setSelected(true);
                        part.setVisibility(View.GONE);
                    }
                }
            }
        }
        final View.OnFocusChangeListener previous = view.getOnFocusChangeListener();
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View value, boolean hasFocus) {
                if (previous != null) previous.onFocusChange(value, hasFocus);
                // Scale and elevation are forced back after the earlier listener, so a tab never
                // stays enlarged on focus.
                value.setBackground(d); value.animate().cancel(); value.setScaleX(1); value.setScaleY(1); value.setElevation(0);
            }
        });
        view.animate().cancel(); view.setScaleX(1); view.setScaleY(1); view.setElevation(0);
    }

    private static void nativeCategoryRing(View view, float radius, float scale) {
        Activity activity = PrincePlayerAccent.activity(view.getContext());
        // The ring colour is entry 2 of the theme palette when an Activity is found, and ACC
        // otherwise.
        nativeFocusRing(view, radius, scale, activity == null ? ACC : PrincePlayerTheme.palette(activity)[2]);
    }

    static void nativeFocusRing(View view, float radius, float scale, int color) {
        Class<?> type = view.getClass();
        // The search starts at the view's runtime class and climbs towards FrameLayout, which is
        // excluded. The first class that declares both methods, both the focusStyle and tintFocus
        // methods, is configured. If no class qualifies, the method returns without doing
        // anything.
        while (type != null && type != FrameLayout.class) {
            try {
                Method style = type.getDeclaredMethod("focusStyle", float.class, int.class);
                Method tint = type.getDeclaredMethod("tintFocus", boolean.class);
                Method idle = type.getDeclaredMethod("idleOutline", int.class, int.class);
                Field corner = type.getDeclaredField("corner");
                style.setAccessible(true); tint.setAccessible(true); idle.setAccessible(true); corner.setAccessible(true);
                corner.setFloat(view, radius);
                style.invoke(view, scale, color);
                tint.invoke(view, false);
                idle.invoke(view, 0, 0);
                return;
            } catch (NoSuchMethodException ignored) {
                type = type.getSuperclass();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Shahid category ring contract changed", e);
            }
        }
    }

    static void text(View view, PrincePlayerUi.PrincePlayerKit k, float size) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            text.setTextColor(0xffffffff); text.setSingleLine(true);
            text.setEllipsize(TextUtils.TruncateAt.END);
            // The size is given in pixels as px(size) × fs, so the font scale is applied here once
            // and the system does not scale it again.
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, k.px(size) * k.fs);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Recursion styles every TextView in the subtree, however deeply it is nested.
            for (int p = 0; p < group.getChildCount(); p++) text(group.getChildAt(p), k, size);
        }
    }
}

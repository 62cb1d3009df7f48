/*
 * Lays out a home screen as four stacked children: a shelves area, a navigation strip, and a
 * footer split into two halves. onMeasure fits a 1024-by-576 design into the offered size. It
 * rescales every descendant's size, margins, padding and text from a snapshot taken the first time
 * that view was seen, then sizes the shelf rows and posters, and finally measures the four
 * children exactly. onLayout places them from heights that onMeasure stored in fields, so it
 * depends on a measure pass having run first.
 */
package com.selrivel.app;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.WeakHashMap;

final class PrincePlayerIntroHomeLayout extends ViewGroup {
    private static final int INTRINSIC_WIDTH = 1024;
    private static final int INTRINSIC_HEIGHT = 576;

    /**
     * Snapshot of a view's layout size, margins, padding and text size, taken once so that every
     * rescale starts from these values rather than from values already scaled. start and end stay
     * at Integer.MIN_VALUE when the margins are not relative, and resize then leaves them alone.
     */
    private static final class Base {
        /**
         * These defaults apply when the view has no layout params; negative values such as
         * MATCH_PARENT and WRAP_CONTENT are kept unscaled by resize.
         */
        int w = LayoutParams.MATCH_PARENT, h = LayoutParams.MATCH_PARENT;
        int ml, mt, mr, mb;
        int start = Integer.MIN_VALUE, end = Integer.MIN_VALUE;
        int pl, pt, pr, pb;
        float textSize;
        Base(View view) {
            LayoutParams layout = view.getLayoutParams();
            if (layout != null) {
                w = layout.width;
                h = layout.height;
            }
            if (layout instanceof MarginLayoutParams) {
                MarginLayoutParams margins = (MarginLayoutParams) layout;
                ml = margins.leftMargin;
                mt = margins.topMargin;
                mr = margins.rightMargin;
                mb = margins.bottomMargin;
                if (margins.isMarginRelative()) {
                    start = margins.getMarginStart();
                    end = margins.getMarginEnd();
                }
            }
            pl = view.getPaddingLeft();
            pt = view.getPaddingTop();
            pr = view.getPaddingRight();
            pb = view.getPaddingBottom();
            if (view instanceof TextView) textSize = ((TextView) view).getTextSize();
        }
    }

    /**
     * Keyed weakly by view, so a snapshot goes away once its view is collected; resize adds
     * entries and never removes them.
     */
    private final WeakHashMap<View, Base> bases = new WeakHashMap<>();
    private final View shelves;
    private final View navigation;
    private final View expiry;
    private final View date;
    private final float baselineScale;
    private final float fontScale;
    /**
     * Set by onMeasure and read by onLayout.
     */
    private int inset;
    private int top;
    private int shelfHeight;
    private int navHeight;
    private int footHeight;
    private int shelfGap;

    PrincePlayerIntroHomeLayout(
            Context context,
            View shelves,
            View navigation,
            View expiry,
            View date,
            float baselineScale,
            float fontScale
    ) {
        super(context);
        this.shelves = shelves;
        this.navigation = navigation;
        this.expiry = expiry;
        this.date = date;
        this.baselineScale = baselineScale;
        this.fontScale = fontScale;
        setTag("intro-home-layout");
        // With clipping off, children may draw outside their own bounds and outside this view's
        // bounds.
        setClipChildren(false);
        setClipToPadding(false);
        // These calls fix the drawing order; onMeasure and onLayout reach the children through
        // fields, not through child indexes.
        addView(shelves);
        addView(navigation);
        addView(expiry);
        addView(date);
    }

    /**
     * Rounds to the nearest pixel with a floor of 1, so no derived size drops to zero; for
     * example, 2 at scale 0.2 is 0.4, which rounds to 0 and is raised to 1.
     */
    private static int scaled(float value, float scale) {
        return Math.max(1, Math.round(value * scale));
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // The spec sizes are taken as they are, whatever the mode, so this view fills what it is
        // offered; if either side is zero, it stops before measuring any child.
        int availableWidth = MeasureSpec.getSize(widthSpec);
        int availableHeight = MeasureSpec.getSize(heightSpec);
        setMeasuredDimension(availableWidth, availableHeight);
        if (availableWidth <= 0 || availableHeight <= 0) return;

        // Uniform fit of the design size: 1920x1080 gives min(1.875, 1.875) = 1.875, while
        // 1920x800 gives min(1.875, 1.389) ≈ 1.389, so there the height limits the scale.
        float scale = Math.min(
                availableWidth / (float) INTRINSIC_WIDTH,
                availableHeight / (float) INTRINSIC_HEIGHT
        );
        // Children are scaled by how far this fit is from baselineScale, with a floor of 0.001 to
        // avoid dividing by zero; a fit of 1.875 against a baseline of 1.25 scales them by 1.5.
        float relativeScale = scale / Math.max(0.001f, baselineScale);
        inset = scaled(28f, scale);
        top = scaled(8f, scale);
        // Navigation grows by 8 design units for each unit of fontScale above 1: fontScale 1.5
        // gives 124 before scaling.
        navHeight = scaled(120f + Math.max(0f, fontScale - 1f) * 8f, scale);
        footHeight = scaled(18f * fontScale, scale);
        shelfGap = scaled(6f, scale);
        // The shelves take whatever height is left. At 1920x1080 with fontScale 1: top 15, gap 11,
        // nav 225 and foot 34, so shelfHeight = 1080 - 285 = 795.
        shelfHeight = Math.max(1, availableHeight - top - shelfGap - navHeight - footHeight);

        View[] frame = {shelves, navigation, expiry, date};
        // The rescale runs before fitShelves, so the row heights, padding and poster sizes that
        // fitShelves writes replace the rescaled ones.
        for (View view : frame) resize(view, relativeScale);

        int edge = scaled(20f * fontScale, scale);
        int gap = scaled(4f, scale);
        // The setting is read only from an Activity context, and is otherwise 100; the next line
        // clamps it to 75..160 percent.
        int settingsScale = getContext() instanceof Activity
                ? PrincePlayerCardSizes.value((Activity) getContext(), "introPosterScale") : 100;
        float poster = Math.max(75, Math.min(160, settingsScale)) / 100f;
        Activity activity = getContext() instanceof Activity ? (Activity) getContext() : null;
        // The larger of the two focus scales is used; byHeight then keeps posterHeight times this
        // value within rowAvailable.
        float focusBleed = Math.max(
                PrincePlayerCardFocus.scale(activity, "movie"),
                PrincePlayerCardFocus.scale(activity, "series")
        );
        // Two rows share the shelves once the top and bottom edges are taken off. Continuing at
        // 1920x1080: edge 38 and gap 8, so rowHeight = (795 - 76) / 2 = 359 and rowAvailable = 359
        // - 16 - 8 - 2 = 333.
        int rowHeight = Math.max(1, (shelfHeight - edge * 2) / 2);
        int rowAvailable = Math.max(1, rowHeight - gap * 2 - scaled(2f, scale) * 2 - 2);
        // byWidth ties the height to the poster setting (at 100 percent, 333 / 1.25 gives 266),
        // and byHeight caps it by the focus scale. The smaller of the two wins, and the width is
        // two thirds of it, so 266 gives 177.
        int byWidth = (int) (poster * rowAvailable / 1.25f);
        int byHeight = (int) (rowAvailable / focusBleed);
        int posterHeight = Math.max(1, Math.min(byWidth, byHeight));
        int posterWidth = Math.max(1, Math.round(posterHeight * 2f / 3f));
        fitShelves(shelves, posterWidth, posterHeight, edge, gap, scale, rowHeight);

        // Children are measured only now, after resize and fitShelves have written their layout
        // params; the two footer halves share the inner width.
        exact(shelves, Math.max(1, availableWidth - inset * 2), shelfHeight);
        exact(navigation, Math.max(1, availableWidth - inset * 2), navHeight);
        int footWidth = Math.max(1, (availableWidth - inset * 2) / 2);
        exact(expiry, footWidth, footHeight);
        exact(date, footWidth, footHeight);
    }

    /**
     * Measures the view at exactly these pixel sizes, whatever its own layout params ask for.
     */
    private static void exact(View view, int width, int height) {
        view.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        );
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Uses the heights stored by the last onMeasure that passed its zero check. Continuing at
        // 1920x1080: the shelves span y 15..810, navigation 821..1046 and the footer 1046..1080,
        // all between x 53 and 1867.
        int width = right - left;
        int rightEdge = width - inset;
        int y = this.top;
        shelves.layout(inset, y, rightEdge, y + shelfHeight);
        y += shelfHeight + shelfGap;
        navigation.layout(inset, y, rightEdge, y + navHeight);
        y += navHeight;
        // Midpoint of the inner span (960 in the example); in right-to-left languages the expiry
        // and date halves swap sides.
        int split = (inset + rightEdge) / 2;
        boolean rtl = PrincePlayerLanguage.rtl(getContext());
        expiry.layout(rtl ? split : inset, y, rtl ? rightEdge : split, y + footHeight);
        date.layout(rtl ? inset : split, y, rtl ? split : rightEdge, y + footHeight);
    }

    /**
     * Rescales a view and all its descendants from their snapshots. Only non-negative sizes are
     * scaled, so MATCH_PARENT and WRAP_CONTENT survive. A recorded start or end margin is applied
     * after setMargins, on top of the left and right values. Text size is set in pixels from the
     * snapshot, so repeated calls with the same scale give the same result.
     */
    private void resize(View view, float scale) {
        // A view's snapshot comes from the values it holds the first time it is seen here.
        Base base = bases.get(view);
        if (base == null) {
            base = new Base(view);
            bases.put(view, base);
        }
        LayoutParams layout = view.getLayoutParams();
        if (layout != null) {
            if (base.w >= 0) layout.width = Math.round(base.w * scale);
            if (base.h >= 0) layout.height = Math.round(base.h * scale);
            if (layout instanceof MarginLayoutParams) {
                MarginLayoutParams margins = (MarginLayoutParams) layout;
                margins.setMargins(
                        Math.round(base.ml * scale),
                        Math.round(base.mt * scale),
                        Math.round(base.mr * scale),
                        Math.round(base.mb * scale)
                );
                if (base.start != Integer.MIN_VALUE) margins.setMarginStart(Math.round(base.start * scale));
                if (base.end != Integer.MIN_VALUE) margins.setMarginEnd(Math.round(base.end * scale));
            }
        }
        // Content of the shelf scrollers keeps the padding that fitShelves gives it.
        boolean shelfChild = view.getParent() instanceof HorizontalScrollView && view.getParent() != navigation;
        if (!shelfChild) {
            view.setPadding(
                    Math.round(base.pl * scale), Math.round(base.pt * scale),
                    Math.round(base.pr * scale), Math.round(base.pb * scale)
            );
        }
        if (view instanceof TextView) ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, base.textSize * scale);
        if (!(view instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) view;
        for (int index = 0; index < group.getChildCount(); index++) resize(group.getChildAt(index), scale);
    }

    /**
     * Walks the shelves tree and sets sizes for shelf rows and posters. Poster title TextViews get
     * the edge height. Each HorizontalScrollView gets rowHeight, its first child gets gap padding
     * and vertical centering, and the walk continues into it. A view tagged as a poster gets the
     * poster size, a flag tag, focus space, and copyHeight on children 1 and 2; the walk stops
     * there. Each matched view must have layout params, and each poster must be a ViewGroup with
     * at least three children.
     */
    private void fitShelves(View view, int posterWidth, int posterHeight, int edge, int gap, float scale, int rowHeight) {
        if (view instanceof TextView && Boolean.TRUE.equals(view.getTag(R.id.tag_poster_title)))
            view.getLayoutParams().height = edge;
        if (view instanceof HorizontalScrollView) {
            view.getLayoutParams().height = rowHeight;
            View content = ((HorizontalScrollView) view).getChildAt(0);
            if (content != null) {
                content.setPadding(gap, gap, gap, gap);
                content.getLayoutParams().height = rowHeight;
                if (content instanceof LinearLayout) ((LinearLayout) content).setGravity(Gravity.CENTER_VERTICAL);
            }
        }
        if ("intro-home-poster".equals(view.getTag())) {
            view.getLayoutParams().width = posterWidth;
            view.getLayoutParams().height = posterHeight;
            view.setTag(R.id.tag_shahid_poster, Boolean.TRUE);
            PrincePlayerShahidVisuals.reserveFocusSpace(view, posterWidth, posterHeight, scaled(2f, scale));
            // copyHeight never exceeds the poster height: at scale 1.875 and fontScale 1 it is 86,
            // below a 266 poster.
            int copyHeight = Math.min(posterHeight, scaled(46f * fontScale, scale));
            ((ViewGroup) view).getChildAt(1).getLayoutParams().height = copyHeight;
            ((ViewGroup) view).getChildAt(2).getLayoutParams().height = copyHeight;
            return;
        }
        if (!(view instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) view;
        for (int index = 0; index < group.getChildCount(); index++) {
            fitShelves(group.getChildAt(index), posterWidth, posterHeight, edge, gap, scale, rowHeight);
        }
    }
}

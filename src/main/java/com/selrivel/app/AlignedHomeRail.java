/*
 * Horizontal rail that rounds each focus-driven scroll delta through HomeRailGeometry.snapDelta
 * using the item pitch, and widens its end padding by HomeRailGeometry.trailingSpace of the
 * content overflow. On layout it acts only when its single child is a LinearLayout whose first
 * item is a HomeArt.Focus. The first such layout in right-to-left mode also scrolls to the far
 * end.
 */
package com.selrivel.app;

import android.graphics.Rect;
import android.widget.LinearLayout;

/// A horizontal home row whose focus scrolling snaps to the item pitch.
final class AlignedHomeRail extends TvViewportRail {
    private final int pitch;
    private final int edge;
    private boolean populated;

    AlignedHomeRail(MainActivity c, int pitch, int edge, int vertical) {
        super(c);
        this.pitch = pitch;
        this.edge = edge;
        setHorizontalScrollBarEnabled(false);
        setClipChildren(false);
        setClipToPadding(false);
        setPaddingRelative(edge, vertical, edge, vertical);
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    @Override protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
        return HomeRailGeometry.snapDelta(getScrollX(), super.computeScrollDeltaToGetChildRectOnScreen(rect), pitch);
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!(getChildAt(0) instanceof LinearLayout)) return;
        LinearLayout row = (LinearLayout) getChildAt(0);
        if (row.getChildCount() == 0 || !(row.getChildAt(0) instanceof HomeArt.Focus)) return;
        // Content width assumes each item takes exactly pitch pixels plus edge padding on both
        // sides; for example, 5 items at 200 with edge 40 gives 1080.
        int width = row.getChildCount() * pitch + edge * 2;
        int end = HomeRailGeometry.trailingSpace(width - getWidth(), pitch);
        // Padding is reset only when the value changes, since setting it requests another layout.
        if (getPaddingEnd() != edge + end) setPaddingRelative(edge, getPaddingTop(), edge + end, getPaddingBottom());
        // Latches so the initial right-to-left scroll runs once per rail.
        if (populated) return;
        populated = true;
        if (getLayoutDirection() == android.util.LayoutDirection.RTL) {
            // Posted so the row width is read after layout completes; in right-to-left mode the
            // start sits at the right, so the rail scrolls to its maximum offset.
            post(() -> {
                int clientWidth = row.getWidth() + getPaddingLeft() + getPaddingRight();
                scrollTo(Math.max(0, clientWidth - getWidth()), getScrollY());
            });
        }
    }
}

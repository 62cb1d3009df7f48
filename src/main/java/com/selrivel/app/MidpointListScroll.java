package com.selrivel.app;

import android.content.Context;
import android.graphics.Rect;
import android.widget.ScrollView;

/// A vertical list that scrolls so the focused row sits in the middle of the viewport.
final class MidpointListScroll extends ScrollView {
    MidpointListScroll(Context context) {
        super(context);
    }

    /**
     * The focused row's centre goes to the viewport's centre, clamped to the scroll range, so the
     * first and last rows stay at the edges.
     */
    @Override protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
        if (getChildCount() == 0) return 0;
        int viewport = getHeight() - getPaddingTop() - getPaddingBottom();
        int range = Math.max(0, getChildAt(0).getHeight() - viewport);
        int target = Math.max(0, Math.min(range, rect.centerY() - getPaddingTop() - viewport / 2));
        return target - getScrollY();
    }
}

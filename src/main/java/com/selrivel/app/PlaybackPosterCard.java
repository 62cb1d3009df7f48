/*
 * A poster card for the rail grid that keeps itself in view when it gains focus and zooms from a
 * pivot chosen by its column. Gaining focus posts revealFocusedCard 180 ms later; a further focus
 * change or detaching cancels it, so only a card that is still focused and attached scrolls. The
 * reveal first asks its ancestors to show the card plus the focus inset above and below it. It
 * then nudges the nearest ScrollView ancestor so the scaled card sits between that view's padded
 * edges, with a 4 dp margin.
 */
package com.selrivel.app;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewParent;
import android.widget.ScrollView;

final class PlaybackPosterCard extends HomeArt.Focus {
    private final Runnable reveal = this::revealFocusedCard;
    private final float zoom;
    private final boolean firstColumn;
    private final boolean lastColumn;

    PlaybackPosterCard(
            Context context, float zoom, boolean firstColumn, boolean lastColumn) {
        super(context, TvUi.dp(context, 18), TvUi.dp(context, 2));
        this.zoom = zoom;
        this.firstColumn = firstColumn;
        this.lastColumn = lastColumn;
    }

    private void revealFocusedCard() {
        if (!hasFocus() || !isAttachedToWindow()) return;
        int verticalEscape = PlaybackCatalogueSize.focusInset(
                getHeight(), zoom, TvUi.dp(getContext(), 4));
        requestRectangleOnScreen(new Rect(0, -verticalEscape, getWidth(),
                getHeight() + verticalEscape), true);
        ViewParent parent = getParent();
        while (parent != null && !(parent instanceof ScrollView)) {
            parent = parent.getParent();
        }
        if (!(parent instanceof ScrollView)) return;
        ScrollView scrollView = (ScrollView) parent;
        int[] card = new int[2];
        int[] scroller = new int[2];
        getLocationOnScreen(card);
        scrollView.getLocationOnScreen(scroller);
        int margin = TvUi.dp(getContext(), 4);
        int topEdge = scroller[1] + scrollView.getPaddingTop() + margin;
        int bottomEdge = scroller[1] + scrollView.getHeight()
                - scrollView.getPaddingBottom() - margin;
        // The scaled height is used so that a zoomed card counts in full; for example, a bottom
        // edge of 900, a card top of 800 and a scaled height of 150 scroll down by 50, while a top
        // above the top edge scrolls up by the negative difference.
        int scaledCardHeight = (int) Math.ceil(getHeight() * getScaleY());
        int delta = card[1] + scaledCardHeight > bottomEdge
                ? card[1] + scaledCardHeight - bottomEdge
                : card[1] < topEdge ? card[1] - topEdge : 0;
        if (delta != 0) scrollView.scrollBy(0, delta);
    }

    @Override protected void onFocusChanged(
            boolean gained, int direction, Rect previouslyFocused) {
        super.onFocusChanged(gained, direction, previouslyFocused);
        removeCallbacks(reveal);
        if (gained) postDelayed(reveal, 180L);
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Pivot X comes from the column flags and RTL direction, and pivot Y is the vertical
        // centre, so the zoom grows equally up and down into the inset reserved on both sides of
        // the row.
        setPivotX(PlaybackCatalogueSize.pivotX(
                width, firstColumn, lastColumn,
                getLayoutDirection() == View.LAYOUT_DIRECTION_RTL));
        setPivotY(height / 2f);
    }

    @Override protected void onDetachedFromWindow() {
        removeCallbacks(reveal);
        super.onDetachedFromWindow();
    }
}

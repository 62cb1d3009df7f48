/*
 * Tightens the library's grid rows so focused cards can grow past their bounds. Rows are
 * recognised by a "grid:" tag on their first child, clipping and padding are removed, and each
 * card with a known size gets a small margin reserved.
 */
package com.selrivel.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/** Compacts the original library grid rows and reserves focus space around their cards. */
final class PrincePlayerOriginalGrid {
    private PrincePlayerOriginalGrid() {}

    static void compact(Object library, Activity activity) {
        Object content = PrincePlayerIntro.get(library, "content");
        if (!( content instanceof LinearLayout)) return;
        LinearLayout content_ = (LinearLayout) content;
        // Two density-independent pixels, at least one pixel: density 1.5 gives 3, density 0.3
        // rounds 0.6 up to 1.
        int reserve = Math.max(1, Math.round(2f * activity.getResources().getDisplayMetrics().density));
        for (int row_ = 0; row_ < content_.getChildCount(); row_++) {
            View view = content_.getChildAt(row_);
            if (!( view instanceof LinearLayout)) continue;
            LinearLayout row = (LinearLayout) view;
            // Only rows whose first child carries a String tag starting with "grid:" are changed;
            // other children of content are left as they are.
            if (row.getChildCount() == 0 || !( row.getChildAt(0).getTag() instanceof String)
                || !((String) row.getChildAt(0).getTag()).startsWith("grid:")) continue;
            // Without disabling clipping, the enlarged focus ring would be cut at the row edges.
            row.setClipChildren(false);
            row.setClipToPadding(false);
            row.setPadding(0, 0, 0, 0);
            ViewGroup.LayoutParams rowParams = row.getLayoutParams();
            if (rowParams != null) {
                rowParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                row.setLayoutParams(rowParams);
            }
            for (int card_ = 0; card_ < row.getChildCount(); card_++) {
                View card = row.getChildAt(card_);
                ViewGroup.LayoutParams params = card.getLayoutParams();
                if (params == null) continue;
                // Cards keep their size; a small density-based margin is reserved for the focus ring.
                int width = params.width > 0 ? params.width : card.getMeasuredWidth();
                int height = params.height > 0 ? params.height : card.getMeasuredHeight();
                if (width > 0 && height > 0) PrincePlayerShahidVisuals.reserveFocusSpace(card, width, height, reserve);
            }
        }
    }
}

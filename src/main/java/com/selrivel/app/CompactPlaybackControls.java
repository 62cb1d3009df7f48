/*
 * Shrinks a playback panel's title, status line and buttons into a tighter layout, and helps add
 * and focus rows of actions in it. apply resizes the existing views once and installs listeners,
 * so the status line hides itself whenever it is empty and any button added to controls later is
 * compacted as well. addRow wraps each row in a horizontal scroller, and focusAction expects that
 * wrapping when it looks up the last row. All sizes go through TvUi.dp.
 */
package com.selrivel.app;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class CompactPlaybackControls {
    static void apply(final Context context, View titleView, final TextView status, final LinearLayout controls) {
        if (titleView instanceof TextView) {
            ((TextView) titleView).setTextSize(16);
            titleView.setPadding(0, 0, 0, 0);
        }

        status.setTextSize(12);
        status.setPadding(0, 0, 0, 0);
        // Set once here because the watcher only reacts to later text changes.
        status.setVisibility(status.getText().length() == 0 ? View.GONE : View.VISIBLE);
        status.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                status.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
            }
        });

        for (int i = 0; i < controls.getChildCount(); i++) compact(context, controls.getChildAt(i));
        // A ViewGroup keeps a single hierarchy listener, so this replaces any listener set on
        // controls earlier.
        controls.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override public void onChildViewAdded(View parent, View child) { compact(context, child); }
            @Override public void onChildViewRemoved(View parent, View child) {}
        });
    }

    static void addRow(Context context, LinearLayout controls, LinearLayout row) {
        HorizontalScrollView scroller = new HorizontalScrollView(context);
        scroller.setHorizontalScrollBarEnabled(false);
        // Without fill-viewport the row keeps its natural width and scrolls sideways when wider
        // than the screen.
        scroller.setFillViewport(false);
        scroller.addView(row, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        controls.addView(scroller, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    static boolean focusAction(ViewGroup controls, int preferredIndex) {
        // The last child is treated as the action row; with no children getChildAt returns null,
        // and the checks below return false.
        View row = controls.getChildAt(controls.getChildCount() - 1);
        if (row instanceof HorizontalScrollView) row = ((HorizontalScrollView) row).getChildAt(0);
        if (!(row instanceof ViewGroup)) return false;
        ViewGroup actions = (ViewGroup) row;
        // A negative index counts as 0, and indexes wrap modulo the child count; with 4 children,
        // a preferred index of 3 tries 3, 0, 1, 2, and 6 starts at 2.
        int start = Math.max(0, preferredIndex);
        for (int i = 0; i < actions.getChildCount(); i++) {
            View child = actions.getChildAt((start + i) % actions.getChildCount());
            if (child.getVisibility() == View.VISIBLE && child.isEnabled() &&
                child.isFocusable() && child.requestFocus()) return true;
        }
        return false;
    }

    private static void compact(Context context, View view) {
        // Views that are not buttons, including the scrollers addRow adds, are left unchanged.
        if (!(view instanceof Button)) return;
        Button button = (Button) view;
        button.setSingleLine(true);
        button.setTextSize(13);
        // TextView and View keep separate minimum heights, so both are set to keep either from
        // holding a larger default.
        button.setMinHeight(TvUi.dp(context, 32));
        button.setMinimumHeight(TvUi.dp(context, 32));
        button.setPadding(TvUi.dp(context, 10), 0, TvUi.dp(context, 10), 0);

        // The cast requires the button to sit directly in a LinearLayout with its layout params
        // already set.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
        params.height = TvUi.dp(context, 32);
        params.setMargins(TvUi.dp(context, 2), TvUi.dp(context, 2),
                TvUi.dp(context, 2), TvUi.dp(context, 2));
        button.setLayoutParams(params);
    }
}

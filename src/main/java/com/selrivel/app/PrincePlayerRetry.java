/*
 * Moves a retry button out of wherever the host's content placed it and shows it in a fixed slot
 * on the stage header. On each layout pass of the host, `sync` searches the host for a button
 * labelled with the localised retry text. It leaves a hidden marker where that button was and
 * wraps the button in a kit button inside the slot. When the marker leaves the host, the slot is
 * emptied so a newer button can be adopted. The search field's slot is narrowed while the retry
 * slot is shown.
 */
package com.selrivel.app;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;

final class PrincePlayerRetry {
    static final int SLOT = 2129657884;

    private PrincePlayerRetry() {
    }

    static void bind(PrincePlayerUi.PrincePlayerKit kit,
            PrincePlayerUi.PrincePlayerStage stage, ViewGroup host,
            ScrollView scroll) {
        FrameLayout slot = new FrameLayout(kit.a);
        slot.setTag(SLOT, Boolean.TRUE);
        slot.setVisibility(View.GONE);
        stage.add(slot, 763, 6, 957, 38);
        // Single-element arrays let the lambda keep state across runs: `source` holds the marker,
        // and `visible` holds the last visibility applied.
        View[] source = {null};
        boolean[] visible = {false};
        Runnable sync = () -> {
            // The marker leaving the host means the host's content was replaced, so the adopted
            // button is dropped.
            if (source[0] != null && !contains(host, source[0])) {
                slot.removeAllViews();
                source[0] = null;
            }
            // The tree is searched only while nothing is adopted, so layout passes after adoption
            // skip the scan.
            Button retry = source[0] != null ? null : find(host,
                    PrincePlayerLanguage.t(kit.a, "Réessayer"));
            if (retry != null) {
                ViewGroup parent = (ViewGroup) retry.getParent();
                int index = parent.indexOfChild(retry);
                // Hidden placeholder marks where the original button lived
                View marker = new View(kit.a);
                marker.setVisibility(View.GONE);
                // The marker is inserted at the button's index before the button is removed, so
                // the siblings keep their order.
                parent.addView(marker, index, new ViewGroup.LayoutParams(0, 0));
                parent.removeView(retry);
                FrameLayout button = kit.button("Réessayer", -1, true,
                        () -> {
                            // Clicks reach the original only while it is enabled. The original
                            // stays hidden as a zero-size child of the new button, so it remains
                            // in a view tree.
                            if (retry.isEnabled()) retry.performClick();
                        });
                button.setOnLongClickListener(view -> retry.performLongClick());
                retry.setVisibility(View.GONE);
                button.addView(retry, new FrameLayout.LayoutParams(0, 0));
                slot.addView(button, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
                source[0] = marker;
            }
            boolean show = source[0] != null;
            // Changes are applied only on a transition. The search slot ends at 751 while the
            // retry slot, which starts at 763, is visible, and at 783 otherwise.
            if (show != visible[0]) {
                visible[0] = show;
                slot.setVisibility(show ? View.VISIBLE : View.GONE);
                View search = stage.findViewWithTag("player-header-search");
                if (search != null) search.setLayoutParams(new PrincePlayerUi
                        .PrincePlayerStage.StageSlot(557, 6, show ? 751 : 783, 38));
            }
        };
        // The listener is never removed, so `sync` runs on every global layout of the host's tree.
        host.getViewTreeObserver().addOnGlobalLayoutListener(sync::run);
        sync.run();
    }

    private static Button find(View view, String label) {
        // Depth-first in child order, returning the first match; the label is compared after
        // trimming and ignoring case.
        if (view instanceof Button
                && ((Button) view).getText().toString().trim()
                .equalsIgnoreCase(label)) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button match = find(group.getChildAt(i), label);
                if (match != null) return match;
            }
        }
        return null;
    }

    private static boolean contains(ViewGroup host, View view) {
        // Only ancestors are checked, so the host itself or a detached view gives false.
        ViewParent parent = view.getParent();
        while (parent != null) {
            if (parent == host) return true;
            parent = parent.getParent();
        }
        return false;
    }
}

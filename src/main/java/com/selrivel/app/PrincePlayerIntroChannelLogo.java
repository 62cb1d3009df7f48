/*
 * Keeps a crown logo in a header row in line with the remote theme. sync removes the logo when the
 * remote flag is off, and rebuilds it when the configured source differs from the one recorded on
 * the view. It inserts the logo as the row's second child and sizes it from the given size. Mark
 * is the vector crown handed to PrincePlayerIconImages.wrap.
 */
package com.selrivel.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONObject;

final class PrincePlayerIntroChannelLogo {
    /**
     * Tag key holding the source string the logo was built from, so a later sync can detect a
     * stale logo.
     */
    private static final int SOURCE = R.id.touch_activated;
    static final String TAG = "intro-channel-logo";

    private PrincePlayerIntroChannelLogo() {}

    static void sync(PrincePlayerUi.PrincePlayerKit kit, View header, int size) {
        if (!(header instanceof LinearLayout)) return;
        LinearLayout row = (LinearLayout) header;
        JSONObject remote = PrincePlayerTheme.remote(kit.a);
        JSONObject icons = remote.optJSONObject("icons");
        // The logo stays on unless explicitly disabled; a missing icons object counts as an empty
        // source.
        boolean enabled = remote.optBoolean("introChannelLogoEnabled", true);
        String source = icons == null ? "" : icons.optString("introChannels", "");
        View logo = row.findViewWithTag(TAG);
        if (!enabled) {
            if (logo != null) row.removeView(logo);
            return;
        }
        if (logo != null && !source.equals(logo.getTag(SOURCE))) {
            row.removeView(logo);
            logo = null;
        }
        if (logo == null) {
            logo = PrincePlayerIconImages.wrap(kit, "introChannels", new Mark(kit.a));
            logo.setTag(TAG);
            logo.setTag(SOURCE, source);
            logo.setFocusable(false);
            logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // Index min(1, count) puts the logo after the first child, or first in an empty row;
            // the 1x1 params are placeholders sized below.
            row.addView(logo, Math.min(1, row.getChildCount()),
                    new LinearLayout.LayoutParams(1, 1));
        }
        // For size 48 the logo is 26 px square with 4 px margins on each side (26.4 and 3.84
        // rounded); both are at least 1.
        int logoSize = Math.max(1, Math.round(size * .55f));
        int gap = Math.max(1, Math.round(size * .08f));
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) logo.getLayoutParams();
        // Params are reassigned only when they differ, so repeated syncs at the same size request
        // no new layout.
        if (params.width != logoSize || params.height != logoSize
                || params.getMarginEnd() != gap) {
            params.width = logoSize;
            params.height = logoSize;
            params.weight = 0f;
            params.setMarginEnd(gap);
            params.setMarginStart(gap);
            logo.setLayoutParams(params);
        }
    }

    private static final class Mark extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path crown = new Path();

        Mark(Context context) { super(context); }

        @Override protected void onDraw(Canvas canvas) {
            // The crown fills the largest centred square, with every point a fraction of its side,
            // so a non-square view leaves equal empty space on both sides.
            float size = Math.min(getWidth(), getHeight());
            float x = (getWidth() - size) / 2f, y = (getHeight() - size) / 2f;
            canvas.save();
            canvas.translate(x, y);
            paint.setColor(0xffee183d);
            paint.setStyle(Paint.Style.FILL);
            crown.reset();
            crown.moveTo(size * .12f, size * .70f);
            crown.lineTo(size * .06f, size * .24f);
            crown.lineTo(size * .32f, size * .43f);
            crown.lineTo(size * .50f, size * .13f);
            crown.lineTo(size * .68f, size * .43f);
            crown.lineTo(size * .94f, size * .24f);
            crown.lineTo(size * .88f, size * .70f);
            crown.close();
            canvas.drawPath(crown, paint);
            canvas.drawRoundRect(size * .12f, size * .75f, size * .88f, size * .86f,
                    size * .025f, size * .025f, paint);
            canvas.restore();
        }
    }
}

/*
 * Adds a small, non-focusable text overlay showing the active identity name to a container. The
 * overlay sits at the top right, or the bottom right when the mode is "live". It stays hidden
 * until ready marks it with a TRUE tag. While the overlay is attached to a window, a loop re-reads
 * the profile's "watermark" config every two seconds and reapplies visibility, opacity and size.
 * Detaching the overlay clears that loop.
 */
package com.selrivel.app;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;

final class PrinceWatermark {
    static TextView attach(MainActivity activity, FrameLayout container, String mode) {
        TextView watermark = TvUi.text(activity, NativeIdentity.activeName(activity), 11);
        watermark.setSingleLine(true);
        // The tag works as a ready flag. apply only shows the view once ready has set it to TRUE,
        // whatever the config says.
        watermark.setTag(Boolean.FALSE);
        watermark.setFocusable(false);
        watermark.setClickable(false);
        watermark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        watermark.setVisibility(View.GONE);
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                ("live".equals(mode) ? Gravity.BOTTOM : Gravity.TOP)
                        | Gravity.RIGHT);
        layout.rightMargin = TvUi.dp(activity, 18);
        layout.topMargin = TvUi.dp(activity, 16);
        layout.bottomMargin = TvUi.dp(activity, 16);
        container.addView(watermark, layout);
        // The handler belongs to this watermark alone, so clearing all its callbacks on detach
        // only stops this refresh loop.
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable refresh = new Runnable() {
            @Override
            public void run() {
                apply(activity, watermark);
                // The loop re-posts itself only while the view is attached. Together with the
                // detach listener, this ends the cycle when the view leaves the window.
                if (watermark.isAttachedToWindow()) {
                    handler.postDelayed(this, 2000);
                }
            }
        };
        watermark.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                handler.post(refresh);
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                handler.removeCallbacksAndMessages(null);
            }
        });
        return watermark;
    }

    static void ready(MainActivity activity, TextView watermark) {
        watermark.setTag(Boolean.TRUE);
        apply(activity, watermark);
    }

    private static void apply(MainActivity activity, TextView watermark) {
        // A missing "watermark" object means: shown, 28% opacity, size 11.
        JSONObject watermarkConfig =
                NativeProfiles.config(activity).optJSONObject("watermark");
        boolean visible = watermarkConfig == null
                || watermarkConfig.optBoolean("enabled", true);
        int opacity = watermarkConfig == null
                ? 28 : watermarkConfig.optInt("opacity", 28);
        // Opacity is a percentage clamped to 10..65. For example, 28 gives alpha 0.28, 90 gives
        // 0.65 and 5 gives 0.10.
        watermark.setAlpha(Math.max(10, Math.min(65, opacity)) / 100f);
        // The text size is clamped to 8..22. A config size of 30 becomes 22.
        watermark.setTextSize(Math.max(8, Math.min(22,
                watermarkConfig == null ? 11 : watermarkConfig.optInt("size", 11))));
        watermark.setVisibility(
                visible && Boolean.TRUE.equals(watermark.getTag())
                        ? View.VISIBLE : View.GONE);
        PrincePlayerTheme.watermark(watermark);
    }
}

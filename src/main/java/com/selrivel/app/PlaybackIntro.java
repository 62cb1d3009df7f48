/*
 * Shows a branded image centered over the player for movies and episodes, then fades it out after
 * a configured delay. attach reads the profile's playbackIntro config, where an absent config
 * means enabled with a one-second delay and the built-in image. It adds the image to root, may
 * swap in a remote image, and schedules the fade once the view is attached; detaching cancels the
 * pending fade and any running animation.
 */
package com.selrivel.app;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.json.JSONObject;

final class PlaybackIntro {
    /**
     * Only movie and episode kinds get the intro, and only when enabled.
     */
    static boolean applies(String kind, boolean enabled) {
        return enabled && ("movie".equals(kind) || "episode".equals(kind));
    }

    /**
     * Clamps the delay to 0.5–30 s, treats NaN as 1 s and returns milliseconds: 45 gives 30000 and
     * 0.2 gives 500.
     */
    static long duration(double seconds) {
        return Math.round(Math.max(0.5, Math.min(
                30, Double.isNaN(seconds) ? 1 : seconds)) * 1000);
    }

    static void attach(MainActivity activity, FrameLayout root, String kind) {
        JSONObject config = NativeProfiles.config(activity).optJSONObject(
                "playbackIntro");
        if (!applies(kind, config == null
                || config.optBoolean("enabled", true))) return;
        ImageView intro = new ImageView(activity);
        intro.setImageResource(R.drawable.prince_playback_intro);
        intro.setScaleType(ImageView.ScaleType.FIT_CENTER);
        TvUi.round(intro, TvUi.dp(activity, 16));
        intro.setFocusable(false);
        intro.setClickable(false);
        intro.setContentDescription(NativeIdentity.activeName(activity));
        // The width is the screen width minus 40 dp, at least 80 px and at most 400 dp; the height
        // keeps a 400:170 ratio, so 400 dp wide gives 170 dp tall.
        int width = Math.min(TvUi.dp(activity, 400), Math.max(80,
                activity.getResources().getDisplayMetrics().widthPixels
                        - TvUi.dp(activity, 40)));
        root.addView(intro, new FrameLayout.LayoutParams(width,
                width * 170 / 400, Gravity.CENTER));
        // A kind-specific key takes priority over the generic url. If that key exists but is
        // empty, the identity logo for the current kids setting is used. With no path the built-in
        // drawable stays, and a failed load restores it.
        String field = "episode".equals(kind) ? "seriesUrl" : "movieUrl";
        String path = config == null ? "" : config.optString(
                config.has(field) ? field : "url", "");
        if (path.isEmpty() && config != null && config.has(field)) {
            path = NativeIdentity.logo(activity,
                    NativeProfiles.kids(activity));
        }
        if (!path.isEmpty()) {
            activity.images.loadRelax(intro, activity.api.absolute(path),
                    false, () -> { }, () -> intro.setImageResource(
                            R.drawable.prince_playback_intro));
        }
        Runnable exit = () -> intro.animate().alpha(0).setDuration(160)
                .withEndAction(() -> root.removeView(intro)).start();
        long duration = duration(config == null ? 1
                : config.optDouble("seconds", 1));
        // The fade delay starts when the view attaches, not when it is created.
        intro.addOnAttachStateChangeListener(
                new View.OnAttachStateChangeListener() {
                    @Override public void onViewAttachedToWindow(View v) {
                        intro.postDelayed(exit, duration);
                    }

                    @Override public void onViewDetachedFromWindow(View v) {
                        intro.removeCallbacks(exit);
                        intro.animate().cancel();
                        intro.setTag("intro-closed");
                    }
                });
    }
}

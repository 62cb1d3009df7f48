/*
 * Shows an intro image or video once per profile and URL in a full-screen dialog, then runs next.
 * Every exit, whether video completion, playback error, skip button, timer or any other dismissal,
 * goes through the dismiss listener, which cancels the timer, stops playback, marks the intro as
 * seen and runs next. When the intro is disabled, has no URL or was already seen, next runs at
 * once and no dialog is built.
 */
package com.selrivel.app;

import android.app.Dialog;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import org.json.JSONObject;

final class NativeIntro {
    static void show(MainActivity app, String profile, Runnable next) {
        JSONObject intro = NativeProfiles.config(app).optJSONObject("intro");
        if (intro == null || !intro.optBoolean("enabled")) {
            next.run();
            return;
        }
        String url = intro.optString("url");
        if (url.isEmpty()) {
            next.run();
            return;
        }
        // The URL's hash is part of the key, so setting a different intro URL shows it again to
        // each profile.
        String key = "intro_seen_" + profile + "_" + Integer.toHexString(url.hashCode());
        if (NativePreferences.store(app).getBoolean(key, false)) {
            next.run();
            return;
        }
        Dialog dialog = new Dialog(app);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        FrameLayout root = new FrameLayout(app);
        root.setBackgroundColor(Color.BLACK);
        Handler handler = new Handler(Looper.getMainLooper());
        // A one-element array lets the listeners below reach a view that is only created in the
        // video branch.
        VideoView[] videoHolder = {null};
        if (intro.optString("type", "image").equals("video")) {
            videoHolder[0] = new VideoView(app);
            root.addView(videoHolder[0], new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
            videoHolder[0].setVideoURI(Uri.parse(app.api.absolute(url)));
            videoHolder[0].setOnPreparedListener(player -> videoHolder[0].start());
            videoHolder[0].setOnCompletionListener(player -> dialog.dismiss());
            // Returning true marks the error as handled, so VideoView shows no error dialog of its
            // own and the dialog simply closes.
            videoHolder[0].setOnErrorListener((player, what, extra) -> {
                dialog.dismiss();
                return true;
            });
        } else {
            ImageView image = new ImageView(app);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            root.addView(image, new FrameLayout.LayoutParams(-1, -1));
            // Any type other than "video", including a missing one, is shown as an image.
            app.images.load(image, app.api.absolute(url));
        }
        String skip = new String[]{"تخطي", "Ignorer", "Skip"}[app.strings.index()];
        Button skipButton = TvUi.button(app, skip, dialog::dismiss);
        FrameLayout.LayoutParams controlParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
        controlParams.setMargins(20, 20, 20, 20);
        root.addView(skipButton, controlParams);
        dialog.setContentView(root);
        dialog.setOnDismissListener(ignored -> {
            // Cancels the pending auto-dismiss so it cannot fire after the dialog has closed.
            handler.removeCallbacksAndMessages(null);
            if (videoHolder[0] != null) videoHolder[0].stopPlayback();
            NativePreferences.store(app).edit().putBoolean(key, true).apply();
            next.run();
        });
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(-1, -1);
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Hides the status and navigation bars for the intro's full-screen display.
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        // Focus starts on Skip so a remote's select key dismisses the intro.
        skipButton.requestFocus();
        // Duration is clamped to 2–30 seconds, default 6; 0 becomes 2 and 45 becomes 30, and the
        // timer closes even a video still playing.
        int seconds = Math.max(2, Math.min(30, intro.optInt("seconds", 6)));
        handler.postDelayed(dialog::dismiss, seconds * 1000L);
    }
}

/*
 * Rotates a kids-mode background image through the URLs listed in the profile config's kids
 * gallery. bind checks kids mode and that the gallery has at least one usable image, then builds
 * an instance. The constructor reads the order, interval and opacity and registers itself as an
 * attach listener on root. While root is attached, rotate loads the next image and reschedules
 * itself on a main-thread handler. Detaching removes the pending callback, and reattaching
 * restarts the cycle at once.
 */
package com.selrivel.app;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

final class KidsBackgroundCycle implements View.OnAttachStateChangeListener {
    private final MainActivity app;
    private final ImageView image;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<String> images = new ArrayList<>();
    private final boolean random;
    private final int seconds;
    private int index = -1;
    private boolean attached;
    private final Runnable next = new Runnable() { public void run() { rotate(); } };

    private KidsBackgroundCycle(MainActivity app, View root, ImageView image, JSONObject gallery) {
        this.app = app; this.image = image;
        random = "random".equals(gallery.optString("order", "sequence"));
        // The interval is clamped to 5..120 seconds: 3 becomes 5, 200 becomes 120, and a missing
        // value gives 15.
        seconds = Math.max(5, Math.min(120, gallery.optInt("seconds", 15)));
        JSONArray list = gallery.optJSONArray("images");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            // An item with no enabled flag counts as enabled. This is the same filter bind uses,
            // so the list is never empty when bind builds the instance.
            if (item == null || !item.optBoolean("enabled", true)) continue;
            String url = item.optString("url"); if (!url.isEmpty()) images.add(url);
        }
        // The opacity percent is clamped to 0..100 and scaled to alpha, so the default 80 gives
        // 0.8.
        image.setAlpha(Math.max(0, Math.min(100, gallery.optInt("opacity", 80))) / 100f);
        root.addOnAttachStateChangeListener(this);
        // A view that is already attached gets no attach callback for its current attachment, so
        // the cycle is started by hand.
        if (root.isAttachedToWindow()) onViewAttachedToWindow(root);
    }

    static boolean bind(MainActivity app, View root, ImageView image) {
        if (!NativeProfiles.kids(app)) return false;
        JSONObject kids = NativeProfiles.config(app).optJSONObject("kids");
        JSONObject gallery = kids == null ? null : kids.optJSONObject("gallery");
        if (gallery == null || !gallery.optBoolean("enabled")) return false;
        JSONArray images = gallery.optJSONArray("images");
        boolean ready = false;
        for (int i = 0; images != null && i < images.length(); i++) {
            JSONObject item = images.optJSONObject(i);
            if (item != null && item.optBoolean("enabled", true) && !item.optString("url").isEmpty()) { ready = true; break; }
        }
        if (!ready) return false;
        // No reference is kept here; root's listener registration holds the instance.
        new KidsBackgroundCycle(app, root, image, gallery); return true;
    }

    private void rotate() {
        // A callback that fires after detach, or after kids mode ends, stops the cycle without
        // rescheduling it.
        if (!attached || !NativeProfiles.kids(app) || images.isEmpty()) return;
        index = KidsRotation.next(index, images.size(), random, new Random());
        app.images.loadHero(image, app.api.absolute(images.get(index)));
        // A single image is loaded once and never rescheduled. Otherwise the delay is in
        // milliseconds, so 15 seconds gives 15000.
        if (images.size() > 1) handler.postDelayed(next, seconds * 1000L);
    }
    /**
     * Removing the callback before rotate stops repeated attaches from stacking two timers.
     */
    @Override public void onViewAttachedToWindow(View view) { attached = true; handler.removeCallbacks(next); rotate(); }
    @Override public void onViewDetachedFromWindow(View view) { attached = false; handler.removeCallbacks(next); }
}

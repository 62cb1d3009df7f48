/*
 * Once attached to a player frame, this keeps a main-thread loop that runs every 3 s, or every 15
 * s while no sample can be taken. Each pass finds a video SurfaceView or TextureView covering at
 * least a third of the frame and grabs a 240×135 copy of it. The copy is fed to Detector. A found
 * rectangle is converted to parent coordinates, stored in the logo's BOUNDS tag, and
 * PrincePlayerShahidOverlay is asked to lay out the logo again. Attach and detach of the parent
 * start and stop the loop. A change in the owner's currentWatch or api object restarts detection.
 */
package com.selrivel.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** Samples the rendered video frame to find a burned-in corner logo and stores its bounds on the logo view. */
final class PrincePlayerLogoTracker implements Runnable, View.OnAttachStateChangeListener {
    static final int BOUNDS = R.id.player_logo_tracking_bounds;
    static final int TRACKER = 2129657910;
    static final long INTERVAL = 3_000L, UNAVAILABLE_INTERVAL = 15_000L;
    final Activity app; final FrameLayout parent; final View logo;
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The currentWatch and api objects seen on the last pass; a change to either, compared by
     * reference, discards accumulated detection state.
     */
    View source; Object watch; Object api;
    /**
     * inFlight is true while an asynchronous PixelCopy is pending, so a second request cannot
     * overlap it.
     */
    boolean started, inFlight;
    final Detector detector = new Detector();

    PrincePlayerLogoTracker(Activity app, FrameLayout parent, View logo) {
        this.app = app; this.parent = parent; this.logo = logo;
    }

    static void bind(Activity app, FrameLayout parent, View logo) {
        // Only one tracker is allowed per logo view; later binds are ignored until stop clears the
        // tag.
        if (logo.getTag(TRACKER) != null) return;
        PrincePlayerLogoTracker tracker = new PrincePlayerLogoTracker(app, parent, logo);
        logo.setTag(TRACKER, tracker);
        parent.addOnAttachStateChangeListener(tracker);
        // The attach callback does not fire for a parent that is already attached, so it is
        // invoked directly.
        if (parent.isAttachedToWindow()) tracker.onViewAttachedToWindow(parent);
    }

    static void stop(View logo) {
        Object value = logo.getTag(TRACKER);
        if (value instanceof PrincePlayerLogoTracker) {
            PrincePlayerLogoTracker tracker = (PrincePlayerLogoTracker) value;
            tracker.onViewDetachedFromWindow(tracker.parent);
            tracker.parent.removeOnAttachStateChangeListener(tracker);
        }
        logo.setTag(TRACKER, null); logo.setTag(BOUNDS, null);
    }

    boolean current() {
        // Tracking only proceeds while the activity is alive, the logo is still a direct child of
        // the parent, the overlay reports itself eligible, and the stored logo_position is 5,
        // which is also the default.
        return started && parent.isAttachedToWindow() && !app.isFinishing() && !app.isDestroyed()
                && logo.getParent() == parent && PrincePlayerShahidOverlay.eligible(app, parent)
                && PrincePlayerTheme.appearance(app).getInt("logo_position", 5) == 5;
    }

    @Override public void onViewAttachedToWindow(View view) {
        started = true; handler.removeCallbacks(this); handler.postDelayed(this, INTERVAL);
    }

    @Override public void onViewDetachedFromWindow(View view) {
        started = false; handler.removeCallbacks(this); detector.reset(); logo.setTag(BOUNDS, null);
    }

    /**
     * Clearing callbacks first keeps at most one pending run; nothing is posted after detach.
     */
    void schedule(long delay) {
        if (started && parent.isAttachedToWindow()) {
            handler.removeCallbacks(this); handler.postDelayed(this, delay);
        }
    }

    @Override public void run() {
        // A pending PixelCopy reschedules itself from its callback, so this pass returns without
        // posting anything.
        if (inFlight) return;
        if (!current()) { schedule(UNAVAILABLE_INTERVAL); return; }
        Object currentWatch = PrincePlayerShahidOverlay.field(app, "currentWatch");
        Object currentApi = PrincePlayerIntro.get(app, "api");
        if (this.watch != currentWatch || this.api != currentApi) {
            this.watch = currentWatch; this.api = currentApi; detector.reset();
            logo.setTag(BOUNDS, null);
        }
        // The area threshold is a third of the parent; for example, a 1080×600 parent needs a
        // surface of at least 216,000 pixels.
        source = findSurface(parent, parent.getWidth() * parent.getHeight() / 3, 0);
        if (source == null) { schedule(UNAVAILABLE_INTERVAL); return; }
        final Object expectedWatch = watch, expectedApi = api;
        final View expectedSource = source;
        Bitmap bitmap = null;
        try {
            if (source instanceof TextureView) {
                // TextureView returns a scaled copy synchronously; accept recycles it, and the
                // next run is chosen by whether a bitmap came back.
                bitmap = ((TextureView) source).getBitmap(240, 135);
                if (bitmap != null) accept(bitmap, expectedSource, expectedWatch, expectedApi);
                schedule(bitmap == null ? UNAVAILABLE_INTERVAL : INTERVAL);
                return;
            }
            bitmap = Bitmap.createBitmap(240, 135, Bitmap.Config.ARGB_8888);
            inFlight = true;
            final Bitmap copy = bitmap;
            // The callback arrives on this handler, so the main thread reads and clears inFlight
            // and schedules the next pass.
            PixelCopy.request((SurfaceView) source, copy, result -> {
                inFlight = false; boolean sampled = false;
                try {
                    if (result == PixelCopy.SUCCESS) {
                        accept(copy, expectedSource, expectedWatch, expectedApi);
                        sampled = true;
                    }
                } catch (RuntimeException | OutOfMemoryError unavailable) { detector.reset(); }
                finally { if (!copy.isRecycled()) copy.recycle(); }
                schedule(sampled ? INTERVAL : UNAVAILABLE_INTERVAL);
            }, handler);
        } catch (RuntimeException | OutOfMemoryError unavailable) {
            inFlight = false;
            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
            schedule(UNAVAILABLE_INTERVAL);
        }
    }

    void accept(Bitmap bitmap, View sourceView, Object expectedWatch,
            Object expectedApi) {
        try {
            // The copy may arrive after the watch or api changed or the tracker stopped, so stale
            // frames are dropped; the finally block still recycles the bitmap.
            if (!current() || watch != expectedWatch || api != expectedApi
                    || expectedWatch != PrincePlayerShahidOverlay.field(app, "currentWatch")
                    || expectedApi != PrincePlayerIntro.get(app, "api")) return;
            RectF found = detector.accept(bitmap);
            if (found == null) {
                logo.setTag(BOUNDS, null); PrincePlayerShahidOverlay.layout(app, parent, logo);
                return;
            }
            int[] sourceLocation = new int[2], parentLocation = new int[2];
            sourceView.getLocationInWindow(sourceLocation);
            parent.getLocationInWindow(parentLocation);
            // Detector bounds are fractions of the frame; for example, a left of 0.8 on a
            // 1920-wide surface placed at window x 100, with the parent at x 0, becomes 100 + 1536
            // = 1636.
            found.set(
                    sourceLocation[0] - parentLocation[0] + found.left * sourceView.getWidth(),
                    sourceLocation[1] - parentLocation[1] + found.top * sourceView.getHeight(),
                    sourceLocation[0] - parentLocation[0] + found.right * sourceView.getWidth(),
                    sourceLocation[1] - parentLocation[1] + found.bottom * sourceView.getHeight());
            logo.setTag(BOUNDS, found); PrincePlayerShahidOverlay.layout(app, parent, logo);
        } finally {
            bitmap.recycle(); }
    }

    /**
     * A depth-first search returns the first visible surface in child order that meets the area
     * threshold; invisible subtrees are skipped, and recursion stops below depth 20.
     */
    static View findSurface(View view, int minimumArea, int depth) {
        if (depth > 20 || view.getVisibility() != View.VISIBLE) return null;
        if ((view instanceof SurfaceView || view instanceof TextureView)
                && view.getWidth() * view.getHeight() >= minimumArea) return view;
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = findSurface(group.getChildAt(i), minimumArea, depth + 1);
            if (child != null) return child;
        }
        return null;
    }

    /** Finds a static, high-contrast region in one corner of successive moving frames. */
    static final class Detector {
        /**
         * stable counts, per pixel and capped at 7, the consecutive frames in which that pixel was
         * both a strong edge and still; previous holds the last luma frame.
         */
        byte[] stable; int[] previous; int width, height, frames;
        void reset() { previous = null; stable = null; frames = 0; width = height = 0; }
        RectF accept(Bitmap frame) {
            int w = frame.getWidth(), h = frame.getHeight();
            if (w < 80 || h < 45) return null;
            int count = w * h; int[] luma = new int[count];
            frame.getPixels(luma, 0, w, 0, 0, w, h);
            for (int i = 0; i < count; i++) {
                int color = luma[i];
                // The weights 77 + 150 + 29 sum to 256, so the shift keeps luma in 0–255; pure
                // white gives 255×256 >> 8 = 255.
                int value = ((color >> 16) & 255) * 77 + ((color >> 8) & 255) * 150
                        + (color & 255) * 29;
                luma[i] = value >> 8;
            }
            // The first frame, or a size change, only seeds the comparison state.
            if (previous == null || w != width || h != height) {
                width = w; height = h; previous = luma; stable = new byte[count];
                frames = 1; return null;
            }
            int movingPixels = 0;
            // Border pixels are skipped because the gradient reads the left and upper neighbours;
            // any pixel that moves or is flat resets its counter to 0.
            for (int y = 1; y < h - 1; y++) for (int x = 1; x < w - 1; x++) {
                int i = y * w + x, value = luma[i];
                int gradient = Math.abs(value - luma[i - 1]) + Math.abs(value - luma[i - w]);
                int motion = Math.abs(value - previous[i]);
                movingPixels += motion > 18 ? 1 : 0;
                stable[i] = (byte) (gradient > 65 && motion < 16
                        ? Math.min(7, stable[i] + 1) : 0);
            }
            previous = luma; frames++;
            // At least three compared frames are required, plus motion in 1/40 of the pixels (810
            // of 32,400 at 240×135), so a paused or static picture cannot make everything look
            // stable.
            if (frames < 4 || movingPixels < count / 40) return null;

            float bestScore = 0, secondScore = 0; RectF best = null;
            for (int corner = 0; corner < 4; corner++) {
                // Even corners take the right strip and corners 0–1 the top strip; at 240×135,
                // corner 0 spans x 173–235 and y 3–38.
                int left = Math.round(corner % 2 == 0 ? w * .72f : w * .02f);
                int right = Math.round(corner % 2 == 0 ? w * .98f : w * .28f);
                int top = Math.round(corner < 2 ? h * .025f : h * .72f);
                int bottom = Math.round(corner < 2 ? h * .28f : h * .975f);
                int hits = 0, minX = right, minY = bottom, maxX = left, maxY = top;
                for (int y = top; y < bottom; y++) {
                    int offset = y * w;
                    for (int x = left; x < right; x++) if (stable[offset + x] >= 3) {
                        hits++; minX = Math.min(minX, x); minY = Math.min(minY, y);
                        maxX = Math.max(maxX, x); maxY = Math.max(maxY, y);
                    }
                }
                int logoWidth = maxX - minX, logoHeight = maxY - minY;
                int rectangle = Math.max(1, (logoWidth + 1) * (logoHeight + 1));
                // A corner is rejected when it has too few stable pixels, too small a box, a box
                // over 65 % filled (a solid block), or a box wider than 24 % or taller than 22 %
                // of the frame.
                if (hits < 12 || logoWidth < 5 || logoHeight < 3 || hits > rectangle * .65f
                        || logoWidth > w * .24f || logoHeight > h * .22f) continue;
                // Hits are scaled by the root of the box area; for example, 60 hits in a 30×10 box
                // score 60/√300 ≈ 3.46.
                float score = hits / (float) Math.sqrt(rectangle);
                if (score > bestScore) {
                    secondScore = bestScore; bestScore = score;
                    // The box is widened by 3 pixels before and 4 after the maximum, which also
                    // makes the right and bottom edges exclusive, and is clamped to the frame
                    // before being normalised.
                    best = new RectF(Math.max(0, minX - 3) / (float) w,
                            Math.max(0, minY - 3) / (float) h,
                            Math.min(w, maxX + 4) / (float) w,
                            Math.min(h, maxY + 4) / (float) h);
                } else secondScore = Math.max(secondScore, score);
            }
            // The best corner must score at least 1.7 and beat every other corner by a factor of
            // 1.7, so two similar candidates yield no logo.
            return bestScore >= 1.7f && bestScore > secondScore * 1.7f ? best : null;
        }
    }
}

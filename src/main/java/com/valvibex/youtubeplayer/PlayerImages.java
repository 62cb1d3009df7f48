/*
 * Fetches a video's mqdefault thumbnail on a two-thread pool, caps the download at MAX_BYTES,
 * decodes it and posts it to the main thread. There it is shown only if the ImageView still
 * carries the same id tag. Callers, workers and posted UI tasks all check the closed flag, so
 * after close() no new work starts, running downloads stop at their next check and pending posts
 * are dropped.
 */
package com.valvibex.youtubeplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Bounded thumbnail loader for search results. No image files are persisted;
 * bitmaps are held in a small LRU. Every image is loaded from one fixed
 * YouTube thumbnail host.
 */
final class PlayerImages {
    private static final int MAX_BYTES = 150 * 1024;
    /**
     * LruCache counts entries here because sizeOf is not overridden, so at most ten bitmaps are
     * kept.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<>(10);
    private final ExecutorService pool = Executors.newFixedThreadPool(2);
    private final Handler ui = new Handler(Looper.getMainLooper());
    private volatile boolean closed;

    void load(String videoId, ImageView target) {
        if (!PlayerActivity.ID_RE.matcher(videoId).matches()) {
            return;
        }
        // The tag is set before the cache lookup. If the view shows A and is rebound to B, A's
        // late download is still cached but is not displayed.
        target.setTag(videoId);
        Bitmap hit = cache.get(videoId);
        if (hit != null) {
            target.setImageBitmap(hit);
            return;
        }
        // Clears the previous image so a reused view does not show another video's thumbnail while
        // this one loads.
        target.setImageDrawable(null);
        if (closed) {
            return;
        }
        try {
            // execute throws after close() has shut the pool down; the outer catch swallows that
            // and the view stays blank.
            pool.execute(() -> {
                Bitmap bitmap = null;
                try {
                    HttpURLConnection c = (HttpURLConnection)
                            new URL("https://i.ytimg.com/vi/" + videoId + "/mqdefault.jpg").openConnection();
                    c.setConnectTimeout(6000);
                    c.setReadTimeout(6000);
                    if (c.getResponseCode() == 200) {
                        try (InputStream in = c.getInputStream()) {
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            byte[] buf = new byte[8192];
                            int n;
                            int total = 0;
                            while ((n = in.read(buf)) > 0 && !closed) {
                                total += n;
                                // A body over 153,600 bytes is dropped whole; setting out to null
                                // skips decoding, so no partial image is shown.
                                if (total > MAX_BYTES) {
                                    out = null;
                                    break;
                                }
                                out.write(buf, 0, n);
                            }
                            if (out != null && !closed) {
                                byte[] data = out.toByteArray();
                                BitmapFactory.Options opts = new BitmapFactory.Options();
                                // RGB_565 uses two bytes per pixel instead of four, which halves
                                // the memory of the cached bitmaps.
                                opts.inPreferredConfig = Bitmap.Config.RGB_565;
                                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
                            }
                        }
                    }
                    c.disconnect();
                } catch (Exception ignored) {
                }
                if (bitmap != null && !closed) {
                    cache.put(videoId, bitmap);
                    final Bitmap result = bitmap;
                    ui.post(() -> {
                        if (!closed && videoId.equals(target.getTag())) {
                            target.setImageBitmap(result);
                        }
                    });
                }
            });
        } catch (Exception ignored) {
        }
    }

    void close() {
        closed = true;
        pool.shutdownNow();
        ui.removeCallbacksAndMessages(null);
        cache.evictAll();
    }
}

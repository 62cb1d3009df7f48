/*
 * Loads remote images into ImageViews through three levels: an in-memory LruCache of decoded
 * bitmaps capped by byte count, then a per-account disk cache, then the network. Each load tags
 * the view with its URL, and results are applied on the main thread only if that tag and the
 * active account still match. Card loads run on a three-thread pool and hero or background loads
 * on a single thread. The artwork path has its own single thread, which falls back to an IMDb
 * poster lookup.
 */
package com.selrivel.app;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class ImageLoader {
    private final TvApi api;
    private final SessionVault vault;
    /**
     * Card-sized loads and the storage scans share these three threads; hero and background loads
     * are handed to heroPool instead.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(3);
    private final ExecutorService heroPool = Executors.newSingleThreadExecutor();
    /**
     * Runs only the IMDb fallback lookups of loadArtwork, one at a time.
     */
    private final ExecutorService artworkPool =
            Executors.newSingleThreadExecutor();
    private final NativeDiskCache disk;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * sizeOf counts each bitmap's bytes, so the capacity is 12 MiB; a 640x960 ARGB_8888 card is
     * 2,457,600 bytes, so about five such cards fit.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(12 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };

    ImageLoader(TvApi api, SessionVault vault) {
        this.api = api; this.vault = vault; disk = new NativeDiskCache(vault, true);
    }
    interface StorageCallback { void done(long diskBytes, long coverBytes, long freeBytes); void failure(); }
    /**
     * The memory cache is evicted at once on the calling thread, while clearing and measuring the
     * files runs on pool. Both callbacks are posted to the main thread, and an IOException from
     * clearing or measuring yields failure.
     */
    void storage(boolean clear, StorageCallback callback) {
        if (clear) cache.evictAll();
        pool.execute(() -> {
            try {
                if (clear) ImageCacheFiles.clear(disk.directory());
                long disk = ImageCacheFiles.bytes(this.disk.directory()), covers = ImageCacheFiles.bytes(vault.cacheDirectory());
                // Free space is measured on the parent of the cover cache directory.
                long free = vault.cacheDirectory().getParentFile().getUsableSpace();
                main.post(() -> callback.done(disk, covers, free));
            } catch (IOException ignored) { main.post(callback::failure); }
        });
    }
    void load(ImageView target, String url) { loadInto(target, url, false); }

    void loadBackground(ImageView target, String url) { loadInto(target, url, true); }
    void loadBackground(ImageView target, String url, Runnable loaded, Runnable missing) {
        loadInto(target, url, true, missing, loaded);
    }
    /**
     * Shows a generated placeholder immediately, then loads url over it. When that load reports
     * missing, a stored or freshly looked-up IMDb poster URL is loaded instead.
     */
    void loadArtwork(ImageView target, String url, String title, String kind) {
        // The language index comes from MainActivity strings; any other context uses index 1 of
        // the label array.
        int language = target.getContext() instanceof MainActivity
                ? ((MainActivity) target.getContext()).strings.index() : 1;
        String label = new String[] { "غلاف بديل", "Affiche alternative",
                "Placeholder artwork" }[language];
        target.setImageDrawable(new PosterPlaceholder(title, kind, label));
        // Try the provider's URL first; when it fails, look up (and cache) an IMDb poster instead.
        loadInto(target, url, false, () -> {
            // Retagging makes any late result for the original url fail its tag check, and the
            // lookup result is applied only if this tag is still set.
            String tag = "imdb:" + kind + ":" + title; target.setTag(tag);
            // After close the pool is shut down, so the fallback is skipped rather than submitted
            // and rejected.
            if (artworkPool.isShutdown()) return;
            artworkPool.execute(() -> {
                try {
                    String account = vault.account(), key = "imdb-mapping:" + kind + ":" + title;
                    // A stored mapping for this account, kind and title skips the network lookup.
                    byte[] bytes = disk.read(account, key);
                    String mapped = bytes == null ? ImdbArtwork.find(title, kind)
                            : new String(bytes, StandardCharsets.UTF_8);
                    // An empty result means there was no single match. It is not written to disk,
                    // so a later call asks ImdbArtwork again, which keeps its own in-memory cache
                    // of misses.
                    if (mapped.isEmpty()) return;
                    if (bytes == null) disk.write(account, key, mapped.getBytes(StandardCharsets.UTF_8));
                    // load re-tags the view with the mapped URL, so the tag check must come before
                    // it.
                    main.post(() -> { if (tag.equals(target.getTag()) && account.equals(vault.account())) load(target, mapped); });
                } catch (Exception ignored) { }
            });
        });
    }
    void loadHero(ImageView target, String url) { loadInto(target, url, true); }

    void loadRelax(ImageView target, String url, boolean largeScreen,
            Runnable loaded, Runnable missing) {
        Resources resources = target.getResources();
        int displayWidth = resources.getDisplayMetrics().widthPixels;
        int requestedWidth = Math.max(640, displayWidth);
        // For example, a 1280-pixel display decodes at max(640, 1280) = 1280. A 2560-pixel display
        // decodes at 2560 only when largeScreen is set, which also selects the uhd cache key;
        // otherwise it is capped at 1920.
        int decodeWidth = Math.min(requestedWidth, largeScreen ? 3840 : 1920);
        loadInto(target, url, true, missing, loaded, decodeWidth);
    }

    private void loadInto(ImageView target, String url, boolean hero) {
        loadInto(target, url, hero, null);
    }

    private void loadInto(ImageView target, String url, boolean hero, Runnable missing) {
        loadInto(target, url, hero, missing, null);
    }

    private void loadInto(ImageView target, String url, boolean hero, Runnable missing, Runnable onLoaded) {
        // The default decode width is 1920 for hero and background images and 640 for cards.
        loadInto(target, url, hero, missing, onLoaded, hero ? 1920 : 640);
    }

    private void loadInto(ImageView target, String url, boolean hero, Runnable missing, Runnable onLoaded,
            int decodeWidth) {
        // The tag is set before any early return, so an older load still in flight for this view
        // fails its tag check.
        target.setTag(url);
        // Only http and https URLs are loaded. Anything else, including null, reports missing on
        // the caller's thread.
        if (url == null || url.isEmpty() || !(url.startsWith("https://") || url.startsWith("http://"))) {
            if (missing != null) missing.run(); return;
        }
        // Because the key holds the account, the card or hero class and a uhd marker above 1920
        // pixels, these cases get separate entries in memory and on disk.
        String account = vault.account(); String cacheKey = account + ":" + (hero ? "hero:" : "card:")
                + (decodeWidth > 1920 ? "uhd:" : "") + url;
        Bitmap cached = cache.get(cacheKey);
        // A memory hit is applied right away without a tag re-check, since the tag was just set.
        if (cached != null) {
            target.setImageBitmap(cached);
            if (onLoaded != null) onLoaded.run();
            return;
        }
        PrinceArtworkFastLane.execute(hero ? heroPool : pool, () -> {
            // Records that the view got either a bitmap or a missing notice. Because of it, the
            // finally block reports missing on every path that shows nothing, and no path reports
            // it twice.
            boolean delivered = false;
            HttpURLConnection connection = null;
            try {
                // Disk entries are the recompressed bitmaps written below. An entry that decodes
                // to null falls through to a fresh download.
                byte[] compressed = disk.read(account, cacheKey);
                if (compressed != null) {
                    Bitmap diskBitmap = decode(compressed, hero, decodeWidth);
                    if (diskBitmap != null) {
                        delivered = true; cache.put(cacheKey, diskBitmap);
                        main.post(() -> {
                            if (url.equals(target.getTag()) && account.equals(vault.account())) {
                                target.setImageBitmap(diskBitmap);
                                if (onLoaded != null) onLoaded.run();
                            }
                        });
                        return;
                    }
                }
                URL remote = new URL(url);
                // Images from the poster host that ImdbArtwork accepts are fetched directly over
                // https. Other foreign URLs go through the API image proxy as api/img?u= followed
                // by the unpadded URL-safe Base64 of the url.
                boolean imdb = remote.getProtocol().equals("https")
                        && remote.getHost().equals("m.media-amazon.com");
                if (!api.sameOrigin(Uri.parse(url)) && !imdb)
                    remote = new URL(api.absolute("api/img?u=" + Base64.encodeToString(url.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING)));
                // Paths under /t/p/ on the themoviedb.org site hosts are rewritten to
                // image.tmdb.org, keeping the path and the query.
                if ((remote.getHost().equals("www.themoviedb.org")
                        || remote.getHost().equals("themoviedb.org"))
                        && remote.getPath().startsWith("/t/p/"))
                    remote = new URL("https://image.tmdb.org" + remote.getFile());
                // Redirects are followed by hand, at most four after the first request, so each
                // hop is checked. A non-https URL, a URL with user info, or an IMDb image leaving
                // its host ends the loop.
                for (int redirects = 0; redirects <= 4; redirects++) {
                    if (!"https".equals(remote.getProtocol()) || remote.getUserInfo() != null) break;
                    if (imdb && !remote.getHost().equals("m.media-amazon.com")) break;
                    connection = (HttpURLConnection) remote.openConnection();
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    // The session cookie is sent only to a hop that is same-origin with the API,
                    // so it never goes to a redirect target elsewhere.
                    if (api.sameOrigin(Uri.parse(remote.toString())))
                        connection.setRequestProperty("Cookie", vault.cookie());
                    connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 9; Android TV) ValviBex/2.2");
                    connection.setRequestProperty("Accept", "image/jpeg,image/png,image/webp,image/*;q=0.8");
                    int code = connection.getResponseCode();
                    if (code == HttpURLConnection.HTTP_OK) break;
                    String location = connection.getHeaderField("Location");
                    connection.disconnect(); connection = null;
                    // Gives up on the fifth non-200 response, a missing Location, or any status
                    // other than 301, 302, 303, 307 or 308. For example, a 404 reports missing at
                    // once.
                    if (redirects == 4 || location == null || (code != HttpURLConnection.HTTP_MOVED_PERM && code != HttpURLConnection.HTTP_MOVED_TEMP && code != HttpURLConnection.HTTP_SEE_OTHER && code != 307 && code != 308)) {
                        Log.w("PrinceArtwork", "Artwork HTTP status " + code);
                        delivered = true; if (missing != null) main.post(() -> { if (url.equals(target.getTag())) missing.run(); });
                        return;
                    }
                    // Location may be relative, so it is resolved against the current URL.
                    remote = new URL(remote, location);
                }
                // Null here means the loop broke before any 200, on a rejected scheme, user info
                // or host.
                if (connection == null) {
                    delivered = true; if (missing != null) main.post(() -> { if (url.equals(target.getTag())) missing.run(); });
                    return;
                }
                byte[] bytes;
                try (InputStream input = connection.getInputStream()) {
                    // Downloads are capped at 12,000,000 bytes for hero images and 4,000,000 for
                    // cards.
                    bytes = TvApi.read(input, hero ? 12_000_000 : 4_000_000);
                }
                final Bitmap bitmap = decode(bytes, hero, decodeWidth);
                if (bitmap != null) {
                    delivered = true;
                    cache.put(cacheKey, bitmap);
                    main.post(() -> {
                        if (url.equals(target.getTag()) && account.equals(vault.account())) {
                            target.setImageBitmap(bitmap);
                            if (onLoaded != null) onLoaded.run();
                        }
                    });
                    // The downsampled bitmap is recompressed for disk after it has been posted:
                    // PNG when it has alpha, else JPEG at quality 85 (PNG ignores the quality).
                    ByteArrayOutputStream stored = new ByteArrayOutputStream();
                    bitmap.compress(bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 85, stored);
                    disk.write(account, cacheKey, stored.toByteArray());
                }
            } catch (Exception exception) {
                Log.w("PrinceArtwork", "Artwork unavailable: " + exception.getClass().getSimpleName());
            } finally {
                if (connection != null) connection.disconnect();
                // Runs on every exit, including exceptions and a bitmap that decoded to null.
                if (!delivered && missing != null) main.post(() -> { if (url.equals(target.getTag())) missing.run(); });
            }
        });
    }
    /**
     * Reads only the bounds first, then doubles inSampleSize until both sides fit. Hero images are
     * limited to a 16:9 height (at least 360) and cards to 960 rows. For example, a 4000x6000 card
     * at width 640 steps 1, 2, 4, 8; at 8 it is 500x750, so it decodes at that size.
     */
    private static Bitmap decode(byte[] bytes, boolean hero, int maximumWidth) {
        BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 1;
        int maximumHeight = hero ? Math.max(360, maximumWidth * 9 / 16) : 960;
        while (bounds.outWidth / options.inSampleSize > maximumWidth || bounds.outHeight / options.inSampleSize > maximumHeight) options.inSampleSize *= 2;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }
    void clearCache() { cache.evictAll(); }
    /**
     * shutdownNow interrupts running tasks and drops queued ones on all three pools.
     */
    void close() { pool.shutdownNow(); heroPool.shutdownNow(); artworkPool.shutdownNow(); cache.evictAll(); }
}

/*
 * Rotates a slowly zooming, faded background image behind a view. The image URLs come from
 * per-source galleries cached by CustomerBackgroundPreferences, and an empty gallery is refilled
 * from the items API. The instance follows its owner view's attach state and window focus:
 * attaching loads the pool and starts any fetches, gaining focus starts rotation, and losing focus
 * or detaching pauses it. detail can replace the pool with one item's artwork, after which gallery
 * reloads leave the pool alone. A generation counter shared by rotate, detail and detach makes
 * late image callbacks from superseded requests do nothing.
 */
package com.selrivel.app;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class CustomerBackgrounds implements View.OnAttachStateChangeListener,
        ViewTreeObserver.OnWindowFocusChangeListener {
    final View owner;
    private final MainActivity app;
    private final ImageView image;
    private final String kind;
    private final Runnable fallback;
    /**
     * The account and kids-profile flag are captured at construction. valid() compares them with
     * the current values, so the instance stops acting after an account or profile switch.
     */
    private final String account;
    private final boolean kids;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable rotate = this::rotate;

    /**
     * Holds the current rotation URLs. The list is replaced whole and never edited in place.
     */
    private List<String> pool = new ArrayList<>();
    private boolean requested;
    private boolean closed;
    private int index;
    /**
     * Bumped by each rotate, detail and detach. An image callback acts only if the value it
     * captured still matches.
     */
    private int generation;
    /**
     * Counts the gallery fetches still outstanding from the first attach. If it reaches zero while
     * the pool is empty, unavailable runs.
     */
    private int pendingSources;
    private boolean loading;
    /**
     * Set once this instance has displayed an image, so detach clears the drawable only in that
     * case.
     */
    private boolean ownsPicture;
    private boolean unavailableShown;
    /**
     * Set by detail. From then on reloadPool is skipped, so gallery refreshes cannot replace the
     * item's artwork.
     */
    private boolean detailOverride;
    private ViewTreeObserver observer;

    private CustomerBackgrounds(MainActivity app, View owner, ImageView image, String kind,
            Runnable fallback) {
        this.app = app;
        this.owner = owner;
        this.image = image;
        this.kind = kind;
        this.fallback = fallback;
        account = app.vault.account();
        kids = NativeProfiles.kids(app);
        owner.addOnAttachStateChangeListener(this);
        // The attach listener only reports future attaches, so an owner that is already in a
        // window is set up immediately.
        if (owner.isAttachedToWindow()) {
            onViewAttachedToWindow(owner);
        }
    }

    static CustomerBackgrounds bind(MainActivity app, View owner, ImageView image, String kind) {
        return bind(app, owner, image, kind, null);
    }

    /**
     * Returns null when the feature is disabled, so callers must check the result before calling
     * detail or release.
     */
    static CustomerBackgrounds bind(MainActivity app, View owner, ImageView image, String kind,
            Runnable fallback) {
        return CustomerBackgroundPreferences.enabled(app)
                ? new CustomerBackgrounds(app, owner, image, kind, fallback) : null;
    }

    private boolean valid() {
        return !closed && account.equals(app.vault.account()) && kids == NativeProfiles.kids(app)
                && CustomerBackgroundPreferences.enabled(app);
    }

    /**
     * Rotation also needs the owner to be the app's current view, to be visible and to be in a
     * focused window.
     */
    private boolean active() {
        return valid() && app.isCurrent(owner) && owner.isShown() && owner.hasWindowFocus();
    }

    @Override public void onViewAttachedToWindow(View view) {
        if (!valid()) return;
        observer = owner.getViewTreeObserver();
        observer.addOnWindowFocusChangeListener(this);
        if (!detailOverride) reloadPool();
        // Fetches run only once per instance. For home, both the movie and series galleries are
        // checked, and only sources whose cached gallery is empty are requested.
        if (!requested) {
            requested = true;
            List<String> missing = new ArrayList<>();
            for (String source : "home".equals(kind) ? new String[]{"movie", "series"}
                    : new String[]{kind}) {
                if (CustomerBackgroundPreferences.gallery(app, account, kids, source).isEmpty()) {
                    missing.add(source);
                }
            }
            // If every gallery is already cached, this is zero and no request is made.
            pendingSources = missing.size();
            for (String source : missing) load(source);
        }
        if (active()) restart();
    }

    @Override public void onViewDetachedFromWindow(View view) {
        pause();
        if (observer != null && observer.isAlive()) {
            observer.removeOnWindowFocusChangeListener(this);
        }
        observer = null;
        image.setTag(null);
        // Invalidates any image callback still in flight, so it cannot clear loading or schedule a
        // rotation after detach.
        generation++;
        loading = false;
        if (ownsPicture) image.setImageDrawable(null);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus && active()) {
            // All fetches have finished and there is still nothing to show, so the notice path
            // runs instead of rotation.
            if (requested && pendingSources == 0 && pool.isEmpty()) unavailable();
            else restart();
        } else {
            pause();
        }
    }

    private void pause() {
        handler.removeCallbacks(rotate);
        image.animate().cancel();
    }

    private void restart() {
        // Clears any queued rotation first, so repeated focus events never stack two rotation
        // loops.
        pause();
        if (!pool.isEmpty() && !loading) handler.post(rotate);
    }

    private void reloadPool() {
        // For home, the movie and series galleries are merged by CustomerBackgroundPolicy.mix.
        pool = "home".equals(kind)
                ? CustomerBackgroundPolicy.mix(
                CustomerBackgroundPreferences.gallery(app, account, kids, "movie"),
                CustomerBackgroundPreferences.gallery(app, account, kids, "series"))
                : CustomerBackgroundPreferences.gallery(app, account, kids, kind);
    }

    private void load(String source) {
        app.get("?action=items&kind=" + source + "&categoryId=all&q=&offset=0&limit=30"
                + "&order=recent" + NativeMenu.query(app), new TvApi.Callback() {
            @Override public void success(Object value) {
                if (!valid() || !(value instanceof JSONObject)) return;
                JSONArray items = ((JSONObject) value).optJSONArray("items");
                List<String> sourcePool = new ArrayList<>();
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    if (item != null) {
                        CustomerBackgroundPolicy.add(sourcePool, item.optString("image"));
                    }
                }
                // An empty result saves nothing, which leaves the gallery empty so a later
                // instance fetches it again.
                if (!sourcePool.isEmpty()) {
                    CustomerBackgroundPreferences.save(app, account, kids, source, sourcePool);
                }
                if (!detailOverride) {
                    reloadPool();
                    if (active()) restart();
                }
                finishSource();
            }

            @Override public void failure(String message) {
                // Failures still count down pendingSources, so the unavailable notice can still
                // fire.
                if (valid()) finishSource();
            }
        });
    }

    private void finishSource() {
        // Clamped at zero so an extra completion cannot drive the count negative.
        pendingSources = Math.max(0, pendingSources - 1);
        if (pendingSources == 0 && pool.isEmpty() && active()) unavailable();
    }

    private void unavailable() {
        // The notice is shown at most once per instance, and the fallback runs with it.
        if (unavailableShown) return;
        unavailableShown = true;
        Toast.makeText(app, text("لا تتوفر صور TMDB مناسبة حاليًا؛ تبقى خلفية اللوحة والمشاهدة متاحة.",
                "Pas d’images TMDB adaptées actuellement ; le fond du panneau et la lecture restent disponibles.",
                "No suitable TMDB artwork available now; the panel background and playback remain available."),
                Toast.LENGTH_SHORT).show();
        if (fallback != null) fallback.run();
    }

    void detail(JSONObject item, JSONObject info) {
        if (!valid()) return;
        List<String> detailPool = new ArrayList<>();
        // Searches the item and its nested info object for backdrop-style keys. Each key may hold
        // a single string or an array of strings.
        for (JSONObject source : new JSONObject[]{item, item.optJSONObject("info")}) {
            if (source == null) continue;
            for (String name : new String[]{"backdrop", "backdropUrl", "backdrop_path",
                    "background", "fanart"}) {
                Object value = source.opt(name);
                if (value instanceof JSONArray) {
                    JSONArray array = (JSONArray) value;
                    for (int i = 0; i < array.length(); i++) {
                        CustomerBackgroundPolicy.add(detailPool, array.optString(i));
                    }
                } else if (value instanceof String) {
                    CustomerBackgroundPolicy.add(detailPool, (String) value);
                }
            }
        }
        // If no backdrops were found, the item poster and the info parameter's image are used
        // instead. If both are absent, the current pool stays unchanged.
        if (detailPool.isEmpty()) {
            CustomerBackgroundPolicy.add(detailPool, item.optString("poster"));
            CustomerBackgroundPolicy.add(detailPool, info.optString("image"));
        }
        if (detailPool.isEmpty()) return;
        detailOverride = true;
        pool = detailPool;
        // Restarting from index 0 and bumping generation drops any image still loading for the old
        // pool.
        index = 0;
        generation++;
        image.setTag(null);
        loading = false;
        if (active()) restart();
    }

    private void rotate() {
        if (!active() || pool.isEmpty() || loading) return;
        // Cycles round the pool. With three URLs and index 4, entry 1 is loaded and index becomes
        // 5.
        String url = pool.get(index++ % pool.size());
        // Callbacks from an outdated load are ignored via the generation counter.
        int requestGeneration = ++generation;
        loading = true;
        app.images.loadBackground(image, url, () -> {
            if (requestGeneration != generation) return;
            loading = false;
            ownsPicture = true;
            if (!active()) return;
            image.animate().cancel();
            // Each picture fades from 0.26 to 0.34 alpha while zooming to 1.06 over 17.5 s. The
            // next rotation is queued 18 s after the load, just after the animation ends.
            image.setAlpha(0.26F);
            image.setScaleX(1.0F);
            image.setScaleY(1.0F);
            image.animate().alpha(0.34F)
                    .scaleX(1.06F)
                    .scaleY(1.06F)
                    .setDuration(17500L).start();
            handler.removeCallbacks(rotate);
            handler.postDelayed(rotate, 18000L);
        }, () -> {
            if (requestGeneration != generation) return;
            loading = false;
            // After a failed load, the next URL is tried after the same 18 s delay.
            if (active()) handler.postDelayed(rotate, 18000L);
        });
    }

    void release() {
        onViewDetachedFromWindow(owner);
        // Set after the detach cleanup, so valid() stays false for any callback that arrives
        // later.
        closed = true;
        owner.removeOnAttachStateChangeListener(this);
    }

    /**
     * Picks the string by app.strings.index() in Arabic, French, English order.
     */
    private String text(String ar, String fr, String en) {
        return new String[]{ar, fr, en}[app.strings.index()];
    }
}

/*
 * Shows rotating artwork from the host's movie and series lists on the home stage, following the
 * item the user focuses. attach creates the backdrop only for the intro or player theme, and only
 * when that screen's wallpaper setting is "default". The constructor adds an image and a dim
 * overlay to the stage and listens for attach events. While attached, run repeats on the main
 * looper: it shows the focused item, or after 9 seconds without a change it advances to the next
 * item in turn. Focus changes show the newly focused item at once. Detaching, a finishing or
 * destroyed activity, or a change in the api object or kids flag clears the image and stops the
 * loop.
 */
package com.selrivel.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class PrincePlayerHomeBackdrop implements Runnable,
        View.OnAttachStateChangeListener,
        ViewTreeObserver.OnGlobalFocusChangeListener {
    private final Activity app;
    private final Object host, api;
    private final PrincePlayerUi.PrincePlayerStage stage;
    private final ImageView image;
    private final boolean kids;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ViewTreeObserver observer;
    /**
     * Starting at -1 makes the first rotation pick item 0, since (-1 + 1) % n is 0.
     */
    private int index = -1;
    /**
     * Holds the kind-plus-JSON key of the shown item; empty means nothing is shown.
     */
    private String current = "";
    private long lastChange;

    private static final class Item {
        final JSONObject data; final String kind;
        Item(JSONObject data, String kind) { this.data = data; this.kind = kind; }
    }

    private PrincePlayerHomeBackdrop(Activity activity, Object host,
            PrincePlayerUi.PrincePlayerStage stage) {
        this.app = activity; this.host = host; this.stage = stage;
        // The api object and kids flag are captured once here; currentProfile compares them with
        // live values to detect a change.
        api = PrincePlayerIntro.get(activity, "api");
        kids = Boolean.TRUE.equals(PrincePlayerIntro.scall(
                "com.selrivel.app.NativeProfiles", "kids", activity));
        View dim = new View(activity);
        dim.setFocusable(false);
        dim.setVisibility(View.GONE);
        dim.setBackground(PrincePlayerShahidVisuals.fade(0x55000000, 0xcc000000));
        // The dim overlay is visible only while the image has content, so an empty backdrop does
        // not darken the stage.
        image = new ImageView(activity) {
            @Override public void setImageDrawable(Drawable drawable) {
                super.setImageDrawable(drawable);
                dim.setVisibility(drawable == null ? View.GONE : View.VISIBLE);
            }
            @Override public void setImageBitmap(Bitmap bitmap) {
                super.setImageBitmap(bitmap);
                dim.setVisibility(bitmap == null ? View.GONE : View.VISIBLE);
            }
        };
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The plain tag and the keyed tag below are separate slots; clear nulls only the plain
        // one.
        image.setTag("prince-rotating-backdrop");
        image.setId(2129657912);
        image.setFocusable(false);
        // Marks this artwork as belonging to the home screen.
        image.setTag(2129658424, "home");
        stage.add(image, 0, 0, 1024, 454);
        stage.add(dim, 0, 0, 1024, 454);
        stage.addOnAttachStateChangeListener(this);
        // A stage that is already attached gets no attach callback, so the loop and focus listener
        // start here.
        if (stage.isAttachedToWindow()) onViewAttachedToWindow(stage);
    }

    static void attach(Activity activity, Object host,
            PrincePlayerUi.PrincePlayerStage stage) {
        String screen = PrincePlayerTheme.theme(activity);
        // A missing wallpaper preference counts as "default".
        if (!"intro".equals(screen) && !"player".equals(screen)) return;
        if (!"default".equals(PrincePlayerTheme.prefs(activity)
                .getString(screen + "_wallpaper", "default"))) return;
        new PrincePlayerHomeBackdrop(activity, host, stage);
    }

    private boolean currentProfile() {
        return !app.isFinishing() && !app.isDestroyed()
                && api == PrincePlayerIntro.get(app, "api")
                && kids == Boolean.TRUE.equals(PrincePlayerIntro.scall(
                        "com.selrivel.app.NativeProfiles", "kids", app));
    }

    private List<Item> items() {
        ArrayList<Item> result = new ArrayList<Item>();
        append(result, PrincePlayerIntro.get(host, "movies"), "movie");
        append(result, PrincePlayerIntro.get(host, "series"), "series");
        return result;
    }

    private static void append(List<Item> result, Object value, String kind) {
        if (!(value instanceof JSONArray)) return;
        JSONArray array = (JSONArray) value;
        // At most the first 40 entries of each list are used, and entries without a name are
        // skipped, giving up to 80 items in total.
        for (int i = 0; i < array.length() && i < 40; i++) {
            JSONObject data = array.optJSONObject(i);
            if (data != null && !data.optString("name").isEmpty())
                result.add(new Item(data, kind));
        }
    }

    private Item focused(View focus, List<Item> items) {
        // Walks from the focused view up through its parents, stopping at the stage itself.
        while (focus != null && focus != stage) {
            Object tag = focus.getTag(2129657861);
            // An identity match against the tagged data object is tried before the name match.
            for (Item item : items) if (tag == item.data) return item;
            CharSequence description = focus.getContentDescription();
            if (description != null) {
                Item match = null;
                for (Item item : items) {
                    // For example, if two items are both named X, nothing matches at this level
                    // and the walk continues with the parent.
                    if (description.toString().equals(item.data.optString("name"))) {
                        // An ambiguous name matches nothing at this level.
                        if (match != null) { match = null; break; }
                        match = item;
                    }
                }
                if (match != null) return match;
            }
            focus = focus.getParent() instanceof View ? (View) focus.getParent() : null;
        }
        return null;
    }

    private void show(Item item) {
        // The key includes the kind and the full JSON, so a movie and a series with the same name
        // stay distinct, and showing the same item again reloads nothing.
        String key = item.kind + "|" + item.data.toString();
        if (current.equals(key)) return;
        current = key;
        // Every change, including one caused by focus, restarts the 9-second rotation timer.
        lastChange = SystemClock.uptimeMillis();
        PrincePlayerArtwork.load(app, image, item.data, item.kind, true);
    }

    @Override public void run() {
        // Returns without reposting, so the loop ends until the next attach.
        if (!stage.isAttachedToWindow() || !currentProfile()) { clear(); return; }
        List<Item> items = items();
        // When the list is empty or the stage is hidden, nothing changes, but the task still
        // reposts itself.
        if (!items.isEmpty() && stage.isShown()) {
            Item selected = focused(stage.findFocus(), items);
            if (selected != null) show(selected);
            else if (current.isEmpty() || SystemClock.uptimeMillis() - lastChange >= 9000L)
                show(items.get(index = (index + 1) % items.size()));
        }
        // With lists empty, polling every 600 ms lets artwork appear soon after data arrives; with
        // 3-second ticks against the 9-second threshold, rotation happens every 9 to 12 seconds.
        handler.postDelayed(this, items.isEmpty() ? 600L : 3000L);
    }

    @Override public void onGlobalFocusChanged(View oldFocus, View newFocus) {
        if (!currentProfile()) { clear(); return; }
        Item selected = focused(newFocus, items());
        if (selected != null) show(selected);
    }

    @Override public void onViewAttachedToWindow(View view) {
        // The listener is registered again only when there is no observer or it has died, so a
        // live observer never gets it twice.
        if (observer == null || !observer.isAlive()) {
            observer = stage.getViewTreeObserver();
            observer.addOnGlobalFocusChangeListener(this);
        }
        // Removing the callback first leaves at most one pending run.
        handler.removeCallbacks(this);
        handler.post(this);
    }

    @Override public void onViewDetachedFromWindow(View view) {
        handler.removeCallbacks(this);
        // A dead ViewTreeObserver throws IllegalStateException on removal, hence the isAlive
        // check.
        if (observer != null && observer.isAlive()) {
            observer.removeOnGlobalFocusChangeListener(this);
        }
        observer = null;
        clear();
    }

    private void clear() {
        handler.removeCallbacks(this);
        // Any artwork load for the image is cancelled before it is emptied.
        PrincePlayerArtwork.cancel(image);
        image.setTag(null);
        image.setImageDrawable(null);
        current = "";
    }
}

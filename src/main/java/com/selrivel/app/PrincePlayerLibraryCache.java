/*
 * Prepares artwork for a signed-in user's library on a background thread, working through cached
 * catalogue snapshots. start builds a NativeBridge, which reaches into the activity's fields and
 * methods by reflection, and a Job whose daemon thread walks each kind's snapshot pages one item
 * per kind per pass and hands items to warm. Progress is checkpointed in SharedPreferences under
 * the bridge key plus the kind, and per-key totals and a phase string are kept in the same file
 * for the settings dialog to read. The job ends on interruption, failure, a deferral for storage,
 * a pass that advances nothing, or a stale bridge; only in the stale case does it schedule start
 * again.
 */
package com.selrivel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class PrincePlayerLibraryCache {
    /**
     * The only contract Job depends on; NativeBridge is the implementation that start creates.
     */
    interface Bridge {
        String key(); Set<String> kinds(); boolean current(); boolean foreground(); boolean online();
        Snapshot snapshot(String kind) throws Exception; JSONArray page(String key) throws Exception;
        int warm(JSONObject item, String kind) throws Exception;
        default long interval() { return 250L; }
    }
    static final String PREFS = "prince_library_warmup";
    /**
     * IMAGE_BUDGET caps the summed size of files in the image directory as checked by room, and
     * MIN_FREE is the usable space, 32 MiB, that the image directory's parent volume must keep.
     */
    static final long IMAGE_BUDGET = 120L * 1024L * 1024L, MIN_FREE = 32L * 1024L * 1024L;
    /**
     * Outcomes of warm: OK counts as prepared, INDEXED counts as pending, DEFER stops the job
     * without advancing the cursor, and any other value counts as missing.
     */
    static final int OK = 1, MISSING = 2, DEFER = 3, INDEXED = 4;
    /**
     * Holds at most one job per activity, and the weak keys let a discarded activity's entry be
     * collected; it is only touched inside the synchronized start.
     */
    private static final WeakHashMap<Activity, Job> jobs = new WeakHashMap<>();
    private PrincePlayerLibraryCache() { }
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
    }
    /**
     * A missing signedIn field or a non-Boolean value reads as signed out, because optional
     * returns null on any reflection failure.
     */
    static boolean signedIn(Activity activity) { return Boolean.TRUE.equals(optional(activity, "signedIn")); }
    /**
     * Keeps a running job when its key matches the new bridge's key, which digests the same scope,
     * profile and language; otherwise it interrupts the old job and starts a fresh one.
     */
    static synchronized void start(Activity activity) {
        if (!signedIn(activity)) return;
        try {
            NativeBridge bridge = new NativeBridge(activity);
            Job current = jobs.get(activity);
            if (current != null && current.thread.isAlive()
                    && current.bridge.key().equals(bridge.key())) return;
            // The interrupt ends the old loop at its next check or sleep, and the interrupt flag
            // also stops that job's finally block from scheduling another start.
            if (current != null) current.thread.interrupt();
            Job job = new Job(bridge, prefs(activity));
            jobs.put(activity, job); job.thread.start();
        } catch (Exception error) {
            Log.e("PrinceLibraryCache", "Cannot initialize shared cache: " + error.getClass().getSimpleName());
            prefs(activity).edit().putString("phase", "Library cache unavailable").apply();
        }
    }
    /**
     * Each click calls start first, then reads the counters under the current key, so the dialog
     * shows the latest saved totals rather than waiting for the job.
     */
    static void settings(Activity activity, LinearLayout body) {
        if (!signedIn(activity)) return;
        PrincePlayerPackageCache.settings(activity, body);
        Button button = new Button(activity); button.setAllCaps(false); button.setFocusable(true);
        button.setText(PrincePlayerLanguage.t(activity, "Library cache")); button.setOnClickListener(click -> {
            start(activity); String key = "";
            try { key = new NativeBridge(activity).key(); } catch (Exception ignored) { }
            // If the key cannot be built, key stays empty and the prefix is just ":", which the
            // job never writes, so the counts show 0 and the phase falls back to the unprefixed
            // value that start writes on failure.
            SharedPreferences progress = prefs(activity); String prefix = key + ":";
            String phase = PrincePlayerLanguage.t(activity, progress.getString(prefix + "phase",
                    progress.getString("phase", "Preparing library cache")));
            String content = phase + "\n" + PrincePlayerLanguage.t(activity, "Prepared images") + ": "
                    + progress.getInt(prefix + "ok", 0) + "\n"
                    + PrincePlayerLanguage.t(activity, "Unavailable images") + ": "
                    + progress.getInt(prefix + "missing", 0) + "\n"
                    + PrincePlayerLanguage.t(activity, "Images waiting for storage") + ": "
                    + progress.getInt(prefix + "pending", 0) + "\n" + PrincePlayerLanguage
                    .t(activity, "Image cache storage note");
            new AlertDialog.Builder(activity).setTitle(PrincePlayerLanguage.t(activity, "Library cache"))
                    .setMessage(content).setPositiveButton(android.R.string.ok, null).show();
        }); body.addView(button, new LinearLayout.LayoutParams(-1, -2));
    }
    /**
     * Returns SHA-256 of the UTF-8 bytes as 64 lowercase hex characters; masking with 0xff makes a
     * byte such as -1 print as ff instead of a sign-extended value.
     */
    static String digest(String value) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder text = new StringBuilder();
        for (byte item : hash) text.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return text.toString();
    }
    /**
     * The signature ties a checkpoint to one exact manifest, and pages holds the page keys that
     * page() resolves.
     */
    static final class Snapshot {
        final String signature; final JSONArray pages;
        Snapshot(String signature, JSONArray pages) { this.signature = signature; this.pages = pages; }
    }
    /**
     * Records the page and item indexes reached in one snapshot plus running counts; finished is
     * the epoch millisecond when the last page was passed, and 0 means not yet finished.
     */
    static final class Cursor {
        final String signature;
        int page, item, ok, missing, pending; long finished;
        Cursor(String signature) { this.signature = signature; }
        /**
         * Empty or invalid text, or a signature that differs from the current snapshot, yields a
         * cursor at page 0 item 0, so a changed manifest restarts that kind; stored negatives are
         * clamped to 0.
         */
        static Cursor read(String text, String signature) {
            Cursor cursor = new Cursor(signature);
            try {
                JSONObject json = new JSONObject(text);
                if (signature.equals(json.optString("signature"))) {
                    cursor.page = Math.max(0, json.optInt("page"));
                    cursor.item = Math.max(0, json.optInt("item"));
                    cursor.ok = Math.max(0, json.optInt("ok"));
                    cursor.missing = Math.max(0, json.optInt("missing"));
                    cursor.pending = Math.max(0, json.optInt("pending"));
                    cursor.finished = json.optLong("finished");
                }
            } catch (Exception ignored) { }
            // A finished cursor is discarded so the kind is walked again once missing images are a
            // day old or pending images are five minutes old; for example finished at T with
            // pending 3 and read at T plus 6 minutes gives a fresh cursor, while a finished cursor
            // with no missing or pending stays finished.
            if (cursor.finished > 0L && ((cursor.missing > 0 && System.currentTimeMillis() - cursor.finished
                    >= TimeUnit.DAYS.toMillis(1L)) || (cursor.pending > 0
                            && System.currentTimeMillis() - cursor.finished >= TimeUnit.MINUTES.toMillis(5L))))
                return new Cursor(signature);
            return cursor;
        }
        String json() throws Exception {
            return new JSONObject().put("signature", signature).put("page", page).put("item", item)
                    .put("ok", ok).put("missing", missing).put("pending", pending)
                    .put("finished", finished).toString();
        }
    }
    static final class Job implements Runnable {
        final Bridge bridge; final SharedPreferences prefs; final Thread thread;
        Job(Bridge bridge, SharedPreferences prefs) {
            // Daemon so this thread never keeps the process alive on its own.
            this.bridge = bridge; this.prefs = prefs; thread = new Thread(this, "prince-library-cache");
            thread.setDaemon(true);
        }
        public void run() {
            try {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                while (bridge.current()) {
                    if (Thread.currentThread().isInterrupted()) break;
                    // While paused it only sleeps 2 s and rechecks, leaving every checkpoint
                    // untouched.
                    if (!bridge.foreground() || !bridge.online()) {
                        phase("Library cache paused"); Thread.sleep(2000L); continue;
                    }
                    // Each pass prepares at most one item per kind; the job ends once a pass has nothing left.
                    int ok = 0, missing = 0, pending = 0; boolean complete = true;
                    for (String kind : bridge.kinds()) {
                        // Leaving the foreground mid-pass marks the pass incomplete and skips the
                        // remaining kinds, so the loop comes back to the pause branch.
                        if (!bridge.current()) return; if (!bridge.foreground()) { complete = false; break; }
                        Snapshot snapshot = bridge.snapshot(kind);
                        // A kind with no manifest yet keeps the job polling instead of letting it
                        // finish.
                        if (snapshot == null) { complete = false; continue; }
                        // The key prefix digests scope, profile and language, so each combination
                        // keeps its own progress per kind.
                        String checkpointKey = bridge.key() + ':' + kind;
                        Cursor cursor = Cursor.read(prefs.getString(checkpointKey, ""), snapshot.signature);
                        // A finished cursor skips this block, leaving complete untouched for this
                        // kind while its counts still go into the totals.
                        if (cursor.page < snapshot.pages.length()) {
                            JSONArray page = bridge.page(snapshot.pages.getString(cursor.page));
                            // A missing page ends the whole job through the general catch, which
                            // logs and sets the unavailable phase.
                            if (page == null) throw new IllegalStateException("Incomplete catalogue snapshot");
                            if (cursor.item < page.length()) {
                                JSONObject item = page.optJSONObject(cursor.item);
                                // Null entries in a page count as missing without calling warm.
                                int outcome = item == null ? MISSING : bridge.warm(item, kind);
                                if (!bridge.current()) return;
                                // Returning before the commit leaves the cursor on this item, so
                                // the next start retries it.
                                if (outcome == DEFER) { phase("Library cache waiting for storage"); return; }
                                if (outcome == OK) cursor.ok++; else if (outcome == INDEXED) cursor.pending++;
                                else cursor.missing++; cursor.item++;
                            }
                            // For example, a page of 3 items reaching item 3 resets item to 0 and
                            // moves to the next page; an empty page skips warm and moves on here.
                            if (cursor.item >= page.length()) { cursor.item = 0; cursor.page++; }
                            if (cursor.page >= snapshot.pages.length()) cursor.finished = System.currentTimeMillis();
                            if (!bridge.current()) return;
                            // commit is synchronous, so each step is on disk before the next item;
                            // a failed write aborts the job.
                            if (!prefs.edit().putString(checkpointKey, cursor.json()).commit())
                                throw new IllegalStateException("Checkpoint storage failed");
                            // Any item or page advanced in this pass means another pass is needed.
                            complete = false;
                        }
                        ok += cursor.ok; missing += cursor.missing; pending += cursor.pending;
                    }
                    if (!bridge.current()) return;
                    // Totals are stored per key, matching the prefix that settings reads.
                    prefs.edit().putInt(bridge.key() + ":ok", ok).putInt(bridge.key() + ":missing", missing)
                            .putInt(bridge.key() + ":pending", pending).apply();
                    // A complete pass reports pending first, then ready when nothing is missing,
                    // otherwise partly ready.
                    phase(complete ? (pending > 0 ? "Library index ready; image storage limited"
                            : missing == 0 ? "Library cache ready" : "Library cache partly ready")
                            : "Preparing library cache");
                    if (complete) return;
                    Thread.sleep(bridge.interval());
                }
            } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
            catch (Exception error) { Log.e("PrinceLibraryCache", "Background preparation failed: "
                    + error.getClass().getSimpleName()); if (bridge.current()) phase("Library cache unavailable"); }
            finally {
                // Restarts only when the job ended because the bridge went stale, for example
                // after a profile or language change, and the activity is still alive and signed
                // in; the delay runs start on the main looper, where it builds a bridge with the
                // new key.
                if (!Thread.currentThread().isInterrupted() && !bridge.current()
                        && bridge instanceof NativeBridge) {
                    Activity activity = ((NativeBridge) bridge).owner.get();
                    if (activity != null && !activity.isDestroyed() && !activity.isFinishing()
                            && signedIn(activity)) new Handler(Looper.getMainLooper())
                                    .postDelayed(() -> start(activity), 1000L);
                }
            }
        }
        /**
         * Skipped once the bridge is stale, so an old job cannot overwrite the phase.
         */
        void phase(String value) {
            if (bridge.current()) prefs.edit().putString(bridge.key() + ":phase", value).apply();
        }
    }
    /**
     * Captures the activity's collaborators by reflection once at construction and keeps per-kind
     * snapshots and a small page cache for the life of the bridge.
     */
    static class NativeBridge implements Bridge {
        /**
         * The activity is held weakly so a running job does not keep it alive.
         */
        final WeakReference<Activity> owner; final Object api, vault, cache, catalogueDisk, images, imageDisk;
        final String scope, account, profile, language, key;
        final Set<String> kinds = new LinkedHashSet<>();
        final Map<String, Snapshot> snapshots = new LinkedHashMap<>();
        /**
         * The true flag makes this map access-ordered, so its first key is always the least
         * recently used page.
         */
        final LinkedHashMap<String, JSONArray> pages = new LinkedHashMap<>(4, 0.75f, true);
        /**
         * lastLookup spaces artwork lookups, and lastSizeCheck with room caches the result of
         * room.
         */
        long lastLookup, lastSizeCheck; boolean room = true;
        NativeBridge(Activity activity) throws Exception {
            owner = new WeakReference<>(activity); api = field(activity, "api");
            vault = field(activity, "vault"); cache = field(api, "catalogue");
            catalogueDisk = field(cache, "disk"); images = field(activity, "images");
            imageDisk = field(images, "disk"); scope = (String) call(cache, "scope");
            account = (String) call(vault, "account");
            // An empty scope or account aborts construction, and start then records the
            // unavailable phase.
            if (scope.isEmpty() || account.isEmpty()) throw new IllegalStateException("No account namespace");
            profile = kids(activity) ? "kids" : "full"; language = PrincePlayerLanguage.locale(activity).getLanguage();
            // The account is not part of the key; only scope, profile and language are.
            key = digest(scope + '|' + profile + '|' + language);
            JSONArray configured = (JSONArray) PrincePlayerIntro.scall("com.selrivel.app.NativeMenu", "sections", activity);
            if (configured == null) throw new IllegalStateException("No native menu");
            for (int i = 0; i < configured.length(); i++) {
                JSONObject value = configured.optJSONObject(i);
                if (value == null || !value.optBoolean("enabled", true)) continue;
                String kind = value.optString("type");
                // Sports and matches sections are both prepared as live.
                if (kind.equals("sports") || kind.equals("matches")) kind = "live";
                JSONObject brand = (JSONObject) field(activity, "brand");
                JSONObject sections = brand.optJSONObject("sections");
                // Brand sections can switch a kind off, and a kind not listed there stays on.
                if (sections == null || sections.optBoolean(kind, true)) {
                    // Only live, movie and series are prepared, and the set keeps the first-seen
                    // order without duplicates.
                    if (kind.equals("live") || kind.equals("movie") || kind.equals("series")) kinds.add(kind);
                }
            }
        }
        static boolean kids(Activity activity) { return Boolean.TRUE
                .equals(PrincePlayerIntro.scall("com.selrivel.app.NativeProfiles", "kids", activity)); }
        public String key() { return key; } public Set<String> kinds() { return kinds; }
        /**
         * Stale when the activity is gone, finishing or signed out, the catalogue scope changed,
         * the api object was replaced (an identity compare), or the profile or language differs;
         * any reflection error also counts as stale.
         */
        public boolean current() {
            Activity activity = owner.get(); if (activity == null || activity.isDestroyed()
                    || activity.isFinishing() || !signedIn(activity)) return false;
            try { return scope.equals(call(cache, "scope")) && api == field(activity, "api")
                    && profile.equals(kids(activity) ? "kids" : "full")
                    && language.equals(PrincePlayerLanguage.locale(activity).getLanguage()); }
            catch (Exception error) { return false; }
        }
        public boolean foreground() { Activity activity = owner.get(); return activity != null
                && Boolean.TRUE.equals(optional(activity, "foreground"))
                && !PrincePlayerResources.pausePreparation(activity); }
        /**
         * Without an activity the job waits 1500 ms between passes.
         */
        public long interval() { Activity activity = owner.get();
                    return activity == null ? 1500L
                            : PrincePlayerResources.interval(activity); }
        /**
         * Counts as online when the active network reports internet capability; errors count as
         * offline.
         */
        public boolean online() { Activity activity = owner.get(); if (activity == null) return false;
            try { ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(
                        Context.CONNECTIVITY_SERVICE); NetworkCapabilities capabilities = manager
                        .getNetworkCapabilities(manager.getActiveNetwork()); return capabilities != null
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET); }
            catch (Exception ignored) { return false; } }
        /**
         * A snapshot is cached per kind for the bridge's lifetime, so a newer manifest is only
         * picked up by a new bridge.
         */
        public Snapshot snapshot(String kind) throws Exception {
            if (!current()) return null; Snapshot loaded = snapshots.get(kind); if (loaded != null) return loaded;
            String family = (String) call(cache, "family", "?action=items&kind=" + kind
                    + "&profile=" + profile + "&lang=" + language);
            byte[] data = (byte[]) call(catalogueDisk, "read", scope, "manifest:" + family);
            if (data == null) return null;
            JSONArray pageKeys = new JSONObject(new String(data, StandardCharsets.UTF_8)).optJSONArray("pages");
            if (pageKeys == null) return null;
            // The signature digests the scope and the full manifest text, so any change in the
            // manifest resets that kind's cursor.
            loaded = new Snapshot(digest(scope + ':' + new String(data, StandardCharsets.UTF_8)), pageKeys);
            snapshots.put(kind, loaded); return loaded;
        }
        /**
         * Returns null when the bridge is stale or the stored value is not a JSONArray, which
         * makes the job stop.
         */
        public JSONArray page(String key) throws Exception {
            if (!current()) return null; JSONArray hit = pages.get(key); if (hit != null) return hit;
            Object loaded = call(cache, "json", scope, key); if (!(loaded instanceof JSONArray)) return null;
            // Without an activity only one page is retained.
            Activity activity = owner.get(); int limit = activity == null ? 1
                    : PrincePlayerResources.retainedPages(activity);
            // Evicts least recently used pages until one more fits under the limit.
            while (pages.size() >= limit) {
                pages.remove(pages.keySet().iterator().next());
            }
            pages.put(key, (JSONArray) loaded); return (JSONArray) loaded;
        }
        public int warm(JSONObject item, String kind) throws Exception {
            while (current() && !online()) Thread.sleep(2000L);
            if (!current()) return DEFER;
            File directory = (File) call(imageDisk, "directory");
            // Free space is measured on the image directory's parent; with no parent it counts as
            // 0 and defers.
            long available = directory.getParentFile() == null ? 0L : directory.getParentFile().getUsableSpace();
            // stored decides whether images are fetched, and an item with a URL but no room is
            // counted as INDEXED.
            if (available < MIN_FREE) return DEFER; boolean stored = room();
            String name = item.optString("name"), primary = item.optString("image");
            if (!primary.isEmpty()) primary = (String) call(api, "absolute", primary); String fallback = "";
            // Live items and unnamed items skip the fallback lookup; other items reuse a mapping
            // cached under the account and metaKey.
            if (!kind.equals("live") && !name.isEmpty()) {
                String metaKey = "imdb-mapping:" + kind + ':' + name;
                byte[] cachedData = (byte[]) call(imageDisk, "read", account, metaKey);
                if (cachedData != null) fallback = new String(cachedData, StandardCharsets.UTF_8);
                else {
                    // Keeps lookups at least 1.2 s apart: if the last one was 400 ms ago, this
                    // sleeps 800 ms.
                    long delay = 1200L - (System.currentTimeMillis() - lastLookup); if (delay > 0L) Thread.sleep(delay);
                    if (!current()) return DEFER; lastLookup = System.currentTimeMillis();
                    // The lookup class is resolved by name at run time, and any failure leaves
                    // fallback empty.
                    try { fallback = (String) call(Class.forName("com.selrivel.app.ImdbArtwork"), "find",
                                PrincePlayerArtwork.title(name), kind); } catch (Exception ignored) {
                        Log.w("PrinceLibraryCache", "IMDb artwork unavailable");
                    }
                    if (!current()) return DEFER;
                    if (!fallback.isEmpty()) {
                        // If the mapping cannot be stored the job defers; a second copy under the
                        // display title is written when it differs, and its result is not checked.
                        boolean fallbackStored = Boolean.TRUE.equals(call(imageDisk, "write", account, metaKey,
                                fallback.getBytes(StandardCharsets.UTF_8)));
                        if (!fallbackStored) return DEFER; String displayTitle = PrincePlayerArtwork.title(name);
                        if (!name.equals(displayTitle)) call(imageDisk, "write", account,
                                "imdb-mapping:" + kind + ':' + displayTitle, fallback.getBytes(StandardCharsets.UTF_8));
                    }
                }
            }
            // No URL at all is MISSING, and a full image store turns a known URL into INDEXED.
            if (primary.isEmpty() && fallback.isEmpty()) return MISSING; if (!stored) return INDEXED;
            boolean loaded = !primary.isEmpty() && load(primary);
            // The fallback is fetched even after the primary succeeds, and either success yields
            // OK.
            if (!fallback.isEmpty() && !fallback.equals(primary) && current()) loaded = load(fallback) || loaded;
            return loaded ? OK : MISSING;
        }
        /**
         * Accepts only http and https URLs, runs the load on the main thread and blocks the worker
         * on the latch; waiting more than 40 s throws and ends the job.
         */
        boolean load(String url) throws Exception {
            if (!current()) return false;
            if (!url.startsWith("https://") && !url.startsWith("http://")) return false;
            CountDownLatch latch = new CountDownLatch(1);
            AtomicBoolean loaded = new AtomicBoolean();
            new Handler(Looper.getMainLooper()).post(() -> {
                Activity activity = owner.get(); if (activity == null || !current()) { latch.countDown(); return; }
                // Success counts only if the bridge is still current, and each callback clears the
                // drawable before releasing the latch.
                ImageView target = new ImageView(activity); Runnable success = () -> { loaded.set(current()); target.setImageDrawable(null); latch.countDown(); },
                        failure = () -> { target.setImageDrawable(null); latch.countDown(); };
                try { call(images, "loadInto", target, url, false, failure, success, 640); }
                catch (Exception error) { failure.run(); }
            }); if (!latch.await(40L, TimeUnit.SECONDS)) throw new IllegalStateException("Image preparation timed out");
            return loaded.get();
        }
        /**
         * Reuses the last answer for 2 s; otherwise it sums top-level regular files, stopping at
         * the budget, and the low-space return leaves the cached answer and time unchanged.
         */
        boolean room() throws Exception {
            long now = System.currentTimeMillis(); if (now - lastSizeCheck < 2000L) return room;
            File directory = (File) call(imageDisk, "directory"); File parent = directory.getParentFile();
            if (parent == null || parent.getUsableSpace() < MIN_FREE) return false; long total = 0L;
            File[] files = directory.listFiles(); if (files != null) for (File file : files) {
                if (file.isFile()) { total += file.length(); if (total >= IMAGE_BUDGET) break; }
            } lastSizeCheck = now; room = total < IMAGE_BUDGET; return room;
        }
    }
    /**
     * Turns any reflection failure into null, so callers treat a missing field as absent.
     */
    private static Object optional(Object target, String name) {
        try { return field(target, name); } catch (Exception ignored) { return null; }
    }
    /**
     * Searches the class and its superclasses for a declared field and bypasses access checks, so
     * a private field anywhere up the chain is found.
     */
    static Object field(Object target, String name) throws Exception {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try { Field field = type.getDeclaredField(name); field.setAccessible(true);
                return field.get(target); }
            catch (NoSuchFieldException ignored) { }
        } throw new NoSuchFieldException(name);
    }
    /**
     * Invokes the first declared method, from the class up through its superclasses, whose name
     * and arity match and whose non-primitive parameters accept each non-null value; null values
     * and primitive parameters are not checked here, and a Class target is invoked as static with
     * a null receiver.
     */
    static Object call(Object target, String name, Object... values) throws Exception {
        Class<?> start = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Class<?> type = start; type != null; type = type.getSuperclass()) for (Method method : type.getDeclaredMethods()) {
            if (!method.getName().equals(name) || method.getParameterTypes().length != values.length) continue;
            boolean matches = true; Class<?>[] types = method.getParameterTypes();
            for (int index = 0; index < types.length; index++) if (values[index] != null && !types[index]
                    .isPrimitive() && !types[index].isInstance(values[index])) matches = false;
            if (!matches) continue; method.setAccessible(true);
            return method.invoke(target instanceof Class ? null : target, values);
        } throw new NoSuchMethodException(name);
    }
}

/*
 * Reorders image-loading tasks that are submitted to an executor from the main thread. Each task
 * is inspected by reflection and queued in a per-executor State. One disk-cache probe at a time
 * runs on a single background thread, and the task is handed to the executor, with at most two
 * running, only when no decodable cached image is found. Visible views are served first. Once
 * every queue drains and the activity is idle, the State scans cached catalogue pages for poster
 * URLs and loads them one by one through the loader as prefetch jobs. State flags and queues are
 * changed only on the main thread, and background work hands results back through MAIN.
 */
package com.selrivel.app;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PrinceArtworkFastLane {
    /**
     * Every callback that updates a State is posted through this handler, which keeps all State
     * mutation on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * With a single thread, disk probes and catalogue scans run one after another, never in
     * parallel; the daemon flag keeps the thread from holding the process open.
     */
    private static final ExecutorService DISK = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "PrincePosterDisk");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * The map is keyed weakly by executor, and State refers back only through a WeakReference, so
     * the value never pins its own key.
     */
    private static final WeakHashMap<ExecutorService, State> STATES = new WeakHashMap<>();
    /**
     * Set only around warm's loadInto call, so any task submitted during that call is marked as a
     * prefetch.
     */
    private static final ThreadLocal<Boolean> PREFETCH = new ThreadLocal<>();

    private PrinceArtworkFastLane() {
    }

    public static void execute(ExecutorService executor, Runnable task) {
        // Tasks submitted off the main thread bypass the queues, since State may only be mutated
        // on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            executor.execute(task);
            return;
        }
        try {
            // The Job constructor throws for an unrecognized task class, and the catch below then
            // submits the task directly.
            Job job = new Job(task, Boolean.TRUE.equals(PREFETCH.get()));
            if (job.hero) {
                executor.execute(task);
                return;
            }
            State state = STATES.get(executor);
            if (state == null) {
                state = new State(executor);
                STATES.put(executor, state);
            }
            // The steps run in order: queue the job, let pump start a disk probe right away, then
            // record the activity and loader for later warming.
            state.probes.add(job);
            state.pump();
            state.prepare(job);
        } catch (Exception ignored) {
            executor.execute(task);
        }
    }

    static final class State {
        final WeakReference<ExecutorService> executor;
        /**
         * probes holds jobs waiting for a disk-cache check; network holds jobs that missed the
         * cache and wait for an executor slot.
         */
        final ArrayList<Job> probes = new ArrayList<>();
        final ArrayList<Job> network = new ArrayList<>();
        /**
         * Holds the scope strings whose warm pass finished after a complete scan; warm clears it
         * once it exceeds eight entries.
         */
        final Set<String> prepared = new HashSet<>();
        /**
         * True while a disk probe is in flight, which keeps probes to one at a time.
         */
        boolean probing;
        /**
         * Counts the tasks handed to the executor whose completion has not yet been posted back.
         */
        int running;
        WeakReference<Activity> owner = new WeakReference<>(null);
        WeakReference<Object> images = new WeakReference<>(null);
        boolean preparing;
        /**
         * Marks the last scan as incomplete, so warm neither records its scope and instead
         * schedules a retry.
         */
        boolean partial;
        boolean warmScheduled;
        /**
         * Start time of the last scan in milliseconds, used for the 30-second throttle.
         */
        long lastPreparation;

        State(ExecutorService executor) {
            this.executor = new WeakReference<>(executor);
        }

        // Drops stale jobs, returns the first visible one, else the best non-prefetch candidate.
        Job take(ArrayList<Job> queue) {
            Job fallback = null;
            for (int index = 0; index < queue.size(); ) {
                Job job = queue.get(index);
                if (!job.current()) {
                    queue.remove(index);
                    // A dropped prefetch job never calls back, so the warming pass ends here.
                    if (job.prefetch) preparing = false;
                    continue;
                }
                // The fallback is the first current job, replaced only by the first non-prefetch
                // job after it; for a queue of hidden prefetch A, hidden B and hidden C, the
                // result is B.
                if (fallback == null || fallback.prefetch && !job.prefetch) fallback = job;
                if (job.visible()) {
                    queue.remove(index);
                    return job;
                }
                index++;
            }
            // Job does not override equals, so this removes that exact instance.
            if (fallback != null) queue.remove(fallback);
            return fallback;
        }

        void pump() {
            ExecutorService target = executor.get();
            // If the executor has been collected or shut down, queued jobs are discarded without
            // running.
            if (target == null || target.isShutdown()) {
                probes.clear();
                network.clear();
                return;
            }
            if (!probing) {
                Job job = take(probes);
                if (job != null) {
                    // The flag is set before the probe is posted so that any pump call before the
                    // result arrives does not start a second probe.
                    probing = true;
                    // Serve from the disk cache when a decodable image is already there.
                    DISK.execute(() -> {
                        boolean cached = false;
                        try {
                            Object disk = field(job.loader, "disk");
                            byte[] bytes = (byte[]) call(disk, "read", job.account, job.key);
                            // Data over 8 MiB is ignored; inJustDecodeBounds reads only the image
                            // dimensions, without allocating pixels, to confirm the bytes decode.
                            boolean valid = bytes != null && bytes.length <= 8 * 1024 * 1024;
                            if (valid) {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                                valid = options.outWidth > 0 && options.outHeight > 0;
                            }
                            // On a cache hit the task itself runs here on the disk thread, so the
                            // executor is never used for it.
                            if (valid && !target.isShutdown()) job.task.run();
                            cached = valid;
                        } catch (Exception | OutOfMemoryError ignored) {
                        }
                        boolean finalCached = cached;
                        MAIN.post(() -> {
                            probing = false;
                            // On a miss, the job moves to the network queue only if it is still
                            // current: the view tag still matches its URL and the account is
                            // unchanged.
                            if (!finalCached && job.current()) network.add(job);
                            pump();
                        });
                    });
                }
            }
            // For a ThreadPoolExecutor the limit is min(2, its maximum pool size), so a maximum of
            // 4 gives 2 and a maximum of 1 gives 1; any other executor gets 1.
            int limit = target instanceof ThreadPoolExecutor
                    ? Math.min(2, ((ThreadPoolExecutor) target).getMaximumPoolSize()) : 1;
            while (running < limit) {
                Job job = take(network);
                if (job == null) break;
                running++;
                try {
                    target.execute(() -> {
                        try {
                            job.task.run();
                        } finally {
                            // The decrement is posted in a finally block, so a task that throws
                            // still frees its slot and triggers the next pump.
                            MAIN.post(() -> {
                                running--;
                                pump();
                            });
                        }
                    });
                } catch (RejectedExecutionException ignored) {
                    // On rejection the slot is released and the loop stops; the job already taken
                    // is not queued again.
                    running--;
                    break;
                }
            }
            // Only when nothing is probing, queued or running is a warm pass considered.
            if (!probing && probes.isEmpty() && network.isEmpty() && running == 0)
                schedulePreparation();
        }

        void prepare(Job job) {
            // If no Activity can be reached from the view's context, no owner or loader is
            // recorded for warming.
            Activity activity = activity(job.view.getContext());
            if (activity == null) return;
            owner = new WeakReference<>(activity);
            images = new WeakReference<>(job.loader);
            schedulePreparation();
        }

        // Collects poster URLs from cached catalogue pages and warms them while the app is idle.
        void schedulePreparation() {
            // Nothing happens while a warm pass is running, while a post is already pending, or
            // within 30 seconds of the last scan.
            if (preparing || warmScheduled || System.currentTimeMillis() - lastPreparation < 30_000L)
                return;
            warmScheduled = true;
            // After the 1.5-second delay the idle state and empty queues are checked again,
            // because new loads may have arrived in the meantime.
            MAIN.postDelayed(() -> {
                warmScheduled = false;
                Activity activity = owner.get();
                Object loader = images.get();
                if (activity == null || loader == null || !idle(activity)
                        || !probes.isEmpty() || !network.isEmpty() || running != 0) return;
                preparing = true;
                lastPreparation = System.currentTimeMillis();
                DISK.execute(() -> {
                    boolean complete = false;
                    String scope = "";
                    ArrayList<String> missing = new ArrayList<>();
                    try {
                        Object api = field(activity, "api");
                        Object catalogue = field(api, "catalogue");
                        String cacheScope = (String) call(catalogue, "scope");
                        boolean kids = Boolean.TRUE.equals(call(Class.forName(
                                "com.selrivel.app.NativeProfiles"), "kids", activity));
                        // The scope joins the catalogue cache scope with the profile mode, so kids
                        // and full profiles are tracked separately in prepared.
                        String probeScope = cacheScope + ":" + (kids ? "kids" : "full");
                        scope = probeScope;
                        // For a scope that was already fully warmed, missing stays empty, and warm
                        // finishes immediately.
                        if (!prepared.contains(probeScope)) {
                            Object disk = field(catalogue, "disk");
                            String language = (String) field(catalogue, "language");
                            HashSet<String> keys = new HashSet<>();
                            int found = 0;
                            try {
                                for (String kind : new String[]{"movie", "series"}) {
                                    String family = (String) call(catalogue, "family",
                                            "?action=items&kind=" + kind + "&profile="
                                                    + (kids ? "kids" : "full") + "&lang=" + language);
                                    byte[] manifestBytes = (byte[]) call(disk, "read", cacheScope,
                                            "manifest:" + family);
                                    if (manifestBytes == null) continue;
                                    JSONObject manifest = new JSONObject(new String(manifestBytes,
                                            StandardCharsets.UTF_8));
                                    JSONArray pages = manifest.optJSONArray("pages");
                                    if (pages == null) continue;
                                    found++;
                                    int inspected = 0;
                                    // inspected counts only newly added http or https URLs, capped
                                    // at 24 per kind, so one scan gathers at most 48.
                                    for (int page = 0; page < pages.length() && inspected < 24; page++) {
                                        Object loaded = call(catalogue, "json", cacheScope,
                                                pages.getString(page));
                                        if (!(loaded instanceof JSONArray)) continue;
                                        JSONArray array = (JSONArray) loaded;
                                        for (int index = 0; index < array.length() && inspected < 24;
                                             index++) {
                                            JSONObject item = array.optJSONObject(index);
                                            if (item == null) continue;
                                            String value = image(api, item);
                                            if ((value.startsWith("https://") || value.startsWith("http://"))
                                                    && keys.add(value)) {
                                                missing.add(value);
                                                inspected++;
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ignored) {
                                // A failing kind stops the scan; URLs gathered so far are still warmed.
                                found = 0;
                            }
                            // The scan counts as complete only when both kinds had a manifest with
                            // a pages array; otherwise partial makes warm schedule a retry.
                            complete = found == 2;
                        } else {
                            complete = true;
                        }
                    } catch (Exception ignored) {
                    }
                    boolean finalComplete = complete;
                    String finalScope = scope;
                    MAIN.post(() -> {
                        // partial is set on the main thread before warm reads it at the end of the
                        // list.
                        partial = !finalComplete;
                        warm(owner, images, missing, finalScope, 0);
                    });
                });
            }, 1_500L);
        }

        /**
         * Loads the URLs one at a time, and each load's callback schedules the next after 500 ms.
         * Real requests take priority: while any are queued or running, the same index is retried
         * every second.
         */
        void warm(WeakReference<Activity> owner, WeakReference<Object> images,
                  ArrayList<String> keys, String scope, int index) {
            Activity activity = owner.get();
            Object loader = images.get();
            ExecutorService target = executor.get();
            // If the activity, loader or executor is gone, or the app is not idle, the pass ends
            // and preparing is cleared so a later pass can start.
            if (activity == null || loader == null || target == null || target.isShutdown()
                    || !idle(activity)) {
                preparing = false;
                return;
            }
            try {
                Object api = field(activity, "api");
                // The scope is recomputed exactly as the scan built it; if the catalogue scope or
                // profile mode has changed, the remaining URLs are abandoned.
                boolean stillCurrent = scope.equals(call(field(api, "catalogue"), "scope") + ":"
                        + (Boolean.TRUE.equals(call(Class.forName(
                        "com.selrivel.app.NativeProfiles"), "kids", activity)) ? "kids" : "full"));
                if (!stillCurrent) {
                    preparing = false;
                    return;
                }
            } catch (Exception ignored) {
                preparing = false;
                return;
            }
            if (index >= keys.size()) {
                if (!partial) {
                    // The set is cleared once it holds more than eight scopes, before the new
                    // scope is added, so it never exceeds nine.
                    if (prepared.size() > 8) prepared.clear();
                    prepared.add(scope);
                }
                preparing = false;
                // After a partial pass, another attempt is posted 30 seconds later, and it still
                // passes through schedulePreparation's own checks.
                if (partial) MAIN.postDelayed(this::schedulePreparation, 30_000L);
                return;
            }
            if (!probes.isEmpty() || !network.isEmpty() || running > 0) {
                MAIN.postDelayed(() -> warm(owner, images, keys, scope, index), 1_000L);
                return;
            }
            // The fresh ImageView is not attached to any layout, so the loaded image is never
            // shown.
            ImageView view = new ImageView(activity);
            // next is passed twice to loadInto, so both of those callbacks advance to the next URL
            // after 500 ms.
            Runnable next = () -> MAIN.postDelayed(() ->
                    warm(owner, images, keys, scope, index + 1), 500L);
            try {
                // While the flag is set, any task the loader submits through execute on this
                // thread is marked as a prefetch; finally clears it even if the call throws.
                PREFETCH.set(true);
                call(loader, "loadInto", view, keys.get(index), false, next, next, 640);
            } catch (Exception ignored) {
                // A failed call still advances, so one bad URL does not stall the pass.
                next.run();
            } finally {
                PREFETCH.remove();
            }
        }
    }

    // Reads the values captured by the image loader's lambda.
    static final class Job {
        final Runnable task;
        final boolean prefetch;
        final Object loader;
        final String account;
        final String key;
        final boolean hero;
        final String url;
        final ImageView view;

        /**
         * The constructor accepts only one exact task class, so every field read below targets a
         * known set of captured values; any other class throws, and execute falls back.
         */
        Job(Runnable task, boolean prefetch) throws Exception {
            if (!task.getClass().getName().equals("com.selrivel.app.ImageLoader$$ExternalSyntheticLambda1"))
                throw new IllegalArgumentException("Native image task changed");
            this.task = task;
            this.prefetch = prefetch;
            loader = field(task, "f$0");
            account = (String) field(task, "f$1");
            key = (String) field(task, "f$2");
            // A null value here would throw on unboxing, and execute's catch then submits the task
            // directly.
            hero = (Boolean) field(task, "f$3");
            url = (String) field(task, "f$5");
            view = (ImageView) field(task, "f$6");
        }

        /**
         * Any reflection failure makes the job count as stale, so it is dropped from the queues.
         */
        boolean current() {
            try {
                return url.equals(view.getTag()) && account.equals(call(field(loader, "vault"),
                        "account"));
            } catch (Exception ignored) {
                return false;
            }
        }

        boolean visible() {
            // A prefetch job never counts as visible; any other job counts only while its view is
            // shown and some part of it is on screen.
            return !prefetch && view.isShown() && view.getGlobalVisibleRect(new Rect());
        }
    }

    static boolean idle(Activity activity) {
        // The activity counts as idle only when it is alive, its foreground and signedIn fields
        // are TRUE and its playback field is null; a failed field read counts as not idle.
        if (activity.isFinishing() || activity.isDestroyed()) return false;
        try {
            return Boolean.TRUE.equals(field(activity, "foreground"))
                    && Boolean.TRUE.equals(field(activity, "signedIn"))
                    && field(activity, "playback") == null;
        } catch (Exception ignored) {
            return false;
        }
    }

    static String image(Object api, JSONObject item) throws Exception {
        // A null or blank image yields an empty string, which the scan's http prefix check then
        // rejects; any other value is resolved through the api's absolute method.
        if (item.isNull("image")) return "";
        String raw = item.optString("image").trim();
        return raw.isEmpty() ? "" : (String) call(api, "absolute", raw);
    }

    static Activity activity(Context context) {
        Context cursor = context;
        // Unwraps ContextWrapper bases for up to eight levels, returning null on a non-wrapper or
        // on a base that points to itself.
        for (int depth = 0; depth < 8 && cursor != null; depth++) {
            if (cursor instanceof Activity) return (Activity) cursor;
            if (!(cursor instanceof ContextWrapper)) return null;
            Context next = ((ContextWrapper) cursor).getBaseContext();
            if (next == cursor) return null;
            cursor = next;
        }
        return null;
    }

    static Object field(Object owner, String name) throws Exception {
        Class<?> type = owner.getClass();
        // Walking up the superclasses finds private fields declared by parent classes as well,
        // because getDeclaredField sees only one class at a time.
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object call(Object owner, String name, Object... args) throws Exception {
        // Passing a Class as the owner looks up static methods and invokes them with a null
        // receiver.
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        while (type != null) {
            for (Method method : type.getDeclaredMethods()) {
                // A method matches by name and argument count only; among overloads with the same
                // count, whichever getDeclaredMethods lists first is invoked.
                if (method.getName().equals(name)
                        && method.getParameterTypes().length == args.length) {
                    method.setAccessible(true);
                    return method.invoke(owner instanceof Class ? null : owner, args);
                }
            }
            type = type.getSuperclass();
        }
        throw new NoSuchMethodException(name);
    }
}

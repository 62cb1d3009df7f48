/*
 * Sends GET and POST calls to one JSON API endpoint under a fixed HTTPS origin and delivers each
 * result or error code to a Callback on the main thread. Each call runs on an executor chosen by
 * its kind: foreground, fresh or background, match warm-up, or playback. Live catalogue GETs first
 * try the catalogue's memory copy, then its saved copy, and go to the network only when both miss.
 * Play requests use a generation counter so that a newer one makes older ones drop their results.
 * A catalogue scope captured when the call is made is rechecked later, so a result from an old
 * scope is reported as STALE_CONTEXT.
 */
package com.selrivel.app;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.datasource.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

final class TvApi {
    /**
     * Every success or failure from request is posted to the main looper. current() is checked
     * before work starts and again before delivery. A false attach() aborts before the connection
     * is configured. finished() runs in the finally block whenever a connection was opened.
     */
    interface Callback {
        void success(Object data);
        void failure(String message);
        default boolean current() { return true; }
        default boolean attach(HttpURLConnection connection) { return true; }
        default void finished(HttpURLConnection connection) {}
    }

    private final String base;
    private final SessionVault vault;
    /**
     * Runs ordinary foreground requests, at most three at a time.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Reads saved catalogue copies for foreground calls; backgroundCacheExecutor does the same for
     * background calls.
     */
    private final ExecutorService cacheExecutor = Executors.newFixedThreadPool(2);
    private final ExecutorService backgroundCacheExecutor = Executors.newSingleThreadExecutor();
    /**
     * Runs fresh and background network requests one at a time, so they never compete with each
     * other.
     */
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * Used only for background requests whose action is matchChannel.
     */
    private final ExecutorService matchWarmExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService playbackExecutor = Executors.newFixedThreadPool(2);
    /**
     * Set to false by every play request. Fresh and background tasks then poll every 200 ms until
     * allowBackground(true) is called or the client closes.
     */
    private volatile boolean backgroundAllowed = true;
    private final LatestPlaybackRequest playbackRequests = new LatestPlaybackRequest();
    /**
     * One generation tracker per owner for getLatest. Entries stay until close().
     */
    private final ConcurrentHashMap<String, LatestPlaybackRequest> metadataRequests = new ConcurrentHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean closed;
    final NativeCatalogueCache catalogue;

    TvApi(String panel, SessionVault vault) {
        String origin = PrinceHostPlayback.panel(panel);
        Uri uri = Uri.parse(origin);
        if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null) throw new IllegalArgumentException("HTTPS required");
        base = origin.endsWith("/") ? origin : origin + "/";
        this.vault = vault;
        catalogue = new NativeCatalogueCache(this, vault);
    }

    void allowBackground(boolean allowed) {
        backgroundAllowed = allowed;
    }

    /**
     * Returns "" for null, empty or the text "null", and also when resolution throws. An absolute
     * URL passed in comes back unchanged by the URL(context, spec) rules.
     */
    String absolute(String path) {
        if (path == null || path.isEmpty() || path.equals("null")) return "";
        try { return new URL(new URL(base), path).toString(); } catch (Exception ignored) { return ""; }
    }

    boolean sameOrigin(Uri uri) {
        Uri b = Uri.parse(base);
        return "https".equals(uri.getScheme()) && b.getHost().equalsIgnoreCase(uri.getHost()) && port(b) == port(uri) && uri.getUserInfo() == null;
    }
    private int port(Uri uri) { return uri.getPort() == -1 ? 443 : uri.getPort(); }

    /**
     * Server time minus local time, refreshed by each response whose Date header passes the
     * plausibility check in the task.
     */
    private volatile long clockOffset;

    /**
     * Formats the server-adjusted current time as yyyy-MM-dd in the device's default time zone.
     */
    String today() {
        return PreviewMatchDate.effective(false, "", new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(System.currentTimeMillis() + clockOffset)));
    }

    /**
     * For matches queries, INVALID_INPUT and API_NOT_READY are reported as CONTENT_SERVICE_UPDATE.
     * The wrapper does not forward current() or attach(), so the defaults apply.
     */
    void get(String query, Callback callback) {
        request("GET", query, null, new Callback() {
            public void success(Object data) { callback.success(data); }
            public void failure(String message) { callback.failure(query.startsWith("?action=matches") && (message.equals("INVALID_INPUT") || message.equals("API_NOT_READY")) ? "CONTENT_SERVICE_UPDATE" : message); }
        });
    }
    void post(JSONObject body, Callback callback) { request("POST", "", body, callback); }

    /**
     * Each call bumps the owner's generation, which makes any earlier call for the same owner
     * non-current. That call is then skipped before sending, refused at attach, or dropped on
     * delivery.
     */
    void getLatest(String owner, String query, Callback callback) {
        LatestPlaybackRequest latest = metadataRequests.computeIfAbsent(owner, ignored -> new LatestPlaybackRequest());
        long generation = latest.next();
        request("GET", query, null, new Callback() {
            public boolean current() { return latest.current(generation); }
            public boolean attach(HttpURLConnection connection) { return latest.attach(generation, connection); }
            public void finished(HttpURLConnection connection) { latest.finished(connection); }
            public void success(Object data) { if (current()) callback.success(data); }
            public void failure(String message) { if (current()) callback.failure(message); }
        });
    }
    /**
     * Skips both cache lookups and runs on backgroundExecutor. It waits while background work is
     * disallowed, and its result is recorded as non-foreground.
     */
    void getFresh(String query, Callback callback) { request("GET", query, null, callback, true); }
    /**
     * Bumps the generation without starting a request, so pending getLatest results for this owner
     * are ignored.
     */
    void cancelLatest(String owner) { LatestPlaybackRequest latest = metadataRequests.get(owner); if (latest != null) latest.next(); }

    /** Runs the query in the background; the result is ignored. */
    void originalHostPrepare(String query) {
        // Runs with background set. A matchChannel action goes to matchWarmExecutor, the memory
        // copy is skipped, the saved copy may still answer, and no timing is recorded.
        request("GET", query, null, new Callback() {
            public void success(Object data) {}
            public void failure(String message) {}
        }, false, true);
    }

    private void request(String method, String query, JSONObject body, Callback callback) {
        request(method, query, body, callback, false);
    }

    private void request(String method, String query, JSONObject body, Callback callback, boolean fresh) {
        request(method, query, body, callback, fresh, false);
    }

    private void request(String method, String query, JSONObject body, Callback original, boolean fresh, boolean background) {
        if (closed) return;
        long requestStarted = RuntimePerformance.clock();
        // For GETs the action comes from the query's action parameter, parsed against a
        // placeholder host. For POSTs it comes from the body's action field.
        String requestAction = body == null
                ? android.net.Uri.parse("https://local.invalid/" + query).getQueryParameter("action")
                : body.optString("action");
        AtomicReference<String> measuredSource = new AtomicReference<>("server");
        // Wraps the caller so that closing the client cancels delivery. Only foreground calls
        // record timing, and only a foreground matches success feeds prepareMatchChannels.
        Callback callback = new Callback() {
            public boolean current() { return !closed && original.current(); }
            public boolean attach(HttpURLConnection connection) { return original.attach(connection); }
            public void finished(HttpURLConnection connection) { original.finished(connection); }
            public void success(Object data) {
                if (!current()) return;
                if (!background) {
                    RuntimePerformance.request(requestAction, requestStarted, measuredSource.get(), null);
                    if ("matches".equals(requestAction) && data instanceof JSONObject) {
                        catalogue.prepareMatchChannels(query, (JSONObject) data);
                    }
                }
                original.success(data);
            }
            public void failure(String message) {
                if (current()) {
                    if (!background) RuntimePerformance.request(requestAction, requestStarted, measuredSource.get(), message);
                    original.failure(message);
                }
            }
        };
        boolean liveRequest = method.equals("GET") && NativeCatalogueCache.allowed(query);
        // Captured now and compared after each wait, so a scope change in between yields
        // STALE_CONTEXT instead of old data.
        String scope = liveRequest ? catalogue.scope() : "";
        boolean playback = body != null && "play".equals(body.optString("action"));
        if (playback) backgroundAllowed = false;
        long playbackGeneration = playback ? playbackRequests.next() : 0;
        // Example: a background matchChannel GET uses matchWarmExecutor, a fresh GET uses
        // backgroundExecutor, a play POST uses playbackExecutor, and everything else uses
        // executor.
        ExecutorService execution = playback ? playbackExecutor : background && "matchChannel".equals(requestAction)
                ? matchWarmExecutor
                : background || fresh ? backgroundExecutor : executor;
        Runnable task = () -> {
            HttpURLConnection connection = null;
            try {
                if (fresh || background) {
                    // An interrupt, such as shutdownNow from close(), ends the wait and drops the
                    // task without calling back.
                    while (!backgroundAllowed && !closed) {
                        try {
                            Thread.sleep(200L);
                        } catch (InterruptedException interrupted) {
                            Thread.currentThread().interrupt();
                            return;
                        }
                    }
                }
                if (closed || !callback.current()) return;
                if (playback && !playbackRequests.current(playbackGeneration)) return;
                if (liveRequest && !scope.equals(catalogue.scope())) throw new ApiError("STALE_CONTEXT");
                // The query starts with "?", so it is appended as the query string. POSTs pass ""
                // and hit the bare endpoint.
                connection = (HttpURLConnection) new URL(absolute("api/tv-direct") + query).openConnection();
                if (!callback.attach(connection)) return;
                connection.setConnectTimeout(15000); connection.setReadTimeout(30000);
                if (playback && !playbackRequests.attach(playbackGeneration, connection)) return;
                // A 3xx response is not followed; it is checked like any other response.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod(method);
                connection.setRequestProperty("Accept", "application/json");
                // If reading the stored cookie throws, the vault is cleared and the caller gets
                // SECURE_STORAGE.
                String cookie; try { cookie = vault.cookie(); } catch (Exception keyInvalidated) { vault.clear(); throw new ApiError("SECURE_STORAGE"); }
                if (!cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
                if (body != null) {
                    connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
                }
                int code = connection.getResponseCode();
                long serverTime = connection.getDate();
                // getDate() returns 0 when the header is missing, so a missing or implausibly
                // early Date leaves the offset unchanged.
                if (serverTime > 1577836800000L) clockOffset = serverTime - System.currentTimeMillis();
                // Play requests recheck their generation after each blocking step, so a superseded
                // one stops early.
                if (playback && !playbackRequests.current(playbackGeneration)) return;
                String type = connection.getContentType();
                // A response that is not JSON is reported as API_NOT_READY, whatever its status.
                if (type == null || !type.contains("application/json")) throw new ApiError("API_NOT_READY");
                JSONObject root; JSONObject err;
                // Codes of 400 and up read the error stream. Reading throws once the body passes
                // 4,000,000 bytes, and that surfaces as NETWORK.
                try (InputStream stream = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                    root = new JSONObject(new String(read(stream, 4_000_000), StandardCharsets.UTF_8));
                }
                if (playback && !playbackRequests.current(playbackGeneration)) return;
                // The apiVersion check applies to error bodies too, so an error body without
                // apiVersion 1 becomes API_NOT_READY.
                if (root.optInt("apiVersion") != 1) throw new ApiError("API_NOT_READY");
                // The error code falls back to NETWORK when the error object or its code is
                // missing. SESSION_EXPIRED also clears the stored cookie.
                if (code >= 400) { err = root.optJSONObject("error"); String error = err == null ? "NETWORK" : err.optString("code", "NETWORK"); if ("SESSION_EXPIRED".equals(error)) vault.clear(); throw new ApiError(error); }
                // Only the iptv-viewer cookie is kept, stored as name=value without attributes. An
                // empty value or max-age=0 clears the vault instead.
                for (Map.Entry<String, List<String>> item : connection.getHeaderFields().entrySet()) {
                    if (item.getKey() != null && item.getKey().equalsIgnoreCase("Set-Cookie")) for (String cookieHeader : item.getValue()) {
                        String nameValue = cookieHeader.split(";", 2)[0];
                        if (nameValue.startsWith("iptv-viewer=")) {
                            if (nameValue.equals("iptv-viewer=") || cookieHeader.toLowerCase().contains("max-age=0")) vault.clear();
                            else vault.saveCookie(nameValue);
                        }
                    }
                }
                Object data = root.opt("data");
                // Full info responses update the catalogue revision, using catalogueRevision first
                // and revision as the fallback.
                if (query.startsWith("?action=info") && !query.contains("&appearanceOnly=1") && data instanceof JSONObject) catalogue.revision(((JSONObject)data).optString("catalogueRevision", ((JSONObject)data).optString("revision")));
                if (liveRequest) {
                    // The scope is checked again before recording, so data fetched for an old
                    // scope is never stored under the new one.
                    if (!scope.equals(catalogue.scope())) throw new ApiError("STALE_CONTEXT");
                    catalogue.record(scope, query, data, !background && !fresh);
                }
                main.post(() -> {
                    if (playback && !playbackRequests.current(playbackGeneration)) return;
                    // JSONObject.NULL reaches the caller as null.
                    if (liveRequest && !scope.equals(catalogue.scope())) callback.failure("STALE_CONTEXT"); else callback.success(data == JSONObject.NULL ? null : data);
                });
            } catch (Exception exception) {
                // Any exception other than ApiError, such as a timeout or a JSON parse error, is
                // reported as NETWORK.
                String code = exception instanceof ApiError ? exception.getMessage() : "NETWORK";
                main.post(() -> {
                    if (!playback || playbackRequests.current(playbackGeneration)) {
                        callback.failure(code);
                    }
                });
            } finally {
                if (connection != null) {
                    callback.finished(connection);
                    if (playback) playbackRequests.finished(connection);
                    connection.disconnect();
                }
            }
        };
        // The cache is used only for live GETs that are not fresh, whose query lacks fresh=1, and
        // whose scope is non-empty. Background calls skip the memory copy but may still be
        // answered from the saved copy.
        if (liveRequest && !fresh && !query.contains("fresh=1") && !scope.isEmpty()) {
            Object hot = background ? null : catalogue.hot(scope, query);
            if (hot != null) {
                measuredSource.set("memory");
                Object snapshot = hot;
                String snapshotScope = scope;
                main.post(() -> {
                    if (snapshotScope.equals(catalogue.scope())) callback.success(snapshot); else callback.failure("STALE_CONTEXT");
                });
            } else {
                Callback persistedCallback = callback;
                submit(background ? backgroundCacheExecutor : cacheExecutor, () -> {
                    if (!persistedCallback.current()) return;
                    if (!scope.equals(catalogue.scope())) { main.post(() -> persistedCallback.failure("STALE_CONTEXT")); return; }
                    Object cached = catalogue.read(scope, query);
                    if (cached != null) {
                        measuredSource.set("saved");
                        // A saved hit on an items query asks the catalogue to warm that query.
                        if (!background && query.startsWith("?action=items")) catalogue.warm(scope, query, false);
                        main.post(() -> { if (scope.equals(catalogue.scope())) persistedCallback.success(cached); else persistedCallback.failure("STALE_CONTEXT"); });
                    }
                    else if (!execution.isShutdown()) submit(execution, task, persistedCallback);
                }, persistedCallback);
            }
        } else submit(execution, task, callback);
    }

    /**
     * Tasks are rejected after shutdownNow. The caller then gets NETWORK, unless the client is
     * closed, in which case it gets nothing.
     */
    private void submit(ExecutorService target, Runnable task, Callback callback) {
        try {
            target.execute(task);
        } catch (RejectedExecutionException ignored) {
            if (!closed) main.post(() -> callback.failure("NETWORK"));
        }
    }

    /**
     * Throws when the stream is null or when the running total would pass max. Example: with max
     * 4,000,000, a chunk that would bring the total to 4,000,001 bytes throws before that chunk is
     * written.
     */
    static byte[] read(InputStream input, int max) throws Exception {
        if (input == null) throw new Exception("No response");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192]; int count;
        while ((count = input.read(buffer)) != -1) { if (output.size() + count > max) throw new Exception("Response limit"); output.write(buffer, 0, count); }
        return output.toByteArray();
    }

    /**
     * Each call to the factory creates a new SecureMediaSource sharing this client and the vault.
     */
    DataSource.Factory mediaSource() { return () -> new SecureMediaSource(this, vault); }
    /**
     * In-flight play requests see a stale generation and drop their results.
     */
    void cancelPlayback() { playbackRequests.next(); }
    /**
     * closed is set first, so results still being posted are discarded. shutdownNow then
     * interrupts workers, including those waiting for background permission.
     */
    void close() {
        closed = true;
        cancelPlayback();
        for (LatestPlaybackRequest latest : metadataRequests.values()) latest.next();
        metadataRequests.clear();
        catalogue.close();
        executor.shutdownNow();
        cacheExecutor.shutdownNow();
        backgroundCacheExecutor.shutdownNow();
        backgroundExecutor.shutdownNow();
        matchWarmExecutor.shutdownNow();
        playbackExecutor.shutdownNow();
    }

    HttpURLConnection openMedia(String url, String provider) throws IOException {
        return PrinceHostPlayback.media(this, url, provider);
    }

    void prepare(String playToken) { PrinceHostPlayback.warm(this, playToken); }

    /**
     * The message is the error code passed to Callback.failure.
     */
    private static final class ApiError extends Exception { ApiError(String code) { super(code); } }
}

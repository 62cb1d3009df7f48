/*
 * Caches catalogue responses in memory and on disk, keyed by an account scope, and rebuilds whole
 * item catalogues in the background so later item queries can be answered locally. Requests go
 * through record() and read(): read() first tries the exact response key, then for items queries
 * assembles a sorted, filtered page from a stored manifest and its pages. warm() starts a Warm run
 * on the single worker thread, which fetches pages of 250, saves each page and a resumable
 * progress record, and finally writes a manifest. The warming and completed sets feed progress(),
 * and a changed scope makes queued work stop.
 */
package com.selrivel.app;

import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Memory and disk cache for catalogue responses, with background warming of item catalogues. */
final class NativeCatalogueCache {
    private final TvApi api;
    private final SessionVault vault;
    private final NativeDiskCache disk;
    private final CatalogueMemory memory = new CatalogueMemory(4 * 1024 * 1024, 96);
    /**
     * One thread runs every disk write from record(), each warm start and each Warm.consume step,
     * so a Warm run's state is only changed on this thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Holds scope plus family prefixes of runs that are queued or active; add() failing is what
     * stops a second run for the same family.
     */
    private final Set<String> warming = Collections.synchronizedSet(new HashSet<>());
    /**
     * Prefixes whose manifest was found or saved; cleared by originalCatalogueInvalidate so
     * progress() restarts its count.
     */
    private final Set<String> completed = Collections.synchronizedSet(new HashSet<>());
    private volatile String revision = "";
    private volatile String language = "fr";
    private volatile boolean storageFailed;
    /**
     * Guarded by this object's lock through the synchronized prepareMatchChannels; a change of
     * scope, profile or language resets matchWarmIds.
     */
    private String matchWarmContext = "";
    private final HashSet<String> matchWarmIds = new HashSet<>();

    NativeCatalogueCache(TvApi api, SessionVault vault) {
        this.api = api;
        this.vault = vault;
        disk = new NativeDiskCache(vault);
    }

    /**
     * Counts only entries of the current scope, so with 2 completed and 1 warming it returns "2 /
     * 3".
     */
    String progress() {
        String scope = scope();
        int done = 0;
        synchronized (completed) {
            for (String item : completed) if (item.startsWith(scope)) done++;
        }
        int active = 0;
        synchronized (warming) {
            for (String item : warming) if (item.startsWith(scope)) active++;
        }
        return done + " / " + (done + active);
    }
    boolean storageIncomplete() { return storageFailed; }

    /**
     * Gathers at most 16 channel identifiers, taking "manual" before "matches" and each playable
     * match before its variants, then prepares matchChannel requests for those MatchWarmupPolicy
     * keeps. A match with no "playable" field counts as playable. At most 64 identifiers are
     * prepared per context, and an identifier already prepared in the same context is skipped.
     */
    synchronized void prepareMatchChannels(String path, JSONObject response) {
        if ("unavailable".equals(response.optString("channelLookupStatus"))) return;
        Uri uri = Uri.parse("https://cache.invalid/" + path);
        String profile = Objects.toString(uri.getQueryParameter("profile"), "full");
        String target_language = Objects.toString(uri.getQueryParameter("lang"), language);
        String context = scope() + "|" + profile + "|" + target_language;
        if (scope().isEmpty()) return;
        if (!context.equals(matchWarmContext)) { matchWarmContext = context; matchWarmIds.clear(); }
        ArrayList<String> identifiers = new ArrayList<>();
        for (String key : new String[]{"manual", "matches"}) {
            JSONArray matches = response.optJSONArray(key);
            for (int index = 0; matches != null && index < matches.length() && identifiers.size() < 16; index++) {
                JSONObject match = matches.optJSONObject(index);
                if (match == null || !match.optBoolean("playable", true)) continue;
                identifiers.add(match.optString("channelId"));
                JSONArray variants = match.optJSONArray("channelVariants");
                for (int shortcut = 0; variants != null && shortcut < variants.length() && identifiers.size() < 16; shortcut++) {
                    JSONObject variant = variants.optJSONObject(shortcut);
                    if (variant != null) identifiers.add(variant.optString("id"));
                }
            }
        }
        for (String identifier : MatchWarmupPolicy.targets(identifiers)) {
            if (matchWarmIds.size() >= 64) break;
            // add() returns false for a repeat, so each identifier is prepared once until the
            // context changes.
            if (matchWarmIds.add(identifier)) api.prepare("?action=matchChannel&target=" + Uri.encode(identifier) + "&lang=" + Uri.encode(target_language) + "&profile=" + Uri.encode(profile));
        }
    }

    /**
     * The revision is part of scope(), so a new value also moves reads and writes to a different
     * scope.
     */
    void revision(String value) {
        if (!revision.equals(value)) memory.clear();
        revision = value;
    }

    /**
     * Empty when no account is stored, which every warming and preparing path treats as a signal
     * to do nothing.
     */
    String scope() {
        return vault.account().isEmpty() ? "" : vault.account() + ":" + revision + ":" + vault.catalogueEpoch();
    }

    /**
     * A new catalogue epoch gives a new scope(), so older cached responses and manifests are no
     * longer looked up under it; in-flight runs see the changed scope and stop.
     */
    void originalCatalogueInvalidate() {
        vault.refreshCatalogueEpoch();
        memory.clear();
        completed.clear();
        storageFailed = false;
    }

    /**
     * For each enabled live, movie or series section it prepares the categories request, warms the
     * section's item family and prepares the first visible pages. Live sections get a 50-item page
     * only when the initial sort is "server"; other kinds get a recent page from offset 0 and a
     * rating page, 30 items each. Sections without "enabled" count as enabled.
     */
    void prepareEntries(String profile, String lang, JSONArray sections, String initialSort) {
        language = lang;
        if (scope().isEmpty()) return;
        for (int index = 0; index < sections.length(); index++) {
            JSONObject section = sections.optJSONObject(index);
            if (section == null || !section.optBoolean("enabled", true)) continue;
            String kind = section.optString("type");
            if (!kind.equals("live") && !kind.equals("movie") && !kind.equals("series")) continue;
            String suffix = "&kind=" + kind + "&sectionId=" + Uri.encode(section.optString("id")) + "&lang=" + Uri.encode(lang) + "&profile=" + Uri.encode(profile);
            api.prepare("?action=categories" + suffix);
            warm(scope(), "?action=items" + suffix, false);
            if (kind.equals("live")) {
                if (initialSort.equals("server")) api.prepare("?action=items" + suffix + "&offset=0&limit=50&channelOrder=&channelSort=server");
            } else {
                api.prepare("?action=items" + suffix + "&categoryId=all&q=&offset=0&limit=30&order=recent");
                api.prepare("?action=items" + suffix + "&categoryId=all&limit=30&order=rating");
            }
        }
    }

    void preload(String profile) { preload(profile, false); }

    /**
     * Warms the three item families without a section, using the language last set by
     * prepareEntries.
     */
    void originalCataloguePreload(String profile, boolean force) {
        for (String kind : new String[]{"live", "movie", "series"}) {
            String path = "?action=items&kind=" + kind + "&profile=" + Uri.encode(profile) + "&lang=" + Uri.encode(language);
            warm(scope(), path, force);
        }
    }

    static boolean allowed(String path) {
        Uri uri = Uri.parse("https://cache.invalid/" + path);
        return CatalogueSnapshotPolicy.allowed(uri.getQueryParameter("action"), uri.getQueryParameter("scope"));
    }
    /**
     * Builds the storage key from the query names in sorted order, so parameter order does not
     * matter: "?kind=live&action=items" gives "response:packages-v2:action=items&kind=live&".
     * "fresh" is always dropped, and "date" too when the policy keeps the action as a retained
     * table.
     */
    private static String exact(String path) {
        Uri uri = Uri.parse("https://cache.invalid/" + path);
        ArrayList<String> names = new ArrayList<>(uri.getQueryParameterNames());
        Collections.sort(names);
        StringBuilder key = new StringBuilder("response:packages-v2:");
        if ("matches".equals(uri.getQueryParameter("action"))) key.append("match-links-2:");
        boolean table = CatalogueSnapshotPolicy.retainedTable(uri.getQueryParameter("action"), uri.getQueryParameter("schedule"));
        for (String name : names) {
            if (name.equals("fresh") || (table && name.equals("date"))) continue;
            key.append(name).append('=').append(Uri.encode(uri.getQueryParameter(name))).append('&');
        }
        return key.toString();
    }

    /**
     * Reduces a path to the parameters that define one catalogue, in the fixed order kind,
     * profile, sectionId, scope, lang: "?action=items&kind=movie&lang=fr&offset=30&profile=full"
     * gives "&kind=movie&profile=full&lang=fr". Manifest, progress and page keys, and warm
     * prefixes, are built from this string.
     */
    private static String family(String path) {
        Uri source = Uri.parse("https://cache.invalid/" + path);
        Uri.Builder identity = new Uri.Builder();
        identity.appendQueryParameter("kind", source.getQueryParameter("kind"));
        for (String name : new String[]{"profile", "sectionId", "scope", "lang"}) if (source.getQueryParameter(name) != null) identity.appendQueryParameter(name, source.getQueryParameter(name));
        return "&" + identity.build().getEncodedQuery();
    }

    /**
     * Reads memory first, then disk, copying a disk hit into memory; returns whatever JSON value
     * the text holds, or null when absent or unparsable.
     */
    private Object json(String scope, String storageKey) {
        String cached = memory.get(scope, storageKey);
        if (cached == null) {
            byte[] bytes = disk.read(scope, storageKey);
            if (bytes != null) memory.put(scope, storageKey, cached = new String(bytes, StandardCharsets.UTF_8));
        }
        if (cached == null) return null;
        try { return new JSONTokener(cached).nextValue(); }
        catch (Exception ignored) { return null; }
    }
    /**
     * Memory is only updated after the disk write succeeds, so a false return leaves both layers
     * without the new value.
     */
    private boolean save(String scope, String storageKey, Object value) {
        String encoded = value.toString();
        if (!disk.write(scope, storageKey, encoded.getBytes(StandardCharsets.UTF_8))) return false;
        memory.put(scope, storageKey, encoded);
        // A manifest saved under the current scope is committed as that family's snapshot, which
        // read() falls back to when the current scope lacks a manifest.
        if (storageKey.startsWith("manifest:") && scope.equals(scope())) {
            String snapshot = storageKey.substring("manifest:".length());
            vault.commitCatalogueSnapshot(scope, snapshot);
        }
        return true;
    }

    /**
     * Memory-only lookup that declines texts over 64,000 characters and never touches disk.
     */
    Object hot(String scope, String path) {
        String cached = memory.get(scope, exact(path));
        if (cached == null || cached.length() > 64_000) return null;
        try { return new JSONTokener(cached).nextValue(); }
        catch (Exception ignored) { return null; }
    }

    /**
     * Returns the stored response for the exact path, or for items requests builds one from the
     * family's manifest: it pages through offset and limit after filtering by category and
     * case-insensitive name search, and sorts by rating, recency, name or a custom id order. The
     * built page is saved under the exact key so the next identical read is a direct hit. Null
     * means the cache cannot answer.
     */
    Object read(String scope, String path) {
        Object response = json(scope, exact(path));
        if (response != null) return response;
        Uri uri = Uri.parse("https://cache.invalid/" + path);
        if (!"items".equals(uri.getQueryParameter("action"))) return null;
        String family = family(path);
        Object manifestValue = json(scope, "manifest:" + family);
        if (!(manifestValue instanceof JSONObject)) {
            // Fall back to the last committed snapshot of this family.
            String approved = vault.catalogueSnapshot(scope, family);
            // The approved value is a scope, so all later page and manifest reads in this method
            // use that older scope.
            if (approved != null) { scope = approved; manifestValue = json(scope, "manifest:" + family); }
        }
        if (!(manifestValue instanceof JSONObject)) return null;
        JSONObject manifest = (JSONObject) manifestValue;
        String category = Objects.toString(uri.getQueryParameter("categoryId"), "all");
        String order = Objects.toString(uri.getQueryParameter("order"), "source");
        String sort = Objects.toString(uri.getQueryParameter("channelSort"), "server");
        // The default all/source/server view of a partitioned catalogue is never assembled here.
        if (manifest.optBoolean("partitioned") && category.equals("all") && order.equals("source") && sort.equals("server")) return null;
        int offset = number(uri.getQueryParameter("offset"), 0), limit = number(uri.getQueryParameter("limit"), 120);
        // Caps the work: an offset over 10,000 or a limit outside 1 to 250 gives null, and a
        // missing limit means 120.
        if (offset > 10_000 || limit < 1 || limit > 250) return null;
        String search = Objects.toString(uri.getQueryParameter("q"), "").toLowerCase(Locale.ROOT).trim();
        String requestedCustom = Objects.toString(uri.getQueryParameter("channelOrder"), "");
        HashMap<String, Integer> custom = new HashMap<>();
        String[] customIds = requestedCustom.split(",");
        // Position in the comma list becomes rank; ids not listed get Integer.MAX_VALUE below and
        // sort after every listed id.
        for (int index = 0; index < customIds.length; index++) custom.put(customIds[index], index);
        Comparator<Entry> comparator = (left, right) -> {
            int result;
            if (order.equals("rating")) result = Double.compare(right.item.optDouble("rating", 0), left.item.optDouble("rating", 0));
            else if (order.equals("recent")) result = Double.compare(timestamp(right.item), timestamp(left.item));
            else if (sort.equals("asc") || sort.equals("desc")) {
                result = left.item.optString("name").compareToIgnoreCase(right.item.optString("name"));
                if (sort.equals("desc")) result = -result;
            } else if (sort.equals("custom")) result = Integer.compare(custom.getOrDefault(left.item.optString("id"), Integer.MAX_VALUE), custom.getOrDefault(right.item.optString("id"), Integer.MAX_VALUE));
            else result = 0;
            // Ties fall back to the item's position in scan order, keeping the source order
            // stable.
            return result == 0 ? Long.compare(left.position, right.position) : result;
        };
        // With the reversed comparator the queue head is the worst item kept, so the loop below
        // holds only the best offset + limit items; for offset 30 and limit 30 it keeps 60 and
        // returns ranks 30 to 59.
        PriorityQueue<Entry> selected = new PriorityQueue<>(Math.min(1000, offset + limit), comparator.reversed());
        if (!manifest.has("categoryPages")) {
            // Older manifests lack the category index; rebuild it from the stored pages.
            JSONArray oldPages = manifest.optJSONArray("pages");
            if (oldPages == null) return null;
            JSONObject index = new JSONObject();
            for (int page = 0; page < oldPages.length(); page++) {
                String pageKey = oldPages.optString(page); Object pageValue = json(scope, pageKey);
                if (!(pageValue instanceof JSONArray)) return null;
                CataloguePageIndex.add(index, pageKey, (JSONArray) pageValue);
            }
            // Writes the rebuilt index back so later reads skip this rebuild; a failed save is not
            // reported.
            try { manifest.put("categoryPages", index); save(scope, "manifest:" + family(path), manifest); }
            catch (JSONException ignored) { }
        }
        JSONArray pages = PrincePlayerPackageCache.select(manifest, category);
        if (pages == null) return null;
        // A live window read, built from per-page counts, is tried first; if it yields nothing,
        // the full scan below still runs.
        if (LivePageWindow.supports(uri.getQueryParameter("kind"), Objects.toString(uri.getQueryParameter("profile"), "full"), uri.getQueryParameter("scope"), order, sort, requestedCustom, search)) {
            JSONObject counts = manifest.optJSONObject("livePageCounts");
            if (counts == null) {
                counts = new JSONObject();
                JSONArray oldPages = manifest.optJSONArray("pages");
                if (oldPages == null) return null;
                try {
                    for (int page = 0; page < oldPages.length(); page++) {
                        String pageKey = oldPages.getString(page);
                        Object pageValue = json(scope, pageKey);
                        if (!(pageValue instanceof JSONArray)) return null;
                        // Per-page counts are computed once from the stored pages and saved into
                        // the manifest; any missing page or error gives null.
                        counts.put(pageKey, LivePageWindow.counts((JSONArray) pageValue));
                    }
                    manifest.put("livePageCounts", counts);
                    save(scope, "manifest:" + family(path), manifest);
                } catch (Exception ignored) { return null; }
            }
            String pageScope = scope;
            JSONObject selectedWindow = LivePageWindow.read(pages, counts, category, offset, limit, new LivePageWindow.Pages() {
                @Override public boolean exists(String storageKey) { return memory.get(pageScope, storageKey) != null || disk.contains(pageScope, storageKey); }
                @Override public JSONArray read(String storageKey) { Object value = json(pageScope, storageKey); return value instanceof JSONArray ? (JSONArray) value : null; }
            });
            // A window found is stored under the exact key, like a scanned page.
            if (selectedWindow != null) { save(scope, exact(path), selectedWindow); return selectedWindow; }
        }
        long position = 0;
        int total = 0;
        for (int index = 0; index < pages.length(); index++) {
            Object pageValue = json(scope, pages.optString(index));
            if (!(pageValue instanceof JSONArray)) return null;
            JSONArray page = (JSONArray) pageValue;
            // position advances for every stored item, including ones filtered out, so it reflects
            // place across all pages.
            for (int item = 0; item < page.length(); item++, position++) {
                JSONObject entry = page.optJSONObject(item);
                // Items read their category from "category_id", falling back to "categoryId".
                if (entry == null || !(category.equals("all") || category.equals(entry.optString("category_id", entry.optString("categoryId")))) || !(search.isEmpty() || entry.optString("name").toLowerCase(Locale.ROOT).contains(search))) continue;
                total++;
                Entry candidate = new Entry(entry, position);
                if (selected.size() < offset + limit) selected.add(candidate);
                else if (comparator.compare(candidate, selected.peek()) < 0) { selected.poll(); selected.add(candidate); }
            }
        }
        ArrayList<Entry> ordered = new ArrayList<>(selected); ordered.sort(comparator);
        JSONArray items = new JSONArray();
        for (int index = offset; index < ordered.size(); index++) items.put(ordered.get(index).item);
        try {
            // nextOffset is -1 once the page reaches the end: with total 100, offset 90 and 10
            // items, 90 + 10 is not below 100.
            JSONObject selectedPage = new JSONObject().put("items", items).put("total", total).put("offset", offset).put("nextOffset", offset + items.length() < total ? offset + items.length() : -1);
            save(scope, exact(path), selectedPage); return selectedPage;
        } catch (JSONException ignored) { return null; }
    }

    /**
     * An item plus its scan position, used as the tie-breaker.
     */
    private static final class Entry { final JSONObject item; final long position; Entry(JSONObject item, long position) { this.item = item; this.position = position; } }
    /**
     * Recency uses "added" when positive, otherwise the numeric "id".
     */
    private static double timestamp(JSONObject entry) { double added = entry.optDouble("added", 0); return added > 0 ? added : entry.optDouble("id", 0); }
    private static int number(String value, int fallback) { try { return value == null ? fallback : Integer.parseInt(value); } catch (Exception ignored) { return fallback; } }

    /**
     * The response goes into memory at once, while the disk write runs on the worker and is
     * skipped if the scope changed meanwhile. A failed write sets storageFailed. For list
     * responses of the items action it also warms that family.
     */
    void record(String scope, String path, Object response, boolean list) {
        if (response == null || !scope.equals(scope()) || worker.isShutdown()) return;
        String key = exact(path); String encoded = response.toString(); memory.put(scope, key, encoded);
        try { worker.execute(() -> {
            if (!scope.equals(scope())) return;
            if (!disk.write(scope, key, encoded.getBytes(StandardCharsets.UTF_8))) storageFailed = true;
            if (list && "items".equals(Uri.parse("https://cache.invalid/" + path).getQueryParameter("action"))) warm(scope, path, false);
        }); }
        catch (RejectedExecutionException ignored) { }
    }

    /**
     * The scope plus family prefix is claimed in warming before queuing, so repeated calls while a
     * run is pending do nothing. On the worker, an existing manifest marks it completed unless
     * forced. Otherwise it resumes saved progress, or starts from category "all" at offset 0. A
     * forced run ignores both manifest and progress.
     */
    void warm(String scope, String path, boolean force) {
        if (scope.isEmpty() || worker.isShutdown()) return;
        String prefix = scope + family(path);
        if (!warming.add(prefix)) return;
        try { worker.execute(() -> {
            if (!scope.equals(scope())) { warming.remove(prefix); return; }
            if (!force && json(scope, "manifest:" + family(path)) != null) { completed.add(prefix); warming.remove(prefix); return; }
            Warm session = new Warm(scope, family(path), prefix, force);
            Object saved = force ? null : json(scope, "progress:" + family(path));
            if (saved instanceof JSONObject) session.resume((JSONObject) saved); else session.page("all", 0);
        }); }
        catch (RejectedExecutionException ignored) { warming.remove(prefix); }
    }

    /**
     * Tasks already queued may still run after shutdown; they check isShutdown before queuing
     * further work.
     */
    void close() { worker.shutdown(); warming.clear(); memory.clear(); }
    void invalidate() { PrinceCatalogueRefresh.invalidate(this); }
    void preload(String profile, boolean force) { PrinceCatalogueRefresh.preload(this, profile, force); }
    /**
     * One background rebuild of a family's catalogue. It fetches pages, saves each under a key
     * unique to this run, and saves progress before each next fetch. It writes a manifest of all
     * page keys and the per-category index once every category is done. Any failure calls stop(),
     * which frees the family in warming without marking it completed.
     */
    private final class Warm {
        final String scope, family, token;
        final JSONArray pages = new JSONArray();
        final JSONObject categoryPages = new JSONObject();
        final JSONObject livePageCounts = new JSONObject();
        /**
         * Random per run, so page keys of a new run never overwrite pages of an earlier manifest
         * still in use.
         */
        final String epoch = UUID.randomUUID().toString();
        final boolean indexLive;
        final ArrayDeque<String> categories = new ArrayDeque<>();
        boolean partitioned, fresh;
        /**
         * indexLive asks whether the default source/server view of this family can use a live
         * window; if so, per-page counts are collected as pages arrive.
         */
        Warm(String scope, String family, String token, boolean fresh) { this.scope = scope; this.family = family; this.token = token; this.fresh = fresh; Uri source = Uri.parse("https://cache.invalid/?" + family.substring(1)); indexLive = LivePageWindow.supports(source.getQueryParameter("kind"), Objects.toString(source.getQueryParameter("profile"), "full"), source.getQueryParameter("scope"), "source", "server", "", ""); }
        /**
         * Restarts from scratch when any saved field is missing or any saved page can no longer be
         * read. Otherwise it restores the page list, counts, category index and queued categories,
         * and continues at the saved category and offset.
         */
        void resume(JSONObject saved) {
            JSONArray savedPages = saved.optJSONArray("pages"), remaining = saved.optJSONArray("remaining");
            JSONObject savedCategoryPages = saved.optJSONObject("categoryPages");
            if (savedPages == null || savedCategoryPages == null || remaining == null) { page("all", 0); return; }
            for (int index = 0; index < savedPages.length(); index++) if (json(scope, savedPages.optString(index)) == null) { page("all", 0); return; }
            for (int index = 0; index < savedPages.length(); index++) pages.put(savedPages.optString(index));
            if (indexLive) {
                try {
                    for (int index = 0; index < savedPages.length(); index++) {
                        String pageKey = savedPages.getString(index);
                        // A page that is not a JSONArray fails the cast and lands in the catch,
                        // stopping the run.
                        livePageCounts.put(pageKey, LivePageWindow.counts((JSONArray) json(scope, pageKey)));
                    }
                } catch (Exception ignored) { stop(); return; }
            }
            Iterator<String> keys = savedCategoryPages.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try { categoryPages.put(key, savedCategoryPages.get(key)); }
                catch (JSONException ignored) { }
            }
            for (int index = 0; index < remaining.length(); index++) categories.add(remaining.optString(index));
            partitioned = saved.optBoolean("partitioned");
            page(saved.optString("nextCategory", "all"), saved.optInt("nextOffset", 0));
        }
        /**
         * Saving progress before the fetch means an interrupted run resumes at exactly this
         * category and offset; a failed save stops the run and marks storage as incomplete.
         */
        void continueAt(String category, int offset) {
            try {
                JSONObject progress = new JSONObject().put("pages", pages).put("categoryPages", categoryPages).put("remaining", new JSONArray(categories)).put("partitioned", partitioned).put("nextCategory", category).put("nextOffset", offset);
                if (!save(scope, "progress:" + family, progress)) { storageFailed = true; stop(); return; }
                page(category, offset);
            }
            catch (JSONException ignored) { stop(); }
        }
        void stop() { warming.remove(token); }
        void page(String category, int offset) {
            if (worker.isShutdown() || !scope.equals(scope())) { stop(); return; }
            // Only the first request of a forced run carries fresh=1; the flag is cleared right
            // after.
            String value = "?action=items" + family + "&categoryId=" + Uri.encode(category) + "&limit=250&offset=" + offset + "&order=source" + (fresh ? "&fresh=1" : "");
            fresh = false;
            api.getFresh(value, new TvApi.Callback() {
                // The response is handed back to the worker thread so consume() never runs
                // alongside other steps of this run.
                @Override public void success(Object response) { try { if (!worker.isShutdown()) worker.execute(() -> consume(category, offset, response)); else stop(); } catch (RejectedExecutionException ignored) { stop(); } }
                @Override public void failure(String message) { stop(); }
            });
        }
        void consume(String category, int offset, Object decoded) {
            if (!scope.equals(scope()) || !(decoded instanceof JSONObject)) { stop(); return; }
            JSONObject response = (JSONObject) decoded; JSONArray items = response.optJSONArray("items");
            if (items == null) { stop(); return; }
            // Very large incomplete catalogues are fetched category by category.
            if (category.equals("all") && offset == 0 && response.optInt("total") >= 25000 && !response.optBoolean("catalogueComplete")) { partition(); return; }
            // Keys are numbered by position in pages, so after a resume new keys continue from the
            // restored count.
            String pageKey = "page:" + family + ":" + epoch + ":" + pages.length();
            if (!save(scope, pageKey, items)) { storageFailed = true; stop(); return; }
            pages.put(pageKey); CataloguePageIndex.add(categoryPages, pageKey, items);
            if (indexLive) {
                try { livePageCounts.put(pageKey, LivePageWindow.counts(items)); }
                catch (Exception ignored) { stop(); return; }
            }
            int next = response.optInt("nextOffset", -1);
            // A next offset is accepted only if this page had items, it moves forward, and it
            // stays within 250,000; anything else is treated as a storage failure so the run
            // cannot loop. With pages at 0, 250 and 500 and a final nextOffset of -1, the run
            // moves on.
            if (next >= 0) { if (items.length() > 0 && next > offset && next <= 250_000) continueAt(category, next); else { storageFailed = true; stop(); } return; }
            if (!categories.isEmpty()) { continueAt(categories.removeFirst(), 0); return; }
            try {
                JSONObject done = new JSONObject().put("pages", pages).put("categoryPages", categoryPages).put("partitioned", partitioned);
                if (indexLive) done.put("livePageCounts", livePageCounts);
                // Only a saved manifest marks the family completed; stop() still follows to clear
                // warming.
                if (!save(scope, "manifest:" + family, done)) { storageFailed = true; } else completed.add(token);
            }
            catch (JSONException ignored) { }
            stop();
        }
        /**
         * Fetches the family's categories and queues every non-empty id, then starts the first at
         * offset 0; an empty list stops the run with partitioned already set.
         */
        void partition() {
            partitioned = true;
            api.getFresh("?action=categories" + family, new TvApi.Callback() {
                @Override public void success(Object response) { if (!worker.isShutdown()) worker.execute(() -> {
                    if (!(response instanceof JSONArray)) { stop(); return; }
                    JSONArray sections = (JSONArray) response;
                    for (int index = 0; index < sections.length(); index++) { JSONObject section = sections.optJSONObject(index); if (section != null && !section.optString("id").isEmpty()) categories.add(section.optString("id")); }
                    if (categories.isEmpty()) stop(); else page(categories.removeFirst(), 0);
                }); else stop(); }
                @Override public void failure(String message) { stop(); }
            });
        }
    }
}

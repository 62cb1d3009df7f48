/*
 * StubCatalogue is a stand-in for the panel's catalogue, used by runs and tests in place of the
 * real panel. It is written from the app's callers (HomeScreen, LiveCatalogScreen,
 * NetflixCatalogScreen, CatalogScreen, DetailScreen, MatchesScreen, MatchTuner, ImageLoader) and
 * answers from stubs/data/catalogue.json and the images in stubs/data/img/: api/tv-direct actions
 * categories, items, detail, popular, backgrounds, matches and matchChannel, the api/img image
 * proxy and the brand's pictures under api/brand/. Items marked unpublished stay hidden until a
 * test publishes them (publish).
 */
package panel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Catalogue actions of the stub panel. What a request sees depends on its session's account
 * (accounts.&lt;id&gt;.&lt;kind&gt; limits the categories) and on its profile (the kids profile sees only
 * categories marked kids); the profile must be the one entered in the session.
 */
public final class StubCatalogue {
    /** Registers one api/tv-direct GET action (StubPanel's get). */
    interface Registrar { void add(String name, boolean needsSession, StubPanel.Handler handler); }

    private static final Set<String> KINDS = Set.of("live", "movie", "series");
    private static final List<String> LISTED = List.of("id", "name", "image", "category_id", "added", "rating", "year");
    private final JSONObject data;
    private final Path images;
    private final Supplier<JSONObject> brand;
    private final HttpsServer server;
    private static StubCatalogue current;

    private StubCatalogue(JSONObject data, Path images, Supplier<JSONObject> brand, HttpsServer server) {
        this.data = data; this.images = images; this.brand = brand; this.server = server;
    }

    /** Loads catalogue.json from {@code dataDir}, registers the actions and serves api/img and api/brand/. */
    static void install(Registrar get, Supplier<JSONObject> brand, HttpsServer server, Path dataDir) throws IOException, JSONException {
        JSONObject data = new JSONObject(Files.readString(dataDir.resolve("catalogue.json"), StandardCharsets.UTF_8));
        StubCatalogue catalogue = new StubCatalogue(data, dataDir.resolve("img"), brand, server);
        get.add("categories", true, catalogue::categories);
        get.add("items", true, catalogue::items);
        get.add("detail", true, catalogue::detail);
        get.add("popular", true, catalogue::popular);
        get.add("backgrounds", true, catalogue::backgrounds);
        get.add("matches", true, catalogue::matches);
        get.add("matchChannel", true, catalogue::matchChannel);
        server.createContext("/api/img", catalogue::image);
        server.createContext("/api/brand/", catalogue::image);
        current = catalogue;
    }

    /** Publishes or withdraws an item of the data (one marked unpublished is hidden), as the panel's owner would. */
    public static void publish(String kind, String id, boolean published) throws JSONException {
        JSONArray all = current.data.optJSONObject(kind).optJSONArray("items");
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).optString("id").equals(id)) all.getJSONObject(i).put("unpublished", !published);
    }

    // ---------------------------------------------------------------- visibility

    private String kind(StubPanel.Request request, Set<String> allowed) throws StubPanel.PanelError {
        String kind = request.query.getOrDefault("kind", "");
        if (!allowed.contains(kind)) throw new StubPanel.PanelError(400, "INVALID_INPUT");
        // The profile asked for must be the one entered in this session.
        if (!request.session.unlocked.contains(request.profile)) throw new StubPanel.PanelError(403, "PROFILE_PIN_REQUIRED");
        return kind;
    }

    /** The categories of a kind this account and profile may see, in data order. */
    private List<JSONObject> categories(StubPanel.Request request, String kind) {
        JSONObject account = data.optJSONObject("accounts") == null ? null : data.optJSONObject("accounts").optJSONObject(request.session.account);
        JSONArray limit = account == null ? null : account.optJSONArray(kind);
        List<JSONObject> visible = new ArrayList<>();
        JSONArray all = data.optJSONObject(kind).optJSONArray("categories");
        for (int i = 0; i < all.length(); i++) {
            JSONObject category = all.optJSONObject(i);
            if (request.profile.equals("kids") && !category.optBoolean("kids")) continue;
            if (limit != null && !contains(limit, category.optString("id"))) continue;
            visible.add(category);
        }
        return visible;
    }

    /** Live scope=sports keeps the packages named by a brand sports keyword, scope=matches the match package. */
    private List<JSONObject> scoped(StubPanel.Request request, String kind) {
        List<JSONObject> visible = categories(request, kind);
        String scope = request.query.getOrDefault("scope", "");
        if (!kind.equals("live") || scope.isEmpty()) return visible;
        JSONArray keywords = brand.get().optJSONArray("sportsKeywords");
        List<JSONObject> kept = new ArrayList<>();
        for (JSONObject category : visible) {
            String name = category.optString("name").toLowerCase(Locale.ROOT);
            boolean keep = scope.equals("matches") ? category.optString("id").equals(data.optString("matchPackage")) : false;
            for (int k = 0; scope.equals("sports") && keywords != null && k < keywords.length(); k++) {
                String keyword = keywords.optString(k).trim().toLowerCase(Locale.ROOT);
                if (!keyword.isEmpty() && name.contains(keyword)) keep = true;
            }
            if (keep) kept.add(category);
        }
        return kept;
    }

    private static Set<String> ids(List<JSONObject> categories) {
        Set<String> ids = new LinkedHashSet<>();
        for (JSONObject category : categories) ids.add(category.optString("id"));
        return ids;
    }

    /** The items of a kind in visible categories, in data order. */
    private List<JSONObject> visibleItems(StubPanel.Request request, String kind) {
        Set<String> allowed = ids(scoped(request, kind));
        List<JSONObject> items = new ArrayList<>();
        JSONArray all = data.optJSONObject(kind).optJSONArray("items");
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.optJSONObject(i);
            if (allowed.contains(item.optString("category_id")) && !item.optBoolean("unpublished")) items.add(item);
        }
        return items;
    }

    private JSONObject find(StubPanel.Request request, String kind, String id) {
        for (JSONObject item : visibleItems(request, kind)) if (item.optString("id").equals(id)) return item;
        return null;
    }

    private static boolean contains(JSONArray values, String value) {
        for (int i = 0; i < values.length(); i++) if (value.equals(values.optString(i))) return true;
        return false;
    }

    // ---------------------------------------------------------------- replies

    /** An api/img path from the data as the absolute URL of this server; other values unchanged. */
    private String absolute(String path) {
        if (path.isEmpty() || path.startsWith("https://") || path.startsWith("http://")) return path;
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    /** The fields a list shows, with the image made absolute. */
    private JSONObject listed(JSONObject item) throws JSONException {
        JSONObject out = new JSONObject();
        for (String key : LISTED) if (item.has(key)) out.put(key, item.get(key));
        out.put("image", absolute(item.optString("image")));
        return out;
    }

    private static int number(StubPanel.Request request, String name, int fallback, int min, int max) throws StubPanel.PanelError {
        String value = request.query.get(name);
        if (value == null || value.isEmpty()) return fallback;
        try {
            int parsed = Integer.parseInt(value);
            if (parsed < min || parsed > max) throw new StubPanel.PanelError(400, "INVALID_INPUT");
            return parsed;
        } catch (NumberFormatException bad) { throw new StubPanel.PanelError(400, "INVALID_INPUT"); }
    }

    /** GET categories&kind=..[&scope=sports|matches]: [{id, name}]. */
    private Object categories(StubPanel.Request request) throws StubPanel.PanelError, JSONException {
        String kind = kind(request, KINDS);
        JSONArray out = new JSONArray();
        for (JSONObject category : scoped(request, kind))
            out.put(new JSONObject().put("id", category.optString("id")).put("name", category.optString("name")));
        return out;
    }

    /**
     * GET items&kind=..: filtered by categoryId (absent or "all" = every visible category) and q
     * (name contains, ignoring case), ordered by order=recent|rating|source, live channels by
     * channelSort=server|asc|desc|custom (channelOrder ids first), then paged by offset/limit.
     */
    private Object items(StubPanel.Request request) throws StubPanel.PanelError, JSONException {
        String kind = kind(request, KINDS);
        String category = request.query.getOrDefault("categoryId", "all");
        String q = request.query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        int offset = number(request, "offset", 0, 0, Integer.MAX_VALUE), limit = number(request, "limit", 120, 1, 250);
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject item : visibleItems(request, kind)) {
            if (!category.isEmpty() && !category.equals("all") && !category.equals(item.optString("category_id"))) continue;
            if (!q.isEmpty() && !item.optString("name").toLowerCase(Locale.ROOT).contains(q)) continue;
            items.add(item);
        }
        String order = request.query.getOrDefault("order", "source"), sort = request.query.getOrDefault("channelSort", "server");
        if (order.equals("recent")) items.sort(Comparator.comparingLong((JSONObject item) -> item.optLong("added")).reversed());
        else if (order.equals("rating")) items.sort(Comparator.comparingDouble((JSONObject item) -> item.optDouble("rating", 0)).reversed());
        else if (sort.equals("asc") || sort.equals("desc")) {
            Comparator<JSONObject> byName = Comparator.comparing(item -> item.optString("name"), String.CASE_INSENSITIVE_ORDER);
            items.sort(sort.equals("desc") ? byName.reversed() : byName);
        } else if (sort.equals("custom")) {
            Map<String, Integer> position = new HashMap<>();
            String[] custom = request.query.getOrDefault("channelOrder", "").split(",");
            for (int i = 0; i < custom.length; i++) position.putIfAbsent(custom[i], i);
            items.sort(Comparator.comparingInt(item -> position.getOrDefault(item.optString("id"), Integer.MAX_VALUE)));
        }
        JSONArray page = new JSONArray();
        for (int i = offset; i < items.size() && page.length() < limit; i++) page.put(listed(items.get(i)));
        int next = offset + page.length();
        return new JSONObject().put("items", page).put("total", items.size()).put("offset", offset)
                .put("nextOffset", next < items.size() ? next : JSONObject.NULL).put("catalogueComplete", true);
    }

    /** GET detail&kind=movie|series&id=..: the item's detail fields, a series with its seasons. */
    private Object detail(StubPanel.Request request) throws StubPanel.PanelError, JSONException {
        String kind = kind(request, Set.of("movie", "series"));
        JSONObject item = find(request, kind, request.query.getOrDefault("id", ""));
        if (item == null) throw new StubPanel.PanelError(404, "NOT_FOUND");
        JSONObject out = new JSONObject(item.toString());
        out.remove("views");
        out.put("image", absolute(item.optString("image"))).put("poster", absolute(item.optString("image")));
        if (item.has("backdrop")) out.put("backdrop", absolute(item.optString("backdrop")));
        return out;
    }

    /** GET popular&kind=..&limit=..: the most watched visible items (views), most first. */
    private Object popular(StubPanel.Request request) throws StubPanel.PanelError, JSONException {
        String kind = kind(request, Set.of("movie", "series"));
        int limit = number(request, "limit", 10, 1, 50);
        List<JSONObject> watched = new ArrayList<>();
        for (JSONObject item : visibleItems(request, kind)) if (item.optInt("views") > 0) watched.add(item);
        watched.sort(Comparator.comparingInt((JSONObject item) -> item.optInt("views")).reversed());
        JSONArray out = new JSONArray();
        for (int i = 0; i < watched.size() && i < limit; i++) out.put(listed(watched.get(i)).put("kind", kind));
        return new JSONObject().put("items", out);
    }

    /** GET backgrounds&kind=..: the backdrops of the visible items. */
    private Object backgrounds(StubPanel.Request request) throws StubPanel.PanelError, JSONException {
        String kind = kind(request, Set.of("movie", "series"));
        JSONArray out = new JSONArray();
        for (JSONObject item : visibleItems(request, kind)) if (!item.optString("backdrop").isEmpty()) out.put(absolute(item.optString("backdrop")));
        return new JSONObject().put("images", out);
    }

    /** The visible live channels, by id. */
    private Map<String, JSONObject> channels(StubPanel.Request request) {
        Map<String, JSONObject> byId = new HashMap<>();
        for (JSONObject channel : visibleItems(request, "live")) byId.put(channel.optString("id"), channel);
        return byId;
    }

    /**
     * GET matches&date=yyyy-MM-dd: the schedule on that day, each match playable when one of its
     * channels is visible to the account; without the match package, an availability code.
     */
    private Object matches(StubPanel.Request request) throws StubPanel.PanelError, JSONException {
        String date = request.query.getOrDefault("date", "");
        try { LocalDate.parse(date); } catch (DateTimeParseException bad) { throw new StubPanel.PanelError(400, "INVALID_INPUT"); }
        if (!request.session.unlocked.contains(request.profile)) throw new StubPanel.PanelError(403, "PROFILE_PIN_REQUIRED");
        JSONObject reply = new JSONObject().put("ok", true).put("date", date).put("matches", new JSONArray());
        if (!ids(categories(request, "live")).contains(data.optString("matchPackage")))
            return reply.put("availability", "MATCH_PACKAGES_NOT_CONFIGURED").put("manual", new JSONArray());
        Map<String, JSONObject> channels = channels(request);
        JSONArray manual = new JSONArray(), schedule = data.optJSONArray("matches");
        for (int i = 0; i < schedule.length(); i++) {
            JSONObject match = schedule.getJSONObject(i);
            JSONObject row = new JSONObject(match.toString()).put("date", date);
            row.remove("channels");
            row.put("homeBadge", absolute(match.optString("homeBadge"))).put("awayBadge", absolute(match.optString("awayBadge")));
            JSONArray ids = match.optJSONArray("channels"), variants = new JSONArray();
            for (int k = 0; ids != null && k < ids.length(); k++) {
                JSONObject channel = channels.get(ids.optString(k));
                if (channel != null) variants.put(new JSONObject().put("id", channel.optString("id")).put("name", channel.optString("name")));
            }
            row.put("playable", variants.length() > 0);
            if (variants.length() > 0) {
                row.put("channelId", variants.getJSONObject(0).optString("id")).put("channel", variants.getJSONObject(0).optString("name"));
                if (variants.length() > 1) row.put("channelVariants", variants);
            }
            manual.put(row);
        }
        return reply.put("channelLookupStatus", "ok").put("manual", manual);
    }

    /** GET matchChannel&target=..: a channel id, or names joined by "|"; the first visible one. */
    private Object matchChannel(StubPanel.Request request) throws StubPanel.PanelError, JSONException {
        if (!request.session.unlocked.contains(request.profile)) throw new StubPanel.PanelError(403, "PROFILE_PIN_REQUIRED");
        String target = request.query.getOrDefault("target", "").trim();
        if (target.isEmpty()) throw new StubPanel.PanelError(400, "INVALID_INPUT");
        List<JSONObject> channels = visibleItems(request, "live");
        for (String wanted : target.split("\\|")) for (JSONObject channel : channels)
            if (channel.optString("id").equals(wanted.trim()) || channel.optString("name").equalsIgnoreCase(wanted.trim()))
                return new JSONObject().put("channel", listed(channel));
        throw new StubPanel.PanelError(404, "MATCH_CHANNEL_NOT_CONFIGURED");
    }

    // ---------------------------------------------------------------- api/img

    /**
     * GET api/img?u=..: u is a file name, or an image URL in URL-safe Base64 (as ImageLoader sends
     * for other hosts) whose last path segment names the file; served from stubs/data/img/.
     */
    private void image(HttpExchange exchange) throws IOException {
        try {
            // api/brand/NAME (the brand's intro) is served from the same pictures as api/img?u=NAME.
            String u = exchange.getRequestURI().getPath().replaceFirst("^/api/(img|brand/)", "");
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&"))
                if (pair.startsWith("u=")) u = URLDecoder.decode(pair.substring(2), StandardCharsets.UTF_8);
            String name = u;
            if (!name.matches("[A-Za-z0-9][A-Za-z0-9._-]*\\.(png|jpg)")) {
                try {
                    String path = URI.create(new String(Base64.getUrlDecoder().decode(u), StandardCharsets.UTF_8)).getPath();
                    name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
                } catch (IllegalArgumentException notAnImage) { name = ""; }
            }
            Path file = images.resolve(name);
            boolean found = name.matches("[A-Za-z0-9][A-Za-z0-9._-]*\\.(png|jpg)") && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".jpg") ? "image/jpeg" : "image/png");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        } finally {
            exchange.close();
        }
    }
}

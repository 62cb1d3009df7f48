/*
 * YouTubeStub is a stand-in used by runs and tests, next to StubPanel, for the panel's YouTube and
 * Relax parts: api/youtube-player (config, search), api/youtube-player-update, the kidsYouTube
 * action of api/tv-direct, and the Relax media under api/relax/. It is written from the app's
 * callers (yt/PlayerServices, yt/PlayerAddonUpdater, KidsYouTubeSuggestionsScreen, RelaxScreen)
 * and serves from stubs/data/youtube.json, whose brand.experience keys it merges into the info
 * reply. It never talks to YouTube or Google.
 */
package panel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class YouTubeStub {
    /** StubPanel's way to register an api/tv-direct GET action. */
    interface Actions { void get(String name, boolean needsSession, StubPanel.Handler handler); }

    private static final int MAX_RESULTS = 12;
    private final JSONObject info, data;
    private final Path media;

    private YouTubeStub(JSONObject info, JSONObject data, Path media) {
        this.info = info; this.data = data; this.media = media;
    }

    /** Loads youtube.json from the panel data's folder, merges its brand keys and adds its routes. */
    static void register(Path dataDir, JSONObject info, Actions actions, HttpServer server) throws IOException, JSONException {
        JSONObject data = new JSONObject(Files.readString(dataDir.resolve("youtube.json"), StandardCharsets.UTF_8));
        JSONObject extra = data.getJSONObject("brand").getJSONObject("experience");
        JSONObject experience = info.optJSONObject("experience");
        if (experience == null) info.put("experience", experience = new JSONObject());
        for (Iterator<String> keys = extra.keys(); keys.hasNext(); ) {
            String key = keys.next();
            experience.put(key, extra.get(key));
        }
        YouTubeStub stub = new YouTubeStub(info, data, dataDir.resolve("media"));
        actions.get("kidsYouTube", true, stub::kidsYouTube);
        server.createContext("/api/youtube-player", exchange -> stub.serve(exchange, stub::player));
        server.createContext("/api/youtube-player-update", exchange -> stub.serve(exchange, stub::update));
        server.createContext("/api/relax/", stub::relax);
        OutsideServices.register("www.youtube.com", exchange -> stub.serve(exchange, stub::oembed));
        OutsideServices.register("www.googleapis.com", stub::dataApi);
        OutsideServices.register("i.ytimg.com", stub::thumbnail);
    }

    /** www.youtube.com/oembed?url=https://www.youtube.com/watch?v=ID: the title and channel of a known video. */
    private JSONObject oembed(Map<String, String> query) throws StubPanel.PanelError, JSONException {
        String url = query.getOrDefault("url", "");
        JSONObject video = find(data.getJSONObject("player").getJSONArray("videos"), url.replaceFirst("^.*[?&]v=", ""));
        if (video == null) throw new StubPanel.PanelError(404, "NOT_FOUND");
        // Only title and author_name are returned; YouTube's oEmbed reply also carries fields such
        // as type, html, provider_name and thumbnail_url.
        return new JSONObject().put("title", video.optString("title")).put("author_name", video.optString("channel"));
    }

    /** The YouTube Data API's search; refusals in its error shape, {"error":{"code":N,"errors":[{"reason":...}]}}. */
    private void dataApi(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject body;
        try {
            body = dataApiSearch(exchange, new StubPanel.Request(exchange).query);
        } catch (StubPanel.PanelError refused) {
            status = refused.status;
            body = new JSONObject(Map.of("error", new JSONObject(Map.of("code", refused.status,
                    "errors", new JSONArray().put(new JSONObject(Map.of("reason", refused.code)))))));
        } catch (JSONException | RuntimeException broken) {
            status = 500;
            body = new JSONObject(Map.of("error", new JSONObject(Map.of("code", 500))));
        }
        send(exchange, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * www.googleapis.com/youtube/v3/search with a personal key (X-Goog-Api-Key): videos whose title
     * or channel has every word of q, for a key the data lists and the app's package.
     */
    private JSONObject dataApiSearch(HttpExchange exchange, Map<String, String> query) throws StubPanel.PanelError, JSONException {
        JSONObject settings = data.getJSONObject("player");
        // Only the X-Goog-Api-Key header is read; Google APIs also accept the key as a key query
        // parameter, which gets a keyInvalid refusal here.
        String key = String.valueOf(exchange.getRequestHeaders().getFirst("X-Goog-Api-Key"));
        JSONArray keys = settings.optJSONArray("personalKeys");
        boolean known = false;
        for (int i = 0; keys != null && i < keys.length(); i++) known |= keys.getString(i).equals(key);
        if (!known) throw new StubPanel.PanelError(400, "keyInvalid");
        String q = query.getOrDefault("q", "").trim();
        // The cap is 12, whereas the Data API accepts maxResults up to 50.
        int max = Math.min(MAX_RESULTS, Integer.parseInt(query.getOrDefault("maxResults", "5")));
        JSONArray videos = settings.getJSONArray("videos"), items = new JSONArray();
        for (int i = 0; i < videos.length() && items.length() < max; i++) {
            JSONObject video = videos.getJSONObject(i);
            // A video matches only when every word of q appears in its title or channel, and
            // matches keep the data's order; the Data API ranks results across all of YouTube by
            // relevance instead.
            if (!matches(video.optString("title") + " " + video.optString("channel"), q.split("\\s+"))) continue;
            items.put(new JSONObject().put("id", new JSONObject().put("kind", "youtube#video").put("videoId", video.getString("id")))
                    .put("snippet", new JSONObject().put("title", video.optString("title")).put("channelTitle", video.optString("channel"))));
        }
        // The reply holds only kind and items, without the etag, pageInfo and paging tokens the
        // Data API also sends.
        return new JSONObject().put("kind", "youtube#searchListResponse").put("items", items);
    }

    /** i.ytimg.com/vi/ID/...: the thumbnail the data gives a known video, kids videos included. */
    private void thumbnail(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().replaceFirst("^/vi/([^/]+)/.*$", "$1");
        JSONObject video;
        try {
            video = find(data.getJSONObject("player").getJSONArray("videos"), id);
            if (video == null) video = find(data.getJSONObject("kids").getJSONArray("videos"), id);
        } catch (JSONException broken) { send(exchange, 500, "text/plain", new byte[0]); return; }
        // Every size name after the id, such as hqdefault or mqdefault, gets the same file,
        // whereas i.ytimg.com serves a differently sized image for each; an id not in the player
        // or kids video lists gets 404.
        Path path = video == null ? null : media.resolve(video.optString("thumbnail"));
        if (path == null || !Files.isRegularFile(path)) { send(exchange, 404, "text/plain", new byte[0]); return; }
        send(exchange, 200, "image/jpeg", Files.readAllBytes(path));
    }

    private interface Reply { JSONObject answer(Map<String, String> query) throws StubPanel.PanelError, JSONException; }

    /** Top-level JSON, no envelope; a refusal is {"error":"CODE"} with its status. */
    private void serve(HttpExchange exchange, Reply reply) throws IOException {
        int status = 200;
        JSONObject body;
        try {
            if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) throw new StubPanel.PanelError(405, "INVALID_INPUT");
            Map<String, String> query = new StubPanel.Request(exchange).query;
            synchronized (info) { body = reply.answer(query); }
        } catch (StubPanel.PanelError refused) {
            status = refused.status;
            body = new JSONObject(Map.of("error", refused.code));
        } catch (JSONException broken) {
            status = 500;
            body = new JSONObject(Map.of("error", "PLAYER_SERVICE_UNAVAILABLE"));
        }
        send(exchange, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        try {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.getResponseHeaders().set("Cache-Control", "no-store");
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
        } finally {
            exchange.close();
        }
    }

    private JSONObject youtubeBrand() {
        JSONObject experience = info.optJSONObject("experience");
        JSONObject youtube = experience == null ? null : experience.optJSONObject("youtube");
        return youtube == null ? new JSONObject() : youtube;
    }

    /** api/youtube-player?action=config|search[&q=][&mode=navigator]. */
    private JSONObject player(Map<String, String> query) throws StubPanel.PanelError, JSONException {
        JSONObject settings = data.getJSONObject("player");
        boolean navigator = "navigator".equals(query.get("mode"));
        // The owner turns the Player (or, for the navigator, navigation) on or off in the brand.
        boolean enabled = youtubeBrand().optBoolean(navigator ? "navigation" : "player", false);
        boolean searchAvailable = settings.optBoolean("panelKey", false);
        JSONArray videos = settings.getJSONArray("videos");
        switch (query.getOrDefault("action", "")) {
            case "config": {
                JSONArray list = new JSONArray();
                JSONArray featured = settings.optJSONArray("featured");
                for (int i = 0; enabled && featured != null && i < featured.length(); i++) {
                    JSONObject video = find(videos, featured.getString(i));
                    if (video != null) list.put(new JSONObject().put("id", video.getString("id")).put("title", video.optString("title")));
                }
                return new JSONObject().put("enabled", enabled).put("searchAvailable", enabled && searchAvailable).put("videos", list);
            }
            case "search": {
                if (!enabled) throw new StubPanel.PanelError(403, "YOUTUBE_PLAYER_DISABLED_BY_OWNER");
                if (!searchAvailable) throw new StubPanel.PanelError(403, "YOUTUBE_SEARCH_REQUIRES_API_KEY_USE_VIDEO_LINK");
                String q = query.getOrDefault("q", "").trim();
                if (q.isEmpty() || q.length() > 100) throw new StubPanel.PanelError(400, "INVALID_INPUT");
                JSONArray found = new JSONArray();
                for (int i = 0; i < videos.length() && found.length() < MAX_RESULTS; i++) {
                    JSONObject video = videos.getJSONObject(i);
                    if (!matches(video.optString("title") + " " + video.optString("channel"), q.split("\\s+"))) continue;
                    found.put(new JSONObject().put("id", video.getString("id")).put("title", video.optString("title"))
                            .put("channel", video.optString("channel")).put("thumbnail", "https://i.ytimg.com/vi/" + video.getString("id") + "/hqdefault.jpg"));
                }
                return new JSONObject().put("videos", found);
            }
            default: throw new StubPanel.PanelError(400, "INVALID_INPUT");
        }
    }

    /** api/youtube-player-update?code=N: the newest add-on release above the installed code, or null. */
    private JSONObject update(Map<String, String> query) throws StubPanel.PanelError, JSONException {
        if (query.containsKey("action")) throw new StubPanel.PanelError(404, "NOT_FOUND"); // no APK bytes in this stand-in
        long installed;
        try { installed = Long.parseLong(query.getOrDefault("code", "")); }
        catch (NumberFormatException bad) { throw new StubPanel.PanelError(400, "INVALID_INPUT"); }
        if (installed < 1) throw new StubPanel.PanelError(400, "INVALID_INPUT");
        JSONArray releases = data.getJSONArray("releases");
        JSONObject newest = null;
        for (int i = 0; i < releases.length(); i++) {
            JSONObject release = releases.getJSONObject(i);
            if (release.getLong("code") > installed && (newest == null || release.getLong("code") > newest.getLong("code"))) newest = release;
        }
        return new JSONObject().put("release", newest == null ? JSONObject.NULL : new JSONObject(newest.toString()));
    }

    /** GET kidsYouTube: view=config gives the topics; topic=N gives that topic's videos. Kids profile only. */
    private Object kidsYouTube(StubPanel.Request request) throws StubPanel.PanelError, JSONException {
        if (!"kids".equals(request.session.profile)) throw new StubPanel.PanelError(403, "PROFILE_PIN_REQUIRED");
        JSONObject kids = data.getJSONObject("kids");
        JSONObject experience = info.optJSONObject("experience");
        JSONObject brandKids = experience == null ? null : experience.optJSONObject("kids");
        boolean enabled = kids.optBoolean("enabled", false) && brandKids != null && brandKids.optBoolean("enabled", false);
        JSONArray topics = kids.getJSONArray("topics");
        if ("config".equals(request.query.get("view"))) {
            JSONArray names = new JSONArray();
            for (int i = 0; enabled && i < topics.length(); i++) names.put(topics.getJSONObject(i).getString("name"));
            return new JSONObject().put("enabled", enabled).put("searchAvailable", enabled && kids.optBoolean("panelKey", false)).put("topics", names);
        }
        if (!enabled) throw new StubPanel.PanelError(403, "FEATURE_DISABLED");
        if (!kids.optBoolean("panelKey", false)) throw new StubPanel.PanelError(503, "YOUTUBE_SEARCH_REQUIRES_API_KEY_USE_VIDEO_LINK");
        int index;
        try { index = Integer.parseInt(request.query.getOrDefault("topic", "")); }
        catch (NumberFormatException bad) { throw new StubPanel.PanelError(400, "INVALID_INPUT"); }
        if (index < 0 || index >= topics.length()) throw new StubPanel.PanelError(400, "INVALID_INPUT");
        JSONObject topic = topics.getJSONObject(index);
        JSONArray words = topic.getJSONArray("words"), source = kids.getJSONArray("videos"), videos = new JSONArray();
        for (int i = 0; i < source.length() && videos.length() < MAX_RESULTS; i++) {
            JSONObject video = source.getJSONObject(i);
            String title = video.optString("title").toLowerCase(Locale.ROOT);
            for (int w = 0; w < words.length(); w++) if (title.contains(words.getString(w).toLowerCase(Locale.ROOT))) {
                videos.put(new JSONObject().put("id", video.getString("id")).put("title", video.optString("title")));
                break;
            }
        }
        return new JSONObject().put("topic", topic.getString("name")).put("videos", videos);
    }

    /** GET api/relax/NAME: the media file the data names for it (JPEG or MP4). */
    private void relax(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/api/relax/".length());
        JSONObject files = data.optJSONObject("files");
        String file = files == null ? "" : files.optString(name, "");
        Path path = file.isEmpty() ? null : media.resolve(file).normalize();
        if (path == null || !path.startsWith(media) || !Files.isRegularFile(path)) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        send(exchange, 200, file.endsWith(".mp4") ? "video/mp4" : "image/jpeg", Files.readAllBytes(path));
    }

    private static JSONObject find(JSONArray videos, String id) throws JSONException {
        for (int i = 0; i < videos.length(); i++) if (id.equals(videos.getJSONObject(i).optString("id"))) return videos.getJSONObject(i);
        return null;
    }

    /** Every word of the query appears in the text, ignoring case. */
    private static boolean matches(String text, String[] words) {
        String haystack = text.toLowerCase(Locale.ROOT);
        for (String word : words) if (!haystack.contains(word.toLowerCase(Locale.ROOT))) return false;
        return true;
    }
}

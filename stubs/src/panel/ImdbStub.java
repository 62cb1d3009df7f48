package panel;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for IMDb's title suggestions and its poster host (used by runs and tests), which
 * ImageLoader falls back to when an item has no artwork: v3.sg.media-imdb.com/suggestion/x/TITLE.json
 * lists the titles of stubs/data/imdb.json that start with TITLE, and m.media-amazon.com serves
 * their posters from stubs/data/imdb/.
 */
final class ImdbStub {
    private final JSONArray titles;
    private final Path posters;

    private ImdbStub(JSONArray titles, Path posters) { this.titles = titles; this.posters = posters; }

    static void register(Path dataDir) throws IOException, JSONException {
        ImdbStub stub = new ImdbStub(new JSONObject(Files.readString(dataDir.resolve("imdb.json"), StandardCharsets.UTF_8))
                .getJSONArray("titles"), dataDir.resolve("imdb"));
        OutsideServices.register("v3.sg.media-imdb.com", stub::suggestion);
        OutsideServices.register("m.media-amazon.com", stub::poster);
    }

    private void suggestion(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        if (!path.matches("/suggestion/[^/]/[^/]+\\.json")) { OutsideServices.send(exchange, 404, "text/plain", ""); return; }
        String asked = URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.json$", ""), StandardCharsets.UTF_8)
                .toLowerCase(Locale.ROOT);
        JSONArray found = new JSONArray();
        try {
            for (int i = 0; i < titles.length(); i++) {
                JSONObject title = titles.getJSONObject(i);
                if (!title.getString("title").toLowerCase(Locale.ROOT).startsWith(asked)) continue;
                found.put(new JSONObject().put("l", title.getString("title")).put("qid", title.getString("qid")).put("y", title.getInt("year"))
                        .put("i", new JSONObject().put("imageUrl", "https://m.media-amazon.com/images/M/" + title.getString("poster"))));
            }
            OutsideServices.send(exchange, 200, "application/json", new JSONObject().put("d", found).toString());
        } catch (JSONException broken) {
            OutsideServices.send(exchange, 500, "text/plain", "");
        }
    }

    private void poster(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().replaceFirst("^/images/M/", "");
        Path file = posters.resolve(name).normalize();
        if (!file.startsWith(posters) || !Files.isRegularFile(file)) { OutsideServices.send(exchange, 404, "text/plain", ""); return; }
        OutsideServices.send(exchange, 200, "image/png", Files.readAllBytes(file));
    }
}

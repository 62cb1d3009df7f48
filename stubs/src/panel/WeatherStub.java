/*
 * Serves three hosts registered with OutsideServices from the places list and the fixed here place
 * in weather.json: a where-am-I lookup, a place search and current weather; each Reply builds a
 * body and answer sends it, as status 400 when the body has an error key or parsing fails.
 */
package panel;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the public weather services the app reads (used by runs and tests): ipwho.is (where
 * this address is), Open-Meteo's geocoder and its current forecast, answered from
 * stubs/data/weather.json through OutsideServices.
 */
final class WeatherStub {
    private final JSONArray places;
    private final String here;

    private WeatherStub(JSONObject data) throws JSONException {
        places = data.getJSONArray("places");
        here = data.getString("here");
    }

    static void register(Path dataDir) throws IOException, JSONException {
        WeatherStub stub = new WeatherStub(new JSONObject(Files.readString(dataDir.resolve("weather.json"), StandardCharsets.UTF_8)));
        OutsideServices.register("ipwho.is", exchange -> stub.answer(exchange, query -> stub.location()));
        OutsideServices.register("geocoding-api.open-meteo.com", exchange -> stub.answer(exchange, stub::geocode));
        OutsideServices.register("api.open-meteo.com", exchange -> stub.answer(exchange, stub::forecast));
    }

    private interface Reply { JSONObject answer(Map<String, String> query) throws JSONException; }

    private void answer(HttpExchange exchange, Reply reply) throws IOException {
        JSONObject body;
        try { body = reply.answer(new StubPanel.Request(exchange).query); }
        catch (JSONException | RuntimeException broken) { body = new JSONObject(Map.of("error", true, "reason", "bad request")); }
        OutsideServices.send(exchange, body.has("error") ? 400 : 200, "application/json; charset=utf-8", body.toString());
    }

    private JSONObject place(String name) throws JSONException {
        for (int i = 0; i < places.length(); i++) if (places.getJSONObject(i).getString("name").equalsIgnoreCase(name)) return places.getJSONObject(i);
        return null;
    }

    /** ipwho.is: the place this TV's address is in. */
    private JSONObject location() throws JSONException {
        // Every caller gets the fixed here place, whereas ipwho.is looks up the address the
        // request comes from.
        JSONObject place = place(here);
        return new JSONObject().put("success", true).put("city", place.getString("name")).put("country", place.getString("country"))
                .put("latitude", place.getDouble("latitude")).put("longitude", place.getDouble("longitude"));
    }

    /** /v1/search?name=...&count=N: the places whose name starts with name, at most count. */
    private JSONObject geocode(Map<String, String> query) throws JSONException {
        String name = query.getOrDefault("name", "").trim().toLowerCase(Locale.ROOT);
        int count = Integer.parseInt(query.getOrDefault("count", "10"));
        JSONArray results = new JSONArray();
        for (int i = 0; i < places.length() && results.length() < count && !name.isEmpty(); i++) {
            JSONObject place = places.getJSONObject(i);
            if (!place.getString("name").toLowerCase(Locale.ROOT).startsWith(name)) continue;
            results.put(new JSONObject().put("name", place.getString("name")).put("country", place.getString("country"))
                    .put("latitude", place.getDouble("latitude")).put("longitude", place.getDouble("longitude")));
        }
        // Open-Meteo leaves "results" out when nothing matches.
        return results.length() == 0 ? new JSONObject() : new JSONObject().put("results", results);
    }

    /** /v1/forecast?latitude=..&longitude=..&current=temperature_2m,weather_code: the weather at the nearest known place. */
    private JSONObject forecast(Map<String, String> query) throws JSONException {
        double latitude = Double.parseDouble(query.get("latitude")), longitude = Double.parseDouble(query.get("longitude"));
        JSONObject nearest = null;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            double distance = Math.hypot(place.getDouble("latitude") - latitude, place.getDouble("longitude") - longitude);
            if (distance < best) { best = distance; nearest = place; }
        }
        // Only a place within about 0.1 degree has weather here.
        if (nearest == null || best > 0.1) return new JSONObject().put("error", true).put("reason", "no weather for these coordinates");
        // Only temperature_2m and weather_code come back, whatever the current parameter lists,
        // whereas Open-Meteo returns the variables it is asked for.
        return new JSONObject().put("latitude", latitude).put("longitude", longitude).put("current", new JSONObject()
                .put("temperature_2m", nearest.getDouble("temperature_2m")).put("weather_code", nearest.getInt("weather_code")));
    }
}

/*
 * Builds weather text for a city from Open-Meteo, backed by a small in-memory cache. compact and
 * describe call lookup, which returns whatever snapshot is cached, possibly null or stale. lookup
 * also queues a background fetch on one daemon thread when no snapshot exists, or when it is older
 * than 15 minutes and its last failure is at least 2 minutes old. The fetch geocodes the name,
 * requests the current temperature and weather code, and stores either the result or a failure
 * stamp. It then runs every live listener on the main thread. bind registers such a listener that
 * rewrites a TextView with the date and weather every 15 seconds while the view is attached.
 */
package com.selrivel.app;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PrincePlayerWeather {
    /**
     * TTL is 15 minutes and RETRY is 2 minutes, both in milliseconds.
     */
    private static final long TTL = 900000;
    private static final long RETRY = 120000;
    private static final int MAX_BYTES = 64 * 1024;
    private static final int MAX_CACHE = 8;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "pp-weather");
                    thread.setDaemon(true);
                    return thread;
                }
            });
    /**
     * An access-ordered LinkedHashMap capped at 8 entries, so a ninth distinct city evicts the
     * least recently used one. Every read and write happens under the class lock.
     */
    private static final Map<String, WeatherSnapshot> CACHE =
            new LinkedHashMap<String, WeatherSnapshot>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, WeatherSnapshot> eldest) {
                    return size() > MAX_CACHE;
                }
            };
    /**
     * Holds lowercased keys with a queued or running fetch, so each city has at most one fetch
     * pending.
     */
    private static final Set<String> INFLIGHT = new HashSet<>();
    /**
     * Weak references let a tick runnable drop out once its view and that view's tag are gone.
     */
    private static final List<WeakReference<Runnable>> LISTENERS = new ArrayList<>();

    private PrincePlayerWeather() {
    }

    /**
     * Input longer than 80 characters after trimming becomes empty, which callers treat the same
     * as no city.
     */
    static String clean(String value) {
        if (value == null) return "";
        String cleaned = value.trim();
        return cleaned.length() <= 80 ? cleaned : "";
    }

    public static String compact(String location) {
        location = clean(location);
        if (location.isEmpty()) return "Ville ?";
        WeatherSnapshot snapshot = lookup(location);
        // A null snapshot (first fetch pending) or a NaN temperature (failures only) shows "--".
        // Otherwise a temperature of 21.6 shows "22°C", with "(ancien)" appended once the data is
        // older than TTL.
        if (snapshot == null || Double.isNaN(snapshot.temp)) return "--";
        return Math.round(snapshot.temp) + "°C" + (fresh(snapshot) ? "" : " (ancien)");
    }

    public static String describe(String location) {
        location = clean(location);
        if (location.isEmpty()) return "Météo : choisissez une ville dans Paramètres";
        WeatherSnapshot snapshot = lookup(location);
        if (snapshot == null) return "Météo : chargement… · Open-Meteo";
        if (Double.isNaN(snapshot.temp)) return "Météo indisponible · Open-Meteo";
        String display = snapshot.name.isEmpty() ? location : snapshot.name;
        return display + " " + Math.round(snapshot.temp) + "°C · "
                + label(snapshot.code) + (fresh(snapshot) ? "" : " (donnée ancienne)")
                + " · Open-Meteo";
    }

    /**
     * Same text as describe(String), but each fixed phrase goes through PrincePlayerLanguage.t;
     * the place name and numbers are not translated.
     */
    static String describe(Context context, String location) {
        location = clean(location);
        if (location.isEmpty()) {
            return PrincePlayerLanguage.t(context, "Météo : choisissez une ville dans Paramètres");
        }
        WeatherSnapshot snapshot = lookup(location);
        if (snapshot == null) return PrincePlayerLanguage.t(context, "Météo : chargement… · Open-Meteo");
        if (Double.isNaN(snapshot.temp)) return PrincePlayerLanguage.t(context, "Météo indisponible · Open-Meteo");
        String name = snapshot.name.isEmpty() ? location : snapshot.name;
        return name + " " + Math.round(snapshot.temp) + "°C · "
                + PrincePlayerLanguage.t(context, label(snapshot.code))
                + (fresh(snapshot) ? "" : PrincePlayerLanguage.t(context, " (donnée ancienne)"))
                + " · Open-Meteo";
    }

    private static boolean fresh(WeatherSnapshot snapshot) {
        return System.currentTimeMillis() - snapshot.fetchedAt < TTL;
    }

    private static synchronized WeatherSnapshot lookup(final String location) {
        // The cache key ignores case, but the fetch uses the spelling passed by the caller that
        // triggered it.
        final String key = location.toLowerCase(Locale.ROOT);
        WeatherSnapshot snapshot = CACHE.get(key);
        long now = System.currentTimeMillis();
        // For example, data fetched 16 minutes ago with a failure 1 minute ago is not due until
        // that failure is 2 minutes old. A successful fetch produces a snapshot with failAt 0, so
        // the retry throttle only applies after a failure.
        boolean due = snapshot == null
                || (now - snapshot.fetchedAt >= TTL && now - snapshot.failAt >= RETRY);
        if (due && !INFLIGHT.contains(key)) {
            INFLIGHT.add(key);
            startFetch(location, key);
        }
        return snapshot;
    }

    private static void startFetch(final String location, final String key) {
        try {
            IO.execute(new Runnable() {
                @Override
                public void run() {
                    // The previous snapshot is read first so a failed refresh keeps the last good
                    // values and only updates failAt.
                    WeatherSnapshot previous;
                    synchronized (PrincePlayerWeather.class) {
                        previous = CACHE.get(key);
                    }
                    WeatherSnapshot next = null;
                    try {
                        next = fetch(location);
                    } catch (Throwable ignored) {
                        next = null;
                    }
                    synchronized (PrincePlayerWeather.class) {
                        INFLIGHT.remove(key);
                        if (next != null) {
                            CACHE.put(key, next);
                        } else {
                            // A new placeholder has NaN temperature and fetchedAt 0, so it
                            // displays as unavailable and becomes due again after RETRY.
                            WeatherSnapshot snapshot = previous != null
                                    ? previous : new WeatherSnapshot();
                            snapshot.failAt = System.currentTimeMillis();
                            CACHE.put(key, snapshot);
                        }
                    }
                    // Listeners update views, so they are posted to the main thread after the
                    // cache is updated.
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            notifyAllViews();
                        }
                    });
                }
            });
        } catch (Throwable rejected) {
            synchronized (PrincePlayerWeather.class) {
                // If the executor rejects the task, the in-flight mark is dropped so a later
                // lookup can try again.
                INFLIGHT.remove(key);
            }
        }
    }

    private static void notifyAllViews() {
        // Iterating backwards lets cleared entries be removed in place. Callbacks are copied under
        // the lock and run outside it, so a callback may call bind or lookup without holding
        // LISTENERS.
        List<Runnable> callbacks = new ArrayList<>();
        synchronized (LISTENERS) {
            for (int i = LISTENERS.size() - 1; i >= 0; i--) {
                Runnable listener = LISTENERS.get(i).get();
                if (listener == null) LISTENERS.remove(i);
                else callbacks.add(listener);
            }
        }
        for (Runnable callback : callbacks) callback.run();
    }

    private static String http(String address) throws Exception {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(8000);
            // Redirects are not followed, so a 3xx response fails the non-200 check.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            if (connection.getResponseCode() != 200) {
                throw new IllegalStateException("status " + connection.getResponseCode());
            }
            InputStream stream = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // The response body is capped: once more than 65536 bytes have been read, the request
            // fails.
            while ((read = stream.read(buffer)) > 0) {
                bytes.write(buffer, 0, read);
                if (bytes.size() > MAX_BYTES) throw new IllegalStateException("too large");
            }
            return new String(bytes.toByteArray(), "UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private static WeatherSnapshot fetch(String location) throws Exception {
        String encoded = URLEncoder.encode(location, "UTF-8");
        String geocode = http("https://geocoding-api.open-meteo.com/v1/search"
                + "?count=1&language=fr&format=json&name=" + encoded);
        JSONArray results = new JSONObject(geocode).optJSONArray("results");
        JSONObject place = results == null ? null : results.optJSONObject(0);
        if (place == null) throw new IllegalStateException("city not found");
        double latitude = place.optDouble("latitude", Double.NaN);
        double longitude = place.optDouble("longitude", Double.NaN);
        if (Double.isNaN(latitude) || Double.isInfinite(latitude)
                || latitude < -90 || latitude > 90
                || Double.isNaN(longitude) || Double.isInfinite(longitude)
                || longitude < -180 || longitude > 180) {
            throw new IllegalStateException("bad coordinates");
        }
        // Locale.US forces a decimal point in the four-decimal coordinates whatever the device
        // locale is.
        String forecast = http(String.format(Locale.US,
                "https://api.open-meteo.com/v1/forecast?latitude=%.4f&longitude=%.4f"
                        + "&current=temperature_2m,weather_code&timezone=auto",
                latitude, longitude));
        JSONObject current = new JSONObject(forecast).optJSONObject("current");
        if (current == null) throw new IllegalStateException("no current");
        double temperature = current.optDouble("temperature_2m", Double.NaN);
        int code = current.optInt("weather_code", -1);
        // Values are accepted only if the temperature is finite and between -90 and 70 and the
        // code is between 0 and 99.
        if (Double.isNaN(temperature) || Double.isInfinite(temperature)
                || temperature < -90 || temperature > 70 || code < 0 || code > 99) {
            throw new IllegalStateException("bad values");
        }
        WeatherSnapshot snapshot = new WeatherSnapshot();
        snapshot.temp = temperature;
        snapshot.code = code;
        snapshot.fetchedAt = System.currentTimeMillis();
        String name = place.optString("name", "");
        // A place name longer than 60 characters is dropped, so describe shows the typed location
        // instead.
        snapshot.name = name.length() <= 60 ? name : "";
        return snapshot;
    }

    /**
     * Maps WMO weather interpretation codes to French labels. Codes 1 and 2 share one label, 95
     * and above mean thunderstorm, and any unlisted code such as 10 gives "Variable".
     */
    static String label(int code) {
        if (code == 0) return "Ciel dégagé";
        if (code <= 2) return "Peu nuageux";
        if (code == 3) return "Couvert";
        if (code == 45 || code == 48) return "Brouillard";
        if (code >= 51 && code <= 57) return "Bruine";
        if (code >= 61 && code <= 67) return "Pluie";
        if (code >= 71 && code <= 77) return "Neige";
        if (code >= 80 && code <= 82) return "Averses";
        if (code == 85 || code == 86) return "Averses de neige";
        if (code >= 95) return "Orage";
        return "Variable";
    }

    public static void bind(final Activity activity, final TextView view,
            final String location, final String prefix) {
        final WeakReference<TextView> reference = new WeakReference<>(view);
        // One-element arrays let the runnable refer to itself and share its active flag with the
        // attach listener.
        final Runnable[] tickRef = new Runnable[1];
        final boolean[] active = new boolean[1];
        tickRef[0] = new Runnable() {
            @Override
            public void run() {
                TextView target = reference.get();
                // A collected or detached view stops the refresh chain.
                if (target == null || !target.isAttachedToWindow()) {
                    active[0] = false;
                    return;
                }
                SimpleDateFormat format = new SimpleDateFormat(
                        "EEEE d MMMM yyyy · HH:mm", PrincePlayerLanguage.locale(activity));
                String text = (prefix == null ? "" : PrincePlayerLanguage.t(activity, prefix))
                        + format.format(new Date())
                        + "\n" + describe(activity, location);
                target.setText(text);
                // Removing before reposting keeps a run triggered by notifyAllViews from starting
                // a second 15 s chain; when inactive, nothing is reposted.
                MAIN.removeCallbacks(tickRef[0]);
                if (active[0]) MAIN.postDelayed(tickRef[0], 15000);
            }
        };
        synchronized (LISTENERS) {
            // Registering also makes every completed fetch run this tick at once on the main
            // thread.
            LISTENERS.add(new WeakReference<Runnable>(tickRef[0]));
        }
        // The view tag holds the only strong reference in this code, keeping the runnable alive as
        // long as the view.
        view.setTag(0x7ef00008, tickRef[0]);
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View attached) {
                if (!active[0]) {
                    active[0] = true;
                    MAIN.removeCallbacks(tickRef[0]);
                    MAIN.post(tickRef[0]);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View detached) {
                active[0] = false;
                MAIN.removeCallbacks(tickRef[0]);
            }
        });
        // Text is written immediately so the view is not blank before the first tick; this also
        // calls lookup and may queue a fetch.
        view.setText((prefix == null ? "" : PrincePlayerLanguage.t(activity, prefix))
                + new SimpleDateFormat("EEEE d MMMM yyyy · HH:mm",
                PrincePlayerLanguage.locale(activity)).format(new Date())
                + "\n" + describe(activity, location));
        // A view that is already attached gets no attach callback from the listener just added, so
        // the loop is started here.
        if (view.isAttachedToWindow() && !active[0]) {
            active[0] = true;
            MAIN.post(tickRef[0]);
        }
    }

    private static final class WeatherSnapshot {
        /**
         * The defaults NaN and -1 mark a failure placeholder that has never held real data.
         */
        double temp = Double.NaN;
        int code = -1;
        long fetchedAt;
        long failAt;
        String name = "";
    }
}

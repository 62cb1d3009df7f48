/*
 * Builds the on-screen playback panel: a timeline with a progress bar, a row with resolution,
 * clock and connection quality, and a row with weather and subscription expiry. The host supplies
 * position and duration suppliers through positionSource and reports player state through video
 * and streaming. Attaching to a window starts a one-second tick on the main looper that calls
 * refresh, which recomputes every label from that state. Live items take their timeline from EPG
 * events fetched at most once a minute, and weather is fetched on a background thread at most
 * every ten minutes and shared by all instances through static fields.
 */
package com.selrivel.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class PlaybackInfo extends LinearLayout {
    /**
     * weatherAt, weatherText and weatherLoading are static, so every panel shares one weather
     * result and only one fetch runs at a time; weatherAt uses elapsedRealtime, and 0 means no
     * fetch has finished yet.
     */
    private static volatile long weatherAt;
    private static volatile String weatherText = "";
    private static final AtomicBoolean weatherLoading = new AtomicBoolean();
    private final MainActivity app;
    private final String kind;
    private final String id;
    /**
     * The default suppliers return 0, so refresh works before positionSource is called; with both
     * at 0, a non-live item shows the total-duration-unavailable text.
     */
    private LongSupplier position = () -> 0L;
    private LongSupplier duration = () -> 0L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView timeline;
    private final ProgressBar progress;
    private final TextView metrics;
    private final NetworkSignal signal;
    private final TextView connection;
    private final TextView weather;
    /**
     * Holds the last EPG events from the server and stays null until a fetch succeeds with an
     * events key; epgAt is the wall-clock start of the last request.
     */
    private JSONArray events;
    private long epgAt;
    private boolean epgLoading;
    private boolean attached;
    private boolean playing;
    private boolean buffering;
    /**
     * Records when playing or buffering last changed; refresh uses the time since then to grade
     * connection quality.
     */
    private long stateAt = SystemClock.elapsedRealtime();
    private String resolution = "";
    /**
     * Reposts itself every second while attached; the attached check ends the loop even if one
     * post runs after detach.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!attached) return;
            refresh();
            handler.postDelayed(this, 1000);
        }
    };
    /**
     * Returns the argument at position app.strings.index(), so every caller passes its texts in
     * that fixed order.
     */
    private String t(String ar, String fr, String en) {
        return new String[]{ar, fr, en}[app.strings.index()];
    }

    PlaybackInfo(MainActivity activity, String kind, String id) {
        super(activity);
        app = activity;
        this.kind = kind;
        this.id = id;
        setOrientation(VERTICAL);
        setFocusable(false);
        timeline = TvUi.text(activity, "", 14);
        addView(timeline);
        // The bar is scaled 0–1000 to match the value from PlaybackTimeline.progress, and it stays
        // hidden until a positive total is known.
        progress = new ProgressBar(activity, null,
                android.R.attr.progressBarStyleHorizontal);
        progress.setMax(1000);
        progress.setProgressTintList(ColorStateList.valueOf(Color.rgb(56, 189, 248)));
        progress.setProgressBackgroundTintList(
                ColorStateList.valueOf(0x66FFFFFF));
        addView(progress, new LayoutParams(-1, TvUi.dp(activity, 6)));
        progress.setVisibility(GONE);
        metrics = TvUi.text(activity, "", 12);
        LinearLayout row = TvUi.row(activity);
        metrics.setSingleLine(true);
        metrics.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(metrics, new LayoutParams(0, -2, 1));
        signal = new NetworkSignal(activity);
        row.addView(signal, new LayoutParams(TvUi.dp(activity, 24),
                TvUi.dp(activity, 16)));
        connection = TvUi.text(activity, "", 12);
        connection.setPadding(TvUi.dp(activity, 6), 0, 0, 0);
        row.addView(connection);
        addView(row);
        LinearLayout weatherRow = TvUi.row(activity);
        weather = TvUi.text(activity, "", 12);
        weather.setSingleLine(true);
        weather.setEllipsize(TextUtils.TruncateAt.END);
        weatherRow.addView(weather, new LayoutParams(0, -2, 1));
        TextView expiry = TvUi.text(activity, SubscriptionExpiry.label(activity), 12);
        expiry.setSingleLine(true);
        expiry.setEllipsize(TextUtils.TruncateAt.END);
        weatherRow.addView(expiry, new LayoutParams(0, -2, 1));
        addView(weatherRow);
        for (TextView label : new TextView[]{timeline, metrics, weather, expiry}) {
            label.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * The player calls this so the timeline reflects real playback; live items replace these
     * values with the current EPG program's times once one is found.
     */
    void positionSource(LongSupplier position, LongSupplier duration) {
        this.position = position;
        this.duration = duration;
    }

    /**
     * For live items, position and length come from the current EPG program with timestamps in
     * seconds: live = now − startTs·1000 and total = (endTs − startTs)·1000. For example, a
     * 20:00–21:00 program viewed at 20:45 gives live 45 min, total 60 min and remaining 15 min.
     */
    private void refreshTimeline() {
        long now = System.currentTimeMillis();
        long live = Math.max(0, position.getAsLong());
        long total = duration.getAsLong();
        JSONObject program = null;
        if (kind.equals("live")) {
            // A profile config with epg=false skips both the lookup and the fetch, so program
            // stays null and the unavailable message is shown.
            if (NativeProfiles.config(app).optBoolean("epg", true)) {
                program = PlaybackTimeline.currentEvent(events, now);
                // A fetch starts only when none is running and the last one began more than 60 s
                // ago; epgAt is set before the request, so a failure also waits a minute before
                // retrying.
                if (!epgLoading && (epgAt == 0 || now - epgAt > 60000)) {
                    epgLoading = true;
                    epgAt = now;
                    app.get("?action=epg&id=" + Uri.encode(id),
                            new TvApi.Callback() {
                                @Override public void success(Object data) {
                                    events = ((JSONObject) data).optJSONArray("events");
                                    epgLoading = false;
                                    // Redraws right away with the new events instead of waiting
                                    // for the next tick, but only while the panel is still
                                    // attached.
                                    if (attached) refreshTimeline();
                                }

                                @Override public void failure(String message) {
                                    epgLoading = false;
                                }
                            });
                }
            }
            if (program == null) {
                timeline.setText(t(
                        "وقت انتهاء البرنامج غير متاح من المزود",
                        "Heure de fin indisponible auprès du fournisseur",
                        "Program end time unavailable from provider"));
                progress.setVisibility(GONE);
                return;
            }
            live = now - program.optLong("startTs") * 1000L;
            total = (program.optLong("endTs")
                    - program.optLong("startTs")) * 1000L;
        }
        // A total of 0 or less covers an unknown player duration and an EPG program whose end is
        // not after its start.
        if (total <= 0) {
            timeline.setText(t("مدة المشاهدة", "Temps écoulé", "Elapsed")
                    + ": " + PlaybackTimeline.clock(live) + " · "
                    + t("المدة الكاملة غير متاحة بعد", "Durée totale indisponible",
                    "Total duration unavailable"));
            progress.setVisibility(GONE);
            return;
        }
        // The clamp keeps remaining from going negative when position passes duration: live 70 min
        // of 60 gives remaining 0 and the Ended suffix.
        live = Math.min(live, total);
        long remaining = Math.max(0, total - live);
        progress.setVisibility(VISIBLE);
        progress.setProgress(PlaybackTimeline.progress(live, total));
        String text = (program == null ? "" : program.optString("title") + " · ")
                + PlaybackTimeline.clock(live) + " / "
                + PlaybackTimeline.clock(total) + " · "
                + t("المتبقي", "Restant", "Remaining")
                + ": " + PlaybackTimeline.clock(remaining);
        // For VOD, the end time is shown only while playing, because while paused now + remaining
        // moves forward on every tick.
        if (kind.equals("live") || playing) {
            text += " · " + t("ينتهي الساعة", "Fin à", "Ends at") + " "
                    + new SimpleDateFormat(
                    "HH:mm", Locale.getDefault()).format(
                    new Date(now + remaining));
        }
        // Remaining 0 adds Ended; otherwise, anything within 5 minutes (300000 ms) of the end adds
        // Ending soon.
        if (remaining == 0) text += " · " + t("انتهى", "Terminé", "Ended");
        else if (remaining <= 5L * 60L * 1000L) {
            text += " · " + t("تقترب النهاية", "Fin proche", "Ending soon");
        }
        timeline.setText(text);
    }

    /**
     * Appends a resume indicator to parent from a stored progress object. Nothing is added when
     * progress is null or position ≤ 0. The red bar is added only when duration > 0, while the
     * watched text is always added and includes the total only when it is known.
     */
    static void savedProgress(MainActivity activity, LinearLayout parent,
                              JSONObject progress) {
        if (progress == null) return;
        long position = progress.optLong("position");
        long duration = progress.optLong("duration");
        if (position <= 0) return;
        ProgressBar bar = new ProgressBar(activity, null,
                android.R.attr.progressBarStyleHorizontal);
        bar.setMax(1000);
        bar.setProgress(PlaybackTimeline.progress(position, duration));
        bar.setProgressTintList(ColorStateList.valueOf(Color.rgb(239, 68, 68)));
        if (duration > 0) {
            parent.addView(bar, new LayoutParams(-1, TvUi.dp(activity, 7)));
        }
        String text = new String[]{"تمت المشاهدة", "Vu", "Watched"}[
                activity.strings.index()]
                + ": " + PlaybackTimeline.clock(position)
                + (duration > 0
                ? " / " + PlaybackTimeline.clock(duration) : "");
        parent.addView(TvUi.text(activity, text, 13));
    }

    /**
     * Non-positive sizes leave the previous label. Otherwise the label follows the height: 2160
     * and up is UHD, 1080 and up is FHD, 720 and up is HD, and anything lower is SD, so 1920×1080
     * gives "1920×1080 FHD".
     */
    void video(int width, int height) {
        if (width > 0 && height > 0) {
            String label = height >= 2160 ? "UHD" : height >= 1080 ? "FHD"
                    : height >= 720 ? "HD" : "SD";
            resolution = width + "×" + height + " " + label;
        }
    }

    /**
     * started is true only when the shared app.mediaPlaying flag goes from false to true, so
     * NativeClientPulse.send runs once per start. stateAt resets only when a flag changes, so
     * repeated identical reports keep the duration timer running.
     */
    void streaming(boolean isPlaying, boolean isBuffering) {
        boolean started = isPlaying && !app.mediaPlaying;
        app.mediaPlaying = isPlaying;
        if (started) NativeClientPulse.send(app);
        if (playing != isPlaying || buffering != isBuffering) {
            stateAt = SystemClock.elapsedRealtime();
        }
        playing = isPlaying;
        buffering = isBuffering;
    }

    void enter() {
        refresh();
    }

    /**
     * Connection quality is inferred from player state. No internet capability gives Offline.
     * Buffering for 6 s or more gives Weak with 1 bar, and playing steadily for 8 s or more gives
     * Good with 4 bars. A shorter playing or buffering state gives Medium with 2 bars, and
     * anything else gives Measuring.
     */
    private void refresh() {
        refreshTimeline();
        String label = t("غير مقاسة", "Non mesurée", "Not measured");
        int color = Color.GRAY;
        int bars = 0;
        try {
            ConnectivityManager manager = (ConnectivityManager) app.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities capabilities = manager == null ? null
                    : manager.getNetworkCapabilities(manager.getActiveNetwork());
            if (capabilities == null
                    || !capabilities.hasCapability(NetworkCapabilities
                    .NET_CAPABILITY_INTERNET)) {
                label = t("غير متصل", "Hors ligne", "Offline");
                bars = 0;
            } else if (buffering && SystemClock.elapsedRealtime() - stateAt
                    >= 6000) {
                label = t("ضعيف", "Faible", "Weak");
                color = Color.rgb(239, 68, 68);
                bars = 1;
            } else if (playing && SystemClock.elapsedRealtime() - stateAt
                    >= 8000) {
                label = t("جيد", "Bon", "Good");
                color = Color.rgb(34, 197, 94);
                bars = 4;
            } else if (playing || buffering) {
                label = t("متوسط", "Moyen", "Medium");
                color = Color.rgb(245, 158, 11);
                bars = 2;
            } else {
                label = t("قيد القياس", "Mesure en cours", "Measuring");
            }
        } catch (SecurityException ignored) {
            // Keep the "not measured" state.
        }
        String time = new SimpleDateFormat("HH:mm", Locale.getDefault())
                .format(new Date());
        metrics.setText(t("الجودة", "Qualité", "Quality") + ": "
                + (resolution.isEmpty()
                ? t("غير متاحة بعد", "Pas encore disponible", "Not available yet")
                : resolution) + "  ·  " + time);
        connection.setText(label);
        connection.setTextColor(color);
        signal.status(bars, color, label);
        weather.setText(weatherText.isEmpty()
                ? t("المدينة والطقس غير متاحين بعد",
                "Ville et météo indisponibles",
                "City and weather unavailable")
                : weatherText);
        // compareAndSet lets only one thread across all panels start a fetch while the others keep
        // showing the shared text; the refresh window is 600000 ms, which is ten minutes.
        if ((weatherAt == 0 || SystemClock.elapsedRealtime() - weatherAt > 600000)
                && weatherLoading.compareAndSet(false, true)) {
            new Thread(() -> {
                try {
                    String city = NativePreferences.store(app).getString(
                            "weather_city", "");
                    double latitude;
                    double longitude;
                    String place;
                    // An empty saved city falls back to locating the device through a public
                    // IP-geolocation service; otherwise the first geocoding match for the city
                    // name is used.
                    if (city.trim().isEmpty()) {
                        JSONObject location = PublicJson.get(
                                "https://ipwho.is/");
                        if (!location.optBoolean("success")) {
                            throw new Exception("Location unavailable");
                        }
                        place = location.getString("city");
                        latitude = location.getDouble("latitude");
                        longitude = location.getDouble("longitude");
                    } else {
                        JSONObject result = PublicJson.get(
                                "https://geocoding-api.open-meteo.com/v1/search"
                                        + "?count=1&name="
                                        + URLEncoder.encode(city, "UTF-8"))
                                .getJSONArray("results").getJSONObject(0);
                        place = result.getString("name");
                        latitude = result.getDouble("latitude");
                        longitude = result.getDouble("longitude");
                    }
                    JSONObject current = PublicJson.get(
                            "https://api.open-meteo.com/v1/forecast"
                                    + "?latitude=" + latitude
                                    + "&longitude=" + longitude
                                    + "&current=temperature_2m,weather_code")
                            .getJSONObject("current");
                    double temperature = current.getDouble("temperature_2m");
                    int condition = current.getInt("weather_code");
                    // Code 0 maps to sun, 1–3 to cloud, 71–77 and 85–86 to snow, and everything
                    // else to umbrella.
                    String symbol = condition == 0 ? "☀"
                            : condition <= 3 ? "☁"
                            : (condition >= 71 && condition <= 77)
                            || condition == 85 || condition == 86 ? "❄" : "☂";
                    weatherText = place + " · " + symbol + " "
                            + String.format(Locale.ROOT, "%.0f°C", temperature);
                } catch (Exception error) {
                    // Any failure, including a missing results array, blanks the text, so the
                    // unavailable message shows until the next attempt ten minutes later.
                    weatherText = "";
                } finally {
                    // Runs in finally, so success and failure both start the ten-minute wait and
                    // release the loading flag.
                    weatherAt = SystemClock.elapsedRealtime();
                    weatherLoading.set(false);
                }
            }, "public-weather").start();
        }
    }

    /**
     * enter refreshes at once, and the posted tick refreshes again on the next looper pass and
     * every second after that.
     */
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        handler.post(tick);
        enter();
    }

    @Override protected void onDetachedFromWindow() {
        attached = false;
        // Clears the shared flag so the next playing report counts as a new start in streaming.
        app.mediaPlaying = false;
        handler.removeCallbacks(tick);
        super.onDetachedFromWindow();
    }
}

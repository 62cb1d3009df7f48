/*
 * Runs a single activity that shows one screen at a time, switching among entry, home, catalog,
 * detail, matches, relax, settings and player screens through show(), which also layers the brand
 * or customer background behind the view. Startup fetches brand info and then the session, and
 * establish() installs the account before profile entry opens home. Playback runs through play and
 * playAt: a resume prompt for saved progress, then a VLC, built-in or external player, with
 * automaticVlc able to swap in VLC later. Server calls go through get, post and getLatest, which
 * tag language and profile and send session-ending failures to login via guarded(). A 30-second
 * poll refreshes brand data and sends a pulse while the activity is in the foreground.
 */
package com.selrivel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;

public final class MainActivity extends Activity {
    /**
     * Hands the holder a factory that builds a LibVLC from these options; the same holder is
     * handed to VlcPlaybackScreen.releaseEngine in onDestroy.
     */
    LibVLC liveVlcEngine(ArrayList<String> options) {
        return liveVlcEngine.get(() -> new LibVLC(this, options));
    }
    Strings strings;
    SessionVault vault;
    TvApi api;
    ImageLoader images;
    /**
     * Set from the live item's category_id in openItem; only all-digit values drive
     * channelDirectory.
     */
    String playbackCategoryId = "";
    /**
     * Remembered so openPlaybackChannel can switch channels from the player with the same query.
     */
    String playbackLiveQuery = "";
    /**
     * Selected for numeric live categories, given the tuned channel as cursor, primed 3 s after
     * tuning, and has pendingSteps reset to 0 on pause and destroy.
     */
    final LiveChannelDirectory channelDirectory = new LiveChannelDirectory();
    private final NativeEngineHolder<LibVLC> liveVlcEngine = new NativeEngineHolder<>();
    /**
     * Starts as an empty object, so every optString or optJSONObject read before the info call
     * returns gives its default.
     */
    JSONObject brand = new JSONObject();
    /**
     * The last view passed to show(); isCurrent, voiceSearch and onBackPressed compare against it
     * to tell which screen is on top.
     */
    private View current;
    /**
     * Non-null means a player screen is active: refreshBrand does nothing, show() skips background
     * layers, and key events go to it first.
     */
    private NativePlayback playback;
    private CatalogScreen catalog;
    private NetflixCatalogScreen netflix;
    private DetailScreen detail;
    private HomeScreen home;
    private CustomerBackgrounds customerBackgrounds;
    /**
     * Decides whether leaving a player or detail screen returns to home (true) or to the catalog
     * (false).
     */
    private boolean fromHome = true;
    /**
     * Artwork handed to the next player screen, taken from the item, series or history entry being
     * opened.
     */
    private String playingImage = "";
    JSONObject activeSection;
    /**
     * Each playAt builds a new object with a random token, so delayed work that captured a token
     * can tell if another title started since.
     */
    JSONObject currentWatch;
    /**
     * Cleared by playAt, countryChanged and session-ending failures; the delayed channel priming
     * in openItem runs only while it is true.
     */
    boolean mediaPlaying;
    String playbackMovieCategoryId = "";
    // Série en cours : envoyée comme seriesId avec les requêtes de lecture d'épisode.
    private String activeSeriesId = "";
    /**
     * Copied into episodeContext as category_id when an episode starts.
     */
    String playbackSeriesCategoryId = "";
    public String viewerName = "";
    private NativeVoiceSearch nativeVoice;
    /**
     * Consumer waiting for the speech result of request 6107; emptied when the result arrives,
     * when launching fails, and in onDestroy.
     */
    private Consumer<String> pendingVoice;
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Dernière annonce affichée ; évite de la montrer à nouveau.
    private String pendingAnnouncement = "";
    /**
     * Blocks overlapping refreshHome runs; cleared when the refresh finishes and when guarded()
     * handles a session or PIN failure.
     */
    private boolean refreshingHome;
    /**
     * Reposts itself every 30000 ms and stops the chain by returning early once foreground is
     * false; onResume removes any pending run before posting, so only one chain exists.
     */
    private final Runnable settingsPoll = new Runnable() {
        @Override public void run() {
            if (!foreground) return;
            // Brand data is not refreshed while a player is open.
            if (playback == null) refreshBrand(false);
            if (signedIn) NativeClientPulse.send(MainActivity.this);
            handler.postDelayed(this, 30000);
        }
    };

    /**
     * Order matters: api needs vault, images needs api and vault, and initialize() uses all of
     * them plus strings.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        strings = new Strings(this);
        vault = new SessionVault(this);
        api = new TvApi(BuildConfig.TV_SITE_URL, vault);
        images = new ImageLoader(api, vault);
        immersive();
        initialize();
    }

    void initialize() {
        // Until the first-run flag is saved, a device without a stored session goes straight to
        // the entry screen in mode 0 without any network call; once a session exists the flag is
        // written so later launches skip this check.
        if (!NativePreferences.store(this).getBoolean("initial_setup_done", false)) {
            if (!vault.hasSession()) { show(new EntryScreen(this, 0, null).root); return; }
            NativePreferences.store(this).edit().putBoolean("initial_setup_done", true).apply();
        }
        // A temporary loading screen stays up while info and then session are fetched in sequence.
        LinearLayout loading = TvUi.column(this);
        TvUi.style(this, loading, strings);
        loading.addView(TvUi.heading(this, "PRINCE ULTRA"));
        loading.addView(TvUi.text(this, strings.text("connecting"), 20));
        show(loading);
        get("?action=info", new TvApi.Callback() {
            @Override public void success(Object value) {
                // brand is replaced before the sync calls and TvUi.apply read it; a null session
                // opens entry with no code, any failure opens it with the message.
                brand = (JSONObject) value;
                NativeYouTube.sync(MainActivity.this);
                NativeSharePolicy.sync(MainActivity.this);
                TvUi.apply(MainActivity.this, brand);
                get("?action=session", new TvApi.Callback() {
                    @Override public void success(Object session) {
                        if (session == null) login(null); else establish((JSONObject) session);
                    }
                    @Override public void failure(String message) { login(message); }
                });
            }
            @Override public void failure(String message) { login(message); }
        });
    }

    /**
     * Tears down the player and live screen and clears every cached screen so nothing built for
     * the previous account is reused, then shows entry mode 2 with the given code and lets the
     * screen sleep again.
     */
    void login(String code) {
        if (playback != null) { playback.release(); playback = null; }
        dropLive();
        signedIn = false;
        catalog = null;
        netflix = null;
        detail = null;
        home = null;
        show(new EntryScreen(this, 2, code).root);
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Re-reads the session after sign-in; here a null session counts as SESSION_EXPIRED, unlike
     * initialize where it just means not signed in.
     */
    void loggedIn() {
        get("?action=session", new TvApi.Callback() {
            @Override public void success(Object value) {
                if (value == null) login("SESSION_EXPIRED"); else establish((JSONObject) value);
            }
            @Override public void failure(String message) { login(message); }
        });
    }

    /**
     * Resets category ids, installs the account key (an IllegalArgumentException from the vault
     * sends the user to login with API_NOT_READY), saves subscription expiry and rebuilds screens
     * after profile entry.
     */
    private void establish(JSONObject session) {
        playbackMovieCategoryId = "";
        playbackSeriesCategoryId = "";
        try {
            vault.account(session.optString("accountKey"));
        } catch (IllegalArgumentException error) {
            login("API_NOT_READY");
            return;
        }
        SubscriptionExpiry.save(this, session);
        dropLive();
        signedIn = true;
        catalog = null;
        netflix = null;
        detail = null;
        home = null;
        NativeProfiles.enter(this, NativeProfiles.kids(this), () -> {
            // onboarding is raised before openHome so that openHome skips its update check and
            // show() leaves out customer backgrounds until intro and notice are done; the check
            // then runs once, if still signed in.
            onboarding = true;
            openHome();
            NativeIntro.show(this, session.optString("accountKey"),
                () -> NativeClientPulse.notice(this, () -> {
                    onboarding = false;
                    if (signedIn) NativeUpdater.check(this, false);
                }));
            NativeClientPulse.send(this);
        });
    }

    /**
     * True from profile entry until the intro and notice callbacks finish.
     */
    private boolean onboarding;
    /**
     * Set only by establish and cleared by login; gates pulses, catalogue preloads, customer
     * backgrounds, announcements and the return to home in refreshHome.
     */
    private boolean signedIn;

    /**
     * Always builds a fresh HomeScreen; when signed in it prepares catalogue entries for the
     * profile, language, menu sections and channel package mode, then preloads them.
     */
    void openHome() {
        PrincePlayerThemeProfiles.apply(this);
        if (api != null) api.allowBackground(foreground);
        matchesScreen = null;
        activeSection = null;
        fromHome = true;
        detail = null;
        home = new HomeScreen(this);
        show(home.root);
        home.restoreFocus();
        if (signedIn) {
            String profile = NativeProfiles.kids(this) ? "kids" : "full";
            // Maps strings.index() 0, 1, 2 to "ar", "fr", "en", e.g. index 1 gives "fr"; any other
            // index throws ArrayIndexOutOfBoundsException.
            String language = new String[]{"ar", "fr", "en"}[strings.index()];
            api.catalogue.prepareEntries(profile, language,
                NativeMenu.sections(this),
                vault.packageMode("channels"));
            api.catalogue.preload(profile);
        }
        if (!onboarding) NativeUpdater.check(this, false);
    }

    /**
     * Routes a kind to its screen: "matches" to the matches screen, "live" and "sports" to
     * LiveCatalogScreen, "movie" and "series" to NetflixCatalogScreen, anything else to
     * CatalogScreen; dropLive first ensures an old live screen never wins in openCatalog.
     */
    void openCatalogKind(String kind) {
        PrincePlayerThemeProfiles.apply(this);
        fromHome = false;
        detail = null;
        dropLive();
        matchesScreen = null;
        if (kind.equals("matches")) { netflix = null; catalog = null; matches(); return; }
        if (kind.equals("live") || kind.equals("sports")) {
            live = new LiveCatalogScreen(this, kind);
            netflix = null;
            catalog = null;
        } else if (kind.equals("movie") || kind.equals("series")) {
            netflix = new NetflixCatalogScreen(this, kind);
            catalog = null;
        } else { netflix = null; catalog = new CatalogScreen(this, kind); }
        openCatalog();
    }

    /**
     * Returns without changing screens unless experience.relax exists, is enabled and has at least
     * one photo.
     */
    void openRelax() {
        PrincePlayerThemeProfiles.apply(this);
        JSONObject experience = brand.optJSONObject("experience");
        JSONObject relax = experience == null ? null : experience.optJSONObject("relax");
        JSONArray photos = relax == null ? null : relax.optJSONArray("photos");
        if (relax == null || !relax.optBoolean("enabled") || photos == null || photos.length() == 0) return;
        dropLive();
        fromHome = true;
        detail = null;
        // Background API work is switched off while the relax screen runs.
        api.allowBackground(false);
        show(new RelaxScreen(this, relax).root);
    }

    void homeSettings() {
        fromHome = true;
        show(new NativeSettingsScreen(this).root);
    }

    /**
     * Invalidates and force-preloads the catalogue, clears image cache, then fires one request per
     * enabled home section and rebuilds home once all have answered; responses are discarded and
     * only completion is counted.
     */
    void refreshHome() {
        if (refreshingHome) return;
        CustomerBackgroundPreferences.refresh(this);
        api.catalogue.invalidate();
        api.catalogue.preload(
            NativeProfiles.kids(this) ? "kids" : "full", true);
        refreshingHome = true;
        images.clearCache();
        // Locale.ROOT keeps the date digits ASCII whatever the app language.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
        JSONObject sections = brand.optJSONObject("sections");
        ArrayList<String> paths = new ArrayList<>();
        // A missing sections object or a missing key counts as enabled, so up to three paths are
        // queued.
        if (sections == null || sections.optBoolean("movie", true)) {
            paths.add("?action=items&kind=movie&limit=18&fresh=1&order=rating");
        }
        if (sections == null || sections.optBoolean("series", true)) {
            paths.add("?action=items&kind=series&limit=18&fresh=1&order=rating");
        }
        if (sections == null || sections.optBoolean("matches", true)) {
            paths.add("?action=matches&date=" + today);
        }
        // One-element arrays let the callbacks change the counter and failure flag; e.g. with
        // movie and matches enabled the count starts at 2, and one failure plus one success runs
        // done with failed set, toasting the NETWORK text.
        int[] remaining = {paths.size()};
        boolean[] failed = {false};
        Runnable done = () -> {
            refreshingHome = false;
            home = null;
            // If the user was signed out meanwhile, home is not reopened and no toast appears.
            if (!signedIn) return;
            openHome();
            String message = failed[0]
                ? strings.text("NETWORK")
                : new String[]{"تم التحديث", "Mis à jour", "Updated"}[strings.index()];
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        };
        // With no sections enabled no callback would ever reach zero, so completion runs at once.
        if (paths.isEmpty()) {
            done.run();
            return;
        }
        for (String path : paths) get(path, new TvApi.Callback() {
            @Override public void success(Object ignored) {
                remaining[0]--;
                if (remaining[0] == 0) done.run();
            }
            @Override public void failure(String ignored) {
                failed[0] = true;
                remaining[0]--;
                if (remaining[0] == 0) done.run();
            }
        });
    }

    /**
     * Plays at the saved position through playAt, skipping the resume prompt; an episode entry
     * itself becomes episodeContext, and its seriesId is then added to play requests by post().
     */
    void resumeHistory(JSONObject entry) {
        playbackMovieCategoryId = entry.optString("category_id", "");
        playbackSeriesCategoryId = entry.optString("category_id", "");
        fromHome = true;
        playingImage = entry.optString("image");
        JSONObject context = entry.optString("kind").equals("episode") ? entry : null;
        episodeContext = context;
        if (context != null) activeSeriesId = context.optString("seriesId");
        playAt(entry.optString("kind"), entry.optString("id"), entry.optString("ext", "mp4"),
            entry.optString("name"), entry.optLong("position"));
    }

    void openEpisodeHistory(JSONObject entry) {
        PrincePlayerThemeProfiles.apply(this);
        resumeHistory(entry);
    }

    void openAi(boolean live) {
        PrincePlayerThemeProfiles.apply(this);
        NativeAiOptions.open(this, live);
    }

    /**
     * Invalid season or episode positions return silently because optJSONObject yields null out of
     * range; activeSeriesId is set before those checks.
     */
    void playEpisode(JSONObject series, JSONArray seasons, int seasonPosition, int episodePosition) {
        activeSeriesId = series.optString("id");
        JSONObject season = seasons.optJSONObject(seasonPosition);
        if (season == null) return;
        JSONArray episodes = season.optJSONArray("episodes");
        JSONObject episode = episodes == null ? null : episodes.optJSONObject(episodePosition);
        if (episode == null) return;
        episodeContext = object(
            "seriesId", series.optString("id"),
            "seriesTitle", series.optString("name"),
            "season", season.optString("season"),
            "episode", episode.optString("num"),
            "category_id", playbackSeriesCategoryId);
        // On prépare l'épisode suivant (même saison, puis premier de la saison suivante).
        JSONObject nextEpisode = episodes.optJSONObject(episodePosition + 1);
        // Starts as the current season; e.g. for the last episode of a season it becomes the next
        // season's label with that season's first episode, and with no later season no next fields
        // are added.
        String nextSeason = season.optString("season");
        if (nextEpisode == null) {
            JSONObject nextSeasonJson = seasons.optJSONObject(seasonPosition + 1);
            JSONArray nextEpisodes = nextSeasonJson == null ? null : nextSeasonJson.optJSONArray("episodes");
            if (nextEpisodes != null) { nextEpisode = nextEpisodes.optJSONObject(0); nextSeason = nextSeasonJson.optString("season"); }
        }
        // put only fails on invalid keys or values, so a JSONException is rethrown as
        // IllegalStateException.
        if (nextEpisode != null) try {
            episodeContext.put("nextEpisodeId", nextEpisode.optString("id"));
            episodeContext.put("nextEpisodeNum", nextEpisode.optString("num"));
            episodeContext.put("nextEpisodeTitle", nextEpisode.optString("title"));
            episodeContext.put("nextEpisodeExt", nextEpisode.optString("ext", "mp4"));
            episodeContext.put("nextSeason", nextSeason);
        } catch (JSONException error) { throw new IllegalStateException(error); }
        playingImage = series.optString("image");
        play("episode", episode.optString("id"), episode.optString("ext", "mp4"),
            episode.optString("title"));
    }

    void openHomeMatch(JSONObject match, boolean started) {
        PrincePlayerThemeProfiles.apply(this);
        MatchTuner.open(this, match, started);
    }

    /**
     * Priority is matches, then live, then the poster grid, then CatalogScreen, which is created
     * without a kind if none exists; live.resume restarts what show() suspended.
     */
    void openCatalog() {
        PrincePlayerThemeProfiles.apply(this);
        if (matchesScreen != null) { show(matchesScreen.root); matchesScreen.load(); return; }
        if (live != null) { show(live.root); live.resume(); live.restoreFocus(); return; }
        if (netflix != null) { show(netflix.root); netflix.restoreFocus(); return; }
        if (catalog == null) catalog = new CatalogScreen(this);
        show(catalog.root);
        catalog.restoreFocus();
    }

    /**
     * Does nothing during playback; forced calls invalidate the catalogue first. Brand is
     * reapplied when forced or when the revision differs, and a signed-in session is then
     * rechecked and every screen rebuilt.
     */
    void refreshBrand(boolean force) {
        if (playback != null) return;
        if (force && signedIn) api.catalogue.invalidate();
        get("?action=info", new TvApi.Callback() {
            @Override public void success(Object value) {
                JSONObject fresh = (JSONObject) value;
                // Compares revision strings; e.g. both missing gives "" equal to "", so only a
                // NativeYouTube.changed difference can update brand in that case.
                boolean changed = !fresh.optString("revision").equals(brand.optString("revision"));
                if (force || changed) {
                    brand = fresh;
                    NativeYouTube.sync(MainActivity.this);
                    NativeSharePolicy.sync(MainActivity.this);
                    TvUi.apply(MainActivity.this, brand);
                    // Signed out, a forced refresh restarts initialize; a polled change only
                    // reapplies branding.
                    if (!signedIn) { if (force) initialize(); return; }
                    get("?action=session", new TvApi.Callback() {
                        @Override public void success(Object session) {
                            // A null session here clears stored credentials before showing entry.
                            if (session == null) { vault.clear(); login("SESSION_EXPIRED"); return; }
                            try {
                                vault.account(((JSONObject) session).optString("accountKey"));
                            } catch (IllegalArgumentException error) {
                                login("API_NOT_READY");
                                return;
                            }
                            SubscriptionExpiry.save(MainActivity.this, (JSONObject) session);
                            api.catalogue.preload(
                                NativeProfiles.kids(MainActivity.this) ? "kids" : "full", force);
                            catalog = null;
                            netflix = null;
                            detail = null;
                            home = null;
                            openHome();
                        }
                        @Override public void failure(String message) { login(message); }
                    });
                } else if (NativeYouTube.changed(MainActivity.this, fresh)) {
                    brand = fresh;
                    NativeYouTube.sync(MainActivity.this);
                    if (!NativeProfiles.kids(MainActivity.this)) {
                        // The home screen is dropped, and rebuilt at once only if it was on top,
                        // outside kids profiles.
                        boolean homeVisible = home != null && isCurrent(home.root);
                        home = null;
                        if (homeVisible) openHome();
                    }
                }
            }
            // Polling failures stay silent; only forced refreshes toast the error.
            @Override public void failure(String message) { if (force) Toast.makeText(MainActivity.this, strings.text(message), Toast.LENGTH_LONG).show(); }
        });
    }

    /**
     * Stops playback and forgets every screen plus episode and series context, so the next play
     * request carries no old series, then forces a brand and session reload.
     */
    void countryChanged() {
        if (playback != null) {
            playback.release();
            playback = null;
            mediaPlaying = false;
        }
        dropLive();
        matchesScreen = null;
        catalog = null;
        netflix = null;
        detail = null;
        home = null;
        episodeContext = null;
        activeSeriesId = "";
        refreshBrand(true);
    }

    /**
     * Builds a new MatchesScreen on each call and starts its load immediately after it is shown.
     */
    void matches() {
        fromHome = false;
        detail = null;
        dropLive();
        netflix = null;
        catalog = null;
        matchesScreen = new MatchesScreen(this);
        show(matchesScreen.root);
        matchesScreen.load();
    }

    void openItem(String kind, JSONObject item) {
        PrincePlayerThemeProfiles.apply(this);
        // Derives the live query from the active section with an empty base query.
        openItem(kind, item, PlaybackLiveContext.query(activeSection, ""));
    }

    void openMatchChannel(JSONObject item) {
        PrincePlayerThemeProfiles.apply(this);
        // Channels opened from a match use "matches" as the query.
        openLiveChannel(item, "matches");
    }

    void openLiveChannel(JSONObject item, String query) {
        PrincePlayerThemeProfiles.apply(this);
        openItem("live", item, PlaybackLiveContext.query(activeSection, query));
    }

    void openPlaybackChannel(JSONObject item) {
        PrincePlayerThemeProfiles.apply(this);
        // Keeps the current channel's query so switching from inside the player stays in the same
        // list.
        openItem("live", item, playbackLiveQuery);
    }

    /**
     * Cancels any pending getLatest request keyed "match-tune", records category and series ids by
     * kind, then plays live items at once and opens a detail screen for every other kind.
     */
    private void openItem(String kind, JSONObject item, String liveQuery) {
        PrincePlayerThemeProfiles.apply(this);
        api.cancelLatest("match-tune");
        if ("movie".equals(kind)) {
            playbackMovieCategoryId = item.optString("category_id", "");
        }
        if ("live".equals(kind)) {
            playbackLiveQuery = liveQuery;
            playbackCategoryId = item.optString("category_id", "");
            // Only all-digit ids select a directory; e.g. "12" passes while "" or "all" do not.
            if (playbackCategoryId.matches("\\d+")) {
                channelDirectory.select(this, playbackCategoryId);
                channelDirectory.cursor = item.optString("id");
            }
        }
        if (kind.equals("series")) {
            activeSeriesId = item.optString("id");
            playbackSeriesCategoryId = item.optString("category_id", "");
        }
        playingImage = item.optString("image");
        if (kind.equals("live")) {
            // Stream format comes from brand liveFormat, default "m3u8".
            play(kind, item.optString("id"), brand.optString("liveFormat", "m3u8"), item.optString("name"));
            // Captured right after play, so the delayed task below primes the directory only if no
            // other title replaced this watch within 3000 ms and playback is still running in the
            // foreground.
            String token = currentWatch.optString("token");
            String categoryId = playbackCategoryId;
            String channelId = item.optString("id");
            handler.postDelayed(() -> {
                if (signedIn && foreground && mediaPlaying && token.equals(currentWatch.optString("token"))
                        && categoryId.matches("\\d+")) {
                    channelDirectory.prime(this, categoryId, channelId);
                }
            }, 3000);
            return;
        }
        detail = new DetailScreen(this, kind, item);
        show(detail.root);
        detail.load();
    }

    /**
     * Live never offers resume; non-episode kinds clear episodeContext so a movie does not inherit
     * series data. With resumable saved progress a dialog offers continue, start over or cancel,
     * and cancel plays nothing.
     */
    void play(String kind, String id, String extension, String title) {
        if (!kind.equals("episode")) episodeContext = null;
        JSONObject saved = kind.equals("live") ? null : vault.progress(kind, id);
        if (saved != null && PlaybackTimeline.resumable(saved.optLong("position"), saved.optLong("duration"))) {
            long position = saved.optLong("position");
            new AlertDialog.Builder(this).setTitle(title)
                .setMessage(new String[]{"استكمال من ", "Reprendre à ", "Resume from "}[strings.index()]
                    + PlaybackTimeline.clock(position))
                .setPositiveButton(new String[]{"استكمال", "Continuer", "Continue"}[strings.index()],
                    (dialog, which) -> playAt(kind, id, extension, title, position))
                .setNeutralButton(new String[]{"من البداية", "Depuis le début", "From the beginning"}[strings.index()],
                    (dialog, which) -> playAt(kind, id, extension, title, 0))
                .setNegativeButton(strings.text("cancel"), null).show();
            return;
        }
        playAt(kind, id, extension, title, 0);
    }

    /**
     * Cancels the channel rail, stops background API work, issues a new watch token and releases
     * any current player before picking one from the per-kind preference.
     */
    private void playAt(String kind, String id, String extension, String title, long position) {
        PlaybackChannelRail.cancel();
        api.allowBackground(false);
        mediaPlaying = false;
        try { currentWatch = new JSONObject().put("kind", kind).put("id", id)
            .put("title", title).put("token", UUID.randomUUID().toString()); }
        catch (Exception error) { throw new IllegalStateException(error); }
        if (playback != null) playback.release();
        String requestedPlayer = NativePreferences.player(this, kind);
        // "VLC" gets the VLC screen; "Native", "ExoPlayer" and "Auto" get PlaybackScreen; any
        // other value hands the title to an external player and leaves playback null.
        if (requestedPlayer.equals("VLC") || requestedPlayer.equals("Native")
                || requestedPlayer.equals("ExoPlayer") || requestedPlayer.equals("Auto")) {
            playback = requestedPlayer.equals("VLC")
                ? new VlcPlaybackScreen(this, kind, id, extension, title)
                : new PlaybackScreen(this, kind, id, extension, title);
            // Fond de buffering : logo de la chaîne / affiche du film.
            playback.artwork(playingImage);
            playback.context(episodeContext);
            show(playback.view());
            // Starts at the given position and keeps the screen awake until back leaves the player
            // or login clears the flag.
            playback.start(position, true);
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            playback = null;
            ExternalVideoProvider.launch(this, kind, id, extension, title, requestedPlayer);
        }
    }

    /**
     * Returns true only when a switch to VLC is scheduled: fallback must be allowed for this kind,
     * preference and reason, and the failed player must still be the one shown in a live,
     * foreground activity.
     */
    boolean automaticVlc(NativePlayback failed, String kind, String id, String extension,
                         String title, int reason) {
        if (!NativePlayerFallback.allowed(
                kind, NativePreferences.player(this, kind), reason) || playback != failed
                || !isCurrent(failed.view()) || !foreground || isFinishing() || isDestroyed()) {
            return false;
        }
        // Deferred to the next main-loop turn, so every condition is checked again, plus an "Auto"
        // preference; the replacement starts at position 0.
        handler.post(() -> {
            if (playback != failed || !isCurrent(failed.view()) || !foreground
                    || isFinishing() || isDestroyed() || !"Auto".equals(NativePreferences.player(this, kind))) return;
            failed.release();
            playback = new VlcPlaybackScreen(this, kind, id, extension, title);
            playback.artwork(playingImage);
            playback.context(episodeContext);
            show(playback.view());
            playback.start(0, true);
            String message = new String[]{
                "تعذّر فك الصيغة؛ انتقل المشغّل التلقائي إلى VLC.",
                "Format non décodé : passage automatique à VLC.",
                "Unable to decode this format; Auto switched to VLC."}[strings.index()];
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        });
        return true;
    }

    /**
     * Picking a language rebuilds home when signed in, otherwise reopens the entry screen in the
     * new language.
     */
    void language() {
        new AlertDialog.Builder(this).setTitle(strings.text("language"))
            .setSingleChoiceItems(strings.languages(), strings.index(), (dialog, which) -> {
                strings.set(which);
                dialog.dismiss();
                if (signedIn) {
                    catalog = null;
                    netflix = null;
                    detail = null;
                    home = null;
                    openHome();
                } else login(null);
            }).setNegativeButton(strings.text("cancel"), null).show();
    }

    void logout() {
        new AlertDialog.Builder(this).setMessage(strings.text("logoutConfirm"))
            .setPositiveButton(strings.text("yes"), (dialog, which) -> post(object("action", "logout"), new TvApi.Callback() {
                @Override public void success(Object value) { vault.clear(); login(null); }
                @Override public void failure(String message) { vault.clear(); login(message.equals("SESSION_EXPIRED") ? null : message); }
            })).setNegativeButton(strings.text("cancel"), null).show();
    }

    /**
     * Releases and forgets the live screen; called before any navigation that replaces it.
     */
    private void dropLive() {
        if (live != null) {
            live.release();
            live = null;
        }
    }

    /**
     * Drops home and grid screens so they rebuild with the new setting, then returns to settings.
     */
    void setCustomerBackgrounds(boolean enabled) {
        CustomerBackgroundPreferences.set(this, enabled);
        home = null;
        netflix = null;
        homeSettings();
    }

    /**
     * Applies only when the bound background state belongs to this screen, so a screen that is no
     * longer shown cannot change it.
     */
    void setCustomerDetailBackground(View screen, JSONObject media, JSONObject config) {
        CustomerBackgrounds state = customerBackgrounds;
        if (state == null || state.owner != screen) return;
        state.detail(media, config);
    }

    /**
     * Releases the previous screen's background binder, video backdrop and live playback before
     * swapping views; the view is detached from any old parent because addView throws
     * IllegalStateException on a view that already has one.
     */
    void show(View view) {
        PrincePlayerTheme.screen(this, view);
        syncScreenAwake();
        if (customerBackgrounds != null) {
            customerBackgrounds.release();
            customerBackgrounds = null;
        }
        if (live != null && view != live.root) live.suspend();
        if (backdrop != null) { backdrop.release(); backdrop = null; }
        if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
        current = view;
        getWindow().setBackgroundDrawable(new ColorDrawable(TvUi.BACKGROUND));
        if (view.getBackground() == null) view.setBackgroundColor(TvUi.BACKGROUND);
        // During playback the view is set with no background layers or announcement.
        if (playback == null) {
            String background = brand.optString("background");
            JSONArray backgrounds = brand.optJSONArray("backgrounds");
            // An empty or literal "null" background falls back to the first entry of backgrounds.
            if ((background.isEmpty() || background.equals("null")) && backgrounds != null && backgrounds.length() > 0) background = backgrounds.optString(0);
            boolean detailScreen = detail != null && view == detail.root;
            float opacity = 0.20f;
            JSONObject profileConfig = NativeProfiles.config(this);
            JSONObject detailConfig = profileConfig.optJSONObject("detailBackground");
            // On detail screens the profile's detailBackground overrides the brand image: disabled
            // clears it, enabled may set a custom url and clamps opacity to 0–100 percent; e.g.
            // 140 gives 1.0 and the default 25 gives 0.25, otherwise 0.20 applies.
            if (detailScreen && detailConfig != null) {
                if (detailConfig.optBoolean("enabled", false)) {
                    String custom = detailConfig.optString("url");
                    if (!custom.isEmpty()) background = api.absolute(custom);
                    opacity = Math.max(0, Math.min(100, detailConfig.optInt("opacity", 25))) / 100f;
                } else background = "";
            }
            // Customer backgrounds need a signed-in, finished onboarding, the setting on, and a
            // screen other than home or the poster grid.
            boolean customerCapable = signedIn && !onboarding
                    && CustomerBackgroundPreferences.enabled(this)
                    && (home == null || view != home.root)
                    && (netflix == null || view != netflix.root);
            if (customerCapable) {
                FrameLayout frame = new FrameLayout(this);
                frame.setBackgroundColor(TvUi.BACKGROUND);
                // Kids profiles get KidsArt and never load a remote image; video URLs are skipped
                // in this branch.
                if (NativeProfiles.kids(this)) frame.addView(KidsArt.create(this),
                    new FrameLayout.LayoutParams(-1, -1));
                ImageView image = new ImageView(this);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setAlpha(opacity);
                frame.addView(image, new FrameLayout.LayoutParams(-1, -1));
                if (!NativeProfiles.kids(this) && !background.isEmpty() && !background.equals("null")
                        && !background.endsWith(".mp4") && !background.endsWith(".webm")) {
                    images.loadBackground(image, api.absolute(background));
                }
                frame.addView(new HomeArt.Scrim(this), new FrameLayout.LayoutParams(-1, -1));
                view.setBackgroundColor(Color.TRANSPARENT);
                frame.addView(view, new FrameLayout.LayoutParams(-1, -1));
                String kind = detailScreen ? detail.backgroundKind() : "home";
                customerBackgrounds = CustomerBackgrounds.bind(this, view, image, kind);
                setContentView(frame);
            } else if (home != null && view == home.root) {
                setContentView(view);
            } else if (netflix != null && view == netflix.root) {
                setContentView(view);
            } else if (live != null && view == live.root) {
                setContentView(view);
            } else if (background.isEmpty() || background.equals("null")) {
                setContentView(view);
            } else {
                FrameLayout frame = new FrameLayout(this);
                frame.setBackgroundColor(TvUi.BACKGROUND);
                ImageView image = new ImageView(this);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setAlpha(opacity);
                frame.addView(image, new FrameLayout.LayoutParams(-1, -1));
                view.setBackgroundColor(Color.TRANSPARENT);
                frame.addView(view, new FrameLayout.LayoutParams(-1, -1));
                // Video backgrounds replace the image layer with a VideoBackdrop at index 0 behind
                // the view; its opacity is lowered only on detail screens.
                if (background.endsWith(".mp4") || background.endsWith(".webm")) {
                    backdrop = new VideoBackdrop(this, background);
                    if (detailScreen) backdrop.view.setAlpha(opacity);
                    frame.removeView(image);
                    frame.addView(backdrop.view, 0,
                        new FrameLayout.LayoutParams(-1, -1));
                } else {
                    images.load(image, background);
                }
                String animation = brand.optString("backgroundAnimation");
                if (animation.equals("kenburns") || animation.equals("zoom")) {
                    image.animate().scaleX(1.12f).scaleY(1.12f).setDuration(20000).start();
                } else if (animation.equals("fade")) {
                    image.setAlpha(0f);
                    image.animate().alpha(opacity).setDuration(1500).start();
                }
                setContentView(frame);
            }
            // Removes one fixed sentence, any case, with an optional trailing "." or "!", and
            // shows the rest once per distinct text, since pendingAnnouncement remembers the last
            // one shown.
            String clientMessage = brand.optString("announcement")
                    .replaceAll("(?iu)V\u00e9rifier les donn\u00e9es si n\u00e9cessaire[.!]?", "")
                    .trim();
            if (signedIn && !clientMessage.isEmpty() && !clientMessage.equals("null")
                    && !clientMessage.equals(pendingAnnouncement)) {
                pendingAnnouncement = clientMessage;
                new AlertDialog.Builder(this).setMessage(clientMessage)
                    .setPositiveButton(strings.text("yes"), null).show();
            }
        } else setContentView(view);
        // Immersive flags are set again after each content change.
        immersive();
        PrincePlayerTheme.messageShown(this);
    }

    /**
     * False once the activity is destroyed, even for the last shown view.
     */
    boolean isCurrent(View view) {
        return !isDestroyed() && current == view;
    }

    View activeView() { return current; }

    /**
     * Results are delivered only while the same screen is current and the activity is not
     * finishing; the in-app recognizer is tried first, with the system speech activity as its
     * fallback.
     */
    void voiceSearch(Consumer<String> consumer) {
        View screen = current;
        Consumer<String> delivery = text -> {
            if (!isFinishing() && current == screen) consumer.accept(text);
        };
        if (nativeVoice == null) nativeVoice = new NativeVoiceSearch(this);
        // Any earlier recognition session is closed before a new one starts.
        nativeVoice.close();
        if (SpeechRecognizer.isRecognitionAvailable(this)) {
            nativeVoice.start(delivery, () -> launchVoiceActivity(delivery));
            return;
        }
        launchVoiceActivity(delivery);
    }

    /**
     * pendingVoice is set before launching so onActivityResult can find it; if no activity handles
     * the intent or it is refused, the in-app recognizer is started with no further fallback.
     */
    private void launchVoiceActivity(Consumer<String> consumer) {
        if (isFinishing()) return;
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, VoiceSearchResults.language(strings.index()));
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, strings.text("search"));
        try {
            pendingVoice = consumer;
            startActivityForResult(intent, 6107);
        } catch (ActivityNotFoundException | SecurityException error) {
            pendingVoice = null;
            nativeVoice.start(consumer);
        }
    }

    /**
     * Request 2576 passes a successful result to NativeYouTube.accept; request 6107 delivers the
     * first speech result, and an empty one restarts the in-app recognizer.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 2576) {
            if (result == RESULT_OK) NativeYouTube.accept(this, data);
            return;
        }
        if (request != 6107) return;
        Consumer<String> consumer = pendingVoice;
        pendingVoice = null;
        if (result != RESULT_OK || consumer == null) return;
        String text = VoiceSearchResults.first(data == null ? null
                : data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS));
        if (!text.isEmpty()) consumer.accept(text);
        else nativeVoice.start(consumer);
    }

    @Override public void onRequestPermissionsResult(
            int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // Request 6108 is forwarded with the first grant result; an empty results array counts as
        // denied.
        if (request == 6108 && nativeVoice != null) {
            nativeVoice.permissionResult(results.length > 0 && results[0]
                    == android.content.pm.PackageManager.PERMISSION_GRANTED);
        }
    }

    /**
     * The query must already start its parameters, since lang and profile are appended with "&";
     * e.g. "?action=info" becomes "?action=info&lang=fr&profile=full". The unversioned query goes
     * to LocalLivePackages.response.
     */
    void get(String query, TvApi.Callback callback) {
        String versioned = query + "&lang=" + new String[] { "ar", "fr", "en" }[strings.index()]
            + "&profile=" + (NativeProfiles.kids(this) ? "kids" : "full");
        api.get(versioned, guarded(new TvApi.Callback() {
            @Override public void success(Object value) {
                callback.success(LocalLivePackages.response(MainActivity.this, query, value));
            }
            @Override public void failure(String message) { callback.failure(message); }
        }));
    }

    /**
     * Play requests get the profile, and episode plays get seriesId when one is known; any error
     * adding these is ignored and the body is sent as it is.
     */
    void post(JSONObject body, TvApi.Callback callback) {
        try {
            if (body.optString("action").equals("play")) {
                body.put("profile", NativeProfiles.kids(this) ? "kids" : "full");
                if (body.optString("kind").equals("episode") && !activeSeriesId.isEmpty())
                    body.put("seriesId", activeSeriesId);
            }
        } catch (Exception ignored) {}
        api.post(body, guarded(callback));
    }

    /**
     * Same tagging as get(), under a key that cancelLatest can target, as openItem does with
     * "match-tune".
     */
    void getLatest(String key, String query, TvApi.Callback callback) {
        String versioned = query + "&lang=" + new String[] { "ar", "fr", "en" }[strings.index()]
            + "&profile=" + (NativeProfiles.kids(this) ? "kids" : "full");
        api.getLatest(key, versioned, guarded(new TvApi.Callback() {
            @Override public void success(Object value) {
                callback.success(LocalLivePackages.response(MainActivity.this, query, value));
            }
            @Override public void failure(String message) { callback.failure(message); }
        }));
    }

    /**
     * Drops every callback after destroy. SESSION_EXPIRED, SECURE_STORAGE and APP_CLIENT_BLOCKED
     * stop playback, clear credentials and open login without calling the caller's failure;
     * PROFILE_PIN_REQUIRED reopens profile entry and then home.
     */
    private TvApi.Callback guarded(TvApi.Callback callback) {
        return new TvApi.Callback() {
            @Override public void success(Object value) {
                if (!isDestroyed()) callback.success(value);
            }
            @Override public void failure(String message) {
                if (isDestroyed()) return;
                if ("SESSION_EXPIRED".equals(message) || "SECURE_STORAGE".equals(message)
                    || "APP_CLIENT_BLOCKED".equals(message)) {
                    refreshingHome = false;
                    mediaPlaying = false;
                    if (playback != null) { playback.release(); playback = null; }
                    vault.clear();
                    login(message);
                } else if ("PROFILE_PIN_REQUIRED".equals(message)) {
                    refreshingHome = false;
                    NativeProfiles.enter(MainActivity.this, NativeProfiles.kids(MainActivity.this), MainActivity.this::openHome);
                } else callback.failure(message);
            }
        };
    }

    /**
     * Pairs arguments as key, value; e.g. ("action", "logout") gives one field, and an odd count
     * throws ArrayIndexOutOfBoundsException, rethrown as IllegalArgumentException.
     */
    static JSONObject object(String... values) {
        JSONObject value = new JSONObject();
        try {
            for (int i = 0; i < values.length; i += 2) value.put(values[i], values[i + 1]);
            return value;
        } catch (Exception error) { throw new IllegalArgumentException(error); }
    }

    /**
     * Checks run in priority order: matches, player, detail, live, grid, catalog, home. Each
     * screen's back() returns true when it handled the press itself.
     */
    @Override public void onBackPressed() {
        if (matchesScreen != null && current == matchesScreen.root) { matchesScreen = null; openHome(); return; }
        if (playback != null) {
            playback.release();
            playback = null;
            // Leaving the player lets background API work resume and the screen sleep, then
            // returns to the detail screen if one exists.
            api.allowBackground(true);
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (detail != null) { show(detail.root); detail.restoreFocus(); }
            else {
                if (fromHome) openHome(); else openCatalog();
            }
        } else if (detail != null) {
            detail = null;
            if (fromHome) openHome(); else openCatalog();
        } else if (live != null && current == live.root) {
            // When the live screen has nothing left to go back to, it is released before home
            // opens.
            if (!live.back()) { dropLive(); openHome(); }
        } else if (netflix != null && current == netflix.root) {
            if (!netflix.back()) openHome();
        } else if (catalog != null && current == catalog.root) {
            if (!catalog.back()) openHome();
        } else if (home != null && current == home.root) {
            // Back on top-level home falls through to the default, which finishes the activity.
            if (!home.back()) super.onBackPressed();
        } else if (signedIn) openHome();
        else super.onBackPressed();
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // The player sees every key first and can consume it.
        if (playback != null && playback.key(event)) return true;
        return super.dispatchKeyEvent(event);
    }

    private MatchesScreen matchesScreen;
    private LiveCatalogScreen live;

    /**
     * True between resume and pause; gates the poll, delayed channel priming, VLC fallback and
     * screen-awake policy.
     */
    private boolean foreground;

    private VideoBackdrop backdrop;
    /**
     * Passed to each new player through context(); set by playEpisode and resumeHistory, cleared
     * by play for non-episodes and by countryChanged.
     */
    private JSONObject episodeContext;

    /**
     * Keep-awake follows ScreenAwakePolicy on every show, pause and resume; playAt still sets the
     * flag itself while a player is shown.
     */
    private void syncScreenAwake() {
        if (ScreenAwakePolicy.keepAwake(foreground, signedIn)) {
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    protected void originalMizajourPause() {
        // foreground drops first so already posted poll runs and delayed priming see the change;
        // players, backdrop and live screen are suspended before super.onPause, which Android
        // requires to be called.
        foreground = false;
        if (api != null) api.allowBackground(false);
        PlaybackChannelRail.cancel();
        channelDirectory.pendingSteps = 0;
        syncScreenAwake();
        handler.removeCallbacks(settingsPoll);
        if (playback != null) playback.suspend();
        if (backdrop != null) backdrop.pause();
        if (live != null) live.suspend();
        super.onPause();
    }

    protected void originalMizajourResume() {
        // The poll is reposted to run 30 s after resume; background API work is allowed only when
        // no player is open.
        super.onResume();
        immersive();
        foreground = true;
        if (api != null) api.allowBackground(playback == null);
        syncScreenAwake();
        handler.removeCallbacks(settingsPoll);
        handler.postDelayed(settingsPoll, 30000);
        if (playback != null) playback.resume();
        if (backdrop != null) backdrop.resume();
        if (live != null && current == live.root) live.resume();
        if (home != null && current == home.root) home.refreshYouTubeHistory();
        NativeUpdater.resumePending(this);
    }

    /**
     * Stops pending rail and directory work, voice, player, shared VLC engine, live screen and
     * backdrop before closing the API and image loader.
     */
    @Override protected void onDestroy() {
        PlaybackChannelRail.cancel();
        channelDirectory.pendingSteps = 0;
        pendingVoice = null;
        if (nativeVoice != null) nativeVoice.close();
        if (playback != null) playback.release();
        VlcPlaybackScreen.releaseEngine(liveVlcEngine);
        dropLive();
        if (backdrop != null) backdrop.release();
        handler.removeCallbacks(settingsPoll);
        if (api != null) api.close();
        if (images != null) images.close();
        super.onDestroy();
    }

    /**
     * Hides status and navigation bars, with sticky immersive mode bringing them back only briefly
     * on swipe.
     */
    private void immersive() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override protected void onPause() {
        // Catalogue auto-refresh is paused before the pause helper and resumed after the resume
        // helper.
        PrinceCatalogueAutoRefresh.pause(this);
        originalMizajourPause();
    }

    @Override protected void onResume() {
        originalMizajourResume();
        PrinceCatalogueAutoRefresh.resume(this);
    }
}

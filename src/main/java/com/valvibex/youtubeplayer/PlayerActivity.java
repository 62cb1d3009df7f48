/*
 * A TV-style YouTube playback screen that chooses between two engines when it is created: a
 * WebView version check sends playback either through LegacySitePlayer or through the IFrame-based
 * YouTubePlayerView. onCreate checks the WebView, restores the language and playlist from
 * SharedPreferences, builds the whole view tree in code, and then asks the owner's configuration
 * service on a background executor; initPlayer runs only after that answer arrives. Callbacks from
 * either engine write shared fields (ready, playing, current, duration) that the controls, seek
 * bar and status line read. History, saved and playlist entries are stored as newline-joined id
 * strings capped at MAX_ITEMS, and showPanel rebuilds the right-hand panel from them. Under the
 * legacy engine, dispatchKeyEvent takes over D-pad handling so focus moves geometrically between
 * visible controls and never stays inside the video surface.
 */
package com.valvibex.youtubeplayer;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.FullscreenListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayerActivity extends Activity {
    public static final long BUNDLED_PLAYER_CODE = 10;
    static final String DEMO_ID = "M7lc1UVf-VE";
    /**
     * Exactly 11 characters from letters, digits, underscore and hyphen. Ids from intents,
     * preferences, owner config, search results and parsed links are all checked against this
     * before they are used.
     */
    static final Pattern ID_RE = Pattern.compile("^[A-Za-z0-9_-]{11}$");
    static final int BG = Color.parseColor("#0E1018"), PANEL = Color.parseColor("#171A24");
    static final int CHIP = Color.parseColor("#2A2D38"), RED = Color.parseColor("#FF3B30");
    static final int ACCENT = Color.parseColor("#4C8DF6"), TXT = Color.parseColor("#ECEEF4");
    static final int DIM = Color.parseColor("#9AA0B0");
    // Local list ceilings: history, saved and playlist hold 20 each.
    static final int MAX_ITEMS = 20;

    int lang; // 0 ar, 1 fr, 2 en
    SharedPreferences prefs;
    /**
     * Single thread, so the owner config request, searches and key tests run one at a time in
     * submission order. It is shut down with interruption in onDestroy.
     */
    ExecutorService metadataExecutor = Executors.newSingleThreadExecutor();
    final PlayerImages images = new PlayerImages();
    /**
     * legacyEngine is fixed once in onCreate. legacyEnded makes an end report auto-advance only
     * once per load, and loadLegacyVideo re-arms it. legacyNavigation comes from the launching
     * intent.
     */
    boolean legacyEngine, legacyEnded, legacyNavigation;
    /**
     * True after a video card gained focus. Cleared when a button or the URL field gains focus and
     * whenever the panel is rebuilt; the key guards read it to tell whether card navigation is in
     * progress.
     */
    boolean cardNavigationActive;
    /**
     * Id of the last focused card, used to put focus back on the same video after the panel is
     * rebuilt.
     */
    String focusedVideoId = "";
    LegacySitePlayer legacyView;
    /**
     * Set only while a fullscreen view supplied by the legacy engine's fullscreen callback is
     * shown. The fullscreen volume label and the engine's close callback share that lifetime.
     */
    View legacyFullscreenSurface;
    TextView legacyFullscreenVolumeText;
    Runnable legacyFullscreenExit;
    /**
     * Set when the activity was opened with a valid history video id; the first Back then pauses
     * and shows the history panel instead of finishing.
     */
    private boolean historyLanding;
    /**
     * Set when a Back press was used to pull focus out of the video onto a card, so the release of
     * that same press is swallowed.
     */
    boolean returningFromVideo;
    /**
     * Last id passed to the history reporter, so repeated playing updates for one video report it
     * only once.
     */
    private String reportedHistoryId = "";

    /**
     * Picks English for 2, French for 1 and Arabic for any other value. onCreate clamps lang to
     * 0..2 before any text is built.
     */
    String L(String en, String fr, String ar) { return lang == 2 ? en : (lang == 1 ? fr : ar); }

    /**
     * Called on every playing update from either engine. Comparing against reportedHistoryId means
     * that legacy state ticks or repeated PLAYING events for the same video report once, while
     * switching to another id and back reports it again. The source tag depends on the navigation
     * mode.
     */
    private void reportHistory() {
        if(currentId == null || currentId.equals(reportedHistoryId)) {
            return;
        }
        reportedHistoryId = currentId;
        YouTubeHistoryReporter.playing(
                this, currentId, currentTitle, legacyNavigation ? "navigation" : "player");
    }

    // Player/engine
    static boolean webDirectoryReady;
    /**
     * ready becomes true when an engine reports it can accept commands; loadLegacyVideo clears it
     * for every legacy load. Most control methods return early while it is false.
     */
    boolean ready, lowMem;
    YouTubePlayer player;
    YouTubePlayerView playerView;
    FrameLayout fullscreenHost;
    FrameLayout root;
    LinearLayout main, panelList;
    /**
     * Exit function handed over by the library's fullscreen listener. It is non-null only during
     * fullscreen started by the library, and leaveFullscreenViaView uses it.
     */
    Function0<Unit> iframeFullscreenExit;
    boolean inFullscreen;
    /**
     * Parent, layout params and child index of the player view before manual fullscreen detached
     * it, so leaveFullscreen can reinsert it in the same slot. The parent is null whenever nothing
     * was detached.
     */
    ViewGroup normalPlayerParent;
    ViewGroup.LayoutParams normalPlayerParams;
    int normalPlayerIndex;

    // State
    final ExecutorService oembedExecutor = Executors.newSingleThreadExecutor();
    /**
     * Starts on the demonstration video. The channel text stays as shown until an oEmbed lookup
     * for a non-demo id replaces it.
     */
    String currentId = DEMO_ID, currentTitle = "Official demonstration video",
            currentChannel = "Channel: not resolved (oEmbed runs only for links you enter)";
    /**
     * Rows currently in the panel, in display order, each tagged with its video id. Cleared on
     * every panel rebuild; the card focus policy works on indices into this list.
     */
    final List<View> videoCards = new ArrayList<>();
    final List<String> playlist = new ArrayList<>();
    /**
     * playlistIndex is the position of the playing entry in playlist. It is -1 until onCreate sets
     * 0. vol is kept within 0..100.
     */
    int playlistIndex = -1, vol = 100;
    /**
     * userSeeking is true while the seek bar is being dragged, and engine progress updates leave
     * the bar and time text alone meanwhile.
     */
    boolean playing, userSeeking;
    boolean searchAvailable;
    boolean searchBusy;
    /**
     * Playback position and length in seconds as reported by the engine. duration stays 0 until a
     * length is known.
     */
    float current, duration;

    // UI refs
    TextView titleView, channelView, timeView, statusView, playBtn, muteBtn, panelTitle, saveBtn;
    SeekBar seek;
    EditText urlInput;
    /**
     * Name of the panel last shown ("playlist", "history", "saved", "search", "settings" or
     * "unsupported"). showPanelIfList and step read it.
     */
    String panelMode = "playlist";
    View lastLegacyControl;
    /**
     * Incremented on every IFrame state change so that a delayed buffering warning can tell
     * whether a newer state has arrived since it was scheduled.
     */
    int playerStateGeneration;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // getCurrentWebViewPackage can return null; an empty version string is then passed to the
        // policy checks.
        PackageInfo webViewProvider =
                WebView.getCurrentWebViewPackage();
        String webViewVersion = webViewProvider == null ? "" : webViewProvider.versionName;
        legacyEngine = LegacyYouTubePolicy.legacy(webViewVersion);
        // Hardware volume keys then adjust media volume while this activity is in front.
        if(legacyEngine) setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        legacyNavigation = getIntent().getBooleanExtra("legacy_navigation", false);
        String historyVideo = getIntent().getStringExtra("youtube_video_id");
        // A history id is accepted only if it matches ID_RE. A missing title falls back to the id
        // itself.
        if(historyVideo != null && ID_RE.matcher(historyVideo).matches()) {
            currentId = historyVideo;
            currentTitle = getIntent().getStringExtra("youtube_video_title");
            if(currentTitle == null) currentTitle = historyVideo;
            historyLanding = true;
        }
        // The dialog language is clamped separately because lang is not set yet: an extra of 5
        // gives index 2 (English) and -1 gives 0 (Arabic). Both OK and cancel finish the activity,
        // and the early return skips preferences and UI building.
        if(!LegacyYouTubePolicy.supported(webViewVersion)) {
            int webLang = Math.max(0, Math.min(2, getIntent().getIntExtra("youtube_language", 0)));
            String[] titles = {"تحديث WebView مطلوب", "WebView doit être mis à jour", "WebView update required"};
            String[] messages = {
                    "محرك WebView أقدم من 66 أو لم يمكن تحديد نسخته. مسار التوافق الحالي لا يدعم هذا المحرك. حدّثه من مصدر رسمي، أو اختر YouTube TV إذا كان مثبتًا ومتوافقًا. لم يتم تغيير أي مشغّل آخر.",
                    "WebView est antérieur à 66 ou sa version est inconnue. Ce moteur n'est pas pris en charge par ce mode. Mettre à jour depuis une source officielle, ou choisir YouTube TV s'il est installé et compatible. Aucun autre lecteur n'a été modifié.",
                    "WebView is older than 66 or its version is unknown. This engine is not supported by this compatibility path. Update from an official source, or select YouTube TV if installed and compatible. Other players are unchanged."
            };
            new AlertDialog.Builder(this).setTitle(titles[webLang]).setMessage(messages[webLang])
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> finish())
                    .setOnCancelListener(dialog -> finish()).show();
            return;
        }
        if(!webDirectoryReady) {
            WebView.setDataDirectorySuffix("prince_youtube_player");
            webDirectoryReady = true;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        prefs = getSharedPreferences("youtube_player_prefs", MODE_PRIVATE);
        // An intent extra wins over the stored language, which defaults to 2. Out-of-range values
        // become 2, and the result is written back so a later launch without the extra reuses it.
        lang = getIntent().getIntExtra("youtube_language", prefs.getInt("lang", 2));
        if(lang < 0 || lang > 2) lang = 2;
        prefs.edit().putInt("lang", lang).apply();
        // Entries that fail ID_RE, including a blank stored value, are skipped, and loading stops
        // adding once 20 ids are in.
        for(String id : prefs.getString("playlist", "").split("\n"))
            if(ID_RE.matcher(id).matches() && playlist.size() < MAX_ITEMS) playlist.add(id);
        // Total RAM is read so that the comparison below can use 1,610,612,736 bytes (1.5 GiB). In
        // this class lowMem only narrows the outer padding and is reported in Settings.
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // Low-memory mode is measured rather than assumed: legacy WebViews also require it.
        lowMem = legacyEngine || am.isLowRamDevice() || mi.totalMem <= 1_610_612_736L;
        // The playlist is never empty after this line, so index 0 and the modulo in step are
        // valid.
        if(playlist.isEmpty()) playlist.add(DEMO_ID);
        playlistIndex = 0;
        buildUi();
        showPanel("playlist");
        // The player is not initialized here. loadOwnerConfiguration calls initPlayer once the
        // owner's answer arrives.
        setStatus("Checking Player access with the owner’s panel…");
        loadOwnerConfiguration();
    }

    /**
     * Converts density-independent units to pixels: at a density of 1.5, dp(16) is 24.
     */
    int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    /**
     * Builds a rounded background. Radius and stroke width are in dp, and the stroke is drawn only
     * when its width is positive.
     */
    GradientDrawable rect(int color, int stroke, int strokeDp, int radiusDp) {
        GradientDrawable d = new GradientDrawable(); d.setColor(color);
        d.setCornerRadius(dp(radiusDp));
        if(strokeDp > 0) d.setStroke(dp(strokeDp), stroke); return d;
    }

    /**
     * Every button in the screen comes from here. Its focus listener whitens the text, records the
     * control for legacy focus restore and ends card-navigation mode. The focused background is a
     * red rounded chip with a 2dp white border.
     */
    TextView btn(String label, final Runnable action) {
        TextView b = new TextView(this); b.setText(label); b.setTextColor(TXT);
        b.setTextSize(14); b.setGravity(Gravity.CENTER);
        b.setOnFocusChangeListener((v, f) -> {
            ((TextView) v).setTextColor(f ? Color.WHITE : TXT);
            if(f && legacyEngine) lastLegacyControl = v;
            if(f && legacyCardNavigation()) cardNavigationActive = false;
        });
        b.setPadding(dp(16), dp(8), dp(16), dp(8)); b.setFocusable(true); b.setClickable(true);
        StateListDrawable sel = new StateListDrawable();
        sel.addState(new int[]{android.R.attr.state_focused}, rect(Color.parseColor("#D32F2F"), Color.WHITE, 2, 20));
        sel.addState(new int[]{}, rect(CHIP, CHIP, 0, 20)); b.setBackground(sel);
        b.setOnClickListener(v -> action.run()); return b;
    }

    TextView text(String s, int sp, int color, boolean bold) {
        TextView t = new TextView(this); t.setText(s); t.setTextSize(sp);
        t.setTextColor(color); if(bold) t.setTypeface(Typeface.DEFAULT_BOLD); return t;
    }

    /**
     * Width and height are passed through unchanged, so -1 means match_parent and -2 wrap_content,
     * and callers wanting fixed sizes pass dp(...) themselves. Only the margins are converted from
     * dp here.
     */
    LinearLayout.LayoutParams lp(int w, int h, float wt, int l, int t, int r, int b) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h, wt);
        p.setMargins(dp(l), dp(t), dp(r), dp(b)); return p;
    }

    /**
     * Builds the full tree once: root holds main, which stacks the top bar, a weighted content row
     * (sidebar, player column, panel) and a footer hint. Fullscreen later adds a host layer over
     * main inside root and hides main.
     */
    void buildUi() {
        root = new FrameLayout(this); root.setBackgroundColor(BG);
        main = new LinearLayout(this); main.setOrientation(LinearLayout.VERTICAL);
        // Low-memory mode halves the side and top padding.
        main.setPadding(dp(lowMem ? 16 : 32), dp(lowMem ? 8 : 16), dp(lowMem ? 16 : 32), dp(8));
        root.addView(main, new FrameLayout.LayoutParams(-1, -1));

        // Top bar: title, section buttons and clock.
        LinearLayout nav = new LinearLayout(this); nav.setGravity(Gravity.CENTER_VERTICAL);
        nav.addView(text(legacyNavigation ? "YouTube Navigator" : "YouTube Player",
                26, TXT, true), lp(0, -2, 1, 0, 0, 0, 0));
        // Each entry pairs a label with the panel mode it opens. The nav bar's child 0 is the
        // title text, so these buttons are children 1 to 4.
        String[][] navItems = {{L("Home", "Accueil", "الرئيسية"), "playlist"},
                {L("Library", "Bibliothèque", "المكتبة"), "saved"},
                {L("Search", "Recherche", "بحث"), "search"},
                {L("Settings", "Réglages", "الإعدادات"), "settings"}};
        for(String[] entry : navItems)
            nav.addView(btn(entry[0], () -> {
                showPanel(entry[1]);
                // Under card navigation, opening Home or Library puts focus back on the last
                // focused card.
                if(legacyCardNavigation() && ("playlist".equals(entry[1]) || "saved".equals(entry[1])))
                    focusVideoCard(focusedVideoId);
            }), lp(-2, -2, 0, 6, 0, 6, 0));
        // Shows the time at which the screen was built.
        String stamp = new SimpleDateFormat("h:mm a", Locale.getDefault()).format(new Date());
        nav.addView(text(stamp, 14, DIM, false), lp(-2, -2, 0, 12, 0, 0, 0));
        main.addView(nav, lp(-1, -2, 0, 0, 0, 0, 8));

        LinearLayout content = new LinearLayout(this);
        // Height 0 with weight 1 gives the content row all height left over by the bar and footer.
        main.addView(content, lp(-1, 0, 1, 0, 0, 0, 0));

        // Sidebar.
        LinearLayout side = new LinearLayout(this); side.setOrientation(LinearLayout.VERTICAL);
        side.setBackground(rect(PANEL, PANEL, 0, 14)); side.setPadding(dp(10), dp(10), dp(10), dp(10));
        TextView sideLogo = text(legacyNavigation ? "YouTube Navigator" : "YouTube Player",
                18, Color.WHITE, true);
        sideLogo.setBackground(rect(Color.parseColor("#1F2B45"), ACCENT, 0, 8));
        sideLogo.setPadding(dp(12), dp(12), dp(12), dp(12));
        side.addView(sideLogo, lp(-1, -2, 0, 0, 0, 0, 8));
        // Each unsupported entry replaces the panel with its message through unsupported().
        side.addView(btn(L("Trending", "Tendances", "الرائج"),
                () -> unsupported("Trending needs the YouTube Data API and an API key. Not available in this preview.")),
                lp(-1, -2, 0, 0, 4, 0, 4));
        side.addView(btn(L("Subscriptions", "Abonnements", "الاشتراكات"),
                () -> unsupported("Subscriptions require a signed-in Google account. Not available in this preview.")),
                lp(-1, -2, 0, 0, 4, 0, 4));
        side.addView(btn(L("History", "Historique", "السجل"),
                () -> showPanel("history")), lp(-1, -2, 0, 0, 4, 0, 4));
        side.addView(btn(L("Downloads", "Téléchargements", "التنزيلات"),
                () -> unsupported("Downloads are unsupported: YouTube video bytes cannot be fetched by this app.")),
                lp(-1, -2, 0, 0, 4, 0, 4));
        // The sidebar is 150dp wide and the right panel 300dp; the player column takes the
        // remaining width by weight.
        content.addView(side, lp(dp(150), -1, 0, 0, 0, 12, 0));

        // Player column: title, channel, actions, player and controls.
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        content.addView(col, lp(0, -1, 1, 0, 0, 12, 0));
        titleView = text(currentTitle, 18, TXT, true);
        titleView.setSingleLine(true);
        col.addView(titleView);
        LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        channelView = text(currentChannel, 12, DIM, false);
        channelView.setSingleLine(true);
        col.addView(channelView, lp(-1, -2, 0, 0, 2, 0, 2));
        actions.addView(btn(L("Like (needs account)", "J'aime (compte requis)", "إعجاب (يتطلب حساب)"),
                () -> setStatus("Like is unsupported: it needs a Google account and the YouTube Data API. Nothing was sent.")),
                lp(-2, -2, 0, 3, 0, 3, 0));
        actions.addView(btn(L("Dislike (needs account)", "Je n'aime pas (compte requis)", "عدم إعجاب (يتطلب حساب)"),
                () -> setStatus("Dislike is unsupported: account rating is not available. Nothing was sent.")),
                lp(-2, -2, 0, 3, 0, 3, 0));
        actions.addView(btn(L("Share", "Partager", "مشاركة"), this::shareCurrent),
                lp(-2, -2, 0, 3, 0, 3, 0));
        saveBtn = btn(L("Save", "Enregistrer", "حفظ"), this::toggleSave);
        actions.addView(saveBtn, lp(-2, -2, 0, 3, 0, 0, 0));
        // Wrapping lets the action row grow wider than the column and scroll instead of clipping.
        HorizontalScrollWrap actionScroll = new HorizontalScrollWrap(this);
        actionScroll.addView(actions); col.addView(actionScroll, lp(-1, -2, 0, 0, 6, 0, 6));

        if(legacyEngine) {
            legacyView = new LegacySitePlayer(this, new LegacySitePlayer.Listener() {
                @Override public void state(boolean loaded, boolean isPlaying,
                        boolean ended, float currentTime, float length, String error) {
                    // Callbacks that arrive after onDestroy has started are ignored.
                    if(closing) return;
                    // A loaded report calls mediaFound on the engine and marks the player ready
                    // for seeking and fullscreen.
                    if(loaded) { legacyView.mediaFound(); ready = true; }
                    playing = isPlaying; current = currentTime; duration = length;
                    if(isPlaying) reportHistory();
                    playBtn.setText(isPlaying ? L("Pause", "Pause", "إيقاف مؤقت") : L("Play", "Lecture", "تشغيل"));
                    if(!userSeeking) {
                        // The bar works in whole seconds: a length of 212.7 gives a max of 212.
                        seek.setMax((int) length); seek.setProgress((int) currentTime);
                        timeView.setText(fmt(currentTime) + " / " + fmt(length));
                    }
                    if(!error.isEmpty()) setStatus(L("YouTube: ", "YouTube : ", "يوتيوب: ") + error);
                    else if(isPlaying) setStatus(L("Playing.", "Lecture en cours.", "الفيديو يعمل."));
                    // The flag makes an end report advance only once per load; step leads through
                    // play to loadLegacyVideo, which clears it. With one playlist entry nothing
                    // advances.
                    if(ended && !legacyEnded && playlist.size() > 1) { legacyEnded = true; step(1); }
                }
                @Override public void failure(String kind) {
                    if(!closing) setStatus(L("Video unavailable (" + kind + "). Retry or choose Navigator; changing the search key will not repair video playback.",
                            "Vidéo indisponible (" + kind + "). Réessayez ou choisissez Navigator ; la clé de recherche ne répare pas la lecture.",
                            "الفيديو غير متاح (" + kind + "). أعد المحاولة أو اختر Navigator؛ تغيير مفتاح البحث لا يصلح تشغيل الفيديو."));
                }
                @Override public void audio(boolean nextMuted, int nextVolume) {
                    if(closing) return;
                    muted = nextMuted;
                    // Engine-reported volume is clamped to 0..100 before it is shown.
                    vol = Math.max(0, Math.min(100, nextVolume));
                    if(muteBtn != null) muteBtn.setText(muted
                            ? L("Unmute", "Activer le son", "تشغيل الصوت")
                            : L("Mute", "Couper le son", "كتم الصوت"));
                    if(legacyVolumeText != null) legacyVolumeText.setText(muted
                            ? L("Muted", "Son coupé", "الصوت مكتوم")
                            : vol + "%");
                    if(legacyFullscreenVolumeText != null) legacyFullscreenVolumeText.setText(
                            muted ? L("Muted", "Son coupé", "مكتوم") : vol + "%");
                }
                @Override public void fullscreen(View video, Runnable close) {
                    // A second fullscreen request, or one arriving during shutdown, is refused by
                    // running its close callback at once.
                    if(closing || inFullscreen) { close.run(); return; }
                    legacyFullscreenSurface = video;
                    legacyFullscreenExit = close;
                    // With the surface stored, enterFullscreenManual moves that surface into the
                    // fullscreen host instead of detaching legacyView.
                    enterFullscreenManual();
                }
                @Override public void fullscreenClosed() { if(inFullscreen) leaveFullscreen(); }
            });
            col.addView(legacyView, lp(-1, 0, 1, 0, 0, 0, 0));
        } else {
            // Automatic initialization is off so that initPlayer can pass its own options once the
            // owner configuration allows playback.
            playerView = new YouTubePlayerView(this); playerView.setEnableAutomaticInitialization(false);
            col.addView(playerView, lp(-1, 0, 1, 0, 0, 0, 0));
        }

        // Controls.
        LinearLayout ctrl = new LinearLayout(this); ctrl.setGravity(Gravity.CENTER_VERTICAL);
        playBtn = btn(L("Play", "Lecture", "تشغيل"), this::togglePlay);
        // The external YouTube TV button appears only when both history extras are present.
        if(getIntent().getStringExtra("history_owner") != null
                && getIntent().getBooleanExtra("history_external", false))
            ctrl.addView(btn("YouTube TV", () -> YouTubeHistoryReporter.openExternal(
                    this, currentId, currentTitle, "external")), lp(-2, -2, 0, 0, 0, 6, 0));
        // Under card navigation, UP from the play button goes to the top bar and DOWN goes to the
        // cards. Both press and release are consumed so default focus search never sees them.
        playBtn.setOnKeyListener((v, keyCode, event) -> {
            if(!legacyCardNavigation()) return false;
            if(keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                // UP returns to the first section button of the top bar.
                if(event.getAction() == KeyEvent.ACTION_DOWN)
                    nav.getChildAt(1).requestFocus();
                return true;
            }
            // DOWN is handled only when there are cards to go to; otherwise default focus search
            // applies.
            if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN && !videoCards.isEmpty()) {
                if(event.getAction() == KeyEvent.ACTION_DOWN) focusVideoCard(focusedVideoId);
                return true;
            }
            return false;
        });
        // The legacy engine gets two full-width rows of equal-weight buttons: play, sound and
        // fullscreen, then volume down, a volume label and volume up.
        if(legacyEngine) {
            LinearLayout commands = new LinearLayout(this);
            commands.setGravity(Gravity.CENTER_VERTICAL);
            commands.addView(playBtn, lp(0, -2, 1, 0, 0, 4, 0));
            commands.addView(btn(L("Sound on", "Activer le son", "تشغيل الصوت"), () -> legacyView.soundOn()), lp(0, -2, 1, 0, 0, 4, 0));
            commands.addView(btn(L("Fullscreen", "Plein écran", "ملء الشاشة"),
                    this::enterFullscreenManual), lp(0, -2, 1, 0, 0, 0, 0));
            col.addView(commands, lp(-1, -2, 0, 0, 6, 0, 0));

            LinearLayout volume = new LinearLayout(this);
            volume.setGravity(Gravity.CENTER_VERTICAL);
            volume.addView(btn(L("Volume −", "Son −", "الصوت −"), () -> volume(-10)), lp(0, -2, 1, 0, 0, 4, 0));
            // Shows 100% until the engine's first audio callback reports the real level.
            legacyVolumeText = text("100%", 14, TXT, true);
            legacyVolumeText.setGravity(Gravity.CENTER);
            volume.addView(legacyVolumeText, lp(0, -2, 1, 0, 0, 4, 0));
            volume.addView(btn(L("Volume +", "Son +", "الصوت +"), () -> volume(10)), lp(0, -2, 1, 0, 0, 0, 0));
            col.addView(volume, lp(-1, -2, 0, 0, 4, 0, 0));
        } else
            ctrl.addView(playBtn, lp(-2, -2, 0, 0, 0, 6, 0));
        ctrl.addView(btn("-10s", () -> seekBy(-10)), lp(-2, -2, 0, 0, 0, 6, 0));
        ctrl.addView(btn("+10s", () -> seekBy(10)), lp(-2, -2, 0, 0, 0, 6, 0));
        muteBtn = btn("Mute", this::toggleMute); ctrl.addView(muteBtn, lp(-2, -2, 0, 0, 0, 6, 0));
        if(!legacyEngine) {
            ctrl.addView(btn("Vol -", () -> volume(-10)), lp(-2, -2, 0, 0, 0, 6, 0));
            ctrl.addView(btn("Vol +", () -> volume(10)), lp(-2, -2, 0, 0, 0, 6, 0));
        }
        ctrl.addView(btn("Prev", () -> step(-1)), lp(-2, -2, 0, 0, 0, 6, 0));
        ctrl.addView(btn("Next", () -> step(1)), lp(-2, -2, 0, 0, 0, 6, 0));
        // Weight 1 on the spacer pushes the IFrame fullscreen button to the right end of the row.
        View spacer = new View(this); ctrl.addView(spacer, lp(0, 1, 1, 0, 0, 0, 0));
        if(!legacyEngine)
            ctrl.addView(btn(L("Fullscreen", "Plein écran", "ملء الشاشة"),
                    this::enterFullscreenManual), lp(-2, -2, 0, 0, 0, 0, 0));
        HorizontalScrollWrap ctrlScroll = new HorizontalScrollWrap(this);
        ctrlScroll.addView(ctrl); col.addView(ctrlScroll, lp(-1, -2, 0, 0, 6, 0, 0));

        seek = new SeekBar(this); seek.setFocusable(true);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar b, int p, boolean fromUser) {
                // While dragging, only the time text follows the thumb; nothing is sent to the
                // player yet.
                if(fromUser) timeView.setText(fmt(p) + " / " + fmt(duration)); }
            public void onStartTrackingTouch(SeekBar b) { userSeeking = true; }
            // The seek is committed once, on release, to whichever engine exists. Without an
            // initialized IFrame player nothing is sent.
            public void onStopTrackingTouch(SeekBar b) {
                userSeeking = false;
                if(legacyView != null) legacyView.command("seek", b.getProgress());
                else if(player != null) player.seekTo(b.getProgress());
            }
        });
        col.addView(seek, lp(-1, -2, 0, 0, 2, 0, 0));
        timeView = text("0:00 / 0:00", 12, DIM, false); col.addView(timeView);
        statusView = text("Starting. Official demonstration video " + DEMO_ID + ".", 12,
                Color.parseColor("#F5C26B"), false);
        col.addView(statusView, lp(-1, -2, 0, 0, 2, 0, 0));
        col.addView(btn(L("Retry", "Réessayer", "إعادة المحاولة"), this::retry),
                lp(-2, -2, 0, 0, 4, 0, 0));

        // Right: dynamic panel (playlist / history / saved / search / settings).
        LinearLayout right = new LinearLayout(this); right.setOrientation(LinearLayout.VERTICAL);
        right.setBackground(rect(PANEL, PANEL, 0, 14)); right.setPadding(dp(12), dp(12), dp(12), dp(12));
        panelTitle = text(L("Up Next", "À suivre", "التالي"), 15, DIM, true);
        right.addView(panelTitle);
        ScrollView sv = new ScrollView(this);
        panelList = new LinearLayout(this); panelList.setOrientation(LinearLayout.VERTICAL);
        sv.addView(panelList); right.addView(sv, lp(-1, 0, 1, 0, 6, 0, 0));
        content.addView(right, lp(dp(300), -1, 0, 0, 0, 0, 0));

        // Footer key hint.
        main.addView(text(L("OK: play/pause  |  D-pad: move / seek  |  Back: exit fullscreen, then Prince",
                "OK : lecture/pause  |  Flèches : naviguer / avancer  |  Retour : quitter plein écran puis Prince",
                "موافق: تشغيل/إيقاف  |  الأسهم: تنقل / تقديم  |  رجوع: الخروج من ملء الشاشة ثم Prince"),
                12, DIM, false),
                lp(-1, -2, 0, 0, 6, 0, 0));

        // Focus is requested after setContentView so that the play button starts focused.
        setContentView(root);
        btnFocusFirst();
    }

    void btnFocusFirst() { playBtn.requestFocus(); }

    /**
     * Evaluated on every call because the answer changes when fullscreen starts or ends.
     */
    boolean legacyCardNavigation() {
        return LegacyCardFocusPolicy.enabled(
                legacyEngine, legacyNavigation, inFullscreen);
    }

    /**
     * Builds the list of card ids in display order and lets the policy pick a card for the
     * preferred id. A negative index leaves focus where it is.
     */
    void focusVideoCard(String preferredVideoId) {
        if(!legacyCardNavigation() || closing || isFinishing()) return;
        List<String> identifiers = new ArrayList<>();
        for(View card : videoCards) identifiers.add((String) card.getTag());
        int index = LegacyCardFocusPolicy.restore(identifiers, preferredVideoId);
        if(index >= 0) videoCards.get(index).requestFocus();
    }

    /**
     * Walks up the parents of the focused view. It returns true if any ancestor is the player view
     * or, under the legacy engine, the fullscreen surface; null focus gives false.
     */
    boolean focusInsideVideo(View focused) {
        View video = legacyView != null ? legacyView : playerView;
        while(focused != null) {
            if(focused == video || (legacyEngine && focused == legacyFullscreenSurface))
                return true;
            ViewParent parent = focused.getParent();
            focused = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    /**
     * Depth-first in child order, so the list follows layout order. Video subtrees, hidden and
     * disabled views, and zero-size views are skipped. A focusable leaf or a focusable clickable
     * group (such as a card row) is taken whole without descending into it.
     */
    void collectLegacyControls(View view, List<View> output) {
        if(view == legacyView || view == legacyFullscreenSurface) return;
        if(!view.isShown() || !view.isEnabled()) return;
        if(view.isFocusable() && view.getWidth() > 0 && view.getHeight() > 0
                && (!(view instanceof ViewGroup) || view.isClickable())) {
            output.add(view);
            return;
        }
        if(view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for(int index = 0; index < group.getChildCount(); index++)
                collectLegacyControls(group.getChildAt(index), output);
        }
    }

    /**
     * Returns true when the key is consumed. Controls are collected from the fullscreen host while
     * fullscreen and from main otherwise. If focus is not on a collected control, it jumps to the
     * last remembered control or the first one.
     */
    boolean navigateLegacyControls(int keyCode) {
        List<View> controls = new ArrayList<>();
        collectLegacyControls(inFullscreen ? fullscreenHost : main, controls);
        if(controls.isEmpty()) return true;
        View current = getCurrentFocus();
        int source = controls.indexOf(current);
        if(source < 0) {
            View target = controls.contains(lastLegacyControl) ? lastLegacyControl
                    : controls.get(0);
            target.requestFocus();
            return true;
        }
        // Left and right go to text fields and seek bars themselves: returning false lets normal
        // dispatch move the cursor or the thumb.
        if((current instanceof EditText || current instanceof SeekBar)
                && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                        || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) return false;
        int[][] rectangles = new int[controls.size()][4];
        for(int index = 0; index < controls.size(); index++) {
            View control = controls.get(index);
            int[] location = new int[2];
            control.getLocationOnScreen(location);
            // Screen rectangles as left, top, right, bottom: a 200x60 button at (40, 300) becomes
            // {40, 300, 240, 360}.
            rectangles[index] = new int[] { location[0], location[1],
                    location[0] + control.getWidth(), location[1] + control.getHeight() };
        }
        int next = LegacyFocusGeometry.next(rectangles, source, keyCode);
        // A negative result means no control lies in that direction; focus stays where it is, but
        // the key is still consumed.
        if(next >= 0) {
            View target = controls.get(next);
            target.requestFocus();
            // Keep far-down controls such as fullscreen volume reachable on short screens.
            target.requestRectangleOnScreen(
                    new Rect(0, 0, target.getWidth(), target.getHeight()), false);
            lastLegacyControl = target;
        }
        return true;
    }

    /**
     * Checks run in a fixed order: legacy arrow navigation, legacy media keys, legacy keys while
     * focus is in the video, the Back release guard, the card-navigation guard, and finally
     * default dispatch.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        if(legacyEngine) {
            // The four arrow key codes are consecutive, so this range covers up, down, left and
            // right.
            if(key >= KeyEvent.KEYCODE_DPAD_UP && key <= KeyEvent.KEYCODE_DPAD_RIGHT) {
                if(event.getAction() == KeyEvent.ACTION_DOWN) {
                    // When navigation declines (text field or seek bar left/right), the event
                    // continues down to default dispatch.
                    if(navigateLegacyControls(key)) return true;
                } else if(!(getCurrentFocus() instanceof EditText)
                        && !(getCurrentFocus() instanceof SeekBar)) return true;
            }
            if(key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                    || key == KeyEvent.KEYCODE_MEDIA_PLAY
                    || key == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                // Only the first press acts, and auto-repeats are ignored. All press, repeat and
                // release events of these keys are consumed.
                if(event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    if(key == KeyEvent.KEYCODE_MEDIA_PAUSE) legacyView.command("pause", 0);
                    else if(key == KeyEvent.KEYCODE_MEDIA_PLAY) legacyView.requestPlayback();
                    else togglePlay();
                }
                return true;
            }
            // If focus ended up inside the video, the D-pad and OK keys only bring focus back to
            // the last shown control, or to the play button outside fullscreen.
            if(focusInsideVideo(getCurrentFocus())
                    && (key == KeyEvent.KEYCODE_DPAD_UP
                    || key == KeyEvent.KEYCODE_DPAD_DOWN
                    || key == KeyEvent.KEYCODE_DPAD_LEFT
                    || key == KeyEvent.KEYCODE_DPAD_RIGHT
                    || key == KeyEvent.KEYCODE_DPAD_CENTER
                    || key == KeyEvent.KEYCODE_ENTER)) {
                // Keys are not passed into the video; focus returns to the controls.
                if(event.getAction() == KeyEvent.ACTION_DOWN) {
                    if(lastLegacyControl != null && lastLegacyControl.isShown())
                        lastLegacyControl.requestFocus();
                    else if(!inFullscreen) playBtn.requestFocus();
                }
                return true;
            }
        }
        // The press that set the flag was handled by the card guard below. Swallowing its release
        // keeps onBackPressed from also finishing or leaving.
        if(key == KeyEvent.KEYCODE_BACK && returningFromVideo) {
            // Consume the whole press/release cycle of this Back key.
            if(event.getAction() == KeyEvent.ACTION_UP) returningFromVideo = false;
            return true;
        }
        // Handles stale focus inside the video while the last focused element was a card. This
        // applies only on the press.
        if(legacyCardNavigation() && cardNavigationActive && !videoCards.isEmpty()
                && event.getAction() == KeyEvent.ACTION_DOWN
                && focusInsideVideo(getCurrentFocus())
                && (key == KeyEvent.KEYCODE_DPAD_UP
                || key == KeyEvent.KEYCODE_DPAD_DOWN
                || key == KeyEvent.KEYCODE_DPAD_LEFT
                || key == KeyEvent.KEYCODE_DPAD_RIGHT
                || key == KeyEvent.KEYCODE_DPAD_CENTER
                || key == KeyEvent.KEYCODE_ENTER
                || key == KeyEvent.KEYCODE_BACK)) {
            // Move stale focus inside the video back to the last focused card.
            focusVideoCard(focusedVideoId);
            if(key == KeyEvent.KEYCODE_BACK) {
                returningFromVideo = true;
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * The legacy engine just loads the current video. The IFrame path registers fullscreen
     * handling and initializes the view, and onReady then loads currentId.
     */
    void initPlayer() {
        if(legacyView != null) { loadLegacyVideo(currentId); return; }
        IFramePlayerOptions opts = new IFramePlayerOptions.Builder()
                .origin("https://" + getPackageName())
                .controls(1).fullscreen(1).build();
        playerView.addFullscreenListener(new FullscreenListener() {
            public void onEnterFullscreen(View view, Function0<Unit> exit) {
                // Leaving first puts a manually moved player view back and removes the old host,
                // so two hosts are never stacked.
                if(inFullscreen) leaveFullscreen();
                iframeFullscreenExit = exit; inFullscreen = true;
                main.setVisibility(View.GONE);
                fullscreenHost = new FrameLayout(PlayerActivity.this);
                fullscreenHost.addView(view, new FrameLayout.LayoutParams(-1, -1));
                root.addView(fullscreenHost, new FrameLayout.LayoutParams(-1, -1));
            }
            public void onExitFullscreen() { leaveFullscreen(); }
        });
        playerView.initialize(new AbstractYouTubePlayerListener() {
            public void onReady(YouTubePlayer p) {
                // Loads whatever currentId is now, including an id that play() stored before the
                // player was ready.
                player = p; ready = true; p.loadVideo(currentId, 0);
                setStatus(L("Player ready. Loading video…", "Lecteur prêt. Chargement de la vidéo…", "المشغّل جاهز. جارٍ تحميل الفيديو…"));
            }
            public void onStateChange(YouTubePlayer p, PlayerConstants.PlayerState s) {
                if(closing) return;
                // Captured for the delayed check below.
                final int pass = ++playerStateGeneration;
                playing = s == PlayerConstants.PlayerState.PLAYING;
                if(playing) reportHistory();
                playBtn.setText(playing ? L("Pause", "Pause", "إيقاف مؤقت") : L("Play", "Lecture", "تشغيل"));
                if(s == PlayerConstants.PlayerState.BUFFERING) {
                    setStatus(L("Buffering…", "Chargement…", "جارٍ تحميل الفيديو…"));
                    // Warn only if this buffering state is still the latest after 25 seconds.
                    root.postDelayed(() -> {
                        if(closing || playing || pass != playerStateGeneration) return;
                        setStatus(L(
                                "Video loading is taking too long. Search works independently. Check connection/WebView or try another video; no need to change the search key.",
                                "Chargement vidéo trop long. La recherche est indépendante. Vérifier connexion/WebView ou essayer une autre vidéo ; inutile de changer la clé.",
                                "طال تحميل الفيديو. البحث منفصل عن التشغيل. تحقّق من الاتصال وWebView أو جرّب فيديو آخر؛ لا يلزم تغيير مفتاح البحث."));
                    }, 25000);
                }
                else if(s == PlayerConstants.PlayerState.ENDED) {
                    setStatus("Ended.");
                    // Auto-advance needs at least two entries, so a single video just stops.
                    if(playlist.size() > 1) step(1);
                } else if(playing) setStatus("Playing.");
            }
            public void onCurrentSecond(YouTubePlayer p, float seconds) {
                current = seconds;
                // Progress is truncated to whole seconds to match the bar's integer max.
                if(!userSeeking) { seek.setProgress((int) seconds);
                    timeView.setText(fmt(seconds) + " / " + fmt(duration)); }
            }
            public void onVideoDuration(YouTubePlayer p, float second) {
                duration = second; seek.setMax((int) second);
            }
            public void onError(YouTubePlayer p, PlayerConstants.PlayerError error) {
                String detail;
                // Three known errors get specific advice; any other error gets the generic
                // connection and restriction text.
                switch(error) {
                    case VIDEO_NOT_FOUND:
                        detail = L("Video unavailable or private.",
                                "Vidéo indisponible ou privée.",
                                "الفيديو غير متوفر أو خاص."); break;
                    case VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER:
                        detail = L("This video forbids embedding. Try another.",
                                "Cette vidéo interdit l'intégration. Essayer une autre.",
                                "هذا الفيديو يمنع التضمين. جرّب فيديو آخر."); break;
                    case HTML_5_PLAYER:
                        detail = L("Check Android System WebView, then Retry.",
                                "Vérifier Android System WebView puis Réessayer.",
                                "تحقّق من Android System WebView ثم أعد المحاولة."); break;
                    default:
                        detail = L("Check connection, WebView and video restrictions. An API key does not fix playback errors.",
                                "Vérifier connexion, WebView et restrictions vidéo. La clé API ne corrige pas la lecture.",
                                "تحقّق من الاتصال وWebView وقيود الفيديو. مفتاح API لا يعالج خطأ تشغيل الفيديو.");
                }
                setStatus(L("Playback error: ", "Erreur de lecture : ", "خطأ تشغيل: ") + error + ". " + detail);
            }
        }, false, opts);
    }

    /**
     * Clears the fullscreen state first, but keeps the legacy close callback so that it runs last,
     * after the normal layout is restored. A detached player view is removed from the host and
     * reinserted at its saved index with its saved params. For legacy-surface fullscreen no parent
     * was saved, so only the host is removed.
     */
    void leaveFullscreen() {
        inFullscreen = false;
        Runnable exitLegacy = legacyFullscreenExit;
        legacyFullscreenExit = null;
        legacyFullscreenSurface = null;
        legacyFullscreenVolumeText = null;
        if(normalPlayerParent != null) {
            View playerSurface = legacyView != null ? legacyView : playerView;
            if(playerSurface.getParent() instanceof ViewGroup)
                ((ViewGroup) playerSurface.getParent()).removeView(playerSurface);
            normalPlayerParent.addView(
                    playerSurface, normalPlayerIndex, normalPlayerParams);
            normalPlayerParent = null;
        }
        iframeFullscreenExit = null;
        if(fullscreenHost != null) {
            fullscreenHost.removeAllViews(); root.removeView(fullscreenHost); fullscreenHost = null;
        }
        main.setVisibility(View.VISIBLE); playBtn.requestFocus();
        if(exitLegacy != null) exitLegacy.run();
    }

    void enterFullscreenManual() {
        // An engine marked unavailable only gets a restart hint.
        if(legacyView != null && legacyView.unavailable()) {
            setStatus(L("Restart Player.", "Redémarrez Player.", "أعد فتح Player."));
            return;
        }
        // Under the legacy engine, readiness is not required here.
        if(!ready && legacyView == null) { setStatus("Player not ready."); return; }
        if(inFullscreen) return;
        // The legacy engine is first asked to go fullscreen. Its fullscreen callback then calls
        // this method again with the surface set.
        if(legacyView != null && legacyFullscreenSurface == null) {
            legacyView.requestFullscreen();
            return;
        }
        View video = legacyFullscreenSurface != null ? legacyFullscreenSurface : playerView;
        // Only the IFrame player view is detached from the column, and its slot is remembered for
        // leaveFullscreen.
        if(legacyFullscreenSurface == null) {
            normalPlayerParent = (ViewGroup) video.getParent();
            normalPlayerParams = video.getLayoutParams();
            normalPlayerIndex = normalPlayerParent.indexOfChild(video);
            normalPlayerParent.removeView(video);
        }
        main.setVisibility(View.GONE);
        fullscreenHost = new FrameLayout(this);
        fullscreenHost.addView(video, new FrameLayout.LayoutParams(-1, -1));
        root.addView(fullscreenHost, new FrameLayout.LayoutParams(-1, -1));
        inFullscreen = true;
        // The legacy surface gets an own 62dp control bar at the bottom. The video's bottom margin
        // is set to the same height so the bar does not cover it. The cast works because the video
        // was just added to a FrameLayout.
        if(legacyEngine) {
            // Legacy engine: own control bar below the fullscreen video.
            LinearLayout bar = new LinearLayout(this);
            bar.setGravity(Gravity.CENTER_VERTICAL);
            bar.setPadding(dp(8), dp(4), dp(8), dp(4));
            bar.setBackground(rect(PANEL, PANEL, 0, 10));
            TextView fullscreenToggle = btn(
                    L("Play / Pause", "Lecture / pause", "تشغيل / إيقاف"),
                    this::togglePlay);
            bar.addView(fullscreenToggle, lp(0, -2, 1, 0, 0, 4, 0));
            bar.addView(btn(L("Sound on", "Activer le son", "تشغيل الصوت"),
                    () -> legacyView.soundOn()), lp(0, -2, 1, 0, 0, 4, 0));
            bar.addView(btn("−", () -> volume(-10)), lp(0, -2, .5f, 0, 0, 4, 0));
            bar.addView(btn("+", () -> volume(10)), lp(0, -2, .5f, 0, 0, 4, 0));
            legacyFullscreenVolumeText = text(muted
                    ? L("Muted", "Son coupé", "مكتوم") : vol + "%", 14, TXT, true);
            legacyFullscreenVolumeText.setGravity(Gravity.CENTER);
            bar.addView(legacyFullscreenVolumeText, lp(0, -2, .6f, 0, 0, 4, 0));
            bar.addView(btn(L("Back", "Retour", "رجوع"),
                    this::leaveFullscreen), lp(0, -2, 1, 0, 0, 0, 0));
            FrameLayout.LayoutParams barLp = new FrameLayout.LayoutParams(
                    -1, dp(62), Gravity.BOTTOM);
            fullscreenHost.addView(bar, barLp);
            FrameLayout.LayoutParams videoLp =
                    (FrameLayout.LayoutParams) video.getLayoutParams();
            videoLp.bottomMargin = dp(62);
            video.setLayoutParams(videoLp);
            fullscreenToggle.requestFocus();
        } else video.requestFocus();
    }

    // Plays a video, resolves its metadata and records it in the local history.
    void play(String id, String title) {
        if(!online()) {
            setStatus("No network connection. Connect, then press Retry.");
        }
        currentId = id; currentTitle = title; titleView.setText(title);
        channelView.setText(id.equals(DEMO_ID) ? "Channel: not resolved" : "Channel: resolving via oEmbed...");
        if(!id.equals(DEMO_ID)) resolveOEmbed(id);
        addHistory(id); updateSaveLabel();
        if(legacyView != null) { loadLegacyVideo(id); return; }
        if(ready) { player.loadVideo(id, 0); setStatus("Loading " + id); }
        else setStatus("Player is not ready yet.");
    }

    /**
     * True when the active network reports internet capability; it does not check that the network
     * actually reaches anything.
     */
    boolean online() {
        ConnectivityManager manager =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null
                : manager.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    void retry() {
        if(!online()) { setStatus("Still offline."); return; }
        if(legacyView != null) { loadLegacyVideo(currentId); return; }
        if(ready) { player.loadVideo(currentId, 0); setStatus("Retrying " + currentId); }
        else setStatus("Player never became ready. Restart the preview.");
    }

    /**
     * Clears position, length, the ended flag and readiness so values from the previous video do
     * not carry over, and re-arms auto-advance for the new load.
     */
    void loadLegacyVideo(String id) {
        ready = false; playing = false; legacyEnded = false; duration = 0; current = 0;
        timeView.setText("0:00 / 0:00"); seek.setProgress(0);
        setStatus(L("Loading official YouTube player…", "Chargement du lecteur YouTube officiel…", "جارٍ تحميل مشغّل YouTube الرسمي…"));
        legacyView.loadVideo(id);
    }

    void togglePlay() {
        if(legacyView != null) { legacyView.togglePlayback(); return; }
        if(!ready) return; if(playing) player.pause(); else player.play();
    }

    /**
     * Clamps the target to 0..duration. When the length is unknown (0), a very large upper bound
     * leaves only the lower clamp. With current 5 and delta -10 the target is 0; with duration
     * 120, current 115 and +10 it is 120.
     */
    void seekBy(int delta) {
        if(!ready) return;
        float end = duration > 0 ? duration : 1_000_000_000f;
        float target = Math.max(0, Math.min(end, current + delta));
        if(legacyView != null) legacyView.command("seek", target);
        else player.seekTo(target);
    }

    /**
     * Under the legacy engine, muted is set only by the engine's audio callback; the IFrame path
     * toggles it here.
     */
    boolean muted;
    TextView legacyVolumeText;
    void toggleMute() {
        if(legacyView != null) { legacyView.toggleSound(); return; }
        if(!ready) return; muted = !muted;
        if(muted) player.mute(); else player.unMute();
        muteBtn.setText(muted ? "Unmute" : "Mute");
    }
    /**
     * Legacy volume changes return through the audio callback. The IFrame level is clamped
     * locally: 95 + 10 gives 100.
     */
    void volume(int delta) {
        if(legacyView != null) { legacyView.adjustVolume(delta); return; }
        if(!ready) return; vol = Math.max(0, Math.min(100, vol + delta));
        player.setVolume(vol); setStatus("Player volume " + vol);
    }
    void step(int direction) {
        if(playlist.isEmpty()) return;
        // Wraps both ways. With 3 entries, index 2 and +1 gives (2+1+3)%3 = 0, and index 0 and -1
        // gives (0-1+3)%3 = 2. Adding the size keeps the sum non-negative.
        playlistIndex = (playlistIndex + direction + playlist.size()) % playlist.size();
        String id = playlist.get(playlistIndex);
        play(id, id.equals(DEMO_ID) ? "Official demonstration video" : titleOf(id));
        if(panelMode.equals("playlist")) showPanel("playlist");
    }

    /**
     * Titles cached by oEmbed, the owner config, search results and Save; otherwise "Video " plus
     * the id.
     */
    String titleOf(String id) { return prefs.getString("title_" + id, "Video " + id); }

    // Local history: newest first, dedup, cap 20.
    void addHistory(String id) {
        List<String> h = load("history");
        // Removing first moves an existing id to the front instead of duplicating it: playing b
        // with [a, b, c] gives [b, a, c].
        h.remove(id); h.add(0, id);
        while(h.size() > MAX_ITEMS) h.remove(h.size() - 1);
        store("history", h);
    }

    /**
     * Invalid entries are skipped, and at most 20 valid ones are returned.
     */
    List<String> load(String key) {
        List<String> out = new ArrayList<>();
        for(String s : prefs.getString(key, "").split("\n"))
            if(ID_RE.matcher(s).matches() && out.size() < MAX_ITEMS) out.add(s);
        return out;
    }

    /**
     * An empty list stores an empty string, which load reads back as an empty list.
     */
    void store(String key, List<String> items) {
        prefs.edit().putString(key, String.join("\n", items)).apply();
    }

    // Save = LOCAL saved list on this device (labeled honestly; needs no account).
    void toggleSave() {
        List<String> s = load("saved");
        // New saves go to the front and the oldest is dropped past 20. The title is cached in both
        // branches.
        if(s.contains(currentId)) { s.remove(currentId); setStatus("Removed from local saved list."); }
        else { s.add(0, currentId);
            while(s.size() > MAX_ITEMS) s.remove(s.size() - 1);
            setStatus("Saved locally on this device only (not a YouTube account save)."); }
        prefs.edit().putString("title_" + currentId, currentTitle).apply();
        store("saved", s); updateSaveLabel();
    }

    /**
     * Reads the saved list again on every call, so the label follows Clear saved and other
     * changes.
     */
    void updateSaveLabel() {
        saveBtn.setText(load("saved").contains(currentId)
                ? L("Saved", "Enregistré", "محفوظ")
                : L("Save", "Enregistrer", "حفظ"));
    }

    // Honest handling for features that need YouTube accounts/Data API/auth.
    void unsupported(String message) {
        setStatus(message); panelTitle.setText("Unsupported");
        panelList.removeAllViews(); videoCards.clear(); cardNavigationActive = false; panelMode = "unsupported";
        panelList.addView(text(message, 13, TXT, false));
    }

    /**
     * Removing the rows loses focus, so the method first notes whether a card, or stale video
     * focus during card navigation, held it. Afterwards it restores focus to the previously
     * focused video when that was the case or when the panel switches into a list mode. The
     * default branch serves "settings" and any other mode.
     */
    void showPanel(String mode) {
        boolean remember = legacyCardNavigation();
        boolean cardFocused = remember && (videoCards.contains(getCurrentFocus())
                || cardNavigationActive
                        && focusInsideVideo(getCurrentFocus()));
        String selectedVideo = focusedVideoId;
        boolean sameMode = mode.equals(panelMode);
        panelMode = mode; panelList.removeAllViews(); videoCards.clear();
        cardNavigationActive = false;
        switch(mode) {
            case "playlist": panelTitle.setText(L("Up Next", "À suivre", "التالي"));
                // Playlist cards carry their position so a click sets playlistIndex directly;
                // history and saved cards pass -1.
                for(int i = 0; i < playlist.size(); i++) addItem(playlist.get(i), i); break;
            case "history": panelTitle.setText("History (local)");
                List<String> h = load("history");
                if(h.isEmpty()) panelList.addView(text("Nothing played yet.", 13, DIM, false));
                for(String id : h) addItem(id, -1); break;
            case "saved": panelTitle.setText("Library: saved (local)");
                List<String> s = load("saved");
                if(s.isEmpty()) panelList.addView(text("No saved videos. Use Save on the player page.", 13, DIM, false));
                for(String id : s) addItem(id, -1); break;
            case "search": panelTitle.setText("Open a video link");
                // Search is offered when the owner config allows it or a personal key exists;
                // otherwise only link pasting is suggested.
                panelList.addView(text(searchAvailable || PersonalKeyVault.has(this)
                                ? L("Search YouTube or paste a video link.",
                                "Rechercher YouTube ou coller un lien vidéo.",
                                "ابحث في YouTube أو الصق رابط فيديو.")
                                : L("Paste a video link. For search, add a personal key in Settings or use the owner's panel key.",
                                "Coller un lien vidéo. Pour rechercher : clé personnelle dans Réglages ou clé du panneau.",
                                "الصق رابط فيديو. للبحث: مفتاحك الخاص من الإعدادات أو مفتاح المالك من اللوحة."),
                        12, DIM, false));
                urlInput = new EditText(this); urlInput.setTextColor(TXT);
                urlInput.setHintTextColor(DIM); urlInput.setHint("https://www.youtube.com/watch?v=...");
                urlInput.setInputType(InputType.TYPE_CLASS_TEXT);
                urlInput.setSingleLine(true);
                urlInput.setOnFocusChangeListener((v, f) -> {
                    if(f && legacyCardNavigation()) cardNavigationActive = false;
                });
                panelList.addView(urlInput, lp(-1, -2, 0, 0, 8, 0, 4));
                panelList.addView(btn("Play now", () -> submit(false)), lp(-1, -2, 0, 0, 4, 0, 4));
                panelList.addView(btn("Add to playlist", () -> submit(true)), lp(-1, -2, 0, 0, 4, 0, 4));
                panelList.addView(btn("Search YouTube", () -> searchVideos()), lp(-1, -2, 0, 0, 4, 0, 4));
                urlInput.requestFocus(); break;
            default: panelTitle.setText(L("Settings", "Réglages", "الإعدادات"));
                PlayerKeySettings.render(this);
                panelList.addView(text("Prince YouTube Player — separate playback process.\nLow-memory mode: " + (lowMem ? "on (small device detected)" : "off") + ". One player; lists capped at " + MAX_ITEMS + ". Quality is chosen by YouTube; 1 GB devices require real-device verification.", 12, DIM, false));
                panelList.addView(btn("Clear history", () -> { store("history", new ArrayList<>()); setStatus("History cleared."); }), lp(-1, -2, 0, 0, 8, 0, 4));
                panelList.addView(btn("Clear saved", () -> { store("saved", new ArrayList<>()); updateSaveLabel(); setStatus("Saved list cleared."); }), lp(-1, -2, 0, 0, 4, 0, 4));
                // Reset stores a one-entry playlist with the demonstration video and redraws it.
                panelList.addView(btn("Reset playlist", () -> { playlist.clear(); playlist.add(DEMO_ID); playlistIndex = 0; store("playlist", playlist); showPanel("playlist"); }), lp(-1, -2, 0, 0, 4, 0, 4));
                panelList.addView(btn("Check independent Player update",
                        PlayerActivity.this::checkPlayerUpdate),
                        lp(-1, -2, 0, 0, 4, 0, 4));
                panelList.addView(btn("Return to Prince", this::finish), lp(-1, -2, 0, 0, 4, 0, 4)); break;
        }
        if(legacyCardNavigation() && (cardFocused || (!sameMode && ("playlist".equals(mode)
                || "history".equals(mode) || "saved".equals(mode)))))
            focusVideoCard(selectedVideo);
    }

    /**
     * Builds one focusable card row with a thumbnail and a title of up to three lines. A click
     * sets playlistIndex from the given index, or from the id's playlist position when the index
     * is -1; an id not in the playlist leaves the index unchanged.
     */
    void addItem(final String id, final int index) {
        final String title = id.equals(DEMO_ID) ? "Official demonstration video" : titleOf(id);
        Runnable go = () -> {
            if(index >= 0) playlistIndex = index;
            else if(playlist.contains(id)) playlistIndex = playlist.indexOf(id);
            play(id, title);
        };
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(6), dp(6), dp(6), dp(6));
        row.setFocusable(true); row.setClickable(true);
        StateListDrawable sel = new StateListDrawable();
        sel.addState(new int[]{android.R.attr.state_focused}, rect(Color.parseColor("#D32F2F"), Color.WHITE, 2, 10));
        sel.addState(new int[]{}, rect(CHIP, CHIP, 0, 10));
        row.setBackground(sel);
        row.setOnClickListener(v -> {
            go.run();
            // Focus is put back only if the row is still in the panel.
            if(legacyCardNavigation() && row.getParent() == panelList) row.requestFocus();
        });
        row.setTag(id); videoCards.add(row);
        if(legacyCardNavigation()) {
            // The row takes focus itself and its children never do, so focus always lands on whole
            // cards.
            row.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            row.setOnFocusChangeListener((v, focused) -> {
                if(!focused) return;
                focusedVideoId = id;
                cardNavigationActive = true;
            });
            row.setOnKeyListener((v, keyCode, event) -> {
                if(!legacyCardNavigation()) return false;
                // -1: not handled, -3: URL field, -2: play button, else a card index.
                int action = LegacyCardFocusPolicy.destination(
                        videoCards.indexOf(v), videoCards.size(), keyCode);
                // Handled keys consume both press and release; the move happens on the press.
                if(action == -1) return false;
                if(event.getAction() == KeyEvent.ACTION_DOWN) {
                    if(action == -3) urlInput.requestFocus();
                    else if(action == -2) playBtn.requestFocus();
                    else videoCards.get(action).requestFocus();
                }
                return true;
            });
        }
        ImageView thumb = new ImageView(this);
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP); thumb.setBackgroundColor(BG);
        row.addView(thumb, lp(dp(96), dp(54), 0, 0, 0, 8, 0));
        TextView t = text(title, 12, TXT, true);
        t.setMaxLines(3); t.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(t, lp(0, -2, 1, 0, 0, 0, 0));
        // Loads the thumbnail into the view created above.
        images.load(id, thumb);
        panelList.addView(row, lp(-1, -2, 0, 0, 3, 0, 3));
    }

    void shareCurrent() {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, "https://www.youtube.com/watch?v=" + currentId);
        // Without any app to receive the chooser intent, the failure is reported in the status
        // line.
        try { startActivity(Intent.createChooser(send, L("Share", "Partager", "مشاركة"))); }
        catch(Exception e) { setStatus("No app available to share the link."); }
    }

    /**
     * The id is always put in the playlist first, so "Play now" can take its position from
     * indexOf. Adding only caches the title through oEmbed, while playing also resolves it inside
     * play.
     */
    void submit(boolean add) {
        String id = parseId(urlInput.getText().toString().trim());
        if(id == null) { setStatus("Rejected: only https youtube.com watch/embed/shorts, youtu.be, or an 11-character ID are accepted."); return; }
        enqueue(id);
        if(add) { setStatus("Added " + id + " to playlist."); resolveOEmbed(id); }
        else { playlistIndex = playlist.indexOf(id); play(id, "Video " + id); }
    }

    /**
     * Duplicates are ignored. When the list is full, the oldest entry is dropped, except that
     * index 1 is dropped instead when entry 0 is the current video. Example: 20 entries,
     * playlistIndex 5, entry 0 not current: entry 0 is removed and the index becomes 4, still on
     * the same video.
     */
    void enqueue(String id) {
        if(playlist.contains(id)) return;
        if(playlist.size() >= MAX_ITEMS) {
            if(playlist.get(0).equals(currentId) && playlist.size() > 1) playlist.remove(1);
            else playlist.remove(0);
            if(playlistIndex > 0) playlistIndex--;
        }
        playlist.add(id); store("playlist", playlist);
    }

    static String parseId(String raw) {
        if(raw == null || raw.isEmpty()) return null;
        if(ID_RE.matcher(raw).matches()) return raw;
        try {
            Uri u = Uri.parse(raw);
            if(!"https".equals(u.getScheme()) || u.getHost() == null) return null;
            String host = u.getHost().toLowerCase(Locale.ROOT); String id = null;
            List<String> p = u.getPathSegments();
            if(host.equals("youtu.be")) { if(p.size() >= 1) id = p.get(0); }
            else if(host.equals("youtube.com") || host.equals("www.youtube.com") || host.equals("m.youtube.com")) {
                if(p.size() >= 1 && p.get(0).equals("watch")) id = u.getQueryParameter("v");
                else if(p.size() >= 2 && (p.get(0).equals("embed") || p.get(0).equals("shorts"))) id = p.get(1);
            }
            return id != null && ID_RE.matcher(id).matches() ? id : null;
        } catch(Exception e) { return null; }
    }

    // Real metadata via YouTube oEmbed (no secrets). Only URL Prince derived/validated.
    void resolveOEmbed(final String id) {
        if(closing) return;
        try { oembedExecutor.execute(() -> {
            try {
                String url = "https://www.youtube.com/oembed?format=json&url=" +
                        URLEncoder.encode("https://www.youtube.com/watch?v=" + id, "UTF-8");
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                StringBuilder b = new StringBuilder();
                try {
                    c.setConnectTimeout(8000); c.setReadTimeout(8000);
                    if(c.getResponseCode() != 200) throw new Exception("HTTP " + c.getResponseCode());
                    try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream()))) {
                        // Reading stops once 16,384 characters are collected, so at most the line
                        // that crosses the limit is kept past it.
                        String line; while((line = r.readLine()) != null) { b.append(line); if(b.length() >= 16384) break; }
                    }
                } finally { c.disconnect(); }
                JSONObject j = new JSONObject(b.toString());
                String title = j.getString("title"), author = j.getString("author_name");
                runOnUiThread(() -> {
                    if(closing || isFinishing()) return;
                    prefs.edit().putString("title_" + id, title).apply();
                    if(id.equals(currentId)) {
                        currentTitle = title; titleView.setText(title);
                        channelView.setText("Channel: " + author + " (via oEmbed)");
                    }
                    // Redraws an open list so its cards pick up the cached title.
                    if(!isFinishing()) showPanelIfList();
                });
            } catch(Exception e) {
                runOnUiThread(() -> {
                    if(closing || isFinishing()) return;
                    if(id.equals(currentId)) channelView.setText("Channel: oEmbed failed (" + e.getMessage() + ")");
                    setStatus("Title lookup failed: " + e.getMessage());
                });
            }
        }); } catch(Exception e) { /* shutting down */ }
    }

    void showPanelIfList() { if(panelMode.equals("playlist") || panelMode.equals("history") || panelMode.equals("saved")) showPanel(panelMode); }

    /**
     * If the owner config disables the Player, the activity finishes. A non-empty videos array
     * replaces the playlist with its valid, distinct ids, up to 20. If none are valid, the
     * previous playlist is restored. Any request or parsing failure shows a dialog that finishes
     * the activity.
     */
    void loadOwnerConfiguration() {
        // Fetches the owner's Player configuration off the UI thread.
        metadataExecutor.execute(() -> {
            try {
                JSONObject config = PlayerServices.json(
                        "/api/youtube-player?action=config"
                                + (legacyNavigation ? "&mode=navigator" : ""));
                runOnUiThread(() -> {
                    if(closing || isFinishing()) return;
                    // A missing enabled field counts as disabled.
                    if(!config.optBoolean("enabled", false)) {
                        setStatus("Player disabled by the owner");
                        if(player != null) player.pause();
                        finish();
                        return;
                    }
                    searchAvailable = config.optBoolean("searchAvailable", false);
                    JSONArray videos = config.optJSONArray("videos");
                    if(videos != null && videos.length() > 0) {
                        List<String> previous = new ArrayList<>(playlist);
                        playlist.clear();
                        // Example: three entries where one id is malformed and one repeats the
                        // first give a one-entry playlist.
                        for(int i = 0; i < videos.length() && playlist.size() < MAX_ITEMS; i++) {
                            JSONObject item = videos.optJSONObject(i);
                            String id = item == null ? "" : item.optString("id");
                            if(!ID_RE.matcher(id).matches() || playlist.contains(id)) continue;
                            playlist.add(id);
                            prefs.edit().putString("title_" + id, item.optString("title", id)).apply();
                        }
                        if(!playlist.isEmpty()) {
                            playlistIndex = 0;
                            store("playlist", playlist);
                            showPanel("playlist");
                        } else playlist.addAll(previous);
                    }
                    // In navigation mode a valid requested id from the intent replaces the current
                    // video before the player starts.
                    if(legacyNavigation) {
                        String requested = getIntent().getStringExtra("legacy_video_id");
                        if(requested != null && ID_RE.matcher(requested).matches())
                            currentId = requested;
                    }
                    initPlayer();
                });
            } catch(Exception e) {
                runOnUiThread(() -> {
                    if(closing || isFinishing()) return;
                    new AlertDialog.Builder(PlayerActivity.this)
                            .setMessage(L(
                                    "Player temporarily unavailable. Check the approved panel connection or choose YouTube Navigator in Prince.",
                                    "Player indisponible. Vérifiez la connexion du panneau ou choisissez YouTube Navigator dans Prince.",
                                    "المشغّل غير متاح مؤقتًا. تحقق من اتصال اللوحة أو اختر YouTube Navigator من إعدادات Prince."))
                            .setPositiveButton(android.R.string.ok, (d, w) -> finish())
                            .setOnCancelListener(d -> finish()).show();
                });
            }
        });
    }

    /**
     * Queries must be 1 to 100 characters, and searchBusy allows only one search or key test at a
     * time. The result handler redraws the search panel, which creates a new input field, then
     * appends result cards below its buttons.
     */
    void searchVideos() {
        if(searchBusy || urlInput == null) return;
        final String query = urlInput.getText().toString().trim();
        if(query.isEmpty() || query.length() > 100) { setStatus("Enter a search up to 100 characters"); return; }
        searchBusy = true; setStatus("Searching YouTube…");
        metadataExecutor.execute(() -> {
            try {
                JSONObject result = PlayerServices.search(this, query, legacyNavigation);
                JSONArray videos = result.optJSONArray("videos");
                runOnUiThread(() -> {
                    // The busy flag is cleared before the closing check so that the flag is reset
                    // in every case.
                    searchBusy = false;
                    if(closing || isFinishing()) return;
                    showPanel("search"); panelTitle.setText("YouTube results");
                    if(videos == null || videos.length() == 0) { setStatus("No results"); return; }
                    // At most 20 results become cards, and each is also enqueued, which can push
                    // older entries out of the playlist.
                    for(int i = 0; i < videos.length() && i < MAX_ITEMS; i++) {
                        JSONObject item = videos.optJSONObject(i); if(item == null) continue;
                        String id = item.optString("id"); if(!ID_RE.matcher(id).matches()) continue;
                        String title = item.optString("title", id); prefs.edit().putString("title_" + id, title).apply();
                        // Results join the playlist, dropping the oldest entry when full, so each
                        // card's video can be looked up in the playlist by id.
                        enqueue(id);
                        addItem(id, -1);
                    }
                    if(legacyCardNavigation() && !videoCards.isEmpty()) {
                        InputMethodManager imm =
                                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        // Under card navigation the keyboard is hidden and focus moves to the
                        // result cards, with no preferred id.
                        if(imm != null && urlInput != null) imm.hideSoftInputFromWindow(
                                urlInput.getWindowToken(), 0);
                        focusVideoCard("");
                    }
                    setStatus("Search complete");
                });
            } catch(Exception e) {
                // Exceptions other than the service's own failure type are reported with the
                // generic unavailable code.
                String code = e instanceof PlayerServices.Failure
                        ? ((PlayerServices.Failure) e).code : "PLAYER_SERVICE_UNAVAILABLE";
                runOnUiThread(() -> { searchBusy = false; if(!closing) setStatus(searchError(code)); });
            }
        });
    }

    /** Runs a test search to check the search key; video playback is not tested. */
    void testSearchKey() {
        // Shares searchBusy with searchVideos so the two never overlap. The search result itself
        // is discarded.
        if(searchBusy) return;
        searchBusy = true;
        setStatus(L("Testing search…", "Test de recherche…", "جارٍ فحص البحث…"));
        metadataExecutor.execute(() -> {
            try {
                PlayerServices.search(this, "YouTube", legacyNavigation);
                runOnUiThread(() -> {
                    searchBusy = false;
                    if(!closing) setStatus(L(
                            "Search key works. This does not test video playback.",
                            "La clé de recherche fonctionne. La lecture vidéo reste à vérifier.",
                            "مفتاح البحث يعمل. هذا الفحص لا يؤكد تشغيل الفيديو."));
                });
            } catch(Exception e) {
                String code = e instanceof PlayerServices.Failure
                        ? ((PlayerServices.Failure) e).code : "PLAYER_SERVICE_UNAVAILABLE";
                runOnUiThread(() -> { searchBusy = false; if(!closing) setStatus(searchError(code)); });
            }
        });
    }

    String searchError(String code) {
        // Codes are first passed through PlayerSearchFailure.safe. Anything not listed gets the
        // generic "service unavailable" text.
        switch(PlayerSearchFailure.safe(code)) {
            case "YOUTUBE_API_DISABLED":
                return L("Enable YouTube Data API v3 in Google Cloud.",
                        "Activer YouTube Data API v3 dans Google Cloud.",
                        "فعّل YouTube Data API v3 في Google Cloud.");
            case "PLAYER_NETWORK_UNAVAILABLE":
                return L("Connection failed. Check internet and device clock.",
                        "Connexion échouée. Vérifier internet et l'heure.",
                        "فشل الاتصال. تحقّق من الإنترنت ووقت الجهاز.");
            case "YOUTUBE_SEARCH_REQUIRES_API_KEY_USE_VIDEO_LINK":
                return L("No search key. Add one in Settings or the panel.",
                        "Aucune clé. Ajouter une clé dans Réglages ou le panneau.",
                        "لا يوجد مفتاح بحث. أضفه من الإعدادات أو اللوحة.");
            case "YOUTUBE_QUOTA_EXCEEDED":
            case "YOUTUBE_RATE_LIMITED":
                return L("Google quota/rate limit reached. Try later.",
                        "Quota/limite Google atteint. Réessayer plus tard.",
                        "وصلت إلى حصة أو حد Google. حاول لاحقًا.");
            case "YOUTUBE_SEARCH_QUOTA_GUARD_TRY_LATER":
                return L("Panel search limit reached. Try later.",
                        "Limite de recherche du panneau atteinte. Réessayer plus tard.",
                        "وصل البحث إلى حد اللوحة. حاول لاحقًا.");
            case "YOUTUBE_API_KEY_RESTRICTED":
                return L("Key restrictions block this request. Check Google Cloud restrictions.",
                        "Restrictions de clé bloquantes. Vérifier Google Cloud.",
                        "قيود المفتاح تمنع الطلب. راجع قيود Google Cloud.");
            case "YOUTUBE_PLAYER_DISABLED_BY_OWNER":
                return L("Player disabled by the owner.", "Player désactivé par le propriétaire.", "المالك عطّل Player.");
            case "YOUTUBE_API_KEY_OR_QUOTA_REJECTED":
                return L("Google rejected the key or quota. Check key restrictions and usage.",
                        "Clé/quota refusé par Google. Vérifier restrictions et utilisation.",
                        "Google رفض المفتاح أو الحصة. راجع القيود والاستخدام.");
            case "PLAYER_KEY_STORAGE":
                return L("Cannot read personal key securely. Replace or delete it in Settings.",
                        "Lecture sécurisée impossible. Remplacer ou supprimer dans Réglages.",
                        "تعذّر قراءة المفتاح الخاص بأمان. استبدله أو احذفه من الإعدادات.");
            case "YOUTUBE_API_KEY_INVALID":
                return L("Key invalid or expired. Replace it in Settings.",
                        "Clé invalide ou expirée. Remplacer dans Réglages.",
                        "المفتاح غير صالح أو منتهي. استبدله من الإعدادات.");
            default:
                return L("Search service unavailable. Try again.", "Service de recherche indisponible. Réessayer.", "خدمة البحث غير متاحة. حاول مجددًا.");
        }
    }

    void checkPlayerUpdate() {
        PlayerAddonUpdater.check(this);
    }

    /**
     * Ignored during shutdown and before buildUi has created the status line.
     */
    void setStatus(String text) { if(!closing && statusView != null) statusView.setText(text); }

    boolean closing;
    /**
     * Truncates to whole seconds with no hours field: 125.9 gives "2:05" and 3725 gives "62:05".
     */
    static String fmt(float s) { int t = (int) s; return String.format(Locale.ROOT, "%d:%02d", t / 60, t % 60); }

    /**
     * Back first leaves fullscreen. Then, for a history launch, it pauses once and shows history.
     * Only after that does it finish.
     */
    @Override public void onBackPressed() {
        if(inFullscreen) leaveFullscreenViaView();
        else if(historyLanding) {
            historyLanding = false;
            if(legacyView != null) legacyView.command("pause", 0);
            else if(player != null) player.pause();
            showPanel("history");
        } else finish();
    }

    /**
     * Fullscreen started by the library is handed back to the library's exit function. Manual and
     * legacy fullscreen are torn down directly.
     */
    void leaveFullscreenViaView() {
        if(iframeFullscreenExit != null) iframeFullscreenExit.invoke();
        else leaveFullscreen();
    }

    @Override protected void onResume() {
        super.onResume();
        if(legacyView != null) {
            legacyView.resumeSession();
        }
    }

    /**
     * The legacy engine pauses its session; the IFrame player is simply paused if it exists.
     */
    @Override protected void onPause() {
        super.onPause();
        if(legacyView != null) legacyView.pauseSession();
        else if(player != null) player.pause();
    }

    @Override protected void onDestroy() {
        // closing is set first so pending callbacks and posted UI blocks return early. Legacy
        // fullscreen is left before the engine is disposed, and both executors are interrupted
        // before the views are released.
        closing = true; if(legacyEngine && inFullscreen) leaveFullscreen();
        metadataExecutor.shutdownNow();
        oembedExecutor.shutdownNow(); images.close();
        if(legacyView != null) legacyView.dispose();
        if(playerView != null) playerView.release(); super.onDestroy();
    }

    /**
     * Horizontal scroller without a scroll bar. Fill-viewport stretches short rows to the full
     * width so weighted children such as the spacer still spread out.
     */
    static class HorizontalScrollWrap extends HorizontalScrollView {
        HorizontalScrollWrap(Context context) {
            super(context);
            setHorizontalScrollBarEnabled(false);
            setFillViewport(true);
        }
    }
}

/*
 * Hosts a WebView that only shows YouTube pages and lets a TV remote drive them through native
 * button rows and injected page scripts. onCreate builds the rows, sets up the WebView and
 * restores the video queue. The WebViewClient filters URLs and, when a page finishes, injects a
 * card grid and a focus-ring navigator. D-pad keys go through dispatchKeyEvent to navigate(),
 * which acts on the navigator's string reply. Watch links are sent through openWatch, which fills
 * the queue before loadPlayer opens the embed player. Counters invalidate stale async callbacks
 * for fullscreen and history polling.
 */
package com.selrivel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvibex.youtubeplayer.LegacyRemoteControls;
import com.valvibex.youtubeplayer.LegacyYouTubePolicy;
import com.valvibex.youtubeplayer.YouTubeHistoryReporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class EmbeddedYouTubeActivity extends Activity {
    /**
     * Defines globalThis and queueMicrotask only when they are missing, so injecting it many times
     * is harmless. The microtask shim runs the callback on a resolved promise and rethrows any
     * error inside setTimeout, so the error surfaces as an uncaught error instead of being lost in
     * the promise chain.
     */
    private static final String LEGACY_COMPAT = "(function(){if(typeof window.globalThis==='undefined')"
            + "window.globalThis=window;if(typeof window.queueMicrotask!=='function'&&typeof Promise==='function')"
            + "window.queueMicrotask=function(cb){Promise.resolve().then(cb).catch(function(e){setTimeout("
            + "function(){throw e;},0);});};})()";
    /**
     * Static so it outlives activity recreation within the process. WebView.setDataDirectorySuffix
     * may only be called before the first WebView in the process is created, so only the first
     * onCreate sets the suffix.
     */
    private static boolean dataDirectoryReady;
    private NavStrings strings;
    private FrameLayout root;
    private LinearLayout content;
    private LinearLayout playbackControls;
    private TextView status;
    private WebView web;
    private View fullscreen;
    private WebChromeClient.CustomViewCallback fullscreenCallback;
    private boolean browserFullscreen;
    /**
     * Records the visibility each non-WebView child of content had before browser fullscreen hid
     * it. closeFullscreen restores and clears it. The map is keyed by identity, so each view is
     * matched by reference.
     */
    private final Map<View, Integer> fullscreenChrome =
            new IdentityHashMap<View, Integer>();
    /**
     * Padding of content saved as left, top, right, bottom before fullscreen sets it to zero;
     * closeFullscreen restores it from here.
     */
    private int[] fullscreenPadding;
    /**
     * True from the moment enterFullscreen starts until its script callback or the 1800 ms legacy
     * check runs. It blocks a second entry, and back() treats it as fullscreen so it can cancel
     * the entry.
     */
    private boolean enteringFullscreen;
    private boolean failed;
    private boolean legacyControls;
    /**
     * Each fullscreen attempt takes a new number and closeFullscreen also increments it. A
     * callback whose captured number no longer matches knows it was cancelled or replaced by a
     * later attempt.
     */
    private int fullscreenRequest;
    /**
     * Bumped on every onPageFinished. Each pollHistory chain carries the value it started with and
     * stops once a newer page has finished, so at most one chain stays alive.
     */
    private int historyGeneration;
    /**
     * Last video id sent to YouTubeHistoryReporter.playing. It starts empty so that the first real
     * id always differs from it.
     */
    private String reportedHistoryId = "";
    /**
     * Video id passed in the intent, kept only when valid. The first onPageFinished on an allowed
     * URL consumes it and opens that video.
     */
    private String pendingHistoryId;
    private Button primaryPlay;
    private HorizontalScrollView fullscreenControls;
    /**
     * Posted 8 s after the fullscreen bar appears, and re-posted on each key press while the bar
     * is visible. On a legacy watch page it does nothing, so the bar stays up there. Otherwise it
     * hides the bar and gives focus back to the WebView while still fullscreen.
     */
    private final Runnable hideFullscreenControls = new Runnable() { public void run() {
        if (legacyWatch()) return;
        if (fullscreenControls != null) fullscreenControls.setVisibility(View.GONE);
        if (web != null && isFullscreen()) web.requestFocus();
    } };
    /**
     * Video list behind previous and next, the video dialogs and history titles. It is filled from
     * page scrapes and restored from saved state.
     */
    private final YouTubeVideoQueue queue = new YouTubeVideoQueue();

    /**
     * Polls the page every 2 s while the same page stays loaded and reports a video once, on its
     * first poll that shows it playing. The chain stops when the generation changes, the activity
     * finishes, the WebView is gone or the URL no longer yields a video id.
     */
    private void pollHistory(final int generation) {
        if (web == null || isFinishing() || generation != historyGeneration) return;
        // The id is captured when the script is sent. The callback compares it with the id of the
        // URL at that moment, so a reply from an earlier video is never reported under a new one.
        final String id = YouTubeNavigation.videoId(web.getUrl() == null ? "" : web.getUrl());
        if (id == null) return;
        // The script reports a state object; playing needs a video element that is not paused, not
        // ended and has readyState at least 2. Only the playing field is read below; the other
        // fields are built but not consumed here.
        web.evaluateJavascript("(function(){var v=document.querySelector('video'),"
                + "p=document.getElementById('movie_player'),"
                + "r=p&&p.getPlayerResponse?p.getPlayerResponse():null;"
                + "var e=v&&v.error?'Media error '+v.error.code:'';"
                + "if(r&&r.playabilityStatus&&/^(ERROR|UNPLAYABLE|LOGIN_REQUIRED)$/.test("
                + "r.playabilityStatus.status))e=r.playabilityStatus.reason||r.playabilityStatus.status;"
                + "return JSON.stringify({found:!!v,playing:!!v&&!v.paused&&!v.ended&&"
                + "v.readyState>=2,muted:!!v&&v.muted,volume:v?Math.round(v.volume*100):100,"
                + "ended:!!v&&v.ended,"
                + "time:v&&isFinite(v.currentTime)?v.currentTime:0,"
                + "duration:v&&isFinite(v.duration)?v.duration:0,"
                + "error:e});})()", new android.webkit.ValueCallback<String>() {
            public void onReceiveValue(String json) {
                if (web == null || isFinishing() || generation != historyGeneration) return;
                String current = YouTubeNavigation.videoId(web.getUrl() == null ? "" : web.getUrl());
                if (!id.equals(current)) return;
                try {
                    // evaluateJavascript returns the script's value JSON-encoded. JSON.stringify
                    // output therefore arrives as a quoted JSON string, so it is decoded once to a
                    // String and then parsed again as an object.
                    Object decoded = new JSONTokener(json).nextValue();
                    if (decoded instanceof String) {
                        JSONObject state = new JSONObject((String) decoded);
                        // Example: polls at 0 s and 2 s return playing false, then at 4 s playing
                        // true for id X while reportedHistoryId is empty. X is reported and
                        // stored, and later polls for X are skipped. The title comes from
                        // queue.current() only when it is the same id; otherwise the id is used.
                        if (state.optBoolean("playing") && !id.equals(reportedHistoryId)) {
                            reportedHistoryId = id;
                            YouTubeHistoryReporter.playing(EmbeddedYouTubeActivity.this, id,
                                    queue.current() != null && id.equals(queue.current().id)
                                            ? queue.current().title : id, "navigation");
                        }
                    }
                } catch (JSONException ignored) {
                }
                // Rescheduled even when the reply did not parse or showed nothing playing. Only
                // the early returns above end the chain.
                web.postDelayed(new Runnable() {
                    public void run() {
                        pollHistory(generation);
                    }
                }, 2000L);
            }
        });
    }

    /**
     * True only when legacy controls are on and the current URL yields a video id. Callers use it
     * to send playback through LegacyRemoteControls and to keep remote focus on the native
     * buttons.
     */
    private boolean legacyWatch() {
        if (!legacyControls || web == null) return false;
        String current = web.getUrl() == null ? "" : web.getUrl();
        return YouTubeNavigation.videoId(current) != null;
    }

    /**
     * Snapshots the URL at creation. valid() turns false once the page changes, the activity
     * finishes, the WebView is gone or the page stops being a legacy watch page, so work queued
     * earlier is dropped.
     */
    private LegacyRemoteControls.Guard legacyGuard() {
        final String expectedUrl = web == null ? null : web.getUrl();
        return new LegacyRemoteControls.Guard() {
            public boolean valid() {
                return !isFinishing() && web != null && expectedUrl != null
                        && expectedUrl.equals(web.getUrl()) && legacyWatch();
            }
        };
    }

    /**
     * Picks one of the three strings by strings.index(): 0 returns ar, 1 fr and 2 en. Any other
     * index throws ArrayIndexOutOfBoundsException, and strings must be set first.
     */
    private String tr(String ar, String fr, String en) {
        String[] values = {ar, fr, en};
        return values[strings.index()];
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        strings = new NavStrings(this);
        pendingHistoryId = getIntent().getStringExtra("youtube_video_id");
        // Keeps the intent id only if it is exactly 11 characters drawn from letters, digits,
        // underscore and hyphen; anything else is dropped and no video is opened automatically.
        if (pendingHistoryId != null
                && !pendingHistoryId.matches("[A-Za-z0-9_-]{11}")) pendingHistoryId = null;
        PackageInfo webViewPackage = WebView.getCurrentWebViewPackage();
        // A missing WebView package gives an empty version name to the policy. With legacy
        // controls, the hardware volume keys adjust the music stream while this activity is in
        // front.
        legacyControls = LegacyYouTubePolicy.legacy(webViewPackage == null ? "" : webViewPackage.versionName);
        if (legacyControls) setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Leaves before any view or WebView exists when "navigation" is not allowed. Later code
        // therefore guards against a null root or web, including onDestroy.
        if (!NavControls.allowed(this, "navigation")) {
            finish();
            return;
        }
        NavControls.begin(this);
        // Must run before the WebView is constructed below.
        if (!dataDirectoryReady) {
            WebView.setDataDirectorySuffix("youtube_navigation");
            dataDirectoryReady = true;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Immersive sticky: hides status and navigation bars.
        getWindow().getDecorView().setSystemUiVisibility(5894);

        // root is a frame so that the fullscreen custom view and the fullscreen control bar can be
        // laid over the content column. The column follows strings.rtl() for its layout direction.
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        content = NavUi.column(this);
        content.setPadding(NavUi.dp(this, 10), NavUi.dp(this, 8),
                NavUi.dp(this, 10), NavUi.dp(this, 8));
        content.setLayoutDirection(strings.rtl()
                ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        root.addView(content, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout bar = NavUi.row(this);
        bar.addView(NavUi.text(this, "YouTube Navigator · ORIGINAL", 17));
        // Top bar actions; each row button is built by add() with the same compact size.
        add(bar, tr("رجوع", "Retour", "Back"), new Runnable() {
            public void run() {
                back();
            }
        });
        add(bar, tr("الرئيسية", "Accueil", "Home"), new Runnable() {
            public void run() {
                load("https://m.youtube.com/");
            }
        });
        add(bar, tr("بحث", "Rechercher", "Search"), new Runnable() {
            public void run() {
                search();
            }
        });
        add(bar, tr("قائمة الفيديوهات", "Liste des vidéos", "Video list"), new Runnable() {
            public void run() {
                videos();
            }
        });
        add(bar, tr("المشغّل", "Lecteur", "Engine"), new Runnable() {
            public void run() {
                // Runs after the user picks a player. If the selection is no longer "navigation",
                // the external player is opened and this activity closes.
                NavControls.choose(EmbeddedYouTubeActivity.this, strings, () -> {
                    if (!"navigation".equals(
                            NavControls.selected(EmbeddedYouTubeActivity.this))) {
                        NavControls.openExternal(
                                EmbeddedYouTubeActivity.this, strings);
                        finish();
                    }
                });
            }
        });
        add(bar, tr("رابط فيديو", "Lien vidéo", "Video link"), new Runnable() {
            public void run() {
                videoLink();
            }
        });
        // On a watch page, retry reopens the video through loadPlayer so the queue records it
        // again; elsewhere it simply reloads. It clears failed first so the next finished page can
        // hide the status text.
        add(bar, tr("إعادة المحاولة", "Réessayer", "Retry"), new Runnable() {
            public void run() {
                if (web == null) return;
                failed = false;
                String current = web.getUrl() == null ? "" : web.getUrl();
                String videoId = YouTubeNavigation.videoId(current);
                if (videoId == null) web.reload();
                else loadPlayer(videoId);
            }
        });
        add(bar, tr("ملء الشاشة", "Plein écran", "Fullscreen"), new Runnable() {
            public void run() {
                enterFullscreen();
            }
        });
        // A horizontal scroll container keeps buttons that do not fit on screen reachable with the
        // remote.
        HorizontalScrollView navigationScroll = new HorizontalScrollView(this);
        navigationScroll.setFillViewport(true);
        navigationScroll.addView(bar);
        content.addView(navigationScroll, new LinearLayout.LayoutParams(
                -1, -2));
        LinearLayout playback = NavUi.row(this);
        primaryPlay = NavUi.button(this, tr("▶ تشغيل / إيقاف",
                "▶ Lecture / pause", "▶ Play / pause"), new Runnable() {
            public void run() {
                control("play");
            }
        });
        primaryPlay.setBackground(NavUi.background(this, 0xFFD81B45, false));
        primaryPlay.setTextColor(Color.WHITE);
        // A fresh drawable is built on each focus change: focused gives a 3 dp white border,
        // unfocused a 1 dp lighter red one on the same red fill.
        primaryPlay.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean focused) {
                GradientDrawable drawable =
                        NavUi.background(EmbeddedYouTubeActivity.this, 0xFFD81B45, false);
                drawable.setStroke(NavUi.dp(EmbeddedYouTubeActivity.this, focused ? 3 : 1),
                        focused ? Color.WHITE : 0xFFF07490);
                view.setBackground(drawable);
            }
        });
        // Zero width with weight 1, so this button and the fullscreen button split the row
        // equally.
        playback.addView(primaryPlay, new LinearLayout.LayoutParams(0, -2, 1));
        Button fullscreenButton = NavUi.button(this, tr("⛶ ملء الشاشة",
                "⛶ Plein écran", "⛶ Fullscreen"), new Runnable() {
            public void run() {
                enterFullscreen();
            }
        });
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                enterFullscreen();
            }
        });
        playback.addView(fullscreenButton, new LinearLayout.LayoutParams(0, -2, 1));
        content.addView(playback, new LinearLayout.LayoutParams(-1, -2));
        // This row exists only with legacy controls. Each action re-checks legacyWatch() when
        // clicked, so it does nothing off a watch page. Volume moves in steps of 10 down or up.
        if (legacyControls) {
            LinearLayout legacy = NavUi.row(this);
            legacy.addView(NavUi.button(this,
                    tr("تشغيل الصوت", "Activer le son", "Sound on"), new Runnable() {
                        public void run() {
                            if (legacyWatch()) LegacyRemoteControls.sound(web, legacyGuard());
                        }
                    }), new LinearLayout.LayoutParams(0, -2, 1));
            legacy.addView(NavUi.button(this,
                    tr("الصوت −", "Son −", "Volume −"), new Runnable() {
                        public void run() {
                            if (legacyWatch()) LegacyRemoteControls.volume(web, -10, legacyGuard());
                        }
                    }), new LinearLayout.LayoutParams(0, -2, 1));
            legacy.addView(NavUi.button(this,
                    tr("الصوت +", "Son +", "Volume +"), new Runnable() {
                        public void run() {
                            if (legacyWatch()) LegacyRemoteControls.volume(web, 10, legacyGuard());
                        }
                    }), new LinearLayout.LayoutParams(0, -2, 1));
            legacy.addView(NavUi.button(this,
                    tr("الفيديوهات الجانبية", "Vidéos à côté", "Side videos"),
                    new Runnable() { public void run() { relatedVideos(); } }),
                    new LinearLayout.LayoutParams(0, -2, 1));
            content.addView(legacy, new LinearLayout.LayoutParams(-1, -2));
        }
        playbackControls = NavUi.row(this);
        add(playbackControls, tr("−10 ث", "−10 s", "−10 s"), new Runnable() {
            public void run() {
                control("back");
            }
        });
        add(playbackControls, tr("+10 ث", "+10 s", "+10 s"), new Runnable() {
            public void run() {
                control("forward");
            }
        });
        // stepVideo uses the queue first and falls back to the page's own previous/next command.
        add(playbackControls, tr("الفيديو السابق", "Vidéo précédente", "Previous video"),
                new Runnable() { public void run() { stepVideo(-1); } });
        add(playbackControls, tr("الفيديو التالي", "Vidéo suivante", "Next video"),
                new Runnable() { public void run() { stepVideo(1); } });
        // Shown only when the intent carries a history_owner and history_external is true. The
        // button sends the current video id and the queue's current title, or the id when the
        // queue has no current entry.
        if (getIntent().getStringExtra("history_owner") != null
                && getIntent().getBooleanExtra("history_external", false)) {
            add(playbackControls, "YouTube TV", new Runnable() {
                public void run() {
                    String videoId = web == null ? null
                            : YouTubeNavigation.videoId(web.getUrl() == null ? "" : web.getUrl());
                    if (videoId != null) YouTubeHistoryReporter.openExternal(
                            EmbeddedYouTubeActivity.this, videoId,
                            queue.current() == null ? videoId : queue.current().title,
                            "external");
                }
            });
        }
        // On a legacy watch page the WebView is not focusable, so this button moves focus to the
        // play button instead of the page.
        add(playbackControls, tr("التحكم داخل الفيديو", "Contrôler la vidéo", "Focus video"),
                new Runnable() { public void run() {
                    if (legacyWatch()) { primaryPlay.requestFocus(); return; }
                    if (web != null) web.requestFocus(); } });
        HorizontalScrollView playbackScroll = new HorizontalScrollView(this);
        playbackScroll.setFillViewport(true);
        playbackScroll.addView(playbackControls);
        content.addView(playbackScroll, new LinearLayout.LayoutParams(
                -1, -2));

        // Visible while a page loads and after a failure; onPageFinished hides it on success.
        status = NavUi.text(this,
                tr("YouTube Navigator داخل التطبيق، وليس YouTube Kids. لا يلزم تثبيت تطبيق YouTube.",
                "YouTube Navigator intégré, pas YouTube Kids. Aucune application YouTube requise.",
                "Integrated YouTube Navigator, not YouTube Kids. No installed YouTube app required."), 13);
        content.addView(status);
        setContentView(root);

        // Any RuntimeException during WebView setup ends in showFailure. web may then be null or
        // set up only in part, which is why later methods check it.
        try {
            web = new WebView(this);
            WebView.setWebContentsDebuggingEnabled(false);
            WebSettings settings = web.getSettings();
            // JavaScript and DOM storage are needed for the page and for the injected scripts.
            // Playback without a user gesture lets remote commands start video. The remaining
            // settings keep the page to network content in one window with no file access.
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setMediaPlaybackRequiresUserGesture(false);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            settings.setSafeBrowsingEnabled(true);
            settings.setSupportMultipleWindows(false);
            settings.setJavaScriptCanOpenWindowsAutomatically(false);
            // Third-party cookies are accepted for this WebView only.
            CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);
            web.setFocusable(true);
            web.setFocusableInTouchMode(true);
            // Gaining focus asks the page navigator to show its focus ring, and losing focus hides
            // it. The ring is therefore shown only while D-pad input goes to the page.
            web.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View view, boolean focused) {
                    if (focused) navigate("show");
                    else if (web != null) web.evaluateJavascript(
                            YouTubeRemoteNavigation.call("hide"), null);
                }
            });
            // 16 dp rounded corners. Browser fullscreen turns clipping off, and closeFullscreen
            // rounds the WebView again.
            NavUi.round(web, NavUi.dp(this, 16));
            web.setWebViewClient(new WebViewClient() {
                // Main-frame watch URLs are taken over by openWatch, which returns true and loads
                // the embed player later from its own callback. Subframe requests only go through
                // the allow check in block.
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    if (request.isForMainFrame() && openWatch(request.getUrl().toString())) return true;
                    return block(request.getUrl().toString());
                }

                // The String overload runs openWatch for every URL, since it has no main-frame
                // flag to check.
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (openWatch(url)) return true;
                    return block(url);
                }

                // A disallowed URL is stopped and marked failed. onPageFinished then skips its
                // injections and keeps the status text. The compat script is injected as early as
                // possible on allowed pages.
                public void onPageStarted(WebView view, String url, Bitmap icon) {
                    failed = false;
                    if (!YouTubeNavigation.allowed(url)) {
                        view.stopLoading();
                        failed = true;
                        blockedMessage();
                        return;
                    }
                    status.setVisibility(View.VISIBLE);
                    status.setText(tr("جاري تحميل YouTube داخل التطبيق…",
                            "Chargement YouTube dans l’application…",
                            "Loading YouTube inside the app…"));
                    view.evaluateJavascript(LEGACY_COMPAT, null);
                }

                public void onPageFinished(WebView view, String url) {
                    // Bumped before anything else. Any finished page, watch page or not, therefore
                    // ends the previous page's history poll.
                    int generation = ++historyGeneration;
                    if (YouTubeNavigation.videoId(url) != null) pollHistory(generation);
                    // Consumes the intent video once. It returns before the injections, so the
                    // intermediate page gets no grid; the embed page's own onPageFinished injects
                    // them.
                    if (pendingHistoryId != null && YouTubeNavigation.allowed(url)) {
                        String requestedId = pendingHistoryId;
                        pendingHistoryId = null;
                        loadPlayer(requestedId);
                        return;
                    }
                    // On legacy watch pages the WebView is made unfocusable so D-pad input stays
                    // on the native buttons. The video is set to object-fit contain unless a
                    // consent prompt is present or the video is not inside movie_player.
                    if (legacyControls) {
                        boolean watching = YouTubeNavigation.videoId(url) != null;
                        view.setFocusable(!watching);
                        view.setFocusableInTouchMode(!watching);
                        if (watching) {
                            view.evaluateJavascript("(function(){var v=document.querySelector('video'),"
                                    + "p=document.getElementById('movie_player');if(!v||!p||!p.contains(v)||"
                                    + "document.querySelector('ytm-consent-bump-renderer,form[action*=\"consent\"]'))"
                                    + "return;v.style.objectFit='contain';})()", null);
                            primaryPlay.requestFocus();
                        }
                    }
                    if (!failed && YouTubeNavigation.allowed(url)) status.setVisibility(View.GONE);
                    // The first script marks elements matching CARD that contain a video link or
                    // thumbnail as cards. From each card it climbs up to 4 ancestors to the
                    // nearest one whose children hold exactly one card each, at least two of them.
                    // It marks those children as cells and the ancestor as a three-column grid,
                    // and stops climbing once any child holds more than one card. A
                    // MutationObserver reruns this 100 ms after the last DOM change. The window
                    // flags skip re-injection within the same document.
                    if (!failed && YouTubeNavigation.allowed(url)) {
                        // The second script keeps a fixed focus ring around the current element or
                        // its card. Candidates are visible cards first, then focusables outside
                        // cards whose label does not match SKIP. A candidate must be at least 28
                        // px on each side and not under 44 px on both sides; inputs are exempt.
                        // first() takes the lowest score top*3+left among candidates in view,
                        // cards only when any card is in view. The ring hides while the fullscreen
                        // style element exists.
                        view.evaluateJavascript("(function(){if(window.__princeGrid)return;"
                                + "var CARD='ytm-video-with-context-renderer,ytm-rich-item-renderer,"
                                + "ytm-compact-video-renderer,ytd-video-renderer,ytd-rich-item-renderer,"
                                + "ytd-grid-video-renderer,ytm-lockup-view-model,.ytm-lockup-view-model,"
                                + ".yt-lockup-view-model';var VIDEO='a[href*=\"watch?\"],a[href*=\"/shorts/\"],"
                                + "img[src*=\"/vi/\"],img[src*=\"/vi_webp/\"],.compact-media-item-image,"
                                + ".video-thumbnail-container-compact,.video-thumbnail-container-large';"
                                + "var style=document.createElement('style');style.id='prince-tv-grid-style'"
                                + ";style.textContent='.prince-tv-video-grid{display:grid!important;"
                                + "grid-template-columns:repeat(3,minmax(0,1fr))!important;gap:18px!important;"
                                + "padding:16px 14px 90px!important;box-sizing:border-box!important;"
                                + "align-items:start!important;}.prince-tv-video-grid>*{grid-column:1 / -1;"
                                + "min-width:0;}.prince-tv-video-grid>.prince-tv-video-card,"
                                + ".prince-tv-video-grid>.prince-tv-grid-cell{grid-column:auto!important;"
                                + "width:auto!important;min-width:0!important;margin:0!important;"
                                + "box-sizing:border-box!important;}.prince-tv-video-card{background:#161a22!important;"
                                + "border-radius:18px!important;padding:10px!important;overflow:hidden!important;}"
                                + ".prince-tv-video-card .compact-media-item,.prince-tv-video-card.yt-lockup-view-model"
                                + "{display:flex!important;flex-direction:column!important;align-items:stretch!important;}"
                                + ".prince-tv-video-card .compact-media-item-image,.prince-tv-video-card "
                                + ".media-item-thumbnail-container,.prince-tv-video-card .video-thumbnail-container-compact,"
                                + ".prince-tv-video-card .video-thumbnail-container-large,.prince-tv-video-card "
                                + ".yt-lockup-view-model__content-image{width:100%!important;min-width:0!important;"
                                + "max-width:none!important;max-height:none!important;height:auto!important;"
                                + "margin:0!important;background:#000!important;border-radius:12px!important;"
                                + "overflow:hidden!important;}.prince-tv-video-card img[src*=\"/vi/\"],"
                                + ".prince-tv-video-card img[src*=\"/vi_webp/\"]{width:100%!important;"
                                + "height:auto!important;max-width:100%!important;max-height:none!important;"
                                + "object-fit:contain!important;position:relative!important;}.prince-tv-video-card "
                                + ".compact-media-item-metadata{width:100%!important;min-width:0!important;"
                                + "margin:8px 0 0!important;}.prince-tv-video-card h3,.prince-tv-video-card h4"
                                + "{white-space:normal!important;overflow-wrap:break-word!important;"
                                + "font-size:16px!important;line-height:1.35!important;}"
                                + ".__prince-focus{outline:none!important;}';"
                                + "(document.head||document.documentElement).appendChild(style);"
                                + "function refresh(){var all=document.querySelectorAll(CARD),groups=[];"
                                + "for(var i=0;i<all.length;i++){var e=all[i];"
                                + "if(!e.querySelector(VIDEO)||!e.parentElement)continue;"
                                + "if(e.parentElement.closest('.prince-tv-video-card'))continue;"
                                + "if(!e.classList.contains('prince-tv-video-card'))"
                                + "e.classList.add('prince-tv-video-card');"
                                + "e.setAttribute('tabindex','-1');var p=e.parentElement;"
                                + "for(var depth=0;p&&depth<4&&p!==document.body&&p!==document.documentElement;"
                                + "depth++,p=p.parentElement){var cells=[],many=false;"
                                + "for(var k=0;k<p.children.length;k++){var cell=p.children[k];"
                                + "var count=cell.classList.contains('prince-tv-video-card')?1:"
                                + "cell.querySelectorAll('.prince-tv-video-card').length;"
                                + "if(count>1){many=true;break;}if(count===1)cells.push(cell);}"
                                + "if(!many&&cells.length>=2){for(var k=0;k<cells.length;k++)"
                                + "cells[k].classList.add('prince-tv-grid-cell');"
                                + "if(groups.indexOf(p)<0)groups.push(p);break;}if(many)break;}}"
                                + "for(var j=0;j<groups.length;j++){var p=groups[j],n=0;"
                                + "for(var k=0;k<p.children.length;k++)if(p.children[k].classList."
                                + "contains('prince-tv-grid-cell'))n++;"
                                + "if(n>=2&&!p.classList.contains('prince-tv-video-grid'))"
                                + "p.classList.add('prince-tv-video-grid');}"
                                + "if(window.__princeNav&&window.__princeNav.refresh)"
                                + "window.__princeNav.refresh();}"
                                + "window.__princeGrid={refresh:refresh,cardSelector:'.prince-tv-video-card'};"
                                + "refresh();"
                                + "if(typeof MutationObserver==='function'){var pending=null;"
                                + "new MutationObserver(function(){if(pending!==null)clearTimeout(pending);"
                                + "pending=setTimeout(function(){pending=null;refresh();},100);})"
                                + ".observe(document.documentElement,{childList:true,subtree:true});}})();"
                                + "(function(){if(window.__princeNav)return;"
                                + "var cur=null,shown=false,waitingCards=false;var ring=document.createElement('div');"
                                + "ring.id='prince-tv-focus-ring';ring.setAttribute('aria-hidden','true');"
                                + "ring.style.cssText='display:none;position:fixed;pointer-events:none;"
                                + "box-sizing:border-box;border:6px solid #ff163f;border-radius:18px;"
                                + "box-shadow:0 0 0 2px #fff,inset 0 0 0 2px #fff,0 0 20px rgba(255,22,63,.8);"
                                + "z-index:2147483500;';document.documentElement.appendChild(ring);"
                                + "var SEL='a[href],button,[role=\"button\"],[role=\"tab\"],[role=\"link\"],"
                                + "input,textarea,video,[tabindex]:not([tabindex=\"-1\"])';"
                                + "var SKIP=/(open app|ouvrir l.app|ouvrir dans l.app|\\u0641\\u062a\\u062d \\u0627\\u0644\\u062a\\u0637\\u0628\\u064a\\u0642)/i;"
                                + "function vis(e){var r=e.getBoundingClientRect();var inp=e.tagName==='INPUT'||"
                                + "e.tagName==='TEXTAREA';if(!inp&&(r.width<28||r.height<28||(r.width<44&&r.height<44)))return null;"
                                + "if(e.disabled)return null;var s=getComputedStyle(e);if(s.visibility==='hidden'||"
                                + "s.display==='none'||parseFloat(s.opacity)===0)return null;"
                                + "if(e.closest&&e.closest('[aria-hidden=\"true\"],[hidden]'))return null;return r;}"
                                + "function card(e){return e.closest&&window.__princeGrid?"
                                + "e.closest(window.__princeGrid.cardSelector):null;}"
                                + "function rect(e){var p=card(e);return (p||e).getBoundingClientRect();}"
                                + "function draw(){if(!shown||!valid()||document.getElementById("
                                + "'prince-trial-fullscreen-style')){ring.style.display='none';return;}"
                                + "var r=rect(cur),l=Math.max(4,r.left-3),t=Math.max(4,r.top-3);"
                                + "var right=Math.min(innerWidth-4,r.right+3),bottom=Math.min(innerHeight-4,r.bottom+3);"
                                + "if(right<=l||bottom<=t){ring.style.display='none';return;}"
                                + "ring.style.left=l+'px';ring.style.top=t+'px';ring.style.width=(right-l)+'px';"
                                + "ring.style.height=(bottom-t)+'px';ring.style.display='block';}"
                                + "function list(skipGrid){if(!skipGrid&&window.__princeGrid)"
                                + "window.__princeGrid.refresh();var out=[];"
                                + "var cards=document.querySelectorAll('.prince-tv-video-card');"
                                + "for(var i=0;i<cards.length;i++){var r=vis(cards[i]);if(r)out.push({e:cards[i],r:r});}"
                                + "var all=document.querySelectorAll(SEL);"
                                + "for(var i=0;i<all.length;i++){var e=all[i],r=vis(e);if(!r)continue;"
                                + "var t=(e.getAttribute('aria-label')||e.textContent||'').trim();"
                                + "if(SKIP.test(t))continue;var h=e.tagName==='A'?e.href:'';"
                                + "if(card(e))continue;r=rect(e);out.push({e:e,r:r});}return out;}"
                                + "function ctr(r){return{x:r.left+r.width/2,y:r.top+r.height/2};}"
                                + "function setCur(e){if(cur&&cur.classList)cur.classList.remove('__prince-focus');"
                                + "cur=e;shown=true;e.classList.add('__prince-focus');"
                                + "try{e.focus({preventScroll:true});}catch(x){}"
                                + "var target=card(e)||e;"
                                + "try{target.scrollIntoView({block:'center',inline:'nearest',behavior:'auto'});}"
                                + "catch(x){target.scrollIntoView();}draw();}"
                                + "function first(c){var b=null,bs=Infinity,hasCard=false;"
                                + "for(var i=0;i<c.length;i++)if(card(c[i].e)&&"
                                + "c[i].r.bottom>=0&&c[i].r.top<=innerHeight)hasCard=true;"
                                + "for(var i=0;i<c.length;i++){var r=c[i].r;"
                                + "if(hasCard&&!card(c[i].e))continue;"
                                + "if(r.bottom<0||r.top>innerHeight)continue;"
                                + "var s=r.top*3+r.left;if(s<bs){bs=s;b=c[i];}}return b||c[0];}"
                                + "function valid(){return cur&&document.contains(cur)&&vis(cur);}"
                                + "function move(d){var c=list();waitingCards=false;"
                                + "if(!c.length)return 'empty';"
                                + "if(!valid()){"
                                + "setCur(first(c).e);return 'ok';}var a=rect(cur),ca=ctr(a),best=null,bs=Infinity;"
                                + "if(card(cur)){for(var i=0;i<c.length;i++){var e=c[i].e;"
                                + "if(e===cur||!card(e))continue;"
                                + "var b=c[i].r,cb=ctr(b),s;if(d==='left'||d==='right'){if(Math.abs(b.top-a.top)>20||"
                                + "(d==='right'?cb.x<=ca.x+8:cb.x>=ca.x-8))continue;s=Math.abs(cb.x-ca.x);}"
                                + "else{if(d==='down'?b.top<=a.top+20:b.top>=a.top-20)continue;"
                                + "s=Math.abs(b.top-a.top)+Math.abs(cb.x-ca.x)*3;}if(s<bs){bs=s;best=c[i];}}"
                                + "if(best){setCur(best.e);return 'ok';}if(d==='left'||d==='right')return 'edge';"
                                + "bs=Infinity;}"
                                + "for(var i=0;i<c.length;i++){var e=c[i].e;if(e===cur||cur.contains(e)||"
                                + "e.contains(cur))continue;var b=c[i].r,cb=ctr(b),pr,or,dr;"
                                + "var hg=Math.max(0,Math.max(a.left-b.right,b.left-a.right)),"
                                + "vg=Math.max(0,Math.max(a.top-b.bottom,b.top-a.bottom));"
                                + "if(d==='down'){if(cb.y<=ca.y+8)continue;pr=Math.max(0,b.top-a.bottom);"
                                + "or=hg;dr=Math.abs(cb.x-ca.x);}"
                                + "else if(d==='up'){if(cb.y>=ca.y-8)continue;pr=Math.max(0,a.top-b.bottom);"
                                + "or=hg;dr=Math.abs(cb.x-ca.x);}"
                                + "else if(d==='right'){if(cb.x<=ca.x+8)continue;pr=Math.max(0,b.left-a.right);"
                                + "or=vg;dr=Math.abs(cb.y-ca.y);}"
                                + "else{if(cb.x>=ca.x-8)continue;pr=Math.max(0,a.left-b.right);"
                                + "or=vg;dr=Math.abs(cb.y-ca.y);}var s=pr+or*3+dr*0.05;"
                                + "if(s<bs){bs=s;best=c[i];}}"
                                + "if(best){setCur(best.e);return 'ok';}"
                                + "if(d==='down'){window.scrollBy(0,innerHeight*0.7);return 'scrolled';}"
                                + "if(d==='up'&&window.scrollY>10){window.scrollBy(0,-innerHeight*0.7);return 'scrolled';}"
                                + "return 'edge';}"
                                + "function activate(){if(!valid())return 'none';var e=cur;"
                                + "if(e.tagName==='VIDEO'){if(e.paused)e.play();else e.pause();return 'ok';}"
                                + "if(e.tagName==='INPUT'||e.tagName==='TEXTAREA')return 'search';"
                                + "var p=card(e),"
                                + "l=p?p.querySelector('a[href*=\"watch?\"],a[href*=\"/shorts/\"]')"
                                + ":(e.closest?e.closest('a[href]'):null);"
                                + "if(l&&/\\/watch\\?|\\/shorts\\//.test(l.href))return 'watch:'+l.href;"
                                + "if(p){var target=p.querySelector('[role=\"link\"],.compact-media-item-image,"
                                + ".media-item-thumbnail-container');(target||p).click();return 'ok';}"
                                + "e.click();return 'ok';}"
                                + "function hasCards(c){for(var i=0;i<c.length;i++)if(card(c[i].e))return true;"
                                + "return false;}"
                                + "function reconcile(){if(!shown)return;var c=list(true);"
                                + "if(c.length&&(!valid()||(waitingCards&&hasCards(c)))){"
                                + "waitingCards=false;setCur(first(c).e);}else draw();}"
                                + "function show(){var c=list();shown=true;waitingCards=!hasCards(c);if(!c.length)return 'empty';"
                                + "setCur(valid()?cur:first(c).e);return 'ok';}"
                                + "function hide(){shown=false;ring.style.display='none';return 'ok';}"
                                + "window.__princeNav={move:move,activate:activate,show:show,hide:hide,"
                                + "refresh:reconcile};window.addEventListener('scroll',draw,true);"
                                + "window.addEventListener('resize',draw);})();", null);
                    }
                    // The focus listener fires only when focus changes, so a page loaded while the
                    // WebView already has focus shows the ring here.
                    if (!failed && web != null && web.hasFocus()) navigate("show");
                }

                public void onReceivedError(WebView view, WebResourceRequest request,
                                            WebResourceError error) {
                    // Only main-frame failures show the failure text; failed subresources are
                    // ignored.
                    if (request.isForMainFrame()) showFailure();
                }

                public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                               SslError error) {
                    // Certificate errors always cancel the load and are reported as a failure.
                    handler.cancel();
                    showFailure();
                }
            });
            web.setWebChromeClient(new WebChromeClient() {
                // Injected again on every progress update of an allowed URL; the guards inside the
                // script make repeats harmless.
                public void onProgressChanged(WebView view, int progress) {
                    if (YouTubeNavigation.allowed(view.getUrl() == null ? "" : view.getUrl()))
                        view.evaluateJavascript(LEGACY_COMPAT, null);
                }
                // Only one custom view at a time; a second one is refused by reporting it hidden
                // at once. Browser fullscreen is closed first because both modes share the same
                // restore path. The content column is hidden and the page's view fills root.
                public void onShowCustomView(View view, CustomViewCallback callback) {
                    if (fullscreen != null) { callback.onCustomViewHidden(); return; }
                    if (browserFullscreen) closeFullscreen();
                    fullscreen = view;
                    fullscreenCallback = callback;
                    content.setVisibility(View.GONE);
                    root.addView(view, new FrameLayout.LayoutParams(-1, -1));
                    view.requestFocus();
                    getWindow().getDecorView().setSystemUiVisibility(5894);
                    if (legacyControls) showFullscreenControls();
                }
                // closeFullscreen clears the stored callback before calling it, so this path
                // cannot invoke it twice.
                public void onHideCustomView() { closeFullscreen(); }
                // Every permission request from the page is denied.
                public void onPermissionRequest(PermissionRequest request) { request.deny(); }
            });
            // Zero height with weight 1, so the WebView takes the height left under the button
            // rows and status text.
            content.addView(web, new LinearLayout.LayoutParams(-1, 0, 1));


            // The queue is restored only when both lists exist and have the same size. At most the
            // first 80 pairs are used, and pairs the Video constructor rejects with
            // IllegalArgumentException are skipped.
            if (savedInstanceState != null) {
                ArrayList<String> ids = savedInstanceState.getStringArrayList(
                        "youtube_queue_ids");
                ArrayList<String> titles = savedInstanceState.getStringArrayList(
                        "youtube_queue_titles");
                if (ids != null && titles != null && ids.size() == titles.size()) {
                    ArrayList<YouTubeVideoQueue.Video> restored =
                            new ArrayList<YouTubeVideoQueue.Video>();
                    for (int i = 0; i < ids.size() && i < 80; i++) {
                        try {
                            restored.add(new YouTubeVideoQueue.Video(ids.get(i), titles.get(i)));
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                    queue.replace(restored);
                    // The saved index is -1 when no video was current at save time.
                    queue.select(savedInstanceState.getInt("youtube_queue_current", -1));
                }
            }
            // restoreState returns null when it restored nothing, so both a fresh start and an
            // empty saved state open the home page.
            if (savedInstanceState == null || web.restoreState(savedInstanceState) == null) {
                load("https://m.youtube.com/");
            }
        } catch (RuntimeException error) {
            showFailure();
        }
    }

    /**
     * Row button used across the bars: 13 sp single-line text, at least 85 dp wide, 46 dp tall,
     * with 3 dp side and 2 dp vertical margins.
     */
    private void add(LinearLayout row, String label, Runnable action) {
        Button button = NavUi.button(this, label, action);
        button.setTextSize(13);
        button.setSingleLine(true);
        button.setMinimumWidth(NavUi.dp(this, 85));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                -2, NavUi.dp(this, 46));
        params.setMargins(NavUi.dp(this, 3), NavUi.dp(this, 2),
                NavUi.dp(this, 3), NavUi.dp(this, 2));
        row.addView(button, params);
    }

    /**
     * Ignored when the WebView is missing or the URL is not allowed. Fullscreen is closed first;
     * watch URLs go through openWatch and all others load directly.
     */
    private void load(String url) {
        if (web == null || !YouTubeNavigation.allowed(url)) return;
        closeFullscreen();
        if (!openWatch(url)) web.loadUrl(url);
        web.requestFocus();
    }

    /**
     * Returns false unless the URL yields a video id and its path is exactly "/watch", so other
     * URLs load normally. Otherwise it scrapes the current page's video links into the queue
     * before leaving it. It returns true at once; the embed player loads in the callback.
     */
    private boolean openWatch(final String url) {
        final String videoId = YouTubeNavigation.videoId(url);
        if (videoId == null) return false;
        Uri requested = Uri.parse(url);
        if (!"/watch".equals(requested.getPath())) return false;
        // Collects up to 80 distinct ids from links whose card, or the link itself, is rendered
        // and not inside a hidden element. The title comes from aria-label or the link text, else
        // the surrounding renderer's text, cut to 180 characters. Links with no text are skipped.
        web.evaluateJavascript("(function(){var out=[],seen={},links="
                + "document.querySelectorAll('a[href]');for(var i=0;i<links.length&&out.length<80;i++){"
                + "var a=links[i],m=a.href.match(/[?&]v=([A-Za-z0-9_-]{11})(?:&|$)/);"
                + "var card=a.closest?a.closest('.prince-tv-video-card,ytm-video-with-context-renderer,"
                + "ytm-rich-item-renderer,ytm-compact-video-renderer,.yt-lockup-view-model'):null;"
                + "var visible=card||a;"
                + "if(!m||seen[m[1]]||!visible.getClientRects().length||"
                + "visible.closest('[hidden],[aria-hidden=\"true\"]'))continue;"
                + "var text=(a.getAttribute('aria-label')||a.textContent||'').replace(/\\s+/g,' ').trim();"
                + "if(!text){var p=a.closest?a.closest('ytm-video-with-context-renderer,"
                + "ytm-rich-item-renderer,ytm-compact-video-renderer'):a.parentElement;"
                + "if(p)text=(p.textContent||'').replace(/\\s+/g,' ').trim();}"
                + "if(!text)continue;seen[m[1]]=1;out.push({id:m[1],title:text.substring(0,180)});}"
                + "return JSON.stringify(out);})()",
                new android.webkit.ValueCallback<String>() {
            public void onReceiveValue(String result) {
                if (isFinishing() || web == null) return;
                captureVideos(result);
                // The player loads even when the scrape found nothing, in which case the queue
                // keeps its old contents.
                loadPlayer(videoId);
            }
        });
        return true;
    }

    /**
     * Records the id in the queue, keeping the current title when the current entry is already
     * this id and using the id as title otherwise. The embed URL is loaded with a Referer header
     * built from the package name.
     */
    private void loadPlayer(String videoId) {
        queue.opened(videoId, queue.current() != null && videoId.equals(queue.current().id)
                ? queue.current().title : videoId);
        closeFullscreen();
        web.loadUrl(YouTubeNavigation.embed(videoId),
                Collections.singletonMap("Referer", "https://" + getPackageName() + "/"));
    }

    /**
     * Returns true, which consumes the navigation, for any URL that is not allowed, and tells the
     * user it was blocked.
     */
    private boolean block(String url) {
        if (YouTubeNavigation.allowed(url)) return false;
        blockedMessage();
        return true;
    }

    /**
     * Works only on allowed pages. On a legacy watch page, play goes through LegacyRemoteControls.
     * Otherwise the command script must return exactly the JSON-encoded string ok, or the user is
     * told the control is unavailable. For play, the page's window.__princePlayError flag is
     * checked 600 ms later.
     */
    private void control(String name) {
        if (web == null || !YouTubeNavigation.allowed(
                web.getUrl() == null ? "" : web.getUrl())) return;
        if (legacyWatch() && "play".equals(name)) {
            LegacyRemoteControls.toggle(web, legacyGuard());
            return;
        }
        web.evaluateJavascript(YouTubeWebScripts.command(name),
                new android.webkit.ValueCallback<String>() {
                    public void onReceiveValue(String result) {
                        if (!"\"ok\"".equals(result)) {
                            unavailable();
                        } else if ("play".equals(name)) {
                            root.postDelayed(new Runnable() { public void run() {
                                if (web != null && !isFinishing())
                                    web.evaluateJavascript("window.__princePlayError===true", new android.webkit.ValueCallback<String>() {
                                        public void onReceiveValue(String playError) {
                                            if ("true".equals(playError)) unavailable();
                                        }
                                    });
                            } }, 600L);
                        }
                    }
                });
    }

    private void unavailable() {
        if (!isFinishing()) Toast.makeText(this, tr(
                "هذا التحكم غير متاح الآن. افتح قائمة الفيديوهات.",
                "Commande indisponible. Ouvrez la liste des vidéos.",
                "Control unavailable. Open the video list."),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Decodes the JSON-encoded string, then the array, taking at most 80 entries and skipping any
     * the Video constructor rejects. A malformed item throws JSONException and discards the whole
     * batch, so the queue changes only when at least one video was read.
     */
    private void captureVideos(String json) {
        try {
            Object decoded = new JSONTokener(json).nextValue();
            if (!(decoded instanceof String)) return;
            JSONArray array = new JSONArray((String) decoded);
            ArrayList<YouTubeVideoQueue.Video> videos = new ArrayList<
                    YouTubeVideoQueue.Video>();
            for (int i = 0; i < array.length() && i < 80; i++) {
                JSONObject item = array.getJSONObject(i);
                try {
                    videos.add(new YouTubeVideoQueue.Video(
                            item.getString("id"), item.optString("title")));
                } catch (IllegalArgumentException ignored) {
                }
            }
            if (!videos.isEmpty()) queue.replace(videos);
        } catch (JSONException ignored) {
        }
    }

    /**
     * On a legacy watch page this shows the side videos instead. Otherwise it scrapes the page
     * like openWatch and lists the queue. If the scrape found nothing, the dialog shows the
     * earlier queue, and it reports unavailable only when the queue is empty.
     */
    private void videos() {
        if (web == null) return;
        if (legacyWatch()) { relatedVideos(); return; }
        web.evaluateJavascript("(function(){var out=[],seen={},links="
                + "document.querySelectorAll('a[href]');for(var i=0;i<links.length&&out.length<80;i++){"
                + "var a=links[i],m=a.href.match(/[?&]v=([A-Za-z0-9_-]{11})(?:&|$)/);"
                + "var card=a.closest?a.closest('.prince-tv-video-card,ytm-video-with-context-renderer,"
                + "ytm-rich-item-renderer,ytm-compact-video-renderer,.yt-lockup-view-model'):null;"
                + "var visible=card||a;"
                + "if(!m||seen[m[1]]||!visible.getClientRects().length||"
                + "visible.closest('[hidden],[aria-hidden=\"true\"]'))continue;"
                + "var text=(a.getAttribute('aria-label')||a.textContent||'').replace(/\\s+/g,' ').trim();"
                + "if(!text){var p=a.closest?a.closest('ytm-video-with-context-renderer,"
                + "ytm-rich-item-renderer,ytm-compact-video-renderer'):a.parentElement;"
                + "if(p)text=(p.textContent||'').replace(/\\s+/g,' ').trim();}"
                + "if(!text)continue;seen[m[1]]=1;out.push({id:m[1],title:text.substring(0,180)});}"
                + "return JSON.stringify(out);})()", new android.webkit.ValueCallback<String>() {
            public void onReceiveValue(String result) {
                if (isFinishing() || web == null) return;
                captureVideos(result);
                if (queue.items().isEmpty()) { unavailable(); return; }
                String[] titles = new String[queue.items().size()];
                for (int i = 0; i < titles.length; i++)
                    titles[i] = queue.items().get(i).title;
                final AlertDialog dialog = new AlertDialog.Builder(EmbeddedYouTubeActivity.this)
                        .setTitle(tr("اختر فيديو بالريموت", "Choisir une vidéo", "Choose a video"))
                        .setItems(titles, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int i) {
                                // Loads only when select returns an entry for the clicked
                                // position.
                                YouTubeVideoQueue.Video selected = queue.select(i);
                                if (selected != null) loadPlayer(selected.id);
                            }
                        }).setNegativeButton(strings.text("cancel"), null).create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    public void onShow(DialogInterface shown) { NavUi.dialog(dialog); }
                });
                dialog.show();
            }
        });

    }

    private void relatedVideos() {
        if (!legacyWatch()) return;
        final LegacyRemoteControls.Guard guard = legacyGuard();
        web.evaluateJavascript("(function(){var p=document.getElementById('movie_player'),"
                + "a=document.querySelectorAll('a[href]'),out=[],seen={};"
                + "for(var i=0;i<a.length&&out.length<12;i++){var b=a[i];"
                + "if(p&&p.contains(b))continue;var r=b.getBoundingClientRect(),"
                + "s=window.getComputedStyle(b);"
                + "if(r.width<=0||r.height<=0||r.bottom<=0||r.top>=innerHeight||"
                + "r.right<=0||r.left>=innerWidth||s.display==='none'||"
                + "s.visibility==='hidden'||Number(s.opacity)===0)continue;"
                + "var href=b.href||'',"
                + "m=href.match(/^https:\\/\\/(?:m|www)\\.youtube\\.com\\/watch\\?"
                + "(?:[^#]*&)?v=([A-Za-z0-9_-]{11})(?:[&#]|$)/);"
                + "if(!m||seen[m[1]]||!b.querySelector('img'))continue;"
                + "var title=b.getAttribute('aria-label')||b.getAttribute('title')||"
                + "b.textContent||b.querySelector('img').alt||m[1];"
                + "seen[m[1]]=true;out.push({id:m[1],title:String(title).trim().substring(0,180)});}"
                + "return JSON.stringify(out);})()",
                new android.webkit.ValueCallback<String>() {
            public void onReceiveValue(String result) {
                // The whole reply is dropped if the page changed while the script ran.
                if (!guard.valid()) return;
                try {
                    Object decoded = new JSONTokener(result).nextValue();
                    if (!(decoded instanceof String)) return;
                    JSONArray array = new JSONArray((String) decoded);
                    final ArrayList<YouTubeVideoQueue.Video> videos = new ArrayList<
                            YouTubeVideoQueue.Video>();
                    for (int i = 0; i < array.length() && i < 12; i++) {
                        JSONObject item = array.getJSONObject(i);
                        try {
                            videos.add(new YouTubeVideoQueue.Video(
                                    item.getString("id"), item.optString("title")));
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                    if (videos.isEmpty()) {
                        Toast.makeText(EmbeddedYouTubeActivity.this, tr(
                                "لا توجد بطاقات فيديو جانبية ظاهرة الآن.",
                                "Aucune vidéo à côté visible.",
                                "No side video cards visible."), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    final LinearLayout list = NavUi.column(EmbeddedYouTubeActivity.this);
                    list.setPadding(NavUi.dp(EmbeddedYouTubeActivity.this, 12),
                            NavUi.dp(EmbeddedYouTubeActivity.this, 12),
                            NavUi.dp(EmbeddedYouTubeActivity.this, 12),
                            NavUi.dp(EmbeddedYouTubeActivity.this, 12));
                    ScrollView scroll = new ScrollView(EmbeddedYouTubeActivity.this);
                    scroll.addView(list);
                    final AlertDialog dialog = new AlertDialog.Builder(
                            EmbeddedYouTubeActivity.this)
                            .setTitle(tr("الفيديوهات الجانبية", "Vidéos à côté", "Side videos"))
                            .setView(scroll).setNegativeButton(strings.text("cancel"), null).create();
                    for (final YouTubeVideoQueue.Video video : videos) {
                        Button button = NavUi.button(EmbeddedYouTubeActivity.this,
                                video.title, new Runnable() {
                                    public void run() {
                                        // Re-checked at click time because the dialog can outlive
                                        // the page it was built for.
                                        if (!guard.valid()) { dialog.dismiss(); return; }
                                        // Picking a side video replaces the queue with this list,
                                        // so previous and next then step through the side videos.
                                        queue.replace(videos);
                                        queue.select(videos.indexOf(video));
                                        dialog.dismiss();
                                        loadPlayer(video.id);
                                    }
                                });
                        button.setSingleLine(false);
                        button.setMaxLines(2);
                        button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            public void onFocusChange(View view, boolean focused) {
                                GradientDrawable drawable =
                                        NavUi.background(EmbeddedYouTubeActivity.this,
                                                focused ? 0xFFD81B45 : 0xFF17334E, false);
                                drawable.setStroke(NavUi.dp(EmbeddedYouTubeActivity.this,
                                        focused ? 3 : 1), focused ? Color.WHITE : 0xFF536879);
                                view.setBackground(drawable);
                            }
                        });
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                -1, NavUi.dp(EmbeddedYouTubeActivity.this, 64));
                        params.setMargins(0, NavUi.dp(EmbeddedYouTubeActivity.this, 4),
                                0, NavUi.dp(EmbeddedYouTubeActivity.this, 4));
                        list.addView(button, params);
                    }
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        public void onShow(DialogInterface shown) {
                            NavUi.dialog(dialog);
                            // The first button gets focus so the remote can move through the list
                            // at once; the empty list case returned earlier, so a child always
                            // exists.
                            list.getChildAt(0).requestFocus();
                        }
                    });
                    dialog.show();
                } catch (JSONException error) {
                    Toast.makeText(EmbeddedYouTubeActivity.this, tr(
                            "تعذر قراءة البطاقات. أعد المحاولة.",
                            "Lecture des vidéos impossible. Réessayez.",
                            "Cannot read cards. Retry."), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Uses the queue when step returns a neighbour; when it returns null, the page's own next or
     * previous command is tried.
     */
    private void stepVideo(int direction) {
        YouTubeVideoQueue.Video next = queue.step(direction);
        if (next != null) loadPlayer(next.id);
        else control(direction > 0 ? "next" : "previous");
    }

    /**
     * Does nothing outside fullscreen. The bar is built once per fullscreen session, since
     * closeFullscreen removes it and sets it to null. Each call shows it on top, focuses its first
     * button and restarts the 8 s hide timer.
     */
    private void showFullscreenControls() {
        if (!isFullscreen()) return;
        if (fullscreenControls == null) {
            LinearLayout bar = NavUi.row(this);
            bar.setBackground(NavUi.background(this, 0xEE075894, false));
            NavUi.round(bar, NavUi.dp(this, 18));
            add(bar, tr("رجوع", "Retour", "Back"),
                    new Runnable() { public void run() { closeFullscreen(); } });
            if (legacyControls) {
                add(bar, tr("تشغيل الصوت", "Activer le son", "Sound on"),
                        new Runnable() { public void run() {
                            if (legacyWatch()) LegacyRemoteControls.sound(web, legacyGuard());
                        } });
                add(bar, "−", new Runnable() { public void run() {
                    if (legacyWatch()) LegacyRemoteControls.volume(web, -10, legacyGuard());
                } });
                add(bar, "+", new Runnable() { public void run() {
                    if (legacyWatch()) LegacyRemoteControls.volume(web, 10, legacyGuard());
                } });
                add(bar, tr("الفيديوهات الجانبية", "Vidéos à côté", "Side videos"),
                        new Runnable() { public void run() { relatedVideos(); } });
            }
            add(bar, tr("السابق", "Précédente", "Previous"),
                    new Runnable() { public void run() { stepVideo(-1); } });
            add(bar, tr("−10 ث", "−10 s", "−10 s"),
                    new Runnable() { public void run() { control("back"); } });
            Button play = NavUi.button(this, tr("▶ تشغيل / إيقاف",
                    "▶ Lecture / pause", "▶ Play / pause"),
                    new Runnable() { public void run() { control("play"); } });
            play.setBackground(NavUi.background(this, 0xFFD81B45, false));
            play.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View view, boolean focused) {
                    GradientDrawable drawable =
                            NavUi.background(EmbeddedYouTubeActivity.this, 0xFFD81B45, false);
                    drawable.setStroke(NavUi.dp(EmbeddedYouTubeActivity.this, focused ? 3 : 1),
                            focused ? Color.WHITE : 0xFFF07490);
                    view.setBackground(drawable);
                }
            });
            bar.addView(play);
            add(bar, tr("+10 ث", "+10 s", "+10 s"),
                    new Runnable() { public void run() { control("forward"); } });
            add(bar, tr("التالي", "Suivante", "Next"),
                    new Runnable() { public void run() { stepVideo(1); } });
            add(bar, tr("الفيديوهات", "Vidéos", "Videos"),
                    new Runnable() { public void run() { videos(); } });
            add(bar, tr("إخفاء التحكم", "Masquer", "Hide controls"),
                    new Runnable() { public void run() {
                        // The pending hide is removed so it cannot run a second time after this
                        // manual hide.
                        root.removeCallbacks(hideFullscreenControls);
                        hideFullscreenControls.run();
                    } });
            fullscreenControls = new HorizontalScrollView(this);
            fullscreenControls.setLayoutDirection(strings.rtl()
                    ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
            fullscreenControls.addView(bar);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2,
                    Gravity.BOTTOM);
            params.setMargins(NavUi.dp(this, 12), 0, NavUi.dp(this, 12), NavUi.dp(this, 12));
            root.addView(fullscreenControls, params);
        }
        fullscreenControls.setVisibility(View.VISIBLE);
        fullscreenControls.bringToFront();
        ((LinearLayout) fullscreenControls.getChildAt(0)).getChildAt(0).requestFocus();
        root.removeCallbacks(hideFullscreenControls);
        root.postDelayed(hideFullscreenControls, 8000L);
    }

    private void blockedMessage() {
        Toast.makeText(this,
                tr("هذا الرابط خارج YouTube. لن يُفتح تطبيق أو متصفح خارجي.",
                        "Lien hors YouTube bloqué. Aucune application externe ne sera ouverte.",
                        "Non-YouTube link blocked. No external app will be opened."),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Sets failed so onPageFinished keeps the status text visible until a later page starts.
     */
    private void showFailure() {
        failed = true;
        status.setVisibility(View.VISIBLE);
        status.setText(tr("تعذر فتح YouTube. تحقق من الإنترنت وتوافق Android System WebView. لم نفتح تطبيقًا خارجيًا.",
                "YouTube indisponible. Vérifiez Internet et Android System WebView. Aucun lancement externe.",
                "YouTube could not load. Check Internet and Android System WebView compatibility. No external app launched."));
    }

    private void search() {
        final EditText input = new EditText(this);
        input.setSingleLine(true);
        NavUi.input(input);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(tr("البحث في YouTube", "Recherche YouTube",
                        "YouTube search"))
                .setView(input)
                .setPositiveButton(tr("بحث", "Rechercher", "Search"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Blank or whitespace-only input is ignored. The query itself goes to
                        // YouTubeNavigation.search untrimmed, and load still rejects any URL that
                        // is not allowed.
                        if (!input.getText().toString().trim().isEmpty()) {
                            load(YouTubeNavigation.search(input.getText().toString()));
                        }
                    }
                })
                .setNegativeButton(tr("إلغاء", "Annuler", "Cancel"), null).create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface shown) {
                NavUi.dialog(dialog);
            }
        });
        dialog.show();
    }

    private void videoLink() {
        final EditText input = new EditText(this);
        input.setSingleLine(true);
        NavUi.input(input);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(tr("رابط فيديو YouTube", "Lien vidéo YouTube",
                        "YouTube video URL"))
                .setView(input)
                .setPositiveButton(tr("فتح", "Ouvrir", "Open"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String url = input.getText().toString().trim();
                        // Accepts only text from which a video id can be read; load may still
                        // refuse it when the URL is not allowed.
                        if (YouTubeNavigation.videoId(url) != null) {
                            load(url);
                        } else {
                            Toast.makeText(EmbeddedYouTubeActivity.this,
                                    tr("ضع رابط youtube.com/watch?v=…",
                                            "Utilisez youtube.com/watch?v=…",
                                            "Use youtube.com/watch?v=…"),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton(tr("إلغاء", "Annuler", "Cancel"), null).create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface shown) {
                NavUi.dialog(dialog);
            }
        });
        dialog.show();
    }

    /**
     * Covers both modes: the page's own custom view (fullscreen) and the CSS layout mode
     * (browserFullscreen).
     */
    private boolean isFullscreen() {
        return browserFullscreen || fullscreen != null;
    }

    private void enterFullscreen() {
        // Refuses a second request while one is active or pending, and on pages that are not
        // allowed.
        if (web == null || isFullscreen() || enteringFullscreen) return;
        String url = web.getUrl() == null ? "" : web.getUrl();
        if (!YouTubeNavigation.allowed(url)) return;
        enteringFullscreen = true;
        final int request = ++fullscreenRequest;
        // Legacy mode asks the page to enter its own fullscreen. After 1800 ms, if that request is
        // still current and onShowCustomView never ran, the user is told it failed. The guard goes
        // false once closeFullscreen or a newer request bumps the counter.
        if (legacyControls) {
            LegacyRemoteControls.fullscreen(web, new LegacyRemoteControls.Guard() {
                public boolean valid() {
                    return web != null && !isFinishing() && request == fullscreenRequest;
                }
            });
            root.postDelayed(new Runnable() { public void run() {
                if (request != fullscreenRequest) return;
                enteringFullscreen = false;
                if (!isFullscreen()) {
                    Toast.makeText(EmbeddedYouTubeActivity.this, tr(
                            "لم يقبل YouTube ملء الشاشة. أظهر أزرار الفيديو ثم أعد المحاولة.",
                            "YouTube n'a pas accepté le plein écran. Affichez les commandes vidéo puis réessayez.",
                            "YouTube did not enter fullscreen. Show video controls and retry."),
                            Toast.LENGTH_LONG).show();
                }
            } }, 1800L);
            return;
        }
        // Captured so the reply can be dropped if the page navigated while the script ran.
        final String expectedUrl = web.getUrl();
        // The injected style pins the player to the viewport above other content and fits the
        // video with object-fit contain. It returns 'unavailable' when the page has no video
        // element.
        String script = legacyControls
                ? "(function(){var v=document.querySelector('video');"
                + "if(!v)return 'unavailable';v.style.objectFit='contain';return 'ok';})()"
                : "(function(){var v=document.querySelector('video');"
                + "if(!v)return 'unavailable';var id='prince-trial-fullscreen-style',"
                + "s=document.getElementById(id);if(!s){s=document.createElement('style');"
                + "s.id=id;s.textContent='html,body{margin:0!important;width:100%!important;"
                + "height:100%!important;overflow:hidden!important;background:#000!important;}"
                + "#movie_player,.html5-video-player{position:fixed!important;left:0!important;"
                + "top:0!important;width:100vw!important;height:100vh!important;max-width:none!important;"
                + "max-height:none!important;z-index:2147480000!important;background:#000!important;}"
                + ".html5-video-container{width:100%!important;height:100%!important;}"
                + "video{left:0!important;top:0!important;width:100%!important;height:100%!important;"
                + "max-width:none!important;max-height:none!important;object-fit:contain!important;}';"
                + "(document.head||document.documentElement).appendChild(s);}return 'ok';})()";
        web.evaluateJavascript(script,
                new android.webkit.ValueCallback<String>() {
            public void onReceiveValue(String result) {
                enteringFullscreen = false;
                if (web == null || isFinishing() || isFullscreen()) return;
                // A superseded request still ran the script, so its style element is removed
                // again.
                if (request != fullscreenRequest) {
                    web.evaluateJavascript("(function(){var s=document.getElementById("
                            + "'prince-trial-fullscreen-style');if(s&&s.parentNode)"
                            + "s.parentNode.removeChild(s);return 'ok';})()", null);
                    return;
                }
                if (!Objects.equals(expectedUrl, web.getUrl())) return;
                if (!"\"ok\"".equals(result)) {
                    Toast.makeText(EmbeddedYouTubeActivity.this, tr(
                            "افتح فيديو أولًا ثم اضغط ملء الشاشة.",
                            "Ouvrez une vidéo avant Plein écran.",
                            "Open a video before choosing Fullscreen."),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // Marks CSS fullscreen, hides the focus ring, saves the padding and hides every
                // sibling of the WebView. Padding is zeroed and outline clipping turned off so the
                // page fills the screen edge to edge.
                browserFullscreen = true;
                web.evaluateJavascript(YouTubeRemoteNavigation.call("hide"), null);
                fullscreenPadding = new int[] {
                        content.getPaddingLeft(), content.getPaddingTop(),
                        content.getPaddingRight(), content.getPaddingBottom()
                };
                for (int index = 0; index < content.getChildCount(); index++) {
                    View child = content.getChildAt(index);
                    if (child == web) continue;
                    fullscreenChrome.put(child, child.getVisibility());
                    child.setVisibility(View.GONE);
                }
                content.setPadding(0, 0, 0, 0);
                web.setClipToOutline(false);
                web.requestFocus();
                getWindow().getDecorView().setSystemUiVisibility(5894);
                showFullscreenControls();
            }
        });
    }

    private void closeFullscreen() {
        // Incremented even when not fullscreen, so a pending entry is cancelled by any load, back
        // or close.
        fullscreenRequest++;
        enteringFullscreen = false;
        if (!isFullscreen()) return;
        root.removeCallbacks(hideFullscreenControls);
        if (fullscreen != null) root.removeView(fullscreen);
        if (fullscreenControls != null) {
            root.removeView(fullscreenControls);
            fullscreenControls = null;
        }
        fullscreen = null;
        // Undoes CSS fullscreen by removing the injected style, rounding the WebView again,
        // restoring each hidden sibling's saved visibility and the saved padding.
        if (browserFullscreen) {
            browserFullscreen = false;
            if (web != null) {
                web.evaluateJavascript("(function(){var s=document.getElementById("
                        + "'prince-trial-fullscreen-style');if(s&&s.parentNode)"
                        + "s.parentNode.removeChild(s);return 'ok';})()", null);
                NavUi.round(web, NavUi.dp(this, 16));
            }
            for (Map.Entry<View, Integer> entry : fullscreenChrome.entrySet())
                entry.getKey().setVisibility(entry.getValue());
            fullscreenChrome.clear();
            if (fullscreenPadding != null) {
                content.setPadding(fullscreenPadding[0], fullscreenPadding[1],
                        fullscreenPadding[2], fullscreenPadding[3]);
            }
        }
        content.setVisibility(View.VISIBLE);
        if (web != null) web.requestFocus();
        // The callback is cleared before it is called, so a reentrant onHideCustomView finds
        // nothing left to call.
        if (fullscreenCallback != null) {
            WebChromeClient.CustomViewCallback callback = fullscreenCallback;
            fullscreenCallback = null;
            callback.onCustomViewHidden();
        }
    }

    private void back() {
        // A pending entry counts as fullscreen here, so Back cancels it instead of leaving the
        // page.
        if (isFullscreen() || enteringFullscreen) { closeFullscreen(); return; }
        if (web != null && web.canGoBack()) web.goBack();
        else finish();
    }

    /**
     * Sends a command to the injected navigator, skipped in fullscreen and on pages that are not
     * allowed. A reply of "watch:" plus a URL is loaded through load(), "search" opens the search
     * dialog, and "edge" on up moves focus to the play button above the page.
     */
    private void navigate(final String command) {
        if (web == null || isFullscreen()
                || !YouTubeNavigation.allowed(web.getUrl() == null ? "" : web.getUrl())) return;
        web.evaluateJavascript(YouTubeRemoteNavigation.call(command),
                new android.webkit.ValueCallback<String>() {
                    public void onReceiveValue(String result) {
                        if (isFinishing() || web == null) return;
                        String focusResult = "";
                        try {
                            // The reply is a JSON-encoded string; null or a non-string leaves
                            // focusResult empty and nothing happens.
                            Object decoded = new JSONTokener(result == null ? "" : result).nextValue();
                            if (decoded instanceof String) focusResult = (String) decoded;
                        } catch (JSONException ignored) {
                        }
                        if (focusResult.startsWith("watch:")) {
                            String target = focusResult.substring(6);
                            if (YouTubeNavigation.allowed(target)) load(target);
                        } else if ("search".equals(focusResult)) {
                            search();
                        } else if ("edge".equals(focusResult) && "up".equals(command)
                                && primaryPlay != null) {
                            primaryPlay.requestFocus();
                        }
                    }
                });
    }

    /**
     * Maps D-pad keys to navigator commands; center, enter and numpad enter all mean "activate",
     * and other keys give null.
     */
    private static String direction(int code) {
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP: return "up";
            case KeyEvent.KEYCODE_DPAD_DOWN: return "down";
            case KeyEvent.KEYCODE_DPAD_LEFT: return "left";
            case KeyEvent.KEYCODE_DPAD_RIGHT: return "right";
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER: return "activate";
            default: return null;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        String direction = direction(code);
        // On a legacy watch page with the WebView focused, D-pad keys never reach the page. A key
        // down shows the fullscreen bar or moves focus to the play button, and key up is consumed
        // too.
        if (legacyWatch() && web.hasFocus() && direction != null) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (isFullscreen()) showFullscreenControls();
                else primaryPlay.requestFocus();
            }
            return true;
        }
        // Any key down while the fullscreen bar is visible restarts its 8 s hide timer.
        if (isFullscreen() && fullscreenControls != null
                && fullscreenControls.getVisibility() == View.VISIBLE
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            root.removeCallbacks(hideFullscreenControls);
            root.postDelayed(hideFullscreenControls, 8000L);
        }
        // D-pad keys on the focused page go to the navigator on key down; repeats are passed on
        // for directions but dropped for activate. Both down and up events are consumed.
        if (direction != null && web != null && !isFullscreen() && web.hasFocus()) {
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && (event.getRepeatCount() == 0 || !"activate".equals(direction)))
                navigate(direction);
            return true;
        }
        // Keys other than menu and the three media keys follow normal dispatch, reaching
        // onKeyDown.
        if (code != KeyEvent.KEYCODE_MENU && code != KeyEvent.KEYCODE_MEDIA_NEXT
                && code != KeyEvent.KEYCODE_MEDIA_PREVIOUS
                && code != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
            return super.dispatchKeyEvent(event);
        // Menu and the media keys act once per press here and are consumed whether down or up.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            if (code == KeyEvent.KEYCODE_MENU) {
                if (isFullscreen()) showFullscreenControls();
                else videos();
            } else if (code == KeyEvent.KEYCODE_MEDIA_NEXT) {
                stepVideo(1);
            } else if (code == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                stepVideo(-1);
            } else {
                control("play");
            }
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Menu shows the fullscreen bar in fullscreen, otherwise the video list.
        if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0) {
            if (isFullscreen()) showFullscreenControls();
            else videos();
            return true;
        }
        // In fullscreen with the bar hidden, center or enter brings the bar back.
        if (isFullscreen() && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER)
                && (fullscreenControls == null
                || fullscreenControls.getVisibility() != View.VISIBLE)) {
            showFullscreenControls();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
            stepVideo(1);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
            stepVideo(-1);
            return true;
        }
        if (event.getRepeatCount() == 0
                && keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            control("play");
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            control("forward");
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
            control("back");
            return true;
        }
        // In fullscreen with the bar hidden, right and left seek forward and back through
        // control().
        if (isFullscreen() && (fullscreenControls == null
                || fullscreenControls.getVisibility() != View.VISIBLE)
                && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            control("forward");
            return true;
        }
        if (isFullscreen() && (fullscreenControls == null
                || fullscreenControls.getVisibility() != View.VISIBLE)
                && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            control("back");
            return true;
        }
        // Back closes fullscreen, goes back in history, or finishes the activity, in that order.
        if (keyCode == KeyEvent.KEYCODE_BACK) { back(); return true; }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // ids and titles are saved as parallel lists that onCreate restores together; the current
        // index is -1 when no video is current.
        ArrayList<String> ids = new ArrayList<String>();
        ArrayList<String> titles = new ArrayList<String>();
        for (YouTubeVideoQueue.Video video : queue.items()) {
            ids.add(video.id);
            titles.add(video.title);
        }
        outState.putStringArrayList("youtube_queue_ids", ids);
        outState.putStringArrayList("youtube_queue_titles", titles);
        outState.putInt("youtube_queue_current", queue.items().indexOf(queue.current()));
        if (web != null) web.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        // pauseTimers pauses timers for every WebView in the process, and onResume resumes them.
        if (web != null) { web.onPause(); web.pauseTimers(); }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (web != null) { web.onResume(); web.resumeTimers(); }
    }

    @Override
    protected void onDestroy() {
        // The pending hide is removed first. closeFullscreen then releases any custom view and its
        // callback while the WebView still exists.
        if (root != null) root.removeCallbacks(hideFullscreenControls);
        closeFullscreen();
        if (web != null) {
            // The WebView is detached from the layout before it is stopped and destroyed, and set
            // to null so callbacks that run later see it as gone.
            content.removeView(web);
            web.stopLoading();
            web.destroy();
            web = null;
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }
}

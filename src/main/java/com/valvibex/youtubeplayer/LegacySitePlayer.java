/*
 * Hosts a video page in a WebView, allows navigation only over https to two site hosts, and
 * reports page state to a Listener. A one-second poll evaluates a status script and forwards mute,
 * volume and playback state. An integer generation is bumped on each load, pause and dispose, and
 * tags both polls and control guards so replies from an earlier video or session are ignored. Page
 * and HTTP errors, renderer loss and a 45-second no-media timeout all go through fail, which drops
 * back-to-back repeats of the same reason. dispose is final; afterwards loadVideo only reports
 * RESTART_PLAYER.
 */
package com.valvibex.youtubeplayer;

import android.content.Context;
import android.graphics.Color;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;

final class LegacySitePlayer extends WebView {
    /**
     * The default fullscreen runs close at once, so a listener that does not override it never
     * shows the custom view.
     */
    interface Listener { void state(boolean found, boolean playing, boolean ended, float time, float duration, String error); default void fullscreen(android.view.View view, Runnable close) { close.run(); } default void fullscreenClosed() {} default void audio(boolean muted, int volume) {} void failure(String reason); }

    private final Listener listener;
    /**
     * Last reason sent to failure. It is cleared on each load so the same reason can be reported
     * again for a new video.
     */
    private String lastError = "";
    private boolean disposed;
    private boolean active = true;
    private boolean polling;
    /**
     * True while a status evaluation is outstanding, which keeps at most one in flight. The timer
     * keeps rescheduling regardless.
     */
    private boolean pending;
    private boolean mediaSeen;
    private int generation;
    private final Runnable poll = new Runnable() { @Override public void run() {
        if (disposed || !active || !polling) return; if (!pending) { pending = true; int requested = generation;
            evaluateJavascript("(function(){var v=document.querySelector('video'),p=document.getElementById('movie_player'),r=p&&p.getPlayerResponse?p.getPlayerResponse():null;var e=v&&v.error?'Media error '+v.error.code:'';if(r&&r.playabilityStatus&&/^(ERROR|UNPLAYABLE|LOGIN_REQUIRED)$/.test(r.playabilityStatus.status))e=r.playabilityStatus.reason||r.playabilityStatus.status;return JSON.stringify({found:!!v,playing:!!v&&!v.paused&&!v.ended&&v.readyState>=2,muted:!!v&&v.muted,volume:v?Math.round(v.volume*100):100,ended:!!v&&v.ended,time:v&&isFinite(v.currentTime)?v.currentTime:0,duration:v&&isFinite(v.duration)?v.duration:0,error:e});})()", result -> {
                // Stale replies leave pending set, but every generation bump also clears pending,
                // so polling does not stall.
                if (disposed || !active || requested != generation) return; pending = false;
                // The error is cut to 180 characters. Audio is reported before state, and its
                // volume comes from the system stream rather than the page.
                try { Object value = new org.json.JSONTokener(result).nextValue(); if (!(value instanceof String)) return; org.json.JSONObject object = new org.json.JSONObject((String) value); String error = object.optString("error", ""); listener.audio(object.optBoolean("muted"), LegacyRemoteControls.volumePercent(LegacySitePlayer.this)); listener.state(object.optBoolean("found"), object.optBoolean("playing"), object.optBoolean("ended"), (float) object.optDouble("time", 0), (float) object.optDouble("duration", 0), error.substring(0, Math.min(180, error.length())));
                } catch (Exception ignored) { }
            }); }
        // Rescheduled every second, even when an evaluation is still pending.
        postDelayed(this, 1000);
    } };

    LegacySitePlayer(Context context, Listener listener) {
        // Focus is blocked on the WebView and all its descendants.
        super(context); this.listener = listener; setBackgroundColor(Color.BLACK); setFocusable(false); setFocusableInTouchMode(false); setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        // Media may start without a user gesture, file and content URLs are off, and mixed content
        // is refused.
        android.webkit.WebSettings settings = getSettings(); settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true); settings.setMediaPlaybackRequiresUserGesture(false); settings.setAllowFileAccess(false); settings.setAllowContentAccess(false); settings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW); settings.setSupportMultipleWindows(false); settings.setCacheMode(android.webkit.WebSettings.LOAD_DEFAULT);
        setWebViewClient(new WebViewClient() {
            // Returning true cancels navigation, so any non-https URL or host other than the two
            // listed stays unloaded.
            @Override public boolean shouldOverrideUrlLoading(WebView view, android.webkit.WebResourceRequest request) { android.net.Uri uri = request.getUrl(); return !"https".equals(uri.getScheme()) || (!"www.youtube.com".equals(uri.getHost()) && !"m.youtube.com".equals(uri.getHost())); }
            // The bootstrap scripts are reinjected on page start, finish and every progress
            // change, so they reach each new document.
            @Override public void onPageStarted(WebView view, String url, android.graphics.Bitmap icon) { bootstrap(); }
            @Override public void onPageFinished(WebView view, String url) { bootstrap(); startPolling(); }
            @Override public void onReceivedError(WebView view, android.webkit.WebResourceRequest request, android.webkit.WebResourceError error) { if (request.isForMainFrame()) fail("PAGE_LOAD_" + error.getErrorCode()); }
            @Override public void onReceivedHttpError(WebView view, android.webkit.WebResourceRequest request, android.webkit.WebResourceResponse response) { if (request.isForMainFrame()) fail("HTTP_" + response.getStatusCode()); }
            // Returning true reports the renderer loss as handled; dispose then destroys this
            // view.
            @Override public boolean onRenderProcessGone(WebView view, android.webkit.RenderProcessGoneDetail detail) { fail("RENDERER_STOPPED"); dispose(); return true; }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int progress) { bootstrap(); }
            // A fullscreen request that arrives after disposal is hidden at once.
            @Override public void onShowCustomView(android.view.View view, CustomViewCallback callback) { if (disposed) callback.onCustomViewHidden(); else listener.fullscreen(view, callback::onCustomViewHidden); }
            @Override public void onHideCustomView() { listener.fullscreenClosed(); }
        });
    }

    private void bootstrap() {
        if (disposed) return;
        evaluateJavascript(LegacyYouTubePolicy.bootstrap(), null);
        // object-fit is set only when the video is inside the player and no consent form is shown.
        evaluateJavascript("(function(){var v=document.querySelector('video'),p=document.getElementById('movie_player');if(!v||!p||!p.contains(v)||document.querySelector('ytm-consent-bump-renderer,form[action*=\"consent\"]'))return;v.style.objectFit='contain';})()", null);
    }

    private void fail(String reason) { if (!disposed && !reason.equals(lastError)) { lastError = reason; listener.failure(reason); } }

    void loadVideo(String videoId) {
        if (disposed) { listener.failure("RESTART_PLAYER"); return; } String url = LegacySiteScripts.videoUrl(videoId);
        // The generation is bumped first so that in-flight polls and control guards for the old
        // video go stale. pending is cleared because a stale reply will never clear it.
        generation++; pending = false; lastError = ""; removeCallbacks(poll); polling = false; stopLoading(); loadUrl(url, Collections.singletonMap("Referer", "https://" + getContext().getPackageName() + "/")); startPolling();
        // The timer fires only if mediaFound is not called within 45 s of this same load while the
        // player is still active. mediaSeen is reset before the timer can run.
        int generation = this.generation; postDelayed(() -> { if (!disposed && active && generation == this.generation && !mediaSeen) fail("VIDEO_NOT_READY"); }, 45000); mediaSeen = false;
    }

    void mediaFound() { mediaSeen = true; }
    /**
     * The reply is compared in its JSON-quoted form.
     */
    void command(String action, double value) { if (disposed) return; evaluateJavascript(LegacySiteScripts.command(action, value), result -> { if (!disposed && "\"unavailable\"".equals(result)) fail("VIDEO_NOT_READY"); else if (!disposed && "\"failed\"".equals(result)) fail("VIDEO_COMMAND_FAILED"); }); }
    /**
     * scope pins the current generation, so the guard turns false after a new load, a pause or a
     * dispose.
     */
    void togglePlayback() { int scope = generation; LegacyRemoteControls.toggle(this, () -> !disposed && active && generation == scope); }
    void requestPlayback() { int scope = generation; LegacyRemoteControls.play(this, () -> !disposed && active && generation == scope); }
    void toggleSound() { int scope = generation; LegacyRemoteControls.toggleSound(this, () -> !disposed && active && generation == scope); }
    void soundOn() { int scope = generation; LegacyRemoteControls.sound(this, () -> !disposed && active && generation == scope); }
    void requestFullscreen() { int scope = generation; LegacyRemoteControls.fullscreen(this, () -> !disposed && active && generation == scope); }
    void adjustVolume(int direction) { int scope = generation; LegacyRemoteControls.volume(this, direction, () -> !disposed && active && generation == scope); }
    private void startPolling() { if (!disposed && active && !polling) { polling = true; post(poll); } }
    boolean unavailable() { return disposed; }

    void pauseSession() {
        // The pause command is sent while the session is still active. The generation bump then
        // invalidates outstanding guards and polls.
        if (disposed) return; command("pause", 0); active = false; generation++; pending = false; polling = false; removeCallbacks(poll); onPause();
    }

    void resumeSession() {
        // After a pause, polling is false, so startPolling posts exactly one new poll.
        if (disposed) return; onResume(); active = true; startPolling();
    }

    void dispose() {
        if (disposed) return;
        disposed = true;
        generation++;
        removeCallbacks(poll);
        stopLoading();
        // The view is detached from its parent before destroy.
        if (getParent() instanceof android.view.ViewGroup) ((android.view.ViewGroup) getParent()).removeView(this);
        destroy();
    }
}

/*
 * Plays one live item in a preview frame, with a loading badge and an error panel offering retry.
 * play stores the item, and begin asks the server for a playable source, then builds an ExoPlayer
 * whose buffers come from saved tuning. Every new request, stop, suspend and release bumps a
 * generation counter, so callbacks from an older request are dropped. dispose runs before each new
 * player because only one is held. suspend keeps the item so resume can restart it, while stop
 * forgets it.
 */
package com.selrivel.app;

import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import org.json.JSONObject;

final class LivePreview {
    /**
     * Root view that callers place in their layout; it holds the surface, the badge and the error
     * panel.
     */
    final FrameLayout view;
    private final MainActivity app;
    private final View owner;
    private final PlayerView surface;
    private final TextView status;
    private final LinearLayout error;
    private ExoPlayer player;
    private JSONObject item;
    /**
     * generation identifies the latest request. recovery counts behind-live-window recoveries for
     * the current player.
     */
    private int generation, recovery;
    /**
     * Set while paused or released. It blocks late success callbacks, and resume restarts only
     * when it is set.
     */
    private boolean suspended;

    LivePreview(MainActivity app, View owner) {
        this.app = app; this.owner = owner;
        // In the layout params below, -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
        view = new FrameLayout(app); view.setBackgroundColor(Color.rgb(8,11,17));
        surface = new PlayerView(app); surface.setUseController(false); surface.setFocusable(false);
        view.addView(surface, new FrameLayout.LayoutParams(-1,-1));
        status = TvUi.text(app, "", 18); status.setBackgroundColor(0x99000000);
        view.addView(status, new FrameLayout.LayoutParams(-2,-2,Gravity.END|Gravity.BOTTOM));
        status.setVisibility(View.GONE);
        error = TvUi.column(app); error.setGravity(Gravity.CENTER);
        error.setBackgroundColor(0xCC080C13); error.setVisibility(View.GONE);
        // Added last so that, when shown, the error panel covers both the video and the badge.
        view.addView(error, new FrameLayout.LayoutParams(-1,-1));
    }
    JSONObject current() { return item; }
    /**
     * Clearing suspended lets a fresh play proceed even after suspend.
     */
    void play(JSONObject live) { item = live; suspended = false; begin(); }
    private void begin() {
        if (item == null) return;
        dispose();
        // The request id is captured so the callbacks can tell whether they are still current.
        // Recovery attempts start over for each request.
        int request = ++generation; recovery = 0;
        error.setVisibility(View.GONE);
        status.setText(app.strings.text("loading")); status.setVisibility(View.VISIBLE);
        // The brand's liveFormat, defaulting to m3u8, is sent as ext and later picks the MIME
        // type.
        String format = app.brand.optString("liveFormat", "m3u8");
        app.post(MainActivity.object("action", "play", "kind", "live",
                "id", item.optString("id"), "ext", format), new TvApi.Callback() {
            public void success(Object value) {
                // Ignore responses for a superseded request or a preview no longer on screen.
                if (request != generation || suspended || !app.isCurrent(owner)) return;
                String source;
                try {
                    // An IOException while resolving the source is treated as an empty source and
                    // shown as a playback error.
                    source = PrinceHostPlayback.vlcSource(app.api,
                            PrinceHostPlayback.optSource((JSONObject) value, "src"));
                } catch (java.io.IOException refused) { source = ""; }
                // A player is built only for a non-empty source that the host check accepts.
                if (source.isEmpty() || !PrinceHostPlayback.accept(app.api, Uri.parse(source))) {
                    fail("PLAYBACK");
                    return;
                }
                PlaybackTuning tuning = NativePreferences.tuning(app);
                // Buffer durations come from the saved tuning, and time thresholds take priority
                // over the byte target.
                player = new ExoPlayer.Builder(app).setMediaSourceFactory(
                        new DefaultMediaSourceFactory(app.api.mediaSource())).setLoadControl(
                        new DefaultLoadControl.Builder().setBufferDurationsMs(
                                tuning.minimumMs(),
                                tuning.maximumMs(true),
                                tuning.startMs(true),
                                tuning.rebufferMs())
                                .setTargetBufferBytes(PlaybackStartupPolicy.targetBufferBytes())
                                .setPrioritizeTimeOverSizeThresholds(true).build()).build();
                surface.setPlayer(player);
                player.addListener(new Player.Listener() {
                    public void onPlaybackStateChanged(int state) {
                        // The badge shows only while buffering and is hidden in every other state.
                        if (state == Player.STATE_BUFFERING) { status.setText(
                                app.strings.text("loading")); status.setVisibility(View.VISIBLE); }
                        else status.setVisibility(View.GONE);
                    }
                    public void onPlayerError(PlaybackException thrown) {
                        // Fell behind the live window: jump back to the live edge a few times before failing.
                        if (thrown.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW
                                && recovery++ < 2 && player != null) {
                            // recovery++ < 2 allows two recoveries per player: errors seen with
                            // recovery 0 and 1 seek back, and the third goes to fail.
                            player.seekToDefaultPosition(); player.prepare(); return;
                        }
                        fail("PLAYBACK");
                    }
                });
                MediaItem.Builder media = new MediaItem.Builder().setUri(source);
                // Formats other than m3u8 and ts get no MIME type set here, so the player infers
                // it from the URI.
                if (format.equals("m3u8")) media.setMimeType("application/x-mpegURL");
                else if (format.equals("ts")) media.setMimeType("video/mp2t");
                player.setMediaItem(media.build()); player.prepare(); player.setPlayWhenReady(true);
            }
            public void failure(String message) {
                // Failures for a superseded request or an off-screen owner are dropped; unlike
                // success, this does not check suspended.
                if (request == generation && app.isCurrent(owner)) fail(message);
            }
        });
    }
    /**
     * Releases the player and replaces the panel's contents with the message for key and a retry
     * button that reruns begin with the same item.
     */
    private void fail(String key) {
        dispose(); status.setVisibility(View.GONE); error.removeAllViews();
        error.addView(TvUi.text(app, app.strings.text(key), 20));
        error.addView(TvUi.button(app, app.strings.text("retry"), this::begin));
        error.setVisibility(View.VISIBLE);
    }
    private void dispose() {
        // The player is detached from the surface before it is released.
        if (player != null) { surface.setPlayer(null); player.release(); player = null; }
    }
    /**
     * Bumping generation makes any pending callback ignore its reply. Clearing item turns begin,
     * and so retry, into a no-op.
     */
    void stop() { generation++; item = null; dispose(); status.setVisibility(View.GONE);
        error.setVisibility(View.GONE); }
    /**
     * The item stays set so resume can issue a new request.
     */
    void suspend() { generation++; suspended = true; dispose(); }
    void resume() { if (suspended) { suspended = false; begin(); } }
    /**
     * Same effect as suspend: the player is dropped and the item is kept.
     */
    void release() { generation++; suspended = true; dispose(); }
}

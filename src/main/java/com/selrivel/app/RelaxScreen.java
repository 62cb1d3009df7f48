/*
 * Shows a full-screen relaxation view that either cycles photos on a timer or plays a playlist of
 * videos through ExoPlayer, under a bottom panel of TV buttons. All timers share one main-thread
 * Handler: advance steps to the next photo after each load, or to the next video once one has
 * ended, hideControls hides the panel after 4 s without input, and a per-player timeout lowers
 * video quality after 10 s of buffering. display is the single redraw entry: photo mode releases
 * the player and loads an image, while video mode reuses or builds the player and its playlist.
 * Attach, detach and window focus start and stop playback and timers, and the hdUrl of the last
 * video played is kept in preferences.
 */
package com.selrivel.app;

import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class RelaxScreen {
    final FrameLayout root;
    private final MainActivity app;
    private final JSONArray photos;
    private final JSONArray videos;
    private final ImageView image;
    private final PlayerView videoView;
    private final LinearLayout panel;
    private final TextView caption;
    private final TextView status;
    private final LinearLayout controls;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Moves the active list (videos in video mode, photos otherwise) forward through
     * RelaxRotation.next and redraws; a post that fires after detach or while paused changes
     * nothing.
     */
    private final Runnable advance;
    private final Runnable hideControls = this::hidePanel;
    private final int seconds;
    private int index;
    private int videoIndex;
    /**
     * Quality level the player's current playlist was built for; -1 means no playlist is prepared,
     * which forces configurePlaylist to rebuild.
     */
    private int preparedQuality = -1;
    private boolean videoMode;
    private boolean autoVideos;
    private boolean uhd;
    // 0=HD, 1=FHD, 2=4K; starts at FHD.
    private int videoQuality = 1;
    private boolean paused;
    private boolean attached;
    private ExoPlayer player;
    /**
     * Buffering-timeout runnable of the newest player, kept so releaseVideo can cancel it.
     */
    private Runnable videoTimeout;
    /**
     * Button that held focus when the panel was hidden; it is only reused while it is still a
     * child of controls, because buttons() replaces every child.
     */
    private View lastControl;
    /**
     * Key code whose press the panel logic consumed, or -1 for none.
     */
    private int consumedKey = -1;

    RelaxScreen(MainActivity app, JSONObject config) {
        this.app = app;
        photos = config.optJSONArray("photos");
        // An absent "videos" key falls back to the built-in list, so videos is never null.
        videos = config.optJSONArray("videos") == null ? RelaxVideos.defaults() : config.optJSONArray("videos");
        autoVideos = config.optBoolean("autoVideos", true);
        // Compares against hdUrl, the same key videoCaption and displayVideo write, so the match
        // holds whatever quality played last.
        String lastVideo = NativePreferences.store(app).getString("relax_last_video", "");
        for (int video = 0; video < videos.length(); video++) {
            if (lastVideo.equals(videos.optJSONObject(video).optString("hdUrl"))) {
                // Resume with the item after the one played last.
                videoIndex = RelaxRotation.next(video, videos.length());
                break;
            }
        }
        advance = () -> {
            if (!attached || paused) return;
            if (videoMode) videoIndex = RelaxRotation.next(videoIndex, videos.length());
            else index = RelaxRotation.next(index, photos.length());
            display();
        };
        // Clamped to 5..300 seconds: a configured 2 becomes 5, 600 becomes 300, and a missing
        // value gives 20.
        seconds = Math.max(5, Math.min(300, config.optInt("seconds", 20)));
        // Only the exact string "4k" selects 4K photos; any other value, including a missing one,
        // gives FHD.
        uhd = config.optString("quality", "fhd").equals("4k");

        // The root overrides dispatch so it sees every key and touch before its children do.
        root = new FrameLayout(app) {
            @Override public boolean dispatchKeyEvent(KeyEvent event) {
                // D-pad and Back are handled on the root so they drive the panel.
                if (controlKey(event)) return true;
                return super.dispatchKeyEvent(event);
            }
            @Override public boolean dispatchTouchEvent(MotionEvent event) {
                // Any touch restarts the panel's hide countdown, so it stays up while the user is
                // tapping buttons.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) armPanelTimeout();
                return super.dispatchTouchEvent(event);
            }
            @Override
            public void onWindowFocusChanged(boolean hasFocus) {
                super.onWindowFocusChanged(hasFocus);
                // Play only while the window has focus; stop timers otherwise.
                if (player != null) player.setPlayWhenReady(hasFocus && !paused);
                if (hasFocus) { schedule(); armPanelTimeout(); }
                else { handler.removeCallbacks(advance); handler.removeCallbacks(hideControls); }
            }
        };
        root.setBackgroundColor(0xFF071321);
        root.setKeepScreenOn(true);
        root.setFocusableInTouchMode(true);
        root.setOnClickListener(view -> togglePanel());
        // strings.index() 0 is the Arabic slot (see tr), so only that language lays the view out
        // right to left.
        root.setLayoutDirection(app.strings.index() == 0 ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);

        image = new ImageView(app);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(image, new FrameLayout.LayoutParams(-1, -1));
        videoView = new PlayerView(app);
        videoView.setUseController(false);
        videoView.setKeepContentOnPlayerReset(true);
        videoView.setShutterBackgroundColor(0);
        videoView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        videoView.setVisibility(View.GONE);
        root.addView(videoView, new FrameLayout.LayoutParams(-1, -1));

        panel = TvUi.column(app);
        panel.setPadding(dp(18), dp(12), dp(18), dp(12));
        GradientDrawable panelBackground = new GradientDrawable();
        panelBackground.setColor(0xCC071C41);
        panelBackground.setCornerRadius(dp(18));
        panel.setBackground(panelBackground);
        TvUi.round(panel, dp(18));
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        panelParams.setMargins(dp(18), dp(18), dp(18), dp(18));
        root.addView(panel, panelParams);

        caption = TvUi.text(app, "RELEX", 20);
        panel.addView(caption);
        status = TvUi.text(app, "", 13);
        panel.addView(status);
        controls = TvUi.row(app);
        panel.addView(controls);
        buttons();

        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {
                attached = true;
                if (player != null) player.setPlayWhenReady(root.hasWindowFocus() && !paused);
                schedule(); armPanelTimeout();
            }
            @Override public void onViewDetachedFromWindow(View view) {
                // Null removes every pending callback on the handler, stopping advance,
                // hideControls and the video timeout at once.
                attached = false; handler.removeCallbacksAndMessages(null);
                image.setTag("relax-closed");
                releaseVideo();
            }
        });
        // Loads the first photo straight away; schedule does not post anything until the view is
        // attached and focused.
        display();
    }
    /**
     * Picks one of the three translations by the app's language index: 0 Arabic, 1 French, 2
     * English.
     */
    private String tr(String ar, String fr, String en) { return new String[]{ar, fr, en}[app.strings.index()]; }

    private int dp(int value) { return TvUi.dp(app, value); }

    private void togglePanel() {
        if (panel.getVisibility() == View.VISIBLE) hidePanel();
        else showPanel();
    }

    /**
     * Always cancels first, so repeated input pushes the 4 s deadline back and never stacks extra
     * hide posts.
     */
    private void armPanelTimeout() {
        handler.removeCallbacks(hideControls);
        if (attached && panel.getVisibility() == View.VISIBLE) {
            // Hide the panel after a period without input.
            handler.postDelayed(hideControls, 4000);
        }
    }

    private void hidePanel() {
        if (panel.getVisibility() != View.VISIBLE) return;
        // Remember focus so showing the panel again restores it.
        lastControl = panel.findFocus();
        // Cancelling here stops a pending hide from firing after a manual hide.
        handler.removeCallbacks(hideControls);
        panel.setVisibility(View.GONE);
        // Pulls focus off the hidden buttons so focus does not sit on a control that cannot be
        // seen.
        root.requestFocus();
    }

    private void showPanel() {
        panel.setVisibility(View.VISIBLE);
        // Falls back to the first button (Back) when there is no remembered control or it was
        // replaced by a rebuild.
        if (lastControl != null && lastControl.getParent() == controls) lastControl.requestFocus();
        else if (controls.getChildCount() > 0) controls.getChildAt(0).requestFocus();
        armPanelTimeout();
    }

    /**
     * Returns true when the event is swallowed. While the panel is hidden, any D-pad direction or
     * Enter opens it. While it is shown, Back hides it and other keys go on to the buttons after
     * resetting the hide countdown.
     */
    private boolean controlKey(KeyEvent event) {
        int key = event.getKeyCode();
        // A key whose press opened or hid the panel also has its release swallowed.
        if (event.getAction() == KeyEvent.ACTION_UP && consumedKey == key) { consumedKey = -1; return true; }
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        // Swallows auto-repeat presses of the key that just toggled the panel, so holding it
        // cannot also activate the button that received focus.
        if (consumedKey == key) return true;
        if (panel.getVisibility() != View.VISIBLE) {
            if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER
                    || key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN
                    || key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT) {
                consumedKey = key;
                showPanel(); return true;
            }
            return false;
        }
        if (key == KeyEvent.KEYCODE_BACK) { consumedKey = key; hidePanel(); return true; }
        // Keys other than Back are left to the focused button, but they still count as activity.
        armPanelTimeout(); return false;
    }

    private void buttons() {
        // Rebuilds every button so labels follow the paused, mode and quality state, in a fixed
        // order: Back 0, Previous 1, Next 2, Play/Pause 3, Quality 4, Retry 5, then Photos/Videos
        // when videos exist, and Hide last.
        controls.removeAllViews();
        TvUi.add(controls, TvUi.button(app, app.strings.text("back"), app::openHome));
        TvUi.add(controls, TvUi.button(app, tr("السابقة", "Précédente", "Previous"), () -> {
            // Adding the length before subtracting keeps the modulo non-negative: with 4 items,
            // index 0 steps to (0 + 4 - 1) % 4 = 3.
            if (videoMode) videoIndex = (videoIndex + videos.length() - 1) % videos.length();
            else index = (index + photos.length() - 1) % photos.length();
            display();
        }));
        TvUi.add(controls, TvUi.button(app, tr("التالية", "Suivante", "Next"), () -> {
            if (videoMode) videoIndex = (videoIndex + 1) % videos.length();
            else index = (index + 1) % photos.length();
            display();
        }));
        TvUi.add(controls, TvUi.button(app, paused ? tr("تشغيل", "Lecture", "Play")
                : tr("إيقاف مؤقت", "Pause", "Pause"), () -> {
            paused = !paused;
            if (player != null) player.setPlayWhenReady(!paused);
            // The rebuild drops the old button, so focus is restored to index 3, the new
            // Play/Pause button.
            buttons(); schedule(); controls.getChildAt(3).requestFocus();
        }));
        // Cycles video quality in video mode, photo resolution otherwise.
        TvUi.add(controls, TvUi.button(app, videoMode
                ? new String[]{"HD · 720p", "FHD · 1080p", "4K · 2160p"}[videoQuality]
                : uhd ? "4K · 3840×2160" : "FHD · 1920×1080", () -> {
            if (videoMode) videoQuality = (videoQuality + 1) % 3;
            else uhd = !uhd;
            // Quality is button index 4; the label cycles HD, FHD, 4K for video and toggles FHD/4K
            // for photos.
            buttons(); display(); controls.getChildAt(4).requestFocus();
        }));
        TvUi.add(controls, TvUi.button(app, app.strings.text("retry"), this::display));

        if (videos.length() > 0) {
            // Switches between photos and videos.
            TvUi.add(controls, TvUi.button(app, videoMode ? tr("صور", "Photos", "Photos")
                    : tr("فيديوهات", "Vidéos", "Videos"), () -> {
                // Switching mode always clears pause, and display then either releases the player
                // or builds one.
                videoMode = !videoMode; paused = false; buttons(); display();
            }));
        }
        TvUi.add(controls, TvUi.button(app, tr("إخفاء", "Masquer", "Hide"), this::hidePanel));
        PrincePlayerTheme.relaxControls(this);
    }

    /**
     * Photos advance on a timer only when there is more than one photo. Videos only advance here
     * when the player has already ended, which covers resuming focus after a finished item.
     */
    private void schedule() {
        handler.removeCallbacks(advance);
        if (attached && root.hasWindowFocus() && !paused && !videoMode && photos.length() > 1)
            handler.postDelayed(advance, seconds * 1000L);
        // Move on to the next video once playback has ended.
        if (attached && root.hasWindowFocus() && !paused && videoMode && autoVideos
                && videos.length() > 1 && player != null
                && player.getPlaybackState() == Player.STATE_ENDED)
            handler.post(advance);
    }


    private void display() {
        // Drops any pending step so a manual change restarts the photo interval rather than
        // skipping a slide early.
        handler.removeCallbacks(advance);
        // The player is kept while staying in video mode.
        if (!videoMode) releaseVideo();
        image.setVisibility(videoMode ? View.GONE : View.VISIBLE);
        videoView.setVisibility(videoMode ? View.VISIBLE : View.GONE);
        if (videoMode) { displayVideo(); return; }
        JSONObject item = photos.optJSONObject(index); if (item == null) return;
        // The uhd flag picks the photo URL key: uhdUrl for 4K, fhdUrl otherwise.
        String selected = item.optString(uhd ? "uhdUrl" : "fhdUrl");
        caption.setText("RELEX · " + item.optString("title"));
        String credit = item.optString("credit");
        status.setText(tr("تحميل الصورة…", "Chargement de l’image…", "Loading image…"));
        // Both the success and failure callbacks call schedule, so the slideshow keeps moving past
        // an image that fails to load.
        app.images.loadRelax(image, app.api.absolute(selected), uhd,
                () -> { status.setText((uhd ? "4K" : "FHD") + (credit.isEmpty() ? "" : " · " + credit)); schedule(); },
                () -> { status.setText(tr("تعذّر تحميل الصورة. جرّب التالية أو أعد المحاولة.", "Image indisponible. Essayez la suivante ou réessayez.", "Image unavailable. Try next or retry.")); schedule(); });
    }


    /**
     * Resetting preparedQuality ensures the next player built gets a fresh playlist.
     */
    private void releaseVideo() { if (videoTimeout != null) handler.removeCallbacks(videoTimeout); if (player != null) { videoView.setPlayer(null); player.release(); player = null; } preparedQuality = -1; }

    private void lowerVideo(ExoPlayer current) {
        // Ignores calls for a replaced player or a screen that is closed or in photo mode; a
        // negative result from lower means no lower level is left.
        if (player != current || !attached || !videoMode) return;
        int lower = AdaptiveVideoQuality.lower(videoQuality);
        if (lower < 0) {
            status.setText(tr("تعذّر تشغيل الفيديو حتى بجودة HD. أعد المحاولة أو اختر التالي.", "Vidéo indisponible même en HD. Réessayez ou choisissez la suivante.", "Video unavailable even in HD. Retry or choose next."));
            return;
        }
        // The position is saved before displayVideo rebuilds the playlist at the new quality,
        // which restarts the item at 0, and is restored by the seek below.
        long position = current.getCurrentPosition();
        videoQuality = lower;
        displayVideo();
        if (player != null) player.seekTo(Math.max(0L, position));
    }

    // On a buffering timeout or a playback error, retry at a lower quality.

    private void displayVideo() {
        // A missing entry still lets the theme adjust the video controls, then stops.
        JSONObject item = videos.optJSONObject(videoIndex); if (item == null) { PrincePlayerTheme.relaxVideoControls(this); return; }
        caption.setText("RELEX · " + item.optString("title")); status.setText(app.strings.text("loading"));
        // An existing player is kept; configurePlaylist rebuilds its list only if the quality
        // changed.
        if (player != null) { configurePlaylist(player); PrincePlayerTheme.relaxVideoControls(this); return; }
        ExoPlayer current = new ExoPlayer.Builder(app).build();
        player = current; videoView.setPlayer(current);
        // Saves the entry being started; videoCaption updates this again whenever playback moves
        // to another item.
        NativePreferences.store(app).edit().putString("relax_last_video", item.optString("hdUrl")).apply();
        // Fires only if this player is still current, the screen is active and not paused, and it
        // is still buffering, so a stale or recovered player is left alone.
        Runnable timeout = videoTimeout = () -> {
            if (player == current && attached && videoMode && !paused
                    && root.hasWindowFocus() && current.getPlaybackState() == Player.STATE_BUFFERING)
                lowerVideo(current);
        };
        current.addListener(new Player.Listener() {
            @Override public void onRenderedFirstFrame() {
                // The first rendered frame proves playback started, so the pending quality drop is
                // cancelled.
                if (player == current) { handler.removeCallbacks(timeout); videoCaption(); }
            }

            @Override public void onPlaybackStateChanged(int state) {
                // Every state change restarts the buffering timeout.
                handler.removeCallbacks(timeout);
                if (player != current) return;
                if (state == Player.STATE_BUFFERING) handler.postDelayed(timeout, 10000);
            }
            @Override public void onMediaItemTransition(MediaItem mediaItem, int reason) {
                if (player != current || mediaItem == null) return;
                // Media IDs are the JSON indexes set in configurePlaylist, so an automatic move to
                // the next item keeps videoIndex in step.
                try { videoIndex = Integer.parseInt(mediaItem.mediaId); } catch (NumberFormatException e) { return; }
                videoCaption();
            }
            // Deferred through the handler so the player is rebuilt after this listener callback
            // has returned.
            @Override public void onPlayerError(PlaybackException error) { if (player == current) handler.post(() -> lowerVideo(current)); }
        });
        configurePlaylist(current);
        PrincePlayerTheme.relaxVideoControls(this);
    }

    private void videoCaption() {
        JSONObject item = videos.optJSONObject(videoIndex); if (item == null) return;
        caption.setText("RELEX · " + item.optString("title"));
        status.setText(new String[]{"HD", "FHD", "4K"}[videoQuality] + " · " + item.optString("credit"));
        NativePreferences.store(app).edit().putString("relax_last_video", item.optString("hdUrl")).apply();
    }

    private void configurePlaylist(ExoPlayer current) {
        // With autoVideos the whole list loops; without it, playback stops at the end of each
        // item.
        current.setRepeatMode(autoVideos ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);
        current.setPauseAtEndOfMediaItems(!autoVideos);
        // The playlist is rebuilt only when the quality changed since it was last prepared,
        // because every item's URL depends on it.
        if (preparedQuality != videoQuality) {
            ArrayList<MediaItem> playlist = new ArrayList<>();
            for (int item = 0; item < videos.length(); item ++) {
                JSONObject video = videos.optJSONObject(item); if (video == null) continue;
                // Key order matches videoQuality: 0 hdUrl, 1 fhdUrl, 2 uhdUrl.
                String[] keys = {"hdUrl", "fhdUrl", "uhdUrl"};
                playlist.add(new MediaItem.Builder().setMediaId(String.valueOf(item))
                        .setUri(app.api.absolute(video.optString(keys[videoQuality]))).build());
            }
            preparedQuality = videoQuality;
            // The start index is clamped to the list: videoIndex 5 with 4 items starts at 3, and
            // an empty list uses 0.
            current.setMediaItems(playlist, Math.min(videoIndex, Math.max(0, playlist.size() - 1)), 0);
            current.prepare();
        } else {
            // With the same quality, selecting another item only seeks; an idle or ended player on
            // the same item is restarted instead.
            if (current.getCurrentMediaItemIndex() != videoIndex) current.seekTo(videoIndex, 0);
            else if (current.getPlaybackState() == Player.STATE_IDLE || current.getPlaybackState() == Player.STATE_ENDED) {
                // Restart the prepared playlist at the selected item.
                current.seekTo(videoIndex, 0);
                current.prepare();
            }
        }
        // Applied on every path so a paused screen never starts playback by itself.
        current.setPlayWhenReady(!paused);
    }
}

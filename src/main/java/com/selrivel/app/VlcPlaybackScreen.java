/*
 * Plays one live channel, movie or episode through LibVLC in a full-screen frame with a control
 * footer that hides itself after four seconds. start asks the backend for a play source and wraps
 * it in a loopback gateway. It then opens a player on the UI thread after a hop through the
 * cleanup executor. A generation counter, bumped by start, suspend and release, makes late backend
 * callbacks and player events from replaced players drop out. stopEngine saves history and
 * detaches views, and it queues stop and release of the old player on a single daemon thread. A
 * one-second tick counts watched time and saves history while playing.
 */
package com.selrivel.app;

import android.app.AlertDialog;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.VLCVideoLayout;

final class VlcPlaybackScreen implements NativePlayback {
/**
 * A single daemon thread runs releases one after another. Any task queued later, such as the open
 * step in start, runs only after earlier stop and release work has finished.
 */
private static final ExecutorService cleanup = Executors.newSingleThreadExecutor(runnable -> {
Thread thread = new Thread(runnable, "prince-vlc-cleanup");
thread.setDaemon(true);
return thread;
});
static void releaseEngine(NativeEngineHolder<LibVLC> holder) {
// The holder is given LibVLC::release as the release action and runs it on the cleanup thread, so
// it waits behind any pending player releases.
cleanup.execute(() -> holder.release(LibVLC::release));
}
private final MainActivity app;
private final PlaybackInfo info;
private final FrameLayout root;
private final VLCVideoLayout video;
private final TextView status;
private final TextView watermark;
private final LinearLayout footer;
private final Handler handler = new Handler(Looper.getMainLooper());
private final String kind, id, ext, title;
private final LiveReconnect reconnect;
private LoopbackMediaGateway gateway;
private org.json.JSONObject episodeContext;
private boolean liveHistoryRecorded;
private LibVLC engine;
private MediaPlayer player;
private RuntimePerformance.Playback performance;
/**
 * playing is the wanted play state, which is reapplied after a restart. begun turns true on the
 * first Playing event and decides whether stopEngine saves history and captures the position.
 */
private boolean closed, suspended, playing = true, begun;
private long position;
/**
 * Each async callback and player event listener captures this value and ignores itself once it no
 * longer matches.
 */
private int generation;
private final Runnable hideFooter;
private String artwork = "";
private final Runnable tick = new Runnable() {
@Override
public void run() {
if (closed || suspended) return;
long now = SystemClock.elapsedRealtime();
// Only time spent playing counts, and each step is capped at 2000 ms, so a delayed tick adds
// little. For example, lastTick 10000 and now 15000 adds 2000, not 5000; a negative gap adds 0.
if (player != null && player.isPlaying()) watched += Math.min(2000, Math.max(0, now - lastTick));
lastTick = now;
// The report is sent at most once per screen, after 30 s watched, and never for live. The flag is
// set before the request, so a failed request is not retried.
if (watched >= 30000 && !watchReported && !kind.equals("live")) {
watchReported = true;
app.post(MainActivity.object("action", "watch", "kind", kind, "id", id), new TvApi.Callback() {
@Override
public void success(Object value) {
}

@Override
public void failure(String message) {
}
});
}
if (player != null && player.isPlaying()) {
saveHistory();
videoInfo();
}
// The tick reposts itself. The early return when closed or suspended ends the chain, and
// stopEngine also removes it.
handler.postDelayed(this, 1000);
}
};
private long watched, lastTick;
private boolean watchReported, layoutListenerAdded;
private final VideoPictureSettings picture = new VideoPictureSettings();
/**
 * The array order Arabic, French, English must match what app.strings.index() returns.
 */
private String localized(String ar, String fr, String en) {
return new String[] {
ar, fr, en
}
[app.strings.index()];
}
private void videoInfo() {
// The field is copied to a local because stopEngine can null it; the media obtained from it is
// released in finally even if reading tracks throws.
MediaPlayer current = player;
if (current == null) return;
IMedia media = current.getMedia();
if (media == null) return;
try {
for (int index = 0; index < media.getTrackCount(); index++) {
IMedia.Track track = media.getTrack(index);
if (track instanceof IMedia.VideoTrack) {
IMedia.VideoTrack video = (IMedia.VideoTrack) track;
// With several video tracks, each is reported in turn, so the last one's size is what info keeps.
info.video(video.width, video.height);
}
}
}
finally {
media.release();
}
}
private void quality() {
MediaPlayer current = player;
if (current == null) return;
MediaPlayer.TrackDescription[] tracks = current.getVideoTracks();
java.util.ArrayList<String> names = new java.util.ArrayList<String>();
java.util.ArrayList<Integer> ids = new java.util.ArrayList<Integer>();
if (tracks != null) {
for (MediaPlayer.TrackDescription track : tracks) {
// Entries with a negative id are skipped, so only selectable tracks count toward the two needed
// for a choice.
if (track.id >= 0) {
names.add(track.name);
ids.add(track.id);
}
}
}
if (ids.size() < 2) {
Toast.makeText(app, localized("لا توجد جودة بديلة في هذا البث", "Aucune qualité alternative pour ce flux", "This stream has no alternative quality"), Toast.LENGTH_SHORT).show();
return;
}
new AlertDialog.Builder(app).setTitle(localized("الجودة", "Qualité", "Quality")).setItems(names.toArray(new String[0]), (dialog, index) -> {
// The player is read when the item is clicked, because a restart may have replaced it while the
// dialog was open.
MediaPlayer active = player;
if (active != null) active.setVideoTrack(ids.get(index));
}).setNegativeButton(app.strings.text("cancel"), null).show();
}
VlcPlaybackScreen(MainActivity app, String kind, String id, String ext, String title) {
this.app = app;
this.kind = kind;
this.id = id;
this.ext = ext;
this.title = title;
root = new FrameLayout(app);
root.setBackgroundColor(Color.BLACK);
// A scheduled reconnect restarts from 0 with playback on, unless the screen has been released.
reconnect = new LiveReconnect(root, () -> {
if (!closed) start(0, true);
});
TextView top = TvUi.text(app, title + " · VLC", 20);
LinearLayout row = TvUi.row(app);
TvUi.add(row, TvUi.button(app, app.strings.text("back"), app::onBackPressed));
TvUi.add(row, TvUi.button(app, localized("تشغيل / إيقاف مؤقت", "Lecture / Pause", "Play / Pause"), this::toggle));
if (!kind.equals("live")) PlaybackSeekControls.add(app, row, this::seek);
TvUi.add(row, TvUi.button(app, localized("صوت", "Audio", "Audio"), () -> tracks(false)));
TvUi.add(row, TvUi.button(app, localized("ترجمة", "Sous-titres", "Subtitles"), () -> tracks(true)));
TvUi.add(row, TvUi.button(app, localized("الجودة", "Qualité", "Quality"), this::quality));
TvUi.add(row, TvUi.button(app, localized("حجم الصورة", "Taille de l’image", "Picture size"), () -> picture.choose(app, this::fillScreen)));
if (kind.equals("live") && NativeProfiles.config(app).optBoolean("epg", true)) TvUi.add(row, TvUi.button(app, "EPG", () -> NativeEpg.show(app, id, title)));
// Retry resumes from the larger of the saved position and current time. After the resume seek,
// position is reset to 0, so for example a player at 95000 ms restarts at 95000.
TvUi.add(row, TvUi.button(app, app.strings.text("retry"), () -> start(player != null ? Math.max(position, player.getTime()) : position, true)));
status = TvUi.text(app, app.strings.text("loading"), 16);
video = new VLCVideoLayout(app);
video.setFocusable(true);
video.setFocusableInTouchMode(true);
root.addView(video, new FrameLayout.LayoutParams(-1, -1));
watermark = PrinceWatermark.attach(app, root, kind);
root.setPadding(0, 0, 0, 0);
root.setBackgroundColor(Color.BLACK);
footer = TvUi.column(app);
footer.setPadding(TvUi.dp(app, 14), TvUi.dp(app, 5), TvUi.dp(app, 14), TvUi.dp(app, 5));
footer.setBackgroundColor(0xCC063650);
TvUi.round(footer, TvUi.dp(app, 18));
footer.addView(top);
footer.addView(status);
info = new PlaybackInfo(app, kind, id);
footer.addView(info);
CompactPlaybackControls.addRow(app, footer, row);
root.addView(footer, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
CompactPlaybackControls.apply(app, top, status, row);
// Both suppliers give 0 while no player exists, such as between stopEngine and openEngine.
info.positionSource(() -> {
MediaPlayer current = player;
return current == null ? 0 : current.getTime();
}, () -> {
MediaPlayer current = player;
return current == null ? 0 : current.getLength();
});
hideFooter = () -> {
footer.setVisibility(View.GONE);
video.requestFocus();
};
handler.postDelayed(hideFooter, 4000);
PlaybackIntro.attach(app, root, kind);
}
@Override
public View view() {
return root;
}
@Override
public void start(long resume, boolean play) {
if (closed) return;
// stopEngine runs first so the previous player's history is saved; the position and play state it
// captures are then replaced by the arguments.
stopEngine();
position = Math.max(0, resume);
begun = false;
playing = play;
suspended = false;
performance = new RuntimePerformance.Playback("VLC");
int request = ++generation;
status.setText(app.strings.text("loading"));
footer.setVisibility(View.VISIBLE);
info.enter();
handler.removeCallbacks(hideFooter);
handler.postDelayed(hideFooter, 4000);
// Live always requests the ts extension, which matches the :demux=ts option added in openEngine.
String playbackExtension = kind.equals("live") ? "ts" : ext;
app.post(MainActivity.object("action", "play", "kind", kind, "id", id, "ext", playbackExtension), new TvApi.Callback() {
@Override
public void success(Object value) {
// Responses are dropped if the screen closed, was suspended, was superseded by a newer start, or
// is no longer the current screen.
if (closed || suspended || request != generation || !app.isCurrent(root)) return;
try {
String mediaUrl = PrinceHostPlayback.vlcSource(app.api, PrinceHostPlayback.optSource((JSONObject) value, "src"));
gateway = new LoopbackMediaGateway(mediaPath -> app.api.openMedia(mediaUrl, mediaPath), !kind.equals("live"));
// Queuing on the cleanup thread makes the open wait until the old player is stopped and released.
// The conditions are checked again on the UI thread because state may change during the wait.
cleanup.execute(() -> app.runOnUiThread(() -> {
if (closed || suspended || generation != request || !app.isCurrent(root)) return;
try {
openEngine(play);
} catch (Exception error) {
stopEngine();
showError("PLAYBACK");
}
}));
 } catch (Exception error) {
stopEngine();
showError("PLAYBACK");
}
}
@Override
public void failure(String message) {
if (closed || request != generation) return;
showError(message);
}
});
}
/**
 * This runs on the UI thread and needs gateway set by start.
 */
private void openEngine(boolean play) {
java.util.ArrayList<String> options = new java.util.ArrayList<String>();
options.add("--no-video-title-show");
options.add("--network-caching=" + NativePreferences.tuning(app).vlcMs(kind.equals("live")));
// Live uses an engine obtained from the app, which stopEngine does not release; other kinds get
// their own engine, which stopEngine releases.
if (kind.equals("live")) engine = app.liveVlcEngine(options);
else engine = new LibVLC(app, options);
player = new MediaPlayer(engine);
// On API level 29 and lower, live playback forces AudioTrack output with digital passthrough off
// and full volume.
if (kind.equals("live") && Build.VERSION.SDK_INT <= 29) {
player.setAudioOutput("android_audiotrack");
player.setAudioDigitalOutputEnabled(false);
player.setVolume(100);
}
player.attachViews(video, null, true, false);
if (kind.equals("live")) player.setVideoScale(MediaPlayer.ScaleType.SURFACE_FILL);
// The video layout outlives restarts, so the layout listener is attached only once per screen.
if (!layoutListenerAdded) {
layoutListenerAdded = true;
video.addOnLayoutChangeListener((value, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> PrincePlayerVlcLayout.changed(this, value, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
}
// The listener captures this player and generation so that events from a replaced player are
// ignored.
final MediaPlayer active = player;
final int request = generation;
active.setEventListener(event -> {
// The startup helper sees every event, including stale ones, before the staleness check.
PrincePlayerVlcStartup.event(this, active, request, event);
if (closed || player != active || generation != request) return;
if (event.type == MediaPlayer.Event.Vout && event.getVoutCount() > 0) {
PrinceWatermark.ready(app, watermark);
performance.first();
 }
if (event.type == MediaPlayer.Event.Playing) {
begun = true;
info.streaming(true, false);
if (kind.equals("live") && !closed && !liveHistoryRecorded) {
liveHistoryRecorded = true;
app.vault.rememberLive(id, title, artwork, ext, app.playbackCategoryId);
             }
status.setText("");
fillScreen();
// The resume position is applied on the first Playing event and then cleared, so later Playing
// events after a pause do not jump back.
if (!kind.equals("live") && position > 0 && active.isSeekable()) {
active.setTime(position);
position = 0;
            }
// A start requested paused still begins playback, then pauses once Playing arrives.
if (!playing) active.pause();
        } else if (event.type == MediaPlayer.Event.Buffering) {
// A buffering value below 100 means the buffer is still filling.
info.streaming(player != null && player.isPlaying(), event.getBuffering() < 100);
performance.buffering(event.getBuffering() < 100);
        } else if (event.type == MediaPlayer.Event.EncounteredError) {
info.streaming(false, false);
footer.setVisibility(View.VISIBLE);
handler.removeCallbacks(hideFooter);
// For live, a reconnect is tried when schedule() accepts it; otherwise, and for other kinds, the
// error is shown.
if (kind.equals("live") && reconnect.schedule()) status.setText(app.strings.text("loading"));
else showError("PLAYBACK");
        } else if (event.type == MediaPlayer.Event.EndReached) {
if (kind.equals("live") && reconnect.schedule()) {
footer.setVisibility(View.VISIBLE);
status.setText(app.strings.text("loading"));
} else {
saveHistory();
status.setText(localized("انتهى التشغيل", "Lecture terminée", "Playback ended"));
        }
}
    });
Media media = new Media(engine, Uri.parse(gateway.url()));
media.setHWDecoderEnabled(true, false);
media.addOption(":network-caching=" + NativePreferences.tuning(app).vlcMs(kind.equals("live")));
if (kind.equals("live")) media.addOption(":demux=ts");
PrincePlayerVlcOptions.configure(this, media);
active.setMedia(media);
// The local media reference is released once it has been handed to the player.
media.release();
        PrincePlayerVlcStartup.play(this, active);
playing = play;
video.requestFocus();
// lastTick is reset so the gap before this start is not counted as watched. Any old tick is
// removed before posting so that only one tick chain runs.
lastTick = SystemClock.elapsedRealtime();
handler.removeCallbacks(tick);
handler.post(tick);
    }
private void fillScreen() {
// Nothing is applied until the video view has a size; the layout listener and the Playing event
// call this again.
if (player == null || video.getWidth() <= 0 || video.getHeight() <= 0) return;
// Mode 0 stretches to the view's own ratio, for example "1920:1080" for a 1920×1080 view. Other
// modes pass null, which leaves the source ratio in place.
player.setAspectRatio(picture.mode == 0 ? video.getWidth() + ":" + video.getHeight() : null);
player.setVideoScale(picture.mode == 1 ? MediaPlayer.ScaleType.SURFACE_BEST_FIT : picture.mode == 2 ? MediaPlayer.ScaleType.SURFACE_FIT_SCREEN : MediaPlayer.ScaleType.SURFACE_FILL);
picture.applyZoom(video);
}
private void showError(String code) {
status.setText(app.strings.text(code));
footer.setVisibility(View.VISIBLE);
// The auto-hide is cancelled so the error stays visible.
handler.removeCallbacks(hideFooter);
}
private void toggle() {
if (player == null) return;
boolean running = player.isPlaying();
// playing records the intent, so a restart keeps the paused or playing state.
playing = !running;
if (running) player.pause();
else player.play();
}
private void seek(long delta) {
if (player != null && !kind.equals("live") && player.isSeekable()) {
// SeekAcceleration computes the target from the current time, delta and length; live and
// unseekable media ignore seeks.
player.setTime(SeekAcceleration.target(player.getTime(), delta, player.getLength()));
    }
}
private void tracks(boolean subtitles) {
if (player == null) return;
MediaPlayer.TrackDescription[] values = subtitles ? player.getSpuTracks() : player.getAudioTracks();
if (values == null || values.length == 0) {
status.setText(app.strings.text("empty"));
return;
    }
String[] labels = new String[values.length];
int selected = subtitles ? player.getSpuTrack() : player.getAudioTrack();
// If the current track id is not found in the list, the first entry is shown as checked.
int checked = 0;
for (int index = 0;
index < values.length;
index++) {
    labels[index] = values[index].name;
if (values[index].id == selected) checked = index;
    }
AlertDialog.Builder builder = new AlertDialog.Builder(app);
builder.setTitle(subtitles ? localized("ترجمة", "Sous-titres", "Subtitles") : localized("صوت", "Audio", "Audio")).setSingleChoiceItems(labels, checked, (dialog, selection) -> {
if (player != null) {
if (subtitles) player.setSpuTrack(values[selection].id);
else player.setAudioTrack(values[selection].id);
    }
dialog.dismiss();
    }).setNegativeButton(app.strings.text("cancel"), null).show();
}
@Override
public boolean key(KeyEvent event) {
// Only key-down events are handled. While the footer is shown, any key restarts its four-second
// timer.
if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
if (footer.getVisibility() == View.VISIBLE) {
handler.removeCallbacks(hideFooter);
handler.postDelayed(hideFooter, 4000);
        }
int code = event.getKeyCode();
if ((kind.equals("movie") || kind.equals("episode")) && (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN)) {
// Checking repeat count 0 makes a held key open the rail once.
if (event.getRepeatCount() == 0) PlaybackMovieRail.show(app, kind.equals("episode") ? "series" : "movie");
return true;
}
if (kind.equals("live") && (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN)) {
// The repeat count is passed on so that holding the key keeps stepping channels.
PlaybackChannelRail.change(app, id, ChannelStepPolicy.nextForUp(code == KeyEvent.KEYCODE_DPAD_UP), event.getRepeatCount());
return true;
}
if (kind.equals("live") && footer.getVisibility() != View.VISIBLE && (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT)) {
if (event.getRepeatCount() == 0) PlaybackChannelRail.show(app, code == KeyEvent.KEYCODE_DPAD_RIGHT);
return true;
}
if (code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
toggle();
return true;
}
if (code == KeyEvent.KEYCODE_MEDIA_PLAY) {
playing = true;
if (player != null) player.play();
return true;
}
if (code == KeyEvent.KEYCODE_MEDIA_PAUSE) {
playing = false;
if (player != null) player.pause();
return true;
}
if (code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
seek(10000);
return true;
                }
if (code == KeyEvent.KEYCODE_MEDIA_REWIND) {
seek(-10000);
return true;
                }
View focused = app.getCurrentFocus();
// Back with the footer shown only hides the footer. With the footer hidden, it falls through to
// false so the activity handles it.
if (code == KeyEvent.KEYCODE_BACK && footer.getVisibility() == View.VISIBLE) {
handler.removeCallbacks(hideFooter);
hideFooter.run();
return true;
}
// The checks run in order: a hidden footer is shown first, then keys pressed with focus on the
// video move focus into the footer. Only after that do center, left and right toggle or seek.
if (footer.getVisibility() != View.VISIBLE && (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER)) {
footer.setVisibility(View.VISIBLE);
info.enter();
handler.removeCallbacks(hideFooter);
handler.postDelayed(hideFooter, 4000);
CompactPlaybackControls.focusAction(footer, 1);
return true;
}
if (footer.getVisibility() == View.VISIBLE && (focused == video || focused == null) && (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT)) {
CompactPlaybackControls.focusAction(footer, 1);
return true;
                }
if (focused == video || focused == null) {
if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
toggle();
return true;
}
if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
seek(-10000);
return true;
}
if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
seek(10000);
return true;
                }
            }
return false;
    }
private void saveHistory() {
if (player == null) return;
// The time is clamped at zero; length and episode context are passed as they are.
app.vault.remember(kind, id, title, artwork, ext, Math.max(0, player.getTime()), player.getLength(), episodeContext);
}
private void stopEngine() {
// The order matters. Startup work and the tick stop first. The listener is cleared so the dying
// player's events are ignored. The fields are nulled before the async release so no code touches
// the old player.
PrincePlayerVlcStartup.cancel(this);
handler.removeCallbacks(tick);
MediaPlayer oldPlayer = player;
LibVLC oldEngine = engine;
if (oldPlayer != null) {
if (begun) {
saveHistory();
position = Math.max(0, oldPlayer.getTime());
playing = oldPlayer.isPlaying();
}
oldPlayer.setEventListener(null);
        }
if (gateway != null) {
gateway.close();
gateway = null;
}
player = null;
engine = null;
// Views are detached here on the UI thread, while stop and release run on the cleanup thread.
if (oldPlayer != null) oldPlayer.detachViews();
if (oldPlayer != null || oldEngine != null) cleanup.execute(() -> {
try {
if (oldPlayer != null) {
try {
    oldPlayer.stop();
            } finally {
    oldPlayer.release();
            }
        }
} finally {
// The engine is released only for non-live kinds, because the live engine comes from the app and
// is kept.
if (oldEngine != null && !kind.equals("live")) oldEngine.release();
        }
    });
}
@Override
public void suspend() {
if (closed || suspended) return;
suspended = true;
// Bumping generation invalidates pending callbacks. stopEngine keeps the position and play state
// for resume.
generation++;
app.api.cancelPlayback();
stopEngine();
}
@Override
public void resume() {
if (!suspended || closed) return;
suspended = false;
// Live restarts from 0, while other kinds continue from the position captured at suspend.
start(kind.equals("live") ? 0 : position, playing);
}
@Override
public void artwork(String value) {
artwork = value;
}
@Override
public void context(org.json.JSONObject value) {
episodeContext = value;
}
@Override
public void release() {
// Release is idempotent. The closed flag set here makes every pending callback, event and tick
// return early.
if (closed) return;
closed = true;
reconnect.close();
generation++;
app.api.cancelPlayback();
stopEngine();
    }
}

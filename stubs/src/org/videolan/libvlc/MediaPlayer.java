/*
 * Part of the LibVLC stand-in used by runs and tests (no native libVLC in the JVM): only the
 * members the app calls, written from its callers (VlcPlaybackScreen, PrincePlayerVlcStartup,
 * PrincePlayerVlcOptions, MainActivity). It compiles into target/test-classes, ahead of the real
 * jar at run time; the real jar stays the compile dependency.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.videolan.libvlc.interfaces.AbstractVLCEvent;
import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.DisplayManager;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * play() opens the media's URL (the app's loopback gateway) and reads it on a thread: the first
 * bytes raise Buffering 100, Playing and Vout; the end of a stream raises EndReached (for a
 * seekable media once its time reaches the length read from an MP4 or Matroska header), a
 * refused or broken stream EncounteredError. Time runs on the device clock while playing. Events
 * come on the main thread, as libVLC posts them.
 */
public class MediaPlayer {
    public static class Event extends AbstractVLCEvent {
        public static final int MediaChanged = 256, Opening = 258, Buffering = 259, Playing = 260, Paused = 261, Stopped = 262,
                EndReached = 265, EncounteredError = 266, TimeChanged = 267, PositionChanged = 268, SeekableChanged = 269,
                PausableChanged = 270, LengthChanged = 273, Vout = 274, ESAdded = 276, ESDeleted = 277, ESSelected = 278, RecordChanged = 286;
        private final long value;
        private final float fraction;

        protected Event(int type) { this(type, 0, 0f); }
        protected Event(int type, long value) { this(type, value, 0f); }
        protected Event(int type, float fraction) { this(type, 0, fraction); }
        private Event(int type, long value, float fraction) { super(type); this.value = value; this.fraction = fraction; }

        public long getTimeChanged() { return value; }
        public int getVoutCount() { return (int) value; }
        public float getBuffering() { return fraction; }
    }

    public interface EventListener extends AbstractVLCEvent.Listener<Event> {}

    public static class TrackDescription {
        public final int id;
        public final String name;
        TrackDescription(int id, String name) { this.id = id; this.name = name; }
    }

    public enum ScaleType { SURFACE_BEST_FIT, SURFACE_FIT_SCREEN, SURFACE_FILL, SURFACE_16_9, SURFACE_4_3, SURFACE_16_10, SURFACE_221_1, SURFACE_235_1, SURFACE_239_1, SURFACE_5_4, SURFACE_ORIGINAL }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ILibVLC libVLC;
    private volatile EventListener listener;
    private volatile IMedia media;
    private volatile Thread reader;
    private volatile HttpURLConnection connection;
    private volatile boolean opened, ended, released, seekable, playing;
    private volatile long base, since, length;
    private int audioTrack = 1, spuTrack = -1, videoTrack = 0;
    private VLCVideoLayout views;

    public MediaPlayer(ILibVLC libVLC) { this.libVLC = libVLC; }

    public void setEventListener(EventListener listener) { this.listener = listener; }
    public void setMedia(IMedia media) { stop(); this.media = media; }
    public IMedia getMedia() { return media; }
    /**
     * Only the layout is remembered: no video surface is created and nothing is drawn, unlike
     * libVLC, which renders into the attached views.
     */
    public void attachViews(VLCVideoLayout layout, DisplayManager display, boolean subtitles, boolean textureView) { views = layout; }
    public void detachViews() { views = null; }
    /**
     * Scaling, aspect ratio, audio output and volume are accepted and ignored here, with a fixed
     * result, whereas libVLC applies them to the running playback.
     */
    public void setVideoScale(ScaleType type) {}
    public void setAspectRatio(String ratio) {}
    public boolean setAudioOutput(String output) { return true; }
    public boolean setAudioDigitalOutputEnabled(boolean enabled) { return true; }
    public int setVolume(int volume) { return 0; }

    public synchronized void play() {
        if (released || media == null || playing) return;
        if (reader != null && !ended) { since = SystemClock.elapsedRealtime(); playing = true; post(new Event(Event.Playing)); tick(); return; }
        String url = media.getUri().toString();
        ended = false; opened = false; base = 0; length = 0;
        post(new Event(Event.Opening));
        Thread thread = new Thread(() -> read(url), "vlc-stand-in-input");
        thread.setDaemon(true);
        reader = thread;
        thread.start();
    }

    private void read(String url) {
        Thread self = Thread.currentThread();
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            connection = http;
            http.setConnectTimeout(5000);
            http.setReadTimeout(10000);
            int code = http.getResponseCode();
            if (code / 100 != 2) throw new IOException("HTTP " + code);
            seekable = "bytes".equalsIgnoreCase(http.getHeaderField("Accept-Ranges"));
            byte[] buffer = new byte[16384];
            try (InputStream in = http.getInputStream()) {
                for (int count; (count = in.read(buffer)) != -1; ) {
                    if (reader != self) return;
                    if (!opened && count > 0) {
                        opened = true;
                        length = seekable ? duration(buffer, count) : 0;
                        synchronized (this) { since = SystemClock.elapsedRealtime(); playing = true; }
                        post(new Event(Event.Buffering, 100f));
                        post(new Event(Event.Playing));
                        post(new Event(Event.Vout, 1L));
                        main.post(this::tick);
                    }
                }
            }
            if (reader != self) return;
            // A stream without a length has ended when its input does; a file when its time is up.
            if (length <= 0) finish(new Event(Event.EndReached));
            else ended = true;
        } catch (IOException error) {
            if (reader == self) finish(new Event(Event.EncounteredError));
        }
    }

    private synchronized void finish(Event event) {
        base = getTime();
        playing = false;
        reader = null;
        post(event);
    }

    private void tick() {
        if (!playing || released) return;
        long time = getTime();
        post(new Event(Event.TimeChanged, time));
        if (ended && length > 0 && time >= length) { ended = false; finish(new Event(Event.EndReached)); return; }
        main.postDelayed(this::tick, 250);
    }

    private void post(Event event) {
        main.post(() -> { EventListener target = listener; if (target != null && !released) target.onEvent(event); });
    }

    /** The duration of an MP4 (mvhd) or of a Matroska file (its 8-byte Duration, in ms at the default scale), or 0. */
    private static long duration(byte[] data, int count) {
        long mp4 = mp4Duration(data, count);
        if (mp4 > 0) return mp4;
        for (int i = 0; i + 11 <= count; i++) {
            if (data[i] != 0x44 || (data[i + 1] & 0xff) != 0x89 || (data[i + 2] & 0xff) != 0x88) continue;
            return (long) Double.longBitsToDouble(readInt(data, i + 3) << 32 | readInt(data, i + 7));
        }
        return 0;
    }

    /** The duration in the movie header (mvhd) of an MP4 that starts with its index, or 0. */
    private static long mp4Duration(byte[] data, int count) {
        for (int i = 4; i + 24 <= count; i++) {
            if (data[i] != 'm' || data[i + 1] != 'v' || data[i + 2] != 'h' || data[i + 3] != 'd' || data[i + 4] != 0) continue;
            long scale = readInt(data, i + 16), duration = readInt(data, i + 20);
            return scale > 0 ? duration * 1000 / scale : 0;
        }
        return 0;
    }

    private static long readInt(byte[] data, int at) {
        return ((data[at] & 0xffL) << 24) | ((data[at + 1] & 0xffL) << 16) | ((data[at + 2] & 0xffL) << 8) | (data[at + 3] & 0xffL);
    }

    public synchronized void pause() {
        if (!playing) return;
        base = getTime();
        playing = false;
        post(new Event(Event.Paused));
    }

    public synchronized void stop() {
        Thread thread = reader;
        reader = null;
        HttpURLConnection http = connection;
        if (http != null) http.disconnect();
        if (thread != null) thread.interrupt();
        if (playing || thread != null) post(new Event(Event.Stopped));
        playing = false;
        opened = false;
    }

    public void release() { stop(); released = true; listener = null; }

    public boolean isPlaying() { return playing; }
    public boolean isSeekable() { return seekable; }
    public long getLength() { return length; }

    public synchronized long getTime() {
        long time = base + (playing ? SystemClock.elapsedRealtime() - since : 0);
        return length > 0 ? Math.min(time, length) : time;
    }

    /**
     * Seeking only moves the clock, and the stream keeps being read from where it was, whereas
     * libVLC moves its input to the requested time.
     */
    public synchronized long setTime(long time) {
        base = Math.max(0, length > 0 ? Math.min(time, length) : time);
        since = SystemClock.elapsedRealtime();
        return base;
    }

    /**
     * Once the first bytes have arrived, the stub always reports one video and one audio track and
     * no subtitles, instead of the tracks libVLC finds in the demuxed media.
     */
    public int getVideoTracksCount() { return opened ? 1 : 0; }
    public int getAudioTracksCount() { return opened ? 1 : 0; }
    public TrackDescription[] getVideoTracks() { return opened ? new TrackDescription[]{new TrackDescription(-1, "Disable"), new TrackDescription(0, "Track 1")} : null; }
    public TrackDescription[] getAudioTracks() { return opened ? new TrackDescription[]{new TrackDescription(-1, "Disable"), new TrackDescription(1, "Track 1")} : null; }
    public TrackDescription[] getSpuTracks() { return opened ? new TrackDescription[0] : null; }
    public int getAudioTrack() { return audioTrack; }
    public int getSpuTrack() { return spuTrack; }
    public boolean setAudioTrack(int id) { audioTrack = id; return true; }
    public boolean setSpuTrack(int id) { spuTrack = id; return true; }
    public boolean setVideoTrack(int id) { videoTrack = id; return true; }
}

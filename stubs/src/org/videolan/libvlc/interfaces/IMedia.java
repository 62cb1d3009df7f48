/*
 * Part of the LibVLC stand-in used by runs and tests (no native libVLC in the JVM): only the
 * members the app calls, written from its callers (VlcPlaybackScreen, PrincePlayerVlcStartup,
 * PrincePlayerVlcOptions, MainActivity). It compiles into target/test-classes, ahead of the real
 * jar at run time; the real jar stays the compile dependency.
 */
package org.videolan.libvlc.interfaces;

import android.net.Uri;

public interface IMedia {
    int getTrackCount();
    Track getTrack(int index);
    Uri getUri();
    void release();

    abstract class Track {
        public final int type;
        protected Track(int type) { this.type = type; }
    }

    class VideoTrack extends Track {
        public final int width, height;
        public VideoTrack(int width, int height) { super(1); this.width = width; this.height = height; }
    }
}

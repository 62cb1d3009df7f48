/*
 * Part of the LibVLC stand-in used by runs and tests (no native libVLC in the JVM): only the
 * members the app calls, written from its callers (VlcPlaybackScreen, PrincePlayerVlcStartup,
 * PrincePlayerVlcOptions, MainActivity). It compiles into target/test-classes, ahead of the real
 * jar at run time; the real jar stays the compile dependency.
 */
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;

/** A media is its URI and its options; track details are not known without a demuxer. */
public class Media implements IMedia {
    private final Uri uri;
    final List<String> options = new ArrayList<>();
    boolean hardwareDecoder = true;

    public Media(ILibVLC libVLC, Uri uri) {
        if (libVLC == null || uri == null) throw new IllegalArgumentException("libVLC and uri are required");
        this.uri = uri;
    }

    public void addOption(String option) { options.add(option); }
    public void setHWDecoderEnabled(boolean enabled, boolean force) { hardwareDecoder = enabled; }
    @Override public Uri getUri() { return uri; }
    @Override public int getTrackCount() { return 0; }
    @Override public Track getTrack(int index) { throw new IndexOutOfBoundsException(String.valueOf(index)); }
    @Override public void release() {}
}

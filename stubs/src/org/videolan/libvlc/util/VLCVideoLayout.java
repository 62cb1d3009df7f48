/*
 * Part of the LibVLC stand-in used by runs and tests (no native libVLC in the JVM): only the
 * members the app calls, written from its callers (VlcPlaybackScreen, PrincePlayerVlcStartup,
 * PrincePlayerVlcOptions, MainActivity). It compiles into target/test-classes, ahead of the real
 * jar at run time; the real jar stays the compile dependency.
 */
package org.videolan.libvlc.util;

import android.content.Context;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {
    public VLCVideoLayout(Context context) { super(context); }
}

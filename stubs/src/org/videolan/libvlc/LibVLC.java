/*
 * Part of the LibVLC stand-in used by runs and tests (no native libVLC in the JVM): only the
 * members the app calls, written from its callers (VlcPlaybackScreen, PrincePlayerVlcStartup,
 * PrincePlayerVlcOptions, MainActivity). It compiles into target/test-classes, ahead of the real
 * jar at run time; the real jar stays the compile dependency.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.interfaces.ILibVLC;

public class LibVLC implements ILibVLC {
    private final Context context;
    final List<String> options;
    volatile boolean released;

    public LibVLC(Context context, List<String> options) {
        this.context = context.getApplicationContext();
        this.options = options == null ? new ArrayList<>() : new ArrayList<>(options);
    }

    @Override public Context getAppContext() { return context; }
    @Override public void release() { released = true; }
}

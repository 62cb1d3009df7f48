/*
 * Part of the LibVLC stand-in used by runs and tests (no native libVLC in the JVM): only the
 * members the app calls, written from its callers (VlcPlaybackScreen, PrincePlayerVlcStartup,
 * PrincePlayerVlcOptions, MainActivity). It compiles into target/test-classes, ahead of the real
 * jar at run time; the real jar stays the compile dependency.
 */
package org.videolan.libvlc.interfaces;

public abstract class AbstractVLCEvent {
    public final int type;

    protected AbstractVLCEvent(int type) { this.type = type; }

    public interface Listener<T extends AbstractVLCEvent> { void onEvent(T event); }
}

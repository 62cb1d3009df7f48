/*
 * Derives runtime policy from device memory and audio state. The pure overloads take raw numbers
 * so the thresholds can be checked directly; the `Context` overloads feed them live
 * `ActivityManager` and `Runtime` values. Their results choose a longer interval, fewer retained
 * pages, or pausing preparation.
 */
package com.selrivel.app;

import android.app.ActivityManager;
import android.content.Context;
import android.media.AudioManager;

final class PrincePlayerResources {
    private static final long MIB = 1024L * 1024L;

    private PrincePlayerResources() {
    }

    /**
     * Non-positive memory class or heap counts as unknown and is ignored. For example, memoryClass
     * 192, a 256 MiB heap and no low-RAM flag give false, while memoryClass 128 alone gives true.
     */
    static boolean constrained(boolean low, int memoryClass, long maxHeap) {
        return low || memoryClass > 0 && memoryClass <= 128
                || maxHeap > 0 && maxHeap <= 128 * MIB;
    }

    static boolean constrained(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return constrained(manager != null && manager.isLowRamDevice(),
                manager == null ? 0 : manager.getMemoryClass(), Runtime.getRuntime().maxMemory());
    }

    static boolean pressure(boolean reported, long maxHeap, long totalHeap, long freeHeap) {
        // Headroom is max heap minus used memory, where used is total minus free, floored at 0.
        // With max 256, total 250 and free 10 (MiB), used is 240 and headroom is exactly 16, which
        // is not under 16, so there is no pressure.
        return reported || maxHeap > 0 && maxHeap - Math.max(0L, totalHeap - freeHeap) < 16 * MIB;
    }

    static boolean pressure(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // Without a manager, `info` keeps its default `lowMemory` of false.
        if (manager != null) manager.getMemoryInfo(info);
        Runtime runtime = Runtime.getRuntime();
        return pressure(info.lowMemory, runtime.maxMemory(), runtime.totalMemory(),
                runtime.freeMemory());
    }
    static boolean playbackActive(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audio != null && audio.isMusicActive();
    }

    /**
     * True while there is memory pressure or while any music stream is playing.
     */
    static boolean pausePreparation(Context context) {
        return pressure(context) || playbackActive(context);
    }
    static long interval(Context context) {
        return constrained(context) ? 1500L : 250L;
    }

    static int retainedPages(Context context) {
        return constrained(context) ? 1 : 3;
    }
}

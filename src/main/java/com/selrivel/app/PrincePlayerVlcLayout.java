/*
 * Handles layout changes for a VLC video view. When its width or height changes to a positive
 * size, it calls the owner's fillScreen method by reflection, and any reflective failure is logged
 * with the class name of the underlying cause instead of being thrown.
 */
package com.selrivel.app;

import android.util.Log;
import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Refits the VLC video when the view's size changes. */
final class PrincePlayerVlcLayout {
    private PrincePlayerVlcLayout() { }

    /**
     * The parameters follow View.OnLayoutChangeListener.onLayoutChange with the owner put in
     * front.
     */
    public static void changed(Object owner, View video, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int width = right - left;
        int height = bottom - top;
        if (owner == null || video == null || width <= 0 || height <= 0) return;
        // Only size matters: a move that keeps width and height, such as 0,0,800,450 to
        // 10,0,810,450, does nothing.
        if (width == oldRight - oldLeft && height == oldBottom - oldTop) return;
        try {
            // getDeclaredMethod looks only at the owner's own class, not its superclasses, and
            // setAccessible allows a private method.
            Method fill = owner.getClass().getDeclaredMethod("fillScreen");
            fill.setAccessible(true);
            fill.invoke(owner);
        } catch (ReflectiveOperationException error) {
            // An exception thrown inside fillScreen is unwrapped so its own type is logged.
            Throwable cause = error instanceof InvocationTargetException ? ((InvocationTargetException) error).getCause() : error;
            Class<?> reported = cause == null ? error.getClass() : cause.getClass();
            Log.e("PrincePlayer", "VLC layout unavailable: " + reported.getSimpleName());
        }
    }
}

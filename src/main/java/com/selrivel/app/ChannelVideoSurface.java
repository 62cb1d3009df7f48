/*
 * Inflates the channel video layout, choosing the texture or surface variant from
 * ChannelSurfacePolicy for this device's model and API level.
 */
package com.selrivel.app;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;

public final class ChannelVideoSurface {
    private ChannelVideoSurface() {}

    public static View create(Context context) {
        String name = ChannelSurfacePolicy.prefersTexture(Build.MODEL, Build.VERSION.SDK_INT)
                ? "prince_channel_texture" : "prince_channel_surface";
        // The layout is looked up by name at runtime, and 0 means it does not exist.
        int layoutId = context.getResources().getIdentifier(
                name, "layout", context.getPackageName());
        if (layoutId == 0) {
            throw new IllegalStateException("Channel video surface resource is missing");
        }
        // Inflated with no parent, so the caller must attach it.
        return LayoutInflater.from(context).inflate(layoutId, null);
    }
}

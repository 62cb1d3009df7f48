/*
 * Prefers a texture view only on API 28–29 for models whose trimmed, lowercased name has a fixed
 * prefix.
 */
package com.selrivel.app;

import java.util.Locale;

public final class ChannelSurfacePolicy {
    private ChannelSurfacePolicy() {}

    public static boolean prefersTexture(String model, int apiLevel) {
        if (apiLevel < 28 || apiLevel > 29 || model == null) return false;
        String cleaned = model.trim().toLowerCase(Locale.ROOT);
        return cleaned.startsWith("x96");
    }
}

/*
 * Insets a focus ring: stroke at half width, content at full width, corner radius reduced but
 * never negative.
 */
package com.selrivel.app;

final class FocusRingGeometry {
    static float strokeInset(float strokeWidth) {
        return Math.max(0f, strokeWidth) / 2f;
    }

    static float contentInset(float strokeWidth) {
        return Math.max(0f, strokeWidth);
    }

    static float radius(float cornerRadius, float inset) {
        return Math.max(0f, cornerRadius - inset);
    }
}

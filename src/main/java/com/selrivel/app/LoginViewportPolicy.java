/*
 * Picks the smaller of viewport and preferred widths, floored at one.
 */
package com.selrivel.app;

final class LoginViewportPolicy {
    private LoginViewportPolicy() {}

    static int panelWidth(int viewportWidth, int preferredWidth) {
        return Math.max(1, Math.min(viewportWidth, preferredWidth));
    }
}

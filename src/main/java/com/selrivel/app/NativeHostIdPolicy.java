/*
 * Accepts only the four fixed ids or "host-" followed by lowercase letters, digits and hyphens, up
 * to 64 characters; null is rejected and matches requires the whole string.
 */
package com.selrivel.app;

final class NativeHostIdPolicy {
    static boolean valid(String value) {
        return value != null && value.length() <= 64
            && value.matches("france|italian|espagne|arabe|host-[a-z0-9-]+");
    }
}

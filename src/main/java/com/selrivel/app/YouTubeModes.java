package com.selrivel.app;

final class YouTubeModes {
    static final String NAVIGATION = "navigation";
    static final String PLAYER = "player";
    static final String EXTERNAL = "external";

    private YouTubeModes() {}

    /** Fallback display label for a mode when the bridge has none. */
    static String tvLiteLegacy$label(String mode) {
        return PLAYER.equals(mode) ? "YouTube Player" :
                NAVIGATION.equals(mode) ? "YouTube Navigator" :
                EXTERNAL.equals(mode) ? "YouTube TV" : "—";
    }

    /**
     * Player is never allowed through this overload, so a configured "player" falls back to
     * navigation or external.
     */
    static String selected(String configured, boolean allowExternal, boolean allowNavigation) {
        return selected(configured, allowExternal, allowNavigation, false);
    }

    /** Returns the configured mode if it is enabled, otherwise the first enabled
     * mode (navigation, external, player), or an empty string if none is. */
    static String selected(String configured, boolean allowExternal,
                           boolean allowNavigation, boolean allowPlayer) {
        // selected("player", true, true, false) returns "navigation" because player is disabled.
        if (PLAYER.equals(configured) && allowPlayer) return PLAYER;
        if (EXTERNAL.equals(configured) && allowExternal) return EXTERNAL;
        if (NAVIGATION.equals(configured) && allowNavigation) return NAVIGATION;
        if (allowNavigation) return NAVIGATION;
        if (allowExternal) return EXTERNAL;
        if (allowPlayer) return PLAYER;
        return "";
    }

    /** Prefers the bridge's label and falls back to the built-in one. */
    static String label(String mode) {
        String supported = PrinceTvLiteBridge.label(mode);
        return supported != null ? supported : tvLiteLegacy$label(mode);
    }
}

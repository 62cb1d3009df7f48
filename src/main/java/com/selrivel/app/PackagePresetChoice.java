package com.selrivel.app;

import java.util.List;

/**
 * Shared preset choice for package catalogues. LIVE, Movies and Series
 * may follow panel-owned presets, Standard provider order, or local order.
 */
final class PackagePresetChoice {
    /**
     * Exact match only, so "kids_"-prefixed kinds are not supported.
     */
    static boolean supports(String profileKind) {
        return profileKind.equals("live") || profileKind.equals("movie") || profileKind.equals("series");
    }

    /**
     * A stored preset id is kept only while it is among presetIds. Otherwise the panel default is
     * used if listed, else "panel". For example, a saved id that was removed with default "b" in
     * [a, b] gives "b".
     */
    static String resolve(String saved, String panelDefault, List<String> presetIds) {
        if (saved.equals("standard") || saved.equals("local")) return saved;
        if (!saved.equals("panel") && presetIds.contains(saved)) return saved;
        if (presetIds.contains(panelDefault)) return panelDefault;
        return "panel";
    }
}

/*
 * Derives the per-account preference key for hidden Live packages and decides whether a package is
 * shown.
 */
package com.selrivel.app;

import java.util.Set;

final class LivePackageMask {
    static String key(String account) {
        String identity = account.split(":", 2)[0];
        if (!identity.matches("[a-f0-9]{64}")) throw new IllegalStateException("Account is not ready");
        return "live-hidden-packages:" + identity;
    }

    /**
     * An empty hidden set shows everything, even packages with no id.
     */
    static boolean visible(String packageId, Set<String> hidden) {
        return hidden.isEmpty() || (!packageId.isEmpty() && !hidden.contains(packageId));
    }
}

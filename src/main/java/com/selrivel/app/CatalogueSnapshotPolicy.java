/*
 * Decides which catalogue requests may use snapshots, and which matches request counts as a
 * retained table.
 */
package com.selrivel.app;

final class CatalogueSnapshotPolicy {
    private CatalogueSnapshotPolicy() {}

    static boolean allowed(String action, String kind) {
        // Kind "matches" is excluded whatever the action is.
        if ("matches".equals(kind)) return false;
        return "items".equals(action) || "categories".equals(action)
                || "detail".equals(action) || "matches".equals(action)
                || "matchChannel".equals(action);
    }

    static boolean retainedTable(String action, String kind) {
        return "matches".equals(action) && "table".equals(kind);
    }
}

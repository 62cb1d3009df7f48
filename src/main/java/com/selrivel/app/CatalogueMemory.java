/*
 * An in-memory least-recently-used cache of JSON strings per account and key, bounded by an
 * estimated byte budget and an entry count, with synchronized methods.
 */
package com.selrivel.app;

import java.util.LinkedHashMap;
import java.util.Map;

final class CatalogueMemory {
    /**
     * Access order (true) moves entries to the end on get and put, so iteration starts at the
     * least recently used one.
     */
    private final LinkedHashMap<String, String> values =
            new LinkedHashMap<>(16, 0.75f, true);
    private final int budget;
    private final int maxEntries;
    private int bytes;

    CatalogueMemory(int budget, int maxEntries) {
        this.budget = budget;
        this.maxEntries = maxEntries;
    }

    private static int size(String text) {
        // Estimates two bytes per UTF-16 char.
        return text.length() * 2;
    }

    synchronized String get(String account, String key) {
        // An empty account never hits; the newline joins account and key into one map key.
        return account.isEmpty() ? null : values.get(account + "\n" + key);
    }

    synchronized void put(String account, String key, String json) {
        // Refuses strings over a quarter of the budget: with a budget of 1,000,000 bytes, anything
        // over 125,000 chars is skipped.
        if (account.isEmpty() || json == null || size(json) > budget / 4) return;
        String id = account + "\n" + key;
        // Subtracting the replaced value first keeps bytes from counting the same key twice.
        String previous = values.remove(id);
        if (previous != null) bytes -= size(previous);
        values.put(id, json);
        bytes += size(json);
        // Evict least recently used entries until within both limits.
        while (bytes > budget || values.size() > maxEntries) {
            Map.Entry<String, String> eldest = values.entrySet().iterator().next();
            bytes -= size(eldest.getValue());
            values.remove(eldest.getKey());
        }
    }

    synchronized void clear() {
        values.clear();
        bytes = 0;
    }
}

package com.selrivel.app;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/** Picks up to four distinct numeric channel ids, keeping their order. */
final class MatchWarmupPolicy {
    static List<String> targets(List<String> ordered) {
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        for (String id : ordered) {
            // Duplicates count once, and the scan stops at four distinct ids; for example,
            // ["7","x","7","9"] gives ["7","9"].
            if (id != null && id.matches("\\d{1,30}")) ids.add(id);
            if (ids.size() == 4) break;
        }
        return new ArrayList<>(ids);
    }
    private MatchWarmupPolicy() {}
}

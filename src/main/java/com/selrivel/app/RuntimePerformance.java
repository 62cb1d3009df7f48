/*
 * Keeps the last 24 timing lines in a shared, synchronized buffer; snapshot joins them and clear
 * empties it. request logs only the listed scopes with elapsed milliseconds. Playback logs
 * first-frame delay, rebuffers and errors for one engine.
 */
package com.selrivel.app;

import java.util.ArrayDeque;
import java.util.Arrays;

final class RuntimePerformance {
    private static final ArrayDeque<String> entries = new ArrayDeque<>();

    static long clock() { return System.nanoTime(); }

    private static synchronized void add(String entry) {
        if (entries.size() >= 24) entries.removeFirst();
        entries.addLast(entry);
    }

    static synchronized String snapshot() { return String.join("\n", entries); }
    static synchronized void clear() { entries.clear(); }

    static void request(String scope, long started, String outcome, String diagnosticCode) {
        if (!Arrays.asList("categories", "items", "play", "matches", "matchChannel", "detail").contains(scope)) return;
        long elapsed = Math.max(0, (clock() - started) / 1_000_000L);
        // Keeps only A-Z, digits and underscores, up to 40 characters. A null code adds no suffix,
        // but a code stripped to nothing still adds a trailing separator.
        String safeCode = diagnosticCode == null ? "" : diagnosticCode.replaceAll("[^A-Z0-9_]", "");
        add(scope + " · " + outcome + " · " + elapsed + " ms"
                + (diagnosticCode == null ? "" : " · " + safeCode.substring(0, Math.min(40, safeCode.length()))));
    }

    static final class Playback {
        final long start = RuntimePerformance.clock();
        final String engine;
        private boolean first;
        private boolean buffering;
        private int stalls;

        Playback(String engine) { this.engine = engine; }

        synchronized void first() {
            if (first) return;
            first = true;
            long delay = (RuntimePerformance.clock() - start) / 1_000_000L;
            add(engine + " · " + (engine.equals("VLC") ? "video output" : "first frame") + " · " + delay + " ms");
        }

        synchronized void buffering(boolean active) {
            // Logs only transitions into buffering after the first frame, so startup buffering and
            // repeated true calls are not counted.
            if (first && active && !buffering) add(engine + " · rebuffer #" + (++stalls));
            buffering = active;
        }

        void failure() { add(engine + " · playback error"); }
    }
}

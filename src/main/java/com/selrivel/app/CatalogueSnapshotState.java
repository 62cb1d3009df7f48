/*
 * Tracks a per-account catalogue epoch in a key-value Store. epoch() reads it, migrating from a
 * legacy store or defaulting to "0"; rotate() switches to a new epoch and records a baseline.
 * commit() maps a fingerprint to a snapshot name of the current epoch, and fallback() picks an
 * earlier name for that fingerprint. Names have the form account:…:epoch.
 */
package com.selrivel.app;

public final class CatalogueSnapshotState {
    private static final String EPOCH = "catalogue-epoch:";
    private static final String BASELINE = "catalogue-baseline:";

    public interface Store {
        String get(String key);
        boolean put(String key, String value);
    }

    private CatalogueSnapshotState() {}

    public static String epoch(Store primary, Store legacy, String account) {
        if (!accountValid(account)) return "0";
        String current = primary.get(EPOCH + account);
        if (epochValid(current)) return current;
        String migrated = legacy.get(EPOCH + account);
        String epoch = epochValid(migrated) ? migrated : "0";
        // Writes the resolved value to primary so later calls skip the legacy store; the put
        // result is ignored.
        primary.put(EPOCH + account, epoch);
        return epoch;
    }

    public static boolean rotate(Store store, String account, String successor) {
        if (!accountValid(account) || !epochValid(successor) || "0".equals(successor)) return false;
        String previous = store.get(EPOCH + account);
        String cleanup = epochValid(previous) ? previous : "0";
        // The baseline is written only when none is valid, keeping the epoch from before the first
        // rotation. From "0", rotating to U1 and then U2 leaves baseline "0". If that write fails,
        // the epoch is left unchanged.
        if (!epochValid(store.get(BASELINE + account))
                && !store.put(BASELINE + account, cleanup)) return false;
        return store.put(EPOCH + account, successor);
    }

    public static boolean commit(Store store, String account, String named, String fingerprint) {
        String root = prefix(account, named);
        if (root == null || fingerprint == null || fingerprint.isEmpty()) return false;
        String current = store.get(EPOCH + account);
        String expected = root + (epochValid(current) ? current : "0");
        // Only a name carrying the current epoch is committed.
        return named.equals(expected) && store.put("catalogue-snapshot:" + root + fingerprint, named);
    }

    public static String fallback(Store store, String account, String named, String fingerprint) {
        String root = prefix(account, named);
        if (root == null || fingerprint == null || fingerprint.isEmpty()) return null;
        String epoch = store.get(EPOCH + account);
        String expected = root + (epochValid(epoch) ? epoch : "0");
        if (!named.equals(expected)) return null;
        String existing = store.get("catalogue-snapshot:" + root + fingerprint);
        // A committed name under the same root is returned, unless it is the requested name, which
        // gives null.
        if (existing != null && root.equals(prefix(account, existing)))
            return existing.equals(named) ? null : existing;
        String baseline = store.get(BASELINE + account);
        // Otherwise the baseline name is used: root "acct:items:" with baseline "0" and named
        // "acct:items:U2" returns "acct:items:0".
        if (!epochValid(baseline) || named.equals(root + baseline)) return null;
        return root + baseline;
    }

    private static boolean accountValid(String value) {
        // 64 lowercase hex chars, optionally followed by ":kids".
        return value != null && value.matches("[a-f0-9]{64}(?::kids)?");
    }

    private static boolean epochValid(String value) {
        // Either "0" or a lowercase UUID in 8-4-4-4-12 form.
        return value != null && (value.equals("0")
                || value.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}"));
    }

    // Returns the part of the name up to and including the last ':' when the name ends in a valid epoch.
    private static String prefix(String account, String named) {
        if (!accountValid(account) || named == null || !named.startsWith(account + ":")) return null;
        int separator = named.lastIndexOf(':');
        // Needs a segment between the account's own colon and the epoch, so "account:epoch" alone
        // gives null.
        if (separator <= account.length()) return null;
        return epochValid(named.substring(separator + 1)) ? named.substring(0, separator + 1) : null;
    }
}

/*
 * Wraps SharedPreferences as CatalogueSnapshotState.Store instances so the snapshot logic can work
 * across two stores. One is a private "native-catalogue-state" file from the host context; the
 * other is the cache the caller passes in. Each public method builds fresh wrappers and delegates
 * to CatalogueSnapshotState.
 */
package com.selrivel.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class AndroidCatalogueSnapshots {
    private AndroidCatalogueSnapshots() {
    }

    private static CatalogueSnapshotState.Store store(SharedPreferences preferences) {
        return new CatalogueSnapshotState.Store() {
            @Override public String get(String key) {
                return preferences.getString(key, null);
            }

            @Override public boolean put(String key, String value) {
                // commit() writes synchronously and returns whether the write reached storage,
                // unlike apply().
                return preferences.edit().putString(key, value).commit();
            }
        };
    }

    private static CatalogueSnapshotState.Store state(Context host) {
        return store(host.getSharedPreferences("native-catalogue-state", Context.MODE_PRIVATE));
    }

    public static String epoch(Context host, SharedPreferences cache, String edition) {
        return CatalogueSnapshotState.epoch(state(host), store(cache), edition);
    }

    public static void rotate(Context host, SharedPreferences cache, String edition) {
        CatalogueSnapshotState.Store state = state(host);
        // epoch runs against both stores before rotation and its result is discarded; the new
        // epoch name is a random UUID.
        CatalogueSnapshotState.epoch(state, store(cache), edition);
        CatalogueSnapshotState.rotate(state, edition, UUID.randomUUID().toString());
    }

    public static String fallback(Context host, String edition, String epoch, String absent) {
        return CatalogueSnapshotState.fallback(state(host), edition, epoch, absent);
    }

    public static void commit(Context host, String edition, String epochName, String expectedEpoch) {
        CatalogueSnapshotState.commit(state(host), edition, epochName, expectedEpoch);
    }
}

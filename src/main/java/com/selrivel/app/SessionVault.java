/*
 * Keeps a signed-in user's state in three private preference files: a session cookie sealed with
 * an AES-GCM key held in the Android keystore, a checked account id, and per-account viewing
 * history, playback progress, favourites and package ordering stored as JSON text. Nearly every
 * per-account key is built from account(), which appends a kids suffix while the in-memory kids
 * flag is set, so each profile keeps its own lists. The same keystore key also seals offline cache
 * blobs, binding each to caller-supplied associated data. The catalogue snapshot calls pass the
 * current account on to another class.
 */
package com.selrivel.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SessionVault {
    /**
     * A fixed alias means the cookie and every cache blob are sealed with one key, found again
     * after restarts.
     */
    private static final String ALIAS = "tv-stream-session";

    private final Context context;

    /**
     * Session file holding the sealed cookie and the account id; clear() wipes both at once.
     */
    private final SharedPreferences preferences;
    /**
     * Held only in memory, so a new instance starts on the non-kids profile until profile(true) is
     * called.
     */
    private boolean kidsProfile;
    private final SharedPreferences favouritePreferences;
    /**
     * Holds history, live history, progress, the last episode and package ordering, each under a
     * key derived from account().
     */
    private final SharedPreferences historyPreferences;

    SessionVault(Context context) {
        // Only the application context is kept for later file and snapshot calls; the preference
        // lookups below use the caller's context once.
        this.context = context.getApplicationContext();
        preferences = context.getSharedPreferences("tv-session", Context.MODE_PRIVATE);
        favouritePreferences = context.getSharedPreferences(
                "tv-favourites",
                Context.MODE_PRIVATE
        );
        historyPreferences = context.getSharedPreferences("tv-history", Context.MODE_PRIVATE);
    }

    /**
     * Loads the AES key by alias, creating a GCM, no-padding encrypt/decrypt key on first use; the
     * key material stays inside the keystore.
     */
    private SecretKey key() throws Exception {
        final KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(ALIAS)) {
            return (SecretKey) store.getKey(ALIAS, null);
        }
        final KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore"
        );
        // The spec leaves randomized encryption required, so the keystore chooses each IV itself
        // and encryptors must read it back with getIV() instead of supplying one.
        generator.init(new KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    /**
     * Reverses saveCookie: the stored text is Base64 IV, a dot, then Base64 ciphertext with its
     * 128-bit tag. Returns an empty string when nothing is stored, and throws if the key or tag
     * does not match.
     */
    synchronized String cookie() throws Exception {
        final String encoded = preferences.getString("cookie", "");
        if (encoded.isEmpty()) return "";
        final String[] parts = encoded.split("\\.");
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(
                Cipher.DECRYPT_MODE,
                key(),
                new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP))
        );
        return new String(
                cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
                StandardCharsets.UTF_8
        );
    }

    /**
     * Any decryption failure counts as signed out, so a lost keystore key reads as no session
     * instead of an error.
     */
    synchronized boolean hasSession() {
        try {
            return !cookie().isEmpty();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * An empty value signs out by wiping the whole session file, account id included.
     */
    synchronized void saveCookie(String value) throws Exception {
        if (value.isEmpty()) {
            clear();
            return;
        }
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        // Layout example: "<iv>.<ciphertext+tag>", each part Base64 without line breaks; the dot
        // is not in the Base64 alphabet, so cookie() can split on it.
        final String encoded = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                + '.'
                + Base64.encodeToString(
                        cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)),
                        Base64.NO_WRAP
        );
        // commit() writes synchronously and reports failure, which becomes an exception so a
        // caller never assumes a cookie was saved when it was not.
        if (!preferences.edit().putString("cookie", encoded).commit()) {
            throw new Exception("SECURE_STORAGE");
        }
    }

    synchronized void clear() {
        preferences.edit().clear().commit();
    }

    /**
     * Accepts exactly 64 lowercase hex characters; anything else, uppercase included, is rejected
     * before storing. apply() writes in the background, but account() sees the new value at once.
     */
    void account(String value) {
        if (!value.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("API_NOT_READY");
        }
        preferences.edit().putString("account", value).apply();
    }

    /**
     * Only builds the path under the app's files directory; the folder is not created here.
     */
    File cacheDirectory() {
        return new File(context.getFilesDir(), "native-offline-cache");
    }

    /**
     * Output is the 12-byte keystore IV followed by ciphertext and the 16-byte tag; unprotectCache
     * must be given the same aadText or the tag check fails.
     */
    synchronized byte[] protectCache(byte[] plaintext, String aadText) throws Exception {
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        cipher.updateAAD(aadText.getBytes(StandardCharsets.UTF_8));
        final byte[] encrypted = cipher.doFinal(plaintext);
        final byte[] iv = cipher.getIV();
        final byte[] output = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, output, 0, iv.length);
        System.arraycopy(encrypted, 0, output, iv.length, encrypted.length);
        return output;
    }

    synchronized byte[] unprotectCache(byte[] payload, String aadText) throws Exception {
        // 28 is the smallest valid blob: 12 IV bytes plus a 16-byte tag over empty plaintext.
        if (payload.length < 28) throw new IOException("Invalid cache");
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(
                Cipher.DECRYPT_MODE,
                key(),
                new GCMParameterSpec(128, Arrays.copyOf(payload, 12))
        );
        cipher.updateAAD(aadText.getBytes(StandardCharsets.UTF_8));
        // Decrypts everything after the IV; a wrong key, an altered byte or a different aadText
        // makes doFinal throw.
        return cipher.doFinal(payload, 12, payload.length - 12);
    }

    void profile(boolean kids) {
        kidsProfile = kids;
    }

    /**
     * Example: with a stored id "ab…" and the kids flag set this returns "ab…:kids"; with no
     * stored id it stays empty whatever the flag, which the other methods use as the not-signed-in
     * test.
     */
    String account() {
        final String account = preferences.getString("account", "");
        return account.isEmpty() ? account : account + (kidsProfile ? ":kids" : "");
    }

    /**
     * Defaults to "server" when nothing has been saved for this profile and kind; hasPackageOrder
     * tells that default apart from a saved value.
     */
    String packageMode(String kind) {
        return historyPreferences.getString("packages-mode:" + account() + ':' + kind, "server");
    }

    boolean hasPackageOrder(String kind) {
        return historyPreferences.contains("packages-mode:" + account() + ':' + kind);
    }

    /**
     * Defaults to "panel" until a preset is saved for the profile.
     */
    String packagePreset() {
        return historyPreferences.getString("packages-preset:" + account(), "panel");
    }

    boolean hasPackagePreset() {
        return historyPreferences.contains("packages-preset:" + account());
    }

    void packagePreset(String preset) {
        historyPreferences.edit().putString("packages-preset:" + account(), preset).apply();
    }

    /**
     * Unlike the history readers, a corrupt stored order raises instead of falling back to an
     * empty list.
     */
    JSONArray packageIds(String kind) {
        try {
            return new JSONArray(historyPreferences.getString("packages-order:" + account() + ':' + kind, "[]"));
        } catch (Exception ignored) {
            throw new IllegalStateException("Package order state is invalid");
        }
    }

    /**
     * Mode and ids go in one edit, so both are stored together for the same profile and kind.
     */
    void packageOrder(String kind, String mode, JSONArray ids) {
        if (account().isEmpty()) throw new IllegalStateException("Account is not ready");
        historyPreferences.edit()
                .putString("packages-mode:" + account() + ':' + kind, mode)
                .putString("packages-order:" + account() + ':' + kind, ids.toString())
                .apply();
    }

    /**
     * Recent history is keyed by the bare account string; a missing account or unreadable JSON
     * gives an empty list.
     */
    JSONArray history() {
        if (account().isEmpty()) return new JSONArray();
        try {
            return new JSONArray(historyPreferences.getString(account(), "[]"));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    JSONArray liveHistory() {
        if (account().isEmpty()) return new JSONArray();
        try {
            return new JSONArray(historyPreferences.getString("live:" + account(), "[]"));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    synchronized void rememberLive(
            String id,
            String name,
            String image,
            String ext,
            String categoryId
    ) {
        // Ignores calls without an account, with an id that is not 1 to 30 digits, or with a blank
        // name.
        if (account().isEmpty() || !id.matches("\\d{1,30}") || name.trim().isEmpty()) return;
        try {
            final JSONArray existing = liveHistory();
            final JSONArray next = new JSONArray();
            final JSONObject item = new JSONObject();
            item.put("kind", "live");
            item.put("id", id);
            item.put("name", name);
            item.put("image", image);
            item.put("ext", ext);
            item.put("category_id", categoryId);
            next.put(item);
            // Newest first, capped at ten, dropping any older entry with the same id; example:
            // stored ids [5, 7, 3] and id 7 give [7, 5, 3].
            for (int index = 0; index < existing.length() && next.length() < 10; index++) {
                final JSONObject previous = existing.optJSONObject(index);
                if (previous != null && !id.equals(previous.optString("id"))) next.put(previous);
            }
            historyPreferences.edit().putString("live:" + account(), next.toString()).apply();
        } catch (JSONException exception) {
            throw new IllegalStateException("Invalid channel history", exception);
        }
    }

    /**
     * Returns null without an account or on unreadable JSON, but an empty object when no episode
     * was ever saved.
     */
    JSONObject lastEpisode() {
        if (account().isEmpty()) return null;
        try {
            return new JSONObject(historyPreferences.getString("episode:" + account(), "{}"));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Searches the progress list first, then recent history, returning the first entry matching
     * both kind and id; both lists are kept newest first, so that is the latest one. If the
     * progress list cannot be parsed, history is scanned in its place.
     */
    JSONObject progress(String kind, String id) {
        JSONArray items;
        try {
            items = new JSONArray(historyPreferences.getString("progress:" + account(), "[]"));
        } catch (Exception ignored) {
            items = history();
        }
        for (int index = 0; index < items.length(); index++) {
            final JSONObject item = items.optJSONObject(index);
            if (item != null
                    && kind.equals(item.optString("kind"))
                    && id.equals(item.optString("id"))) return item;
        }
        final JSONArray recent = history();
        for (int index = 0; index < recent.length(); index++) {
            final JSONObject item = recent.optJSONObject(index);
            if (item != null
                    && kind.equals(item.optString("kind"))
                    && id.equals(item.optString("id"))) return item;
        }
        return null;
    }

    void remember(
            String kind,
            String id,
            String name,
            String image,
            String ext,
            long position,
            long duration
    ) {
        remember(kind, id, name, image, ext, position, duration, null);
    }

    void remember(
            String kind,
            String id,
            String name,
            String image,
            String ext,
            long position,
            long duration,
            JSONObject context
    ) {
        // Live items are never recorded here, nor are positions below 5000.
        if (account().isEmpty() || kind.equals("live") || position < 5000) return;
        try {
            final JSONArray existing = history();
            final JSONArray next = new JSONArray();
            // The context is copied through its JSON text, so the fields set below do not change
            // the caller's object.
            final JSONObject item = context == null ? new JSONObject() : new JSONObject(context.toString());
            item.put("kind", kind);
            item.put("id", id);
            item.put("name", name);
            item.put("image", image);
            item.put("ext", ext);
            item.put("position", position);
            item.put("duration", duration);
            // Completed means within 30000 of the end; example: duration 1200000 and position
            // 1175000 count, since 1175000 ≥ 1170000.
            item.put("completed", duration > 0 && position >= duration - 30000L);
            JSONArray progress;
            try {
                progress = new JSONArray(historyPreferences.getString("progress:" + account(), "[]"));
            } catch (Exception ignored) {
                progress = new JSONArray();
            }
            final JSONArray nextProgress = new JSONArray();
            nextProgress.put(item);
            // The progress list keeps up to 200 entries, newest first, with any earlier entry for
            // the same kind and id removed.
            for (int index = 0; index < progress.length() && nextProgress.length() < 200; index++) {
                final JSONObject previous = progress.optJSONObject(index);
                if (previous != null
                        && (!kind.equals(previous.optString("kind"))
                                || !id.equals(previous.optString("id")))) nextProgress.put(previous);
            }
            historyPreferences.edit().putString("progress:" + account(), nextProgress.toString()).apply();
            // Only episodes whose context carries a seriesId become the resume point that
            // lastEpisode returns.
            if (kind.equals("episode") && !item.optString("seriesId").isEmpty()) {
                historyPreferences.edit().putString("episode:" + account(), item.toString()).apply();
            }
            // A completed item is not added, yet its older copy is still filtered out below, so
            // finishing a title drops it from recent history while progress keeps it; the list is
            // capped at 24.
            if (duration <= 0 || position < duration - 30000L) next.put(item);
            for (int index = 0; index < existing.length() && next.length() < 24; index++) {
                // getJSONObject throws on a non-object entry, which ends the whole update with an
                // IllegalStateException.
                final JSONObject old = existing.getJSONObject(index);
                if (!id.equals(old.optString("id")) || !kind.equals(old.optString("kind"))) {
                    next.put(old);
                }
            }
            historyPreferences.edit().putString(account(), next.toString()).apply();
        } catch (JSONException exception) {
            throw new IllegalStateException("Invalid viewing history", exception);
        }
    }

    /**
     * All kinds share one array per account in the favourites file; this filters by kind, and any
     * parse failure gives an empty list.
     */
    JSONArray favourites(String kind) {
        try {
            if (account().isEmpty()) return new JSONArray();
            final JSONArray all = new JSONArray(favouritePreferences.getString(account(), "[]"));
            final JSONArray selected = new JSONArray();
            for (int index = 0; index < all.length(); index++) {
                if (kind.equals(all.getJSONObject(index).optString("kind"))) {
                    selected.put(all.getJSONObject(index));
                }
            }
            return selected;
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    boolean isFavourite(String kind, String id) {
        final JSONArray existing = favourites(kind);
        for (int index = 0; index < existing.length(); index++) {
            if (id.equals(existing.optJSONObject(index).optString("id"))) return true;
        }
        return false;
    }

    /**
     * Removes the entry matching kind and id if present, otherwise appends a copy of item tagged
     * with kind; every failure, having no account included, surfaces as the same
     * IllegalStateException.
     */
    void toggle(String kind, JSONObject item) {
        try {
            if (account().isEmpty()) throw new IllegalStateException("No authenticated account");
            final JSONArray all = new JSONArray(favouritePreferences.getString(account(), "[]"));
            boolean found = false;
            final JSONArray next = new JSONArray();
            for (int index = 0; index < all.length(); index++) {
                final JSONObject current = all.getJSONObject(index);
                if (kind.equals(current.optString("kind"))
                        && item.optString("id").equals(current.optString("id"))) {
                    found = true;
                } else {
                    next.put(current);
                }
            }
            if (!found) {
                final JSONObject added = new JSONObject(item.toString());
                added.put("kind", kind);
                next.put(added);
            }
            favouritePreferences.edit().putString(account(), next.toString()).apply();
        } catch (Exception exception) {
            throw new IllegalStateException("Favourite state is invalid");
        }
    }

    /**
     * These four calls hand AndroidCatalogueSnapshots the result of account(), kids suffix
     * included; epoch and rotate also receive the session file.
     */
    String catalogueEpoch() {
        return AndroidCatalogueSnapshots.epoch(context, preferences, account());
    }

    String catalogueSnapshot(String kind, String epoch) {
        return AndroidCatalogueSnapshots.fallback(context, account(), kind, epoch);
    }

    void commitCatalogueSnapshot(String kind, String epoch) {
        AndroidCatalogueSnapshots.commit(context, account(), kind, epoch);
    }

    void refreshCatalogueEpoch() {
        AndroidCatalogueSnapshots.rotate(context, preferences, account());
    }
}

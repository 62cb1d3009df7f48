/*
 * Keeps one key string in a private SharedPreferences entry, sealed by an AES key held in the
 * Android Keystore under a fixed alias. save creates the Keystore key on first use. read never
 * creates one, so an envelope whose key is gone throws instead of generating a new key that could
 * not open it. The caller must handle the checked exceptions from every method except has.
 */
package com.valvibex.youtubeplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

final class PersonalKeyVault {
    private static final String ALIAS = "prince.youtube.personal-key.v1";
    private static SharedPreferences store(Context c) {
        return c.getSharedPreferences("prince-youtube-personal-secret", Context.MODE_PRIVATE);
    }
    static boolean has(Context c) { return store(c).contains("envelope"); }
    private static SecretKey secret(boolean create) throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (ks.containsAlias(ALIAS)) return (SecretKey)ks.getKey(ALIAS, null);
        if (!create) throw new IllegalStateException("PLAYER_KEY_STORAGE");
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // Randomized encryption is required, which is why the cipher picks the IV itself during
        // sealing.
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true).build());
        return generator.generateKey();
    }
    static void save(Context c, String key) throws Exception {
        String envelope = PersonalKeyCipher.seal(secret(true), key);
        // commit writes synchronously and returns false on failure, and that failure is turned
        // into an exception.
        if (!store(c).edit().putString("envelope", envelope).commit())
            throw new IllegalStateException("PLAYER_KEY_STORAGE");
    }
    static String read(Context c) throws Exception {
        // Returns null when nothing has been saved.
        String envelope = store(c).getString("envelope", null);
        return envelope == null ? null : PersonalKeyCipher.open(secret(false), envelope);
    }
    static void clear(Context c) throws Exception {
        // Removes only the envelope. The Keystore key stays and is reused by the next save.
        if (!store(c).edit().remove("envelope").commit())
            throw new IllegalStateException("PLAYER_KEY_STORAGE");
    }
}

/*
 * Keeps one user code sealed with an AES-GCM key held in the Android Keystore and stores the
 * result as a single "<iv>:<ciphertext>" string in private shared preferences. save creates the
 * key on first use, encrypts and commits synchronously. load requires that key to exist already
 * and decrypts the string. Both methods are synchronized on the class, so a save and a load never
 * interleave, and a missing entry loads as an empty string.
 */
package com.selrivel.app;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class CodeRecoveryStore {
    private static final String ALIAS = "prince-code-recovery";

    private CodeRecoveryStore() {}

    /**
     * With create false a missing alias throws instead of generating a key, so load never makes a
     * fresh key that could not open data sealed earlier.
     */
    private static SecretKey key(boolean create) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(ALIAS)) return (SecretKey) store.getKey(ALIAS, null);
        if (!create) throw new IllegalStateException("RECOVERY_KEY_UNAVAILABLE");
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // Randomized encryption lets the keystore choose the IV, which is why save reads it back
        // through getIV and stores it beside the ciphertext.
        generator.init(new KeyGenParameterSpec.Builder(
                ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true).build());
        return generator.generateKey();
    }

    static synchronized void save(Context context, String userCode) throws Exception {
        // Accepts 1 to 128 characters, the same bound load checks after decrypting.
        if (userCode == null || userCode.isEmpty() || userCode.length() > 128) {
            throw new IllegalArgumentException("INVALID_CODE");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(true));
        String sealed = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" +
                Base64.encodeToString(cipher.doFinal(userCode.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        // commit rather than apply, so a failed write surfaces here as an exception instead of
        // being lost in the background.
        if (!context.getSharedPreferences("code-recovery", Context.MODE_PRIVATE)
                .edit().putString("sealed", sealed).commit()) throw new IllegalStateException("RECOVERY_SAVE_FAILED");
    }

    static synchronized String load(Context context) throws Exception {
        String sealed = context.getSharedPreferences("code-recovery", Context.MODE_PRIVATE)
                .getString("sealed", "");
        if (sealed.isEmpty()) return "";

        // Stored as "<iv>:<ciphertext>", both Base64 without line wraps
        String[] parts = sealed.split(":", -1);
        // Base64 never contains a colon, so a well-formed value has exactly one separator; the -1
        // limit keeps empty trailing fields, so "a:b:c" is rejected here.
        if (parts.length != 2) throw new IllegalStateException("INVALID_RECOVERY_DATA");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Uses a 128-bit tag length; doFinal below throws if the tag does not verify against the
        // stored IV and ciphertext.
        cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
        String userCode = new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
        if (userCode.isEmpty() || userCode.length() > 128) throw new IllegalStateException("INVALID_RECOVERY_DATA");
        return userCode;
    }
}

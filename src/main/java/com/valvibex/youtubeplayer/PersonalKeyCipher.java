/*
 * Encrypts a key string with AES-GCM into the text envelope "v1:<base64 IV>:<base64 ciphertext>",
 * and reverses it. The key format is checked both before sealing and after opening.
 */
package com.valvibex.youtubeplayer;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class PersonalKeyCipher {
    private PersonalKeyCipher() { }
    public static boolean valid(String key) {
        // Accepts 20 to 200 characters from the URL-safe base64 alphabet.
        return key != null && key.matches("[A-Za-z0-9_-]{20,200}");
    }
    public static String seal(SecretKey secret, String key) throws Exception {
        if (!valid(key)) throw new IllegalArgumentException("PLAYER_KEY_FORMAT");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the provider generates one, which getIV then returns for the
        // envelope.
        cipher.init(Cipher.ENCRYPT_MODE, secret);
        return "v1:" + Base64.getEncoder().encodeToString(cipher.getIV()) + ":" +
                Base64.getEncoder().encodeToString(cipher.doFinal(key.getBytes(StandardCharsets.UTF_8)));
    }
    public static String open(SecretKey secret, String envelope) throws Exception {
        // The -1 limit keeps empty trailing parts, so "v1:abc:" still yields three parts and fails
        // later rather than here.
        String[] parts = envelope.split(":", -1);
        if (parts.length != 3 || !"v1".equals(parts[0])) throw new IllegalArgumentException("PLAYER_KEY_STORAGE");
        byte[] iv = Base64.getDecoder().decode(parts[1]);
        if (iv.length != 12) throw new IllegalArgumentException("PLAYER_KEY_STORAGE");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Decryption uses a 128-bit tag. If the ciphertext or IV was altered, doFinal throws
        // instead of returning data.
        cipher.init(Cipher.DECRYPT_MODE, secret, new GCMParameterSpec(128, iv));
        String key = new String(cipher.doFinal(Base64.getDecoder().decode(parts[2])), StandardCharsets.UTF_8);
        if (!valid(key)) throw new IllegalArgumentException("PLAYER_KEY_STORAGE");
        return key;
    }
}

/*
 * encrypt and decrypt share the one key returned by key(), so text can only be decrypted while
 * that preference entry still holds the key it was encrypted under. The stored form is the 12-byte
 * IV followed by the cipher text and its 16-byte tag.
 */
package com.drabevo.vsuite.android.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.drabevo.vsuite.android.core.CoreApplication;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts stored records with AES-GCM. The key is generated on first use and kept in the app's
 * private preferences; each text gets a fresh IV, stored in front of the cipher text, and the
 * whole is base64.
 */
public class AesCryptoUtil {

    private static final String PREFS = "AesCryptoUtil";
    private static final String KEY = "key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * decrypt reads exactly this many leading bytes back as the IV, so both methods must keep the
     * same length.
     */
    private static final int IV_LENGTH = 12;
    /**
     * The full 16-byte authentication tag, which doFinal appends to the cipher text.
     */
    private static final int TAG_BITS = 128;

    public static String encrypt(String text) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));

        // Example: 5 bytes of UTF-8 text give 5 + 16 tag bytes, so the buffer holds 12 + 21 = 33
        // bytes before base64.
        return Base64.encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array(), Base64.NO_WRAP);
    }

    /**
     * Null for null.
     */
    public static String decrypt(String text) throws Exception {
        if (text == null) {
            return null;
        }
        byte[] data = Base64.decode(text, Base64.NO_WRAP);

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
        // Decrypts everything after the IV; a changed byte or another key makes doFinal throw
        // instead of returning wrong text.
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    /**
     * Synchronized so that two first calls cannot each generate and store a different key, which
     * would leave texts under a key that is no longer stored.
     */
    private static synchronized SecretKey key() throws Exception {
        SharedPreferences prefs = CoreApplication.context().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String stored = prefs.getString(KEY, null);
        if (stored != null) {
            return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
        }

        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey key = generator.generateKey();
        // commit writes synchronously, so the key is stored before any text encrypted with it is
        // returned.
        prefs.edit().putString(KEY, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).commit();
        return key;
    }
}

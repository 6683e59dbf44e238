package com.dalnolia.app.common;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypted text format shared with the back office (license tag, license data of the start page,
 * REST login key, back-office token): Base64 (no line breaks) of a random 16-byte IV followed by
 * the AES-128/CBC/PKCS5Padding cipher text of the UTF-8 text. The key is the first 16 bytes of
 * SHA-256 of KEY_LABEL; it only fixes the format and proves nothing (the license server decides
 * whether a license is valid).
 */
public class SmartCrypto {
    private static final String KEY_LABEL = "com.dalnolia.app.common.SmartCrypto";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final SecretKeySpec mKey;

    public SmartCrypto() {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(KEY_LABEL.getBytes(UTF8));
            mKey = new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
        } catch (Exception e) {
            throw new IllegalStateException("SmartCrypto key derivation failed.", e);
        }
    }

    public String encryptAsBase64(String text) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(UTF8));
            byte[] result = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, result, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(result, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("SmartCrypto encryption failed.", e);
        }
    }

    /**
     * @throws IllegalArgumentException when the text is null or not in this format (all callers
     *                                  catch it).
     */
    public String decryptFromBase64(String base64Text) {
        try {
            byte[] data = Base64.decode(base64Text, Base64.DEFAULT);
            if (data.length <= IV_LENGTH) {
                throw new IllegalArgumentException("SmartCrypto text too short.");
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), UTF8);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("SmartCrypto decryption failed.", e);
        }
    }
}

package com.dalnolia.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;

/**
 * Salted SHA1 hash helper.
 * <p/>
 * A hash is the Base64 encoding of SHA1(data + salt) followed by the salt.
 */
public final class SmartHash {
    private static final String UTF8 = "UTF-8";
    private static final String HASH_ALGORITHM = "SHA1";
    private static final int SIZE_HASH_IN_BITS = 160;

    /**
     * Computes the hash for a given set of data.
     *
     * @param data the data to compute the hash with.
     * @param salt the salt bytes to secure the result.
     * @return the string that represents the hash.
     */
    private static String computeHash(final String data, final byte[] salt) {
        String result = "";
        ByteArrayOutputStream stream = null;

        try {
            stream = new ByteArrayOutputStream();
            stream.write(data.getBytes(UTF8));
            stream.write(salt);
            byte[] bytes = stream.toByteArray();
            stream.close();

            stream = new ByteArrayOutputStream();
            stream.write(MessageDigest.getInstance(HASH_ALGORITHM).digest(bytes));
            stream.write(salt);
            bytes = stream.toByteArray();

            result = Base64.encodeToString(bytes, Base64.NO_WRAP);
            stream.close();
            stream = null;

        } catch (final Exception e) {
            result = "";
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (final IOException ex) {
                }
            }
        }
        return result;
    }

    /**
     * Validates that the given hash matches the data provided.
     *
     * @param data the data to use to compute the hash with.
     * @param hash the hash to validate against.
     * @return true if the hash could be validated and matches the data provided.
     */
    public static boolean validateHash(final String data, final String hash) {
        boolean result = false;

        if (data != null && !data.isEmpty() && hash != null && !hash.isEmpty()) {
            try {
                final byte[] raw = Base64.decode(hash, Base64.NO_WRAP);
                final int sizeBytes = SIZE_HASH_IN_BITS / Byte.SIZE;
                final int sizeSalt = raw.length - sizeBytes;
                if (raw != null && sizeSalt > 0) {
                    final byte[] salt = new byte[sizeSalt];

                    // The salt follows the digest bytes.
                    System.arraycopy(raw, sizeBytes, salt, 0, sizeSalt);

                    result = MessageDigest.isEqual(hash.getBytes(UTF8), computeHash(data, salt).getBytes(UTF8));
                }
            } catch (final Exception e) {
                result = false;
            }
        }
        return result;
    }
}

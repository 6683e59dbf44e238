/*
 * Compresses a byte array to GZIP and back, entirely in memory. The two static methods share no
 * state, and decompress reverses what compress returns.
 */
package com.dalnolia.app.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Compression of the web socket channel's data: GZIP (RFC 1952), as java.util.zip writes it.
 */
public class SmartCompress {

    public static byte[] compress(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        try {
            gzip.write(data);
        } finally {
            // Closing finishes the deflater and writes the GZIP trailer, so the output must only
            // be read after this.
            gzip.close();
        }
        return out.toByteArray();
    }

    /**
     * @throws IOException when the data is not GZIP.
     */
    public static byte[] decompress(byte[] data) throws IOException {
        // The constructor reads the GZIP header at once, so non-GZIP input throws an IOException
        // here, before any output.
        GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int count;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((count = gzip.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            gzip.close();
        }
        return out.toByteArray();
    }
}

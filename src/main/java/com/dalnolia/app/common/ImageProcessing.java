/*
 * Converts between hex strings and bytes or ints, sets drawable alpha, and scales bitmaps so that
 * neither side exceeds a maximum length while the aspect ratio is kept. Both resizeImage overloads
 * choose an axis, compute the new size with widthScaling or heightScaling, and rescale only when
 * that size differs from the original.
 */
package com.dalnolia.app.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.v4.util.Pair;

import java.io.UnsupportedEncodingException;

public class ImageProcessing {
    private static byte[] data;
    final static byte[] HEX_CHAR_TABLE = {(byte) '0', (byte) '1', (byte) '2', (byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7', (byte) '8', (byte) '9', (byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f'};

    /**
     * Takes two characters per byte, high nibble first, so "1f" gives 0x1F. The input needs an
     * even length, because an odd one makes the final charAt(i+1) throw.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {

            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    public static String getHexString (byte [] raw) throws UnsupportedEncodingException
    {
        byte [] hex = new byte [2 * raw.length];
        int index = 0;

        for (byte b : raw)
        {
            // Masking with 0xFF turns a negative byte into 0..255 before it is split into high and
            // low nibbles; for example -1 becomes 255 and is written as "ff".
            int v = b & 0xFF;
            hex[index++] = HEX_CHAR_TABLE[v >>> 4];
            hex[index++] = HEX_CHAR_TABLE[v & 0xF];
        }
        // The returned text always starts with two zero characters, followed by the encoded bytes.
        return "00" + new String (hex, "ASCII");
    }

    /**
     * Drops the first character, parses the rest as hex, then subtracts 0x1000000. For example,
     * "#ff0000" gives 0xFF0000 - 0x1000000 = -65536, whose bit pattern is 0xFFFF0000.
     */
    public static int convertHexToInt(String s) {
        String value = s.substring(1, s.length());
        int intval = Integer.parseInt(value, 16) - 0x1000000;
        return intval;
    }


    public static void adjustDrawableOpacity(Drawable drawable, int opacity) {
        if (drawable != null) {
            drawable.setAlpha(opacity);
        }
    }

    public static Bitmap resizeImage(byte[] bytes, int maxLength) {
        Bitmap bitmap = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first decode only fills in the image's width and height in options and
            // allocates no pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

            int imageW = options.outWidth;
            int imageH = options.outHeight;
            Pair<Integer, Integer> size = new Pair<Integer, Integer>(imageW, imageH);

            // When both sides are too long, the side that exceeds maxLength by more is scaled down
            // to it. For example, 4000x3000 with maxLength 1000 goes to widthScaling and becomes
            // 1000x750.
            if (imageW > maxLength && imageH > maxLength) {
                if ((imageW - maxLength) > (imageH - maxLength)) {
                    size = widthScaling(size, maxLength);
                } else {
                    size = heightScaling(size, maxLength);
                }
            } else if (imageW > maxLength) {
                size = widthScaling(size, maxLength);
            } else if (imageH > maxLength) {
                size = heightScaling(size, maxLength);
            }

            // If the size is unchanged, this skips the scaling pass and falls through to a plain
            // full decode at the end, which also runs after a swallowed Exception.
            if (!size.equals(new Pair<Integer, Integer>(imageW, imageH))) {
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                bitmap = Bitmap.createScaledBitmap(bitmap, size.first, size.second, false);
            }

            if (bitmap != null) {
                return bitmap;
            }
        } catch (Exception ex) {
        } catch (Throwable t) {
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            throw t;
        }

        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        return bitmap;
    }

    public static Bitmap resizeImage(Bitmap bitmap, int maxLength) {
        try {
            int imageW = bitmap.getWidth();
            int imageH = bitmap.getHeight();
            Pair<Integer, Integer> size = new Pair<Integer, Integer>(imageW, imageH);

            if (imageW > maxLength && imageH > maxLength) {
                if ((imageW - maxLength) > (imageH - maxLength)) {
                    size = widthScaling(size, maxLength);
                } else {
                    size = heightScaling(size, maxLength);
                }
            } else if (imageW > maxLength) {
                size = widthScaling(size, maxLength);
            } else if (imageH > maxLength) {
                size = heightScaling(size, maxLength);
            }

            // The same Bitmap object is returned when no side exceeds maxLength or when an
            // Exception occurs.
            if (!size.equals(new Pair<Integer, Integer>(imageW, imageH))) {
                bitmap = Bitmap.createScaledBitmap(bitmap, size.first, size.second, false);
            }
        } catch (Exception ex) {
        }

        return bitmap;
    }

    /**
     * Sets the width to the target and scales the height by the same ratio, truncating. For
     * example, 4000x3000 scaled to width 1000 gives a height of 3000*0.25 = 750.
     */
    private static Pair<Integer, Integer> widthScaling(Pair<Integer, Integer> p, int width) {
        Integer newW = width;
        Integer newH = (int)(p.second * ((double)width / p.first));

        return new Pair<Integer, Integer>(newW, newH);
    }

    private static Pair<Integer, Integer> heightScaling(Pair<Integer, Integer> p, int height) {
        Integer newW = (int)(p.first * ((double)height / p.second));
        Integer newH = height;

        return new Pair<Integer, Integer>(newW, newH);
    }
}

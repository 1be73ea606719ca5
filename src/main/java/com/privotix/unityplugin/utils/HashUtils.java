/*
 * Computes MD5 digests of strings, byte arrays and files, and seeded 64-bit xxHash digests of
 * files, all rendered as uppercase hex by toHexString. File hashes stream the file through a
 * caller-supplied or freshly allocated buffer, so large files never need to fit in memory. Every
 * method catches any Throwable, logs it, and returns an empty string, so callers must treat "" as
 * failure rather than a valid digest.
 */
package com.privotix.unityplugin.utils;

import android.util.Log;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;

import net.jpountz.xxhash.StreamingXXHash64;
import net.jpountz.xxhash.XXHashFactory;

public final class HashUtils {
    private static final String TAG = "MobaGame-HashUtils";

    /**
     * Encodes with the platform default charset before hashing, so the same text can hash
     * differently where that charset differs.
     */
    public static String MD5(String s) {
        String res = "";
        try {
            res = MD5(s.getBytes());
        } catch (Throwable t) {
            Log.e(TAG, "MD5, Throwable: " + t.toString());
        }
        return res;
    }

    public static String MD5(byte[] s) {
        String res = "";
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(s);
            res = toHexString(messageDigest.digest());
        } catch (Throwable t) {
            Log.e(TAG, "MD5, Throwable: " + t.toString());
        }
        return res;
    }

    public static String FileMD5(String filePath, byte[] byteBuf) {
        String res = "";

        // The do-while(false) lets the empty-path check break straight to the return with an empty
        // result.
        do {
            if (filePath == null || filePath.isEmpty()) {
                break;
            }

            FileInputStream fileInputStream = null;

            try {
                fileInputStream = new FileInputStream(filePath);
                MessageDigest messageDigest = MessageDigest.getInstance("MD5");

                int numRead = 0;
                // A passed buffer lets callers reuse one allocation across many files; its length
                // sets the read chunk size.
                byte[] bufferBytes = byteBuf != null ? byteBuf : new byte[16384];

                while ((numRead = fileInputStream.read(bufferBytes)) != -1) {
                    messageDigest.update(bufferBytes, 0, numRead);
                }

                res = toHexString(messageDigest.digest());
            } catch (Throwable t) {
                Log.e(TAG, "FileMD5, filePath: " + filePath + ", Throwable: " + t.toString());
            }

            // Closing runs after the catch, so the stream is released whether hashing succeeded or
            // threw.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (Throwable t) {
                }
            }
        } while (false);

        return res;
    }

    public static String FileXXHash(String filePath, long seed, byte[] byteBuf) {
        String res = "";

        do {
            if (filePath == null || filePath.isEmpty()) {
                break;
            }

            FileInputStream fileInputStream = null;
            ByteBuffer result = null;

            try {
                fileInputStream = new FileInputStream(filePath);
                StreamingXXHash64 streamingXXHash64 = XXHashFactory.fastestInstance().newStreamingHash64(seed);

                int numRead = 0;
                byte[] bufferBytes = byteBuf != null ? byteBuf : new byte[16384];

                while ((numRead = fileInputStream.read(bufferBytes)) != -1) {
                    streamingXXHash64.update(bufferBytes, 0, numRead);
                }

                {
                    long hash64Value = streamingXXHash64.getValue();
                    streamingXXHash64.close();

                    // Packs the hash into 8 bytes least significant first, so 0x0102030405060708
                    // becomes the string 0807060504030201, not the usual big-endian form.
                    result = ByteBuffer.allocate((Long.SIZE / Byte.SIZE));
                    result.order(ByteOrder.LITTLE_ENDIAN);
                    result.putLong(hash64Value);
                    res = toHexString(result.array());
                }
            } catch (Throwable t) {
                Log.e(TAG, "FileXXHash, filePath: " + filePath + ", Throwable: " + t.toString());
            }

            if (result != null) {
                try {
                    result.clear();
                } catch (Throwable t) {
                }
            }

            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (Throwable t) {
                }
            }
        } while (false);

        return res;
    }

    public static String toHexString(byte[] bytes) {
        String res = "";
        try {
            final char[] HEX_DIGITS = {
                '0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
            };

            // Two characters per byte; a null array throws here and the method returns an empty
            // string.
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte byte_ : bytes) {
                // The shift sign-extends negative bytes, so the mask keeps only the high nibble:
                // byte 0xAB (-85) shifts to -6, masked to 10, giving 'A', then -85 & 15 gives 11,
                // 'B'.
                sb.append(HEX_DIGITS[(byte_ >> 4) & 15]);
                sb.append(HEX_DIGITS[byte_ & 15]);
            }

            res = sb.toString();
        } catch (Throwable t) {
            Log.e(TAG, "toHexString, Throwable: " + t.toString());
        }
        return res;
    }
}

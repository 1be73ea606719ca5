/*
 * Truncates floats to two decimals and hashes strings with MD5 or SHA-256 into lowercase hex, two
 * digits per digest byte.
 */
package com.evnoza.tools;

import android.text.TextUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class BXUtils {

    //保留2位小数
    public static float with2Point(float value) {
        // NaN and infinities come back unchanged because BigDecimal cannot hold them. FLOOR rounds
        // toward negative infinity: 3.14159 gives 3.14, and -1.234 gives -1.24.
        if (Float.isNaN(value) || Float.isInfinite(value)) return value;
        value = new BigDecimal(Float.toString(value)).setScale(2, RoundingMode.FLOOR).floatValue();

        return value;
    }

    public static String getStringMD5(String input) {
        // Null or empty input, or a missing MD5 provider, gives an empty string; the bytes come
        // from the platform default charset.
        if (TextUtils.isEmpty(input)) return "";
        try {
            java.security.MessageDigest instance = java.security.MessageDigest.getInstance("MD5");
            byte[] mdbytes = instance.digest(input.getBytes());
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < mdbytes.length; i++) {
                int mdbytes_val = mdbytes[i];
                // Adding 256 turns a signed byte into 0..255 (-1 becomes ff), and values below 16
                // get a leading zero (10 becomes 0a), so the result has 32 characters.
                if (mdbytes_val < 0) {
                    mdbytes_val = (256 + mdbytes_val);
                }
                if (mdbytes_val < 16) {
                    hexString.append("0");
                }
                hexString.append(Integer.toHexString(mdbytes_val));
            }
            String md5String = hexString.toString();
            return md5String;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns 64 hex characters, or null if SHA-256 is unavailable.
     */
    public static synchronized String sha256Encrypt(String paramInput) {
        byte[] input = paramInput.getBytes();
        try {
            MessageDigest localMessageDigest = MessageDigest.getInstance("SHA-256");
            localMessageDigest.update(input);
            return bytes2Hex(localMessageDigest.digest());
        } catch (NoSuchAlgorithmException localNoSuchAlgorithmException) {
        }
        return null;
    }

    public static String bytes2Hex(byte[] paramArrayOfByte) {
        String str = "";
        for (int i = 0; i < paramArrayOfByte.length; i++) {
            // Masking with 0xFF does the same signed-to-unsigned step; an empty array gives "".
            String tmp = Integer.toHexString(paramArrayOfByte[i] & 0xFF);
            if (tmp.length() == 1) {
                str = str + "0";
            }
            str = str + tmp;
        }
        return str;
    }
}

/*
 * Computes MD5 digests as 32-character hexadecimal strings. The case helpers encode the string
 * with the platform default charset, hash it through MD5, and change the result's case, passing
 * null through when hashing failed.
 */
package com.talririo.utils;

import java.security.MessageDigest;

public class JfgMD5Util {


    public static String upperCaseMD5(String src) {
        String md5Str = MD5(src.getBytes());
        return md5Str != null ? md5Str.toUpperCase() : null;
    }

    public static String lowerCaseMD5(String src) {
        String md5Str = MD5(src.getBytes());
        return md5Str != null ? md5Str.toLowerCase() : null;
    }

    /**
     * MD5.
     *
     * @param source the source data.
     * @return the md5 string.
     */
    public static String MD5(byte[] source) {
        // Stays null if the digest cannot be computed, which the case helpers treat as failure.
        String s = null;
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(source);
            byte tmp[] = messageDigest.digest();
            // An MD5 digest is 16 bytes and each byte becomes two hex characters.
            char str[] = new char[16 * 2];
            int k = 0;
            for (byte aTmp : tmp) {
                byte byte0 = aTmp;
                // The mask after the unsigned shift keeps only the high nibble, so a byte of -1
                // (0xFF) gives index 15 twice, i.e. "FF", with no sign bits leaking in.
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            s = new String(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

}

/*
 * Returns the MD5 of the UTF-8 bytes of text as 32 lowercase hex characters.
 */
package com.sollabex.zja.smart.util.image;

import java.security.MessageDigest;

/**
 * MD5工具
 * */
public class Md5 {
    public static String digest2(String text) throws Exception{
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] b = md.digest(text.getBytes("UTF-8"));
        StringBuilder h = new StringBuilder(b.length*2);
        for (byte aB : b) {
            int u = aB & 0xFF;
            // toHexString drops the leading zero, so values below 16 are padded. For example, 0x0A
            // becomes "0a" rather than "a".
            if (u < 16) {
                h.append("0");
            }
            h.append(Integer.toHexString(u));
        }

        return h.toString();
    }
}

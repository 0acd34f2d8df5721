/*
 * Converts bytes to lowercase hex characters and back. decode accepts either case because
 * Character.digit does, and encode emits two characters per byte.
 */
package com.sollabex.zja.smart.util.AESutils;

/**
 * 十六进制编解码
 * */
public class Hex {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static char[] encode(byte[] bytes) {
        char[] result = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking after the shift drops the sign extension, so byte -1 (0xff) gives the digits
            // f and f.
            result[2 * i] = HEX[(bytes[i] >> 4) & 0xF];
            result[2 * i + 1] = HEX[bytes[i] & 0xF];
        }
        return result;
    }

    public static byte[] decode(CharSequence s) {
        if (s.length() % 2 != 0) {
            throw new IllegalArgumentException("Hex-encoded string must have an even number of characters");
        }
        byte[] result = new byte[s.length() / 2];
        for (int i = 0; i < result.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("Non-hex character in input: " + s);
            }
            // For example, hi 10 and lo 15 give 0xaf, which the cast stores as -81.
            result[i] = (byte) ((hi << 4) | lo);
        }
        return result;
    }
}

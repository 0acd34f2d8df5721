/*
 * Byte array helpers that join an IV to its ciphertext and split them apart again.
 */
package com.sollabex.zja.smart.util.AESutils;

/**
 * 字节数组工具类
 * */

public class ByteArrays {

    private ByteArrays(){};

    /**
     * Sums all the lengths first, then copies each array in argument order. For example, [1,2] and
     * [3] give [1,2,3]. A null element throws.
     */
    public static byte[] concat(byte[]... arrays) {
        int length = 0;
        for (byte[] array : arrays) {
            length += array.length;
        }
        byte[] result = new byte[length];
        int index = 0;
        for (byte[] array : arrays) {
            System.arraycopy(array, 0, result, index, array.length);
            index += array.length;
        }
        return result;
    }

    /**
     * Copies the half-open range [beginIndex, endIndex). For example, (arr, 16, 48) gives 32
     * bytes. An end below the begin gives a negative size and throws.
     */
    public static byte[] subArray(byte[] array, int beginIndex, int endIndex) {
        int length = endIndex - beginIndex;
        byte[] result = new byte[length];
        System.arraycopy(array, beginIndex, result, 0, length);
        return result;
    }
}

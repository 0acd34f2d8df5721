/*
 * Draws a fresh IV of fixed length from a single SecureRandom on every call.
 */
package com.sollabex.zja.smart.util.AESutils;

import java.security.SecureRandom;

public class RandomIvGenerator  implements  IvGenerator{

    private final SecureRandom random;

    private final int length;

    public RandomIvGenerator(int length){
        this.random = new SecureRandom();
        this.length = length;
    }

    @Override
    public int getLength() {
        return length;
    }

    @Override
    public byte[] generate() {
        // A new array is allocated each time, so an IV a caller keeps is never overwritten by
        // later calls.
        byte[] iv = new byte[length];
        random.nextBytes(iv);
        return  iv;
    }
}

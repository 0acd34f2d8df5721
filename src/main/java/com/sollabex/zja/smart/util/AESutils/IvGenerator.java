/*
 * getLength must match the size of each generated array, because decryption splits that many bytes
 * off the front of the input.
 */
package com.sollabex.zja.smart.util.AESutils;

/**
 * 向量产生器
 * */
public interface IvGenerator {
    int getLength();
    byte[] generate();
}

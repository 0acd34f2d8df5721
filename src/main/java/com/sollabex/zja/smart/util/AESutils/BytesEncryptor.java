/*
 * Contract for reversible byte encryption, where decrypt accepts the arrays that encrypt returns.
 */
package com.sollabex.zja.smart.util.AESutils;

/**
 * 字节加解码接口
 * */
public interface  BytesEncryptor {
    byte[] encrypt(byte[] bytes);
    byte[] decrypt(byte[] bytes);
}

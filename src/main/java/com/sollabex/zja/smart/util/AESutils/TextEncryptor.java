/*
 * String counterpart of BytesEncryptor, where decrypt accepts the strings that encrypt returns.
 */
package com.sollabex.zja.smart.util.AESutils;

/**
 * 字符加解码接口
 * */
public interface TextEncryptor {
    String encrypt(String text);
    String decrypt(String text);
}

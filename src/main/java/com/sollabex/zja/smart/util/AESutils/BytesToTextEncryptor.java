/*
 * Adapts a byte encryptor to strings. Encrypt runs text through UTF-8 bytes, then encryption, then
 * a hex string. Decrypt undoes those steps in reverse order.
 */
package com.sollabex.zja.smart.util.AESutils;

/**
 * 字符加解码
 * */
public class BytesToTextEncryptor implements TextEncryptor{
    private final BytesEncryptor encryptor;

    public BytesToTextEncryptor(BytesEncryptor bytesEncryptor){
        this.encryptor = bytesEncryptor;
    }

    @Override
    public String encrypt(String text) {
        return new String(Hex.encode(encryptor.encrypt(Utf8.encode2(text))));
    }

    @Override
    public String decrypt(String text) {
        return Utf8.decode2(encryptor.decrypt(Hex.decode(text)));
    }
}

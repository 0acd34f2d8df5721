/*
 * Builds AES encryptors in CBC mode, the default of the constructor used. Each one uses a random
 * 16-byte IV that is prepended to every output. The salt is handed to the key derivation as a hex
 * string.
 */
package com.sollabex.zja.smart.util.AESutils;

/**
 * this class create encryptor
 * */
public class Encryptors {

    public static TextEncryptor createTextEncryptor(CharSequence password,CharSequence salt){
        return  new BytesToTextEncryptor(createBytesEncryptor(password, salt));
    }

    public static BytesEncryptor createBytesEncryptor(CharSequence password,CharSequence salt){
        return  new AesBytesEncryptor(password.toString(),salt, IvGenerators.create(16));
    }

}

/*
 * Adds a Base64 layer over the hex text encryptor. Encrypt Base64-encodes the bytes of the hex
 * ciphertext, and decrypt reverses that before hex decryption. The class constant is the password
 * and the caller's key is the salt.
 */
package com.sollabex.zja.smart.util.AESutils;

public class Base64TextCrypto {
    /** 加密key */
    private static String KEY = "YOUR_AES_PASSWORD";

    /**
     * @Description 加密
     * @param content
     *            待加密原文
     * @param key
     *            加密混淆key
     */
    public static String encrypt(String content, String key){
        // A new encryptor is built on each call, so the PBKDF2 key derivation runs every time.
        TextEncryptor te = Encryptors.createTextEncryptor(KEY, key);// 使用key和salt生成实例
        String base64Str = android.util.Base64.encodeToString(te.encrypt(content).getBytes(), android.util.Base64.NO_WRAP);
        return base64Str;
    }

    /**
     * @Description 解密
     * @param content
     *            待解密原文
     * @param key
     *            加密混淆key
     */
    public static String decrypt(String content, String key) {
        TextEncryptor te = Encryptors.createTextEncryptor(KEY, key);// 使用key和salt生成实例
        String str = content;
        // If Base64 decoding throws, the stack trace is printed and the raw content is passed to
        // decrypt unchanged.
        try {
            str = new String(android.util.Base64.decode(content, android.util.Base64.NO_WRAP));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return te.decrypt(str);
    }
}

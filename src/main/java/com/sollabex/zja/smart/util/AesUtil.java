/*
 * Encrypts strings with AES in ECB mode with PKCS7 padding through the BouncyCastle provider,
 * returns the result as upper-case hex, and reverses both steps to decrypt. Both directions need a
 * key of exactly 16 chars, encoded as UTF-8 bytes. They return null when the key is rejected or
 * any cipher or hex step throws, and in that case print only to stdout or a stack trace. The
 * default-key wrappers just pass the class constant.
 */
package com.sollabex.zja.smart.util;

import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class AesUtil {
    private static final String ALGORITHM = "AES";
    /**
     * PKCS7Padding is looked up through the BouncyCastle provider that encrypt and decrypt
     * register before each Cipher.getInstance call.
     */
    private static final String TRANSFORMATION = "AES/ECB/PKCS7Padding";
    private static final String DEFAULT_KEY = "YOUR_AES_KEY_16B";

    /**
     * 采用ECB加密方式，将需要加密的内容加密为16进制字符串
     *
     * @param data 待加密的内容
     * @param key  加密密钥key，必须为16位字节
     * @return 加密后长度为16的倍数的16进制字符串
     */
    public static String encrypt(String data, String key) {
        String endata = null;
        if (key == null) {
            System.out.print("Key为空null");
        } else if (key.length() != 16) {
            System.out.print("Key长度不是16位");
        } else {
            try {
                byte[] kb = key.getBytes("utf-8");
                SecretKeySpec secretKeySpec = new SecretKeySpec(kb, ALGORITHM);
                // Adding a provider that is already installed returns -1 and changes nothing, so
                // calling this on every encrypt or decrypt adds no duplicates.
                Security.addProvider(new BouncyCastleProvider());
                //"算法/模式/补码方式"
                Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                //选择加密
                cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
                // Padding rounds the UTF-8 length up to the next multiple of 16 and always adds at
                // least one byte: 5 bytes give 16 and 16 bytes give 32, which become 32 and 64 hex
                // chars.
                byte[] cb = cipher.doFinal(data.getBytes("utf-8"));
                //返回16进制字符串
                endata = bytesToHex(cb);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return endata;
    }

    /**
     * 采用ECB加密方式，将需要解密的内容解密为字符串
     *
     * @param data 加密的16进制字符串
     * @param key  解密密钥key，必须为16位字节
     * @return 解密后的内容
     */
    public static String decrypt(String data, String key) {
        String decryptedContent = null;

        if (key == null) {
            System.out.print("Key为空null");
        } else if (key.length() != 16) {
            System.out.print("Key长度不是16位");
        } else {
            try {
                byte[] kb = key.getBytes("utf-8");
                SecretKeySpec secretKeySpec = new SecretKeySpec(kb, ALGORITHM);
                Security.addProvider(new BouncyCastleProvider());
                //"算法/模式/补码方式"
                Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                //选择解密
                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
                //执行操作
                byte[] decryptedData = cipher.doFinal(hexToBytes(data));
                //以默认字符编码构造新的字符串
                decryptedContent = new String(decryptedData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return decryptedContent;
    }

    /**
     * 将二进制转换成16进制字符串
     *
     * @param bytes byte数组
     * @return 16进制大写字符串
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuffer md5Str = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Masking turns a negative byte such as -1 into 255, giving "ff" and then "FF"; single
            // digits are padded, e.g. 10 becomes "0A".
            int digital = bytes[i] & 0xFF;
            String tmpStr = Integer.toHexString(digital);
            if (tmpStr.length() == 1)
                tmpStr = "0" + tmpStr;

            md5Str.append(tmpStr.toUpperCase());
        }
        return md5Str.toString();
    }

    /**
     * 将16进制字符串转换为二进制
     *
     * @param str 16进制字符串
     * @return 返回byte数组
     */
    private static byte[] hexToBytes(String str) {
        if (str.length() < 1) {
            return null;
        } else {
            // Each pair of digits becomes one byte, high nibble times 16 plus low nibble: "A3"
            // gives 10*16+3 = 163, stored as -93. An odd trailing char is dropped. A non-hex char
            // throws NumberFormatException, and an empty string returns null; in both cases
            // decrypt's catch returns null.
            byte[] data = new byte[str.length() / 2];
            for (int i = 0; i < str.length() / 2; i++) {
                data[i] = (byte) (Integer.parseInt(str.substring(i * 2, i * 2 + 1), 16) * 16
                        + Integer.parseInt(str.substring(i * 2 + 1, i * 2 + 2), 16));
            }
            return data;
        }
    }

    /**
     * 采用ECB加密方式，将需要加密的内容加密为16进制字符串
     *
     * @param data 待加密的内容
     * @return 加密后的16进制字符串
     */
    public static String encryptWithDefaultKey(String data) {
        return encrypt(data, DEFAULT_KEY);
    }

    /**
     * 采用ECB加密方式，将需要解密的内容解密为字符串
     *
     * @param data 待解密的16进制字符串
     * @return 解密后的内容
     */
    public static String decryptWithDefaultKey(String data) {
        return decrypt(data, DEFAULT_KEY);
    }
}

/*
 * Static native bridge to the "cx_encrypt" library. Every method takes and returns strings, and
 * two of them also take a key and an IV.
 */
package com.sollabex.encrypt;

public class EncryptNative {

	static {
		System.loadLibrary("cx_encrypt");
	}

	public static native String EncryptCommon(String para,String key,String iv);

	public static native String Base64Encode(String para);

	public static native String EncryptBase64(String para,String key,String iv);

}

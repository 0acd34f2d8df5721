package com.sollabex.zja.smart.util;

/** 
* @描述 :  加密解密算法
*/

public class CipherUtils {
	/**
	 * 
	* @描述 : 解密算法
	* 
	* @param sec
	* @param tal
	* @param key
	* @return
	 */
	public static String xorWithKeySlice(String sec,String tal,String key) {
		int sum = 0;
		char[] talChars = tal.toCharArray();

		for (int i = 4; i < 12; i++) {
			sum += talChars[i];
		}

		return xorStrings(sec,key.substring(sum % 4));
	}
	
	
	/**
	 * 
	* @描述 : 将两个字符串逐字符异或，第二个字符串的字符为0时改与0x55异或
	* 
	* @param str1
	* @param str2
	* @return
	 */
	public static String xorStrings(String str1, String str2) {
		char[] chars1 = str1.toCharArray();
		char[] chars2 = str2.toCharArray();

		for (int i = 0; i < chars1.length; i++) {
			if (chars2[i] != 0) {
				chars1[i] = (char) (chars1[i] ^ chars2[i]);
			} else {
				chars1[i] = (char) (chars1[i] ^ 85);
			}
		}

		return new String(chars1);
	}

	

	
	/**
	 * 
	* @描述 : 字节翻转
	* 
	* @param data
	* @param length
	 */
	public static void reverseBitsInPlace(byte[] data, int length) {
		for (int i = 0; i < length; i++) {
			byte reversed = 0;

			for (int bit = 0; bit < 8; bit++) {
				reversed = (byte) (reversed | (data[i] >> bit & 1) << 7 - bit);
			}

			data[i] = reversed;
		}
	}
}

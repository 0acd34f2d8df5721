/*
 * Static native bridge, backed by "cx_fpauth", that returns a token string.
 */
package com.sollabex.encrypt;

public class CxFpAuth {

	static {
		System.loadLibrary("cx_fpauth");
	}

	/**
	 * 获取指纹认证令牌
	 */
	public static native String getFpAuthToken(String para);

}

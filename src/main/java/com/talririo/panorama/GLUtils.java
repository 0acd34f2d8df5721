package com.talririo.panorama;

import android.util.Log;

/**
 * Logging for the panorama classes.
 */
public class GLUtils {
	private static final String	TAG	= "PANORAMA";
	
	public static void Logi(String msg) {
		Log.i(TAG, msg);
	}
}

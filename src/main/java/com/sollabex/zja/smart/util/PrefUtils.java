/*
 * Wraps SharedPreferences across two private files: the typed put and get helpers use the file
 * named by SETTING_FILE, and the object helpers use a file named "fn". Every put writes with
 * commit, which blocks the caller until the write reaches disk, and its result is not checked.
 * Objects are stored as Java-serialized bytes, either as upper-case hex through putObject and
 * getObject or as Base64 through putObjectBase64 and getObjectBase64. Each reader decodes only its
 * own encoding, so a key must be read with the scheme that wrote it.
 */
package com.sollabex.zja.smart.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

public class PrefUtils {

	/**
	 * Preferences file used by every typed getter and setter in this class.
	 */
	public final static String SETTING_FILE = "Setting";
	public final static String DAY_DATA_KEY = "day_data";
	public final static String MONTH_DATA_KEY = "month_data";
	public final static String HISTORY_DATA_KEY = "history_data";
	public final static String DAY_KEY = "day";
	public final static String MONTH_KEY = "month";
	public final static String FIRST_OPEN_KEY = "first_open";
	/**
	 * 设置int值到SP保存起来
	 */
	public static void putInt(final Context act, final String key, final int value) {
		final SharedPreferences sp = act.getSharedPreferences(SETTING_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	
	/**
	 * 设置Long值到SP保存起来
	 */
	public static void putLong(final Context act, final String key, final long value) {
		final SharedPreferences sp = act.getSharedPreferences(SETTING_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(key, value);
		editor.commit();
	}
	
	

	/**
	 * 设置float值到SP保存起来
	 */
	public static void putFloat(final Context act, final String key, float value) {
		final SharedPreferences sp = act.getSharedPreferences(SETTING_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putFloat(key, value);
		editor.commit();

	}
	/**
	 * 设置boolean值到SP保存起来
	 */
	public static void putBoolean(final Context act, final String key, final boolean value) {
		final SharedPreferences sp = act.getSharedPreferences(SETTING_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * 设置String值到SP保存起来
	 */
	public static void putString(final Context act, final String key, final String value) {
		final SharedPreferences sp = act.getSharedPreferences(SETTING_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	/**
	 * 从sp文件中根据key取出int值
	 */
	public static int getInt2(final Context act, final String key, final int defValue) {
		final SharedPreferences sp = act.getSharedPreferences(SETTING_FILE, Context.MODE_PRIVATE);
		// A missing key returns defValue; if the key holds another type, SharedPreferences throws
		// ClassCastException to the caller.
		return sp.getInt(key, defValue);
	}
	
	/**
	 * 从sp文件中根据key取出Long值
	 */
	public static long getLong2(final Context act, final String key, final long defValue) {
		// Any exception, including ClassCastException when the key holds a non-long, leaves this
		// at 0, so the caller gets 0 rather than defValue.
		long result = 0;
		try {
			final SharedPreferences sp = act.getSharedPreferences(SETTING_FILE, Context.MODE_PRIVATE);
			result = sp.getLong(key, defValue);
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * 从sp文件中根据key取出boolean值
	 */
	public static boolean getBoolean2(final Context act, final String key, final boolean defValue) {
		final SharedPreferences sp = act.getSharedPreferences(SETTING_FILE, Context.MODE_PRIVATE);
		return sp.getBoolean(key, defValue);
	}

	/**
	 * 从sp文件中根据key取出String值
	 */
	public static String getString2(final Context act, final String key, final String defValue) {
		final SharedPreferences sp = act.getSharedPreferences(SETTING_FILE, Context.MODE_PRIVATE);
		return sp.getString(key, defValue);
	}

	/**
	 * 从sp文件中根据key取出float值
	 */
	public static float getFloat2(final Context act, final String key, final float defValue) {
		final SharedPreferences sp = act.getSharedPreferences(SETTING_FILE, Context.MODE_PRIVATE);
		return sp.getFloat(key, defValue);
	}
	/**
	 * 清除对象保存
	 */
	public static void clearObject(Context act, String key) {
		// Writes an empty string instead of removing the key, so contains(key) stays true;
		// getObject then sees the empty string and returns null.
		final SharedPreferences sp = act.getSharedPreferences("fn", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, "");
		editor.commit();
	}

	/**
	 * 保存对象的一种方式,,,,这样取出来的键值是十六进制,保存硬盘效果不高效,,,
	 * 保存的是对象的16进制数的形式
	 */
	public static void putObject(Context act, String key, Object value) {
		try {
			final SharedPreferences sp = act.getSharedPreferences("fn", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			// 将对象转换为 字节数组
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// A value that is not Serializable throws NotSerializableException, an IOException, so
			// nothing is written and only a log line records it.
			new ObjectOutputStream(baos).writeObject(value);

			// 将字节数组 转换为 16进制数 再转换为 字符串
			String object_str = bytesToHex(baos.toByteArray());

			editor.putString(key, object_str);
			editor.commit();

		} catch (IOException e) {
			e.printStackTrace();
			Log.e("", "保存obj失败");
		}
	}
	private static String bytesToHex(byte[] bytes) {
		if (bytes == null) {
			return null;
		} else if (bytes.length == 0) {
			return "";
		} else {
			StringBuffer hexString = new StringBuffer(bytes.length);
			int digital;

			for (int i = 0; i < bytes.length; ++i) {
				// Masking with 255 maps a byte of -16 to 240, hex "f0"; values below 16 get a
				// leading 0, e.g. 5 becomes "05".
				digital = bytes[i] & 255;
				String stmp = Integer.toHexString(digital);
				if (stmp.length() < 2) {
					hexString.append(0);
				}

				hexString.append(stmp.toUpperCase());
			}

			return hexString.toString();
		}
	}


	/**
	 * 获取保存对象
	 */
	public static Object getObject(Context act, String key) {
		Object object = null;
		try {
			final SharedPreferences sp = act.getSharedPreferences("fn", Context.MODE_PRIVATE);

			// A missing key or a stored empty string leaves object null; read or deserialization
			// failures are printed and also return null.
			if (sp.contains(key)) {
				// 将16进制的数 转换为 字节数组
				String object_str = sp.getString(key, "");
				if (!TextUtils.isEmpty(object_str)) {
					byte[] object_bit = hexToBytes(object_str);
					ByteArrayInputStream bais = new ByteArrayInputStream(object_bit);
					// 将 字节数组 转换为 对象
					object = new ObjectInputStream(bais).readObject();
				}

			}

		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return object;
	}
	/**
	 * Reads two chars per pass: i is incremented once in the body and once in the loop header, so
	 * retData[i / 2] uses the second char's index, e.g. 3 for the second pair gives slot 1. For
	 * example "7F" gives 7*16+15 = 127. Lower-case input works because it is upper-cased first,
	 * while an odd length or any non-hex char returns null.
	 */
	private static byte[] hexToBytes(String hexString) {
		hexString = hexString.toUpperCase().trim();
		if (hexString.length() % 2 != 0) {
			return null;
		} else {
			byte[] retData = new byte[hexString.length() / 2];

			for (int i = 0; i < hexString.length(); ++i) {
				int int_ch = hexString.charAt(i); // 字符0-9的ASCII码是48-57，减去48就正好是数字0-9

				//A-F的ASCII码是65-70，减去55就正好是数字10-15
				int hex_char;
				if (int_ch >= '0' && int_ch <= '9') {
					hex_char = int_ch - 48 * 1;
				} else if (int_ch >= 'A' && int_ch <= 'F') {
					hex_char = int_ch - 55;
				} else {
					return null;
				}

				hex_char = hex_char * 16;
				++i;
				int_ch = hexString.charAt(i);
				if (int_ch >= '0' && int_ch <= '9') {
					hex_char += int_ch - 48;
				} else {
					if (int_ch < 'A' || int_ch > 'F') {
						return null;
					}

					hex_char += int_ch - 55;
				}

				retData[i / 2] = (byte) hex_char;
			}

			return retData;
		}
	}

	/**
	 * 保存对象的另一种方式;保存对象的二进制流经Base64编码后的字符串形式,直观性差; 此种方式需要注意
	 * 对象所属的bean类,必须实现Serializable接口;,,
	 *
	 *存储对象 b64
	 */

	public static void putObjectBase64(Context ctx, final String key, Object value) {

		final SharedPreferences sp = ctx.getSharedPreferences("fn", Context.MODE_PRIVATE);
		// 存储操作
		SharedPreferences.Editor editor = sp.edit();
		// 将引用类型 转换为 二进制 再转换为字符串
		ByteArrayOutputStream baos = new ByteArrayOutputStream();// 最终转成字节数组
		try {
			new ObjectOutputStream(baos).writeObject(value);
			// Base64.DEFAULT adds line breaks to the output, and decoding with the same flag in
			// getObjectBase64 accepts them.
			byte[] base = Base64.encode(baos.toByteArray(), Base64.DEFAULT);
			// 存储
			String pro3 = new String(base);// 转成字符串
			Log.i("AAA", pro3);
			editor.putString(key, pro3);
			editor.commit();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 *
	 * 读取对象
	 */
	public static Object getObjectBase64(Context ctx, final String key) {

		final SharedPreferences sp = ctx.getSharedPreferences("fn", Context.MODE_PRIVATE);

		// A missing key yields "", which decodes to an empty array; the ObjectInputStream
		// constructor then throws an IOException, which is logged, and the method returns null.
		String product_base64 = sp.getString(key, "");

		// 读取字节
		byte[] base64 = Base64.decode(product_base64.getBytes(), Base64.DEFAULT);
		// 封装到字节流
		ByteArrayInputStream bais = new ByteArrayInputStream(base64);
		try {
			// 再次封装
			ObjectInputStream bis = new ObjectInputStream(bais);
			// 读取对象
			return bis.readObject();
		} catch (IOException e) {
			Log.i("AAA", e.toString());

		} catch (ClassNotFoundException e) {
			Log.i("AAA", e.toString());

		}
		return null;

	}
	
}

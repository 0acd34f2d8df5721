/*
 * Java bridge to the native "cx_auth" library, whose methods encrypt and decrypt MQ and MQTT
 * messages, convert audio between ADPCM and raw PCM, and return an MQTT password token.
 */
package cn.ralveria.mqttpush;

/**
 * 加密
 */
public class CxAuth {

	static {
		// The library loads once, when the class is first initialized, so any native method on an
		// instance can be called.
		System.loadLibrary("cx_auth");
	}

	/**
	 *
	 * 加密mq通信中的报文
	 */
	public native String encryptMqMessage(String message);

	/**
	 *
	 * 解密mq通信中的报文
	 */
	public native String decryptMqMessage(String message);

	/**
	 *
	 * 音频数据解码为原始PCM
	 */
	public native byte[] decode2Rawpcm(byte[] in);

	/**
	 *
	 * 音频数据编码为ADPCM
	 */
	public native byte[] encode2Adpcm(byte[] in);

	/**
	 *
	 * mqtt 加密
	 */
	public native byte[] encryptMqttMessage(String message);

	/**
	 *
	 * mqtt 解密
	 */
	public native String decryptMqttMessage(byte[] message);

	public native String getMqttPwdToken(String message);

}

/*
 * Holds four int video statistics: frame rate, bit rate, timestamp and a received count.
 */
package com.talririo.entity.jniCall;

import java.io.Serializable;

public class JFGMsgVideoRtcp implements Serializable{

	public int frameRate;
	public int bitRate;
	public int timestamp;
	public int videoRecved;
}

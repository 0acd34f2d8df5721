/*
 * Pairs a video disconnect code with a remote string.
 */
package com.talririo.entity.jniCall;

import java.io.Serializable;

public class JFGMsgVideoDisconn implements Serializable{

	public int code;
	public String remote;
}

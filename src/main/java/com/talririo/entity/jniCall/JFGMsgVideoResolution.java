/*
 * Holds a video size for a peer and ssrc, printed as Resolution[peer:ssrc:width:height], for
 * example Resolution[p:1:640:480].
 */
package com.talririo.entity.jniCall;

import java.io.Serializable;

public class JFGMsgVideoResolution implements Serializable{

	public String peer;
	public int ssrc;
	public int width;
	public int height;
	
	
	@Override
	public String toString() {
		return "Resolution["+peer + ":"+ssrc+":" + width +":" + height+"]"; 
	}
}

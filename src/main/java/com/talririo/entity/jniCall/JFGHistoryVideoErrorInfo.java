/*
 * Pairs an error code with a time value.
 */
package com.talririo.entity.jniCall;

import java.io.Serializable;

public class JFGHistoryVideoErrorInfo implements Serializable{

	public long time;
	public int code;
}

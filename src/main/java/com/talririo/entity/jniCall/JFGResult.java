package com.talririo.entity.jniCall;

import java.io.Serializable;

/**
 * Result of an asynchronous SDK request: event is the request kind (2 login, 4 unbind), code 0 is success.
 */
public class JFGResult implements Serializable {

	public int event;
	public int code;

	public JFGResult() {
	}

	public JFGResult(int event, int code) {
		this.event = event;
		this.code = code;
	}
}

/*
 * Holds a message with a list of targets, an sn number, an ack flag, payload bytes and a caller.
 */
package com.talririo.entity.jniCall;

import java.io.Serializable;
import java.util.ArrayList;

public class RobotMsg implements Serializable{

	public ArrayList<String> targets;
	public int sn;
	public boolean isAck;
	public byte[] bytes;
	public String caller; // 呼叫方

	public RobotMsg() {
		targets = new ArrayList<>();
	}

	/**
	 * Keeps the given targets list by reference and leaves caller null, whereas the no-arg
	 * constructor starts with a new empty list.
	 */
	public RobotMsg(ArrayList<String> targets, int sn, boolean isAck,
			byte[] bytes) {
		this.targets = targets;
		this.sn = sn;
		this.isAck = isAck;
		this.bytes = bytes;
	}
}

/*
 * Holds one device's uuid, serial number, alias, base status, sharing account and pid; vid starts
 * as an empty string rather than null.
 */
package com.talririo.entity.jniCall;

import java.io.Serializable;

public class JFGDevice implements Serializable{

	public String uuid;
	public String sn;
	/**
	 * 判断是分享设备还是绑定设备（目前只针对我自己的设备的判断）
	 */
	public String vid = "";

	public String alias;

	public JFGDevBaseValue base;

	public String shareAccount;

	public int pid;

	/**
	 * 服务器区域，已失用
	 */
	@Deprecated
	public int regionType;

}

package com.sollabex.zja.smart.data;

/**
 * 绑定设备信息: only the type of MyApplication.bindDevBean; no members are read.
 */
public class BindDevBean {
}

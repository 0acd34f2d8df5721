package com.sollabex.zja.smart.event;

import org.msgpack.annotation.Message;

/**
 * 设备网络状态, the value of data point 201, packed by msgpack as the array [net, ssid].
 * net 0 or -1 means offline.
 */
@Message
public class DPNet {
    public int net;
    public String ssid;
}

package com.sollabex.zja.smart.event;

/**
 * EventBus 消息 for the MQTT replies of R001 devices: action (onRinging, onUnlockRsp, …), device cid and error code.
 */
public class R001MsgEvent {
    private String action;
    private String cid;
    private int ec;

    public R001MsgEvent(String action, String cid, int ec) {
        this.action = action;
        this.cid = cid;
        this.ec = ec;
    }

    public String getAction() {
        return action;
    }

    public String getCid() {
        return cid;
    }

    public int getEc() {
        return ec;
    }
}

package com.sollabex.zja.smart.event;

/**
 * EventBus 消息: msg is the raw reply or a state string, tag the request url or a name.
 */
public class ResultEvent {
    private String msg;
    private String tag;

    public ResultEvent(String msg, String tag) {
        this.msg = msg;
        this.tag = tag;
    }

    public String getMsg() {
        return msg;
    }

    public String getTag() {
        return tag;
    }
}

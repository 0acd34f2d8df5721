// Stand-in for Xiaomi MiPush's MiPushMessage: one pushed message. passThrough 1 is a
// pass-through message, 0 a notification.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

/**
 * Title, content and passThrough are fixed by the constructor here, unlike MiPush's class, which
 * sets them through setters.
 */
public class MiPushMessage implements Serializable {
    private final String title;
    private final String content;
    private final int passThrough;
    private String topic;
    private String alias;
    private String userAccount;

    public MiPushMessage(String title, String content, int passThrough) {
        this.title = title;
        this.content = content;
        this.passThrough = passThrough;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public int getPassThrough() {
        return passThrough;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getUserAccount() {
        return userAccount;
    }

    public void setUserAccount(String userAccount) {
        this.userAccount = userAccount;
    }
}

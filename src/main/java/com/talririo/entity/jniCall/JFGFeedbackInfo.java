/*
 * Holds one feedback message with its time; equality and hashing cover both fields.
 */
package com.talririo.entity.jniCall;

import java.io.Serializable;

public class JFGFeedbackInfo implements Serializable{

    public long time;
    public String msg;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        JFGFeedbackInfo that = (JFGFeedbackInfo) o;

        if (time != that.time) return false;
        // Compares messages in a null-safe way: two null messages are equal, and a null and a
        // non-null are not. hashCode uses 0 for a null message, so equal objects hash alike.
        return !(msg != null ? !msg.equals(that.msg) : that.msg != null);

    }

    @Override
    public int hashCode() {
        int result = (int) (time ^ (time >>> 32));
        result = 31 * result + (msg != null ? msg.hashCode() : 0);
        return result;
    }
}

/*
 * Pairs a data point id with a count; toString prints them as {id,count}, for example {5,3}.
 */
package com.talririo.entity.jniCall;

import java.io.Serializable;

public class JFGDPMsgCount implements Serializable{

    public long id;
    public int count;

    @Override
    public String toString() {
        return "{" +
                "" + id +
                "," + count +
                '}';
    }
}

/*
 * Holds a result code ret for one data point id and version.
 */
package com.talririo.entity.jniCall;

import java.io.Serializable;

public class JFGDPMsgRet implements Serializable{

    public int id;
    public long version;
    public int ret;
}

/*
 * Holds a return code, a request id and raw result bytes; unlike most sibling classes, it is not
 * Serializable.
 */
package com.talririo.entity.jniCall;

public class JFGMsgHttpResult {

    public int ret;
    public long requestId;
    public byte[] result;

}

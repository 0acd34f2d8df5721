/*
 * Holds one versioned byte value; toString prints the version and then the bytes, as in {10,[1,
 * 2]}.
 */
package com.talririo.entity.jniCall;

import java.io.Serializable;
import java.util.Arrays;

public class JFGDPValue implements Serializable{
    public long version;// 数据版本号，时间戳（秒）
    public byte[] value;

    @Override
    public String toString() {
        return "{" +
                "" + version +
                "," + Arrays.toString(value) +
                '}';
    }
}

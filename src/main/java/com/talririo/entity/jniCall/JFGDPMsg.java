/*
 * Holds one data point message: a numeric id, a version and an opaque byte payload. Equality and
 * hashing use only id and version, so two messages that differ only in packValue are equal and
 * occupy one slot in a HashSet or HashMap.
 */
package com.talririo.entity.jniCall;

import java.io.Serializable;
import java.util.Arrays;

public class JFGDPMsg implements Serializable{

    public long id;
    public long version;
    public byte[] packValue;	//msg


    public JFGDPMsg(long id, long version) {
        this.id = id;
        this.version = version;
    }

    public JFGDPMsg(long id, long version, byte[] packValue) {
        this.id = id;
        this.version = version;
        this.packValue = packValue;
    }

    /**
     * The int overloads widen id to long, giving the same fields as the long constructors.
     */
    public JFGDPMsg(int id, long version) {
        this.id = id;
        this.version = version;
    }

    public JFGDPMsg(int id, long version, byte[] packValue) {
        this.id = id;
        this.version = version;
        this.packValue = packValue;
    }

    public JFGDPMsg() {
    }

    @Override
    public String toString() {
        return "JFGDPMsg{" +
                "id=" + id +
                ", version=" + version +
                ", packValue=" + Arrays.toString(packValue) +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        JFGDPMsg jfgdpMsg = (JFGDPMsg) o;
        if (id != jfgdpMsg.id) return false;
        return version == jfgdpMsg.version;
    }

    @Override
    public int hashCode() {
        // Folds each 64-bit field into 32 bits by XORing its high and low halves; for id 1 and
        // version 2 the result is 31 * 1 + 2 = 33.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (int) (version ^ (version >>> 32));
        return result;
    }
}

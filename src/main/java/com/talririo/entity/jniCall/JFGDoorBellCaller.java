/*
 * Records one doorbell call. compareTo puts later times first, so sorting calls with times 100 and
 * 200 gives 200, then 100.
 */
package com.talririo.entity.jniCall;

import java.io.Serializable;

public class JFGDoorBellCaller implements Serializable,Comparable<JFGDoorBellCaller> {

 	public String cid;
	public long time;
	public boolean isAnswer;
	public int regionType;

    @Override
    public int compareTo(JFGDoorBellCaller another) {
        return Long.compare(another.time, this.time);
    }
}

/*
 * Describes one recorded video segment by peer, start time and duration in seconds. Both natural
 * ordering and comparator ordering put the newest segment first.
 */
package com.talririo.entity.jniCall;

import com.talririo.utils.JfgUtils;

import java.io.Serializable;
import java.util.Comparator;

public class JFGVideo implements Serializable,Comparable<JFGVideo> ,Comparator<JFGVideo>{

	public String peer;
	public long beginTime;
	public int duration;

	public JFGVideo(String name, long time, int duration) {
		this.peer = name;
		this.beginTime = time;
		this.duration = duration;
	}

    /**
     * compareTo and compare both sort in descending beginTime order, so either kind of sort puts
     * later segments first.
     */
    @Override
    public int compareTo(JFGVideo another) {
        return Long.compare(another.beginTime, this.beginTime);
    }

    @Override
    public int compare(JFGVideo lhs, JFGVideo rhs) {
        return Long.compare(rhs.beginTime, lhs.beginTime);
    }

    /**
     * Equality uses beginTime and duration and ignores peer; instanceof also returns false for
     * null.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof JFGVideo)) return false;
        JFGVideo  tmp =(JFGVideo)o;
        return beginTime ==tmp.beginTime && duration ==tmp.duration;
    }

    @Override
    public int hashCode() {
        return 31 * (int) (beginTime ^ (beginTime >>> 32)) + duration;
    }

    @Override
    public String toString() { // 对外只显示标准时间
        // beginTime is multiplied by 1000L to give milliseconds for the formatter, so a beginTime
        // of 60 is formatted from 60000.
        return JfgUtils.DetailedDateFormat.format(beginTime*1000L)
				+"    duration: "+duration+" s";
    }
}
